/*
 * Tests helpers of the AR module under Robolectric: text rendered into a pixel buffer, full-screen
 * video playback, downloads from asset, file and HTTP URLs, cache folders and a few small checks.
 * Native graphics mode makes Paint measure real glyphs, so packed can compute the exact value that
 * renderTextToBuffer returns. The video tests launch the player through the engine activity's
 * intent and fire its completion listener by hand to count replays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.tools.activities.MediaPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

/** The AR module's helpers as its engine calls them; native graphics draw the text. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Read both from the source tree and through an android_asset URL, and the two reads must give
	 * the same bytes.
	 */
	private static final String ASSET = "calibration/index.html";
	private final Context context = RuntimeEnvironment.getApplication();

	private static byte[] asset() throws IOException {
		// A path relative to the working directory, which for these tests is the module root.
		return Files.readAllBytes(Paths.get("src/main/assets", ASSET));
	}

	/** renderTextToBuffer's result for plain text at size */
	private static int packed(String text, int size) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(size);
		// Ascent is negative, so the height is the rounded-up distance above the baseline plus the
		// rounded-up distance below it.
		int height = (int) Math.ceil(-paint.ascent()) + (int) Math.ceil(paint.descent());
		// Height goes in the upper 16 bits and width in the lower; a height of 70 and width of 140
		// give 70*65536+140 = 4587660.
		return (height << 16) + (int) paint.measureText(text);
	}

	@Test
	public void rendersTextLabel() {
		// 262144 bytes is 256x256 pixels at four bytes each.
		ByteBuffer buffer = ByteBuffer.allocate(262144);
		// A null style draws nothing and returns 0.
		assertEquals(0, Utils.renderTextToBuffer("Hello", null, buffer));
		// white on green: the same bytes in RGBA and BGRA
		assertEquals(packed("Hello", 60), Utils.renderTextToBuffer("Hello", new StyleOptionsFont(0xFFFFFFFF, 0, 0xFF00FF00), buffer));
		// ByteBuffer reads big-endian, so the bytes 00 FF 00 FF of the last pixel read as
		// 0xFF00FF.
		assertEquals(0xFF00FF, buffer.getInt(262140));
		int text = 0;
		for (int i = 0; i < 262144; i += 4) {
			// An int of -1 is four 0xFF bytes, an opaque white text pixel.
			text += buffer.getInt(i) == -1 ? 1 : 0;
		}
		assertTrue(text > 100);
	}

	@Test
	public void labelTooLongShrinksToFit() {
		String text = "A label far too long for a texture";
		// At size 60 this label is wider than 256 pixels, so it must shrink.
		assertTrue(packed(text, 60) % 65536 > 256);
		int result = Utils.renderTextToBuffer(text, new StyleOptionsFont(-1, 0, 0), ByteBuffer.allocate(262144));
		// Steps down from 59 until a size packs to the returned value, which shows the helper drew
		// at that smaller size with a width of 256 or less.
		int size = 59;
		while (size > 0 && packed(text, size) != result) {
			size--;
		}
		assertTrue(size > 0 && result % 65536 <= 256);
	}

	private static Activity startPlayer(int playTimes) {
		Activity engine = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.playVideo(engine, new VideoObject(7, "file:///sdcard/clip.mp4"), playTimes);
		// Builds the player from the intent the engine activity sent, as the system would start
		// it.
		return Robolectric.buildActivity(MediaPlayerActivity.class, shadowOf(engine).getNextStartedActivity()).setup().get();
	}

	private static VideoView video(Activity player) {
		// The video view is the first child of the content frame.
		return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** true when the video plays again */
	private static boolean complete(Activity player) {
		VideoView video = video(player);
		// Pausing first means isPlaying afterwards is true only if the listener restarted the
		// video.
		video.pause();
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		return video.isPlaying();
	}

	@Test
	public void playsVideoFullScreen() {
		Activity player = startPlayer(1);
		Intent intent = player.getIntent();
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getLongExtra("mediaId", 0));
		assertEquals("video", intent.getStringExtra("mediatype"));
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("file:///sdcard/clip.mp4", shadowOf(video(player)).getVideoURIString());
		assertTrue(video(player).isPlaying());
		// With one play, the first completion does not restart the video and the player finishes.
		assertFalse(complete(player));
		assertTrue(player.isFinishing());
	}

	@Test
	public void playTimesCountedDownOnEachCompletion() {
		Activity player = startPlayer(3);
		// Three plays restart twice, and the third completion finishes the player.
		assertTrue(complete(player) && complete(player) && !player.isFinishing());
		complete(player);
		assertTrue(player.isFinishing());
		// Zero plays keep restarting; three completions still leave the player running.
		player = startPlayer(0);
		assertTrue(complete(player) && complete(player) && complete(player) && !player.isFinishing());
	}

	@Test
	public void downloadsAssetFileAndHttpUrls() throws Exception {
		File dir = context.getCacheDir(), to = new File(dir, "to"), from = new File(dir, "from");
		// An android_asset URL is read from the app's assets, not from the file system.
		Downloader.downloadToFile(new URL("file:///android_asset/" + ASSET), to, context);
		assertArrayEquals(asset(), Files.readAllBytes(to.toPath()));
		byte[] data = "0123456789".repeat(100).getBytes();
		Files.write(from.toPath(), data);
		Downloader.downloadToFile(new URL("file://" + from), to, context);
		assertArrayEquals(data, Files.readAllBytes(to.toPath()));
		// Port 0 lets the system pick a free port, read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			// Deleted first so the final check proves the HTTP download wrote the file.
			to.delete();
			Downloader.downloadToFile(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/r"), to, context);
		} finally {
			// Stopped in finally so a failed download does not leave the server running.
			server.stop(0);
		}
		assertArrayEquals(data, Files.readAllBytes(to.toPath()));
	}

	@Test(expected = IOException.class)
	public void assetUrlWithNoSuchAssetFails() throws Exception {
		Downloader.downloadToFile(new URL("file:///android_asset/none.html"), new File(context.getCacheDir(), "to"), context);
	}

	@Test
	public void readsAssetsAndManagesCacheFolders() throws Exception {
		assertArrayEquals(asset(), Utils.readAssetAsString(ASSET, context).getBytes());
		// This test app has no such file, so the call returns null.
		assertNull(Utils.openArchitectJs(context));
		File tmp = new File(context.getCacheDir(), "sdk-tmp-cache");
		// Getting the temp folder creates it under the cache folder.
		assertTrue(tmp.equals(Utils.getTmpCacheDir(context)) && tmp.isDirectory());
		File core = Utils.getCoreCacheDir(context);
		assertEquals(new File(context.getCacheDir(), "sdk-core-cache"), core);
		assertTrue(new File(core, "a/b").mkdirs() && new File(core, "a/b/f").createNewFile());
		// Deletes nested folders and files, so the core folder itself is gone.
		Downloader.deleteRecursively(core);
		assertFalse(core.exists());
		// Asking again recreates the folder.
		assertTrue(Utils.getCoreCacheDir(context).isDirectory());
	}

	@Test
	public void md5HashDropsLeadingZero() {
		// md5("label42") = 0442e999860a2b946908c731e718767d
		assertEquals("442e999860a2b946908c731e718767d", Downloader.md5Hash("label42"));
	}

	@Test
	public void checksUrlsDisplayMapsAndByteOrder() throws Exception {
		assertTrue(Utils.isLocalFileUrl(new URL("file:///sdcard/a.png")));
		// A file URL with a host counts as not local.
		assertFalse(Utils.isLocalFileUrl(new URL("file://server/a.png")));
		assertFalse(Utils.isLocalFileUrl(new URL("http://server/a.png")));
		assertFalse(Utils.isDisplayRotated(context));
		// a portrait phone turned a quarter, then a landscape tablet upright
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(470);
		display.setHeight(320);
		display.setRotation(Surface.ROTATION_90);
		assertFalse(Utils.isDisplayRotated(context));
		display.setRotation(Surface.ROTATION_0);
		assertTrue(Utils.isDisplayRotated(context));
		// Keys and values alternate; a repeated key keeps its last value, so a maps to 3.
		assertEquals("{a=3, b=2}", Utils.buildMap("a", "1", "b", "2", "a", "3").toString());
		assertEquals(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, Utils.isBigEndian());
	}

	@Test(expected = IllegalArgumentException.class)
	public void buildMapRejectsOddCount() {
		Utils.buildMap("a", "1", "b");
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dpToPxTruncates() {
		// At hdpi one dp is 1.5 pixels, so 3dp gives 4.5, which is truncated to 4.
		assertEquals(4, Utils.dpToPx(context, 3));
	}
}
