/*
 * Static helpers for asset reading, rendering text into a pixel buffer, launching a video player
 * activity, cache directories, orientation checks, URL tests, dp conversion and map building.
 * renderTextToBuffer is the only stateful helper: it reuses one softly held 256x256 bitmap across
 * calls under a class-wide lock. The cache helpers create their subfolders under the context cache
 * directory on demand and fall back to that directory on any exception.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.tools.activities.MediaPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class Utils
{
	public final static String androidAssetPrefix = "/android_asset/";
	public final static String poisListImagesName = "PoisListImages";
	private static String assetsPrefix = "/assets/";
	private static final String architectJsFile = "architect.js";
	private static final String tmpCacheDirName = "sdk-tmp-cache";
	private static final String coreCacheDirName = "sdk-core-cache";

	/**
	 * The soft reference lets the garbage collector reclaim the bitmap under memory pressure;
	 * renderTextToBuffer then creates a new one.
	 */
	private static SoftReference<Bitmap>	cachedBitmap	= new SoftReference<Bitmap>(null);
	
	public static boolean isBigEndian()
	{
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Each line gets a trailing newline, so the result always ends with one unless it is empty.
	 * Read errors are swallowed, and whatever was read so far is returned, possibly an empty
	 * string.
	 */
	public static String readAssetAsString(final String assetPath, final Context context) {
		final StringBuffer buff = new StringBuffer();
		BufferedReader reader = null;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(assetPath); 
			reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			while (line != null) {
				buff.append(line);
				buff.append("\n");
				line = reader.readLine();
			}
		} catch (final IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
				}
			}
		}

		return buff.toString();
	}
	
	public static InputStream openArchitectJs(final Context context) {
        final Class<? extends Context> ctxClass = context.getClass();
        // Loads from the classpath of the context's class rather than from the AssetManager; a
        // missing resource yields null.
        return ctxClass.getResourceAsStream(assetsPrefix + architectJsFile);
	}

	public static int renderTextToBuffer(final String text, final StyleOptionsFont style, ByteBuffer buffer) {
		int returnValue = 0;

		// A null style renders nothing and returns 0.
		if (style != null) {
			int textWidth = 0;
			int textHeight = 0;
			Paint textPaint = new Paint();
			final int width = 256;
			final int height = 256;
			final int fontMaxSize = 60;

			textPaint.setColor(style.getFontColor());
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.LEFT);
			// Size 100 is a reference size used to measure the text before scaling it to fit.
			textPaint.setTextSize(100.0f);

			switch (style.getFontStyle()) {
				case 1:
					textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	
					break;
		
				case 2:
					textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					textPaint.setTextSkewX(-0.25f);
	
					break;

				default:
					break;
			}
			
			// Scales size 100 so the text spans 256 px, capped at 60; for example, text measuring
			// 512 px gives 256*100/512 = 50. Empty text measures 0, so the quotient is infinite
			// and the cap of 60 applies.
			int desiredFontSize = (int) Math.min(fontMaxSize, width * 100 / textPaint.measureText(text));
			textPaint.setTextSize(desiredFontSize);
			textWidth = (int)textPaint.measureText(text);
			// Truncation can still leave the text too wide, so the size shrinks one unit at a time
			// until it fits or reaches 0.
			while ((desiredFontSize > 0) && (textWidth > width)) {
				desiredFontSize--;
				textPaint.setTextSize(desiredFontSize);
				textWidth = (int)textPaint.measureText(text);
			}
			// Height spans from the ascent, which is negative above the baseline, to the descent,
			// each rounded up.
			textHeight = (int)Math.ceil(-textPaint.ascent());
			textHeight += (int)Math.ceil(textPaint.descent());
	
			Paint bgPaint = new Paint();
			bgPaint.setColor(style.getBackgroundColor());
			bgPaint.setStyle(Paint.Style.FILL);
			bgPaint.setAntiAlias(true);

			// The lock stops concurrent calls from drawing into the shared cached bitmap at the
			// same time.
			synchronized (Utils.class) {
				Bitmap	bitmap	= cachedBitmap.get();	// try to reuse the same bitmap from last call
				Canvas canvas;
				if (bitmap != null) {
					canvas	= new Canvas(bitmap);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);	// we must clean the previously set bg color
				}
				else {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
					cachedBitmap = new SoftReference<Bitmap>(bitmap);
				}
				canvas.setDensity(Bitmap.DENSITY_NONE);
				canvas.drawRect(canvas.getClipBounds(), bgPaint);
				// Placing the baseline at the ascent height puts the top of the text at row 0,
				// left-aligned at x 0.
				canvas.drawText(text, 0, (int)Math.ceil(-textPaint.ascent()), textPaint);

				// buffer needs room for 256*256*4 = 262144 bytes of ARGB_8888 pixels.
				bitmap.copyPixelsToBuffer(buffer);
	
				// Packs height into the upper 16 bits and width into the lower 16; for example,
				// height 40 and width 200 give 40*65536+200 = 2621640.
				returnValue = (textHeight << 16) + textWidth;
			}
		}

		return returnValue;
	}
	
	public static void playVideo(final Activity activity, final VideoObject videoObject, final int playTimes) {
		// The activity start is posted to the UI thread; the extras carry the media id, the URI,
		// the type "video" and the play count.
		activity.runOnUiThread(
			new java.lang.Runnable() {
				public void run() {
					final Intent i = new Intent(activity, MediaPlayerActivity.class);

					i.putExtra("mediaId", videoObject.getMediaId());
					i.putExtra("mediaUri", videoObject.getMediaUri());
					i.putExtra("mediatype", "video");
					i.putExtra("mediaPlayTimes", playTimes); 

					activity.startActivity(i);
				}
			}
		);
	}

	// Returns a writable folder that can be used for caching on the Android file system
	static File getCacheDirectory(final Context context) {
		return context.getCacheDir();
	}

	public static File getCoreCacheDir(final Context context) {
		File coreCacheDir;
		try {
			coreCacheDir = new File(getCacheDirectory(context), coreCacheDirName);
			// The folder is created on the first request, and later calls reuse it.
			if (coreCacheDir.exists() == false) {
				coreCacheDir.mkdirs();
			}
		} catch (Exception e) {
			//Fall back to the plain cache directory
			coreCacheDir = context.getCacheDir();
		}
		return coreCacheDir;
	}

	public static File getTmpCacheDir(final Context context) {
		File tmpCacheDir;
		try {
			tmpCacheDir = new File(getCacheDirectory(context), tmpCacheDirName);
			if (tmpCacheDir.exists() == false) {
				tmpCacheDir.mkdirs();
			}
		} catch (Exception e) {
			//Fall back to the plain cache directory
			tmpCacheDir = context.getCacheDir();
		}
		return tmpCacheDir;
	}
	
	public static boolean isPortrait(final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isLandscape(final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/* true when the display's natural orientation is landscape */
	public static boolean isDisplayRotated(final Context context) {
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		
		final DisplayMetrics dm = new DisplayMetrics();  
		// The metrics give the current, rotated size, so XOR with a quarter turn recovers whether
		// the natural orientation is wider than tall.
		final int rotation = defaultDisplay.getRotation();
		defaultDisplay.getMetrics(dm);
		int width = dm.widthPixels; 
		int height = dm.heightPixels;
		
		// Upright on a portrait-natural phone gives
		// false^false = false; a landscape-natural tablet at rotation 0 gives false^true = true.
		return ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ^ width > height);
	}

	/*
	 * Check if the given url has "file" protocol and there is no domain name specified
	 */
	public static boolean isLocalFileUrl(final URL url) {
		return "file".equalsIgnoreCase(url.getProtocol()) && !hasHost(url);
	}

	public static boolean hasHost(final URL url) {
		final String host = url.getHost();
		return host != null && !"".equals(host);
	}
	
	public static int dpToPx(final Context context, int dp) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		
		// The cast truncates toward zero; for example, 10 dp at density 1.5 gives 15, and 3 dp
		// gives 4.
		return (int)(dp*scale);
	}
	
	public static Map<String, String> buildMap(String... keyValuePairs) {
		// An odd count throws, because each key needs a value. A repeated key keeps its last
		// value; for example, (a,1,a,2) maps a to 2.
		if (keyValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException("Number of string parameters must be even");
		}

		// A HashMap keeps no insertion order.
		Map<String, String> result = new HashMap<String, String>();

		for (int i = 0; i < keyValuePairs.length; i += 2) {
			result.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}

		return result;
	}
}
