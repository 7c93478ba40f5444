package unnamed;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SoundPlayer {

	/**
	 * Opens a file url: file:///android_asset/... from the app's assets, any other from the file
	 * system.
	 */
	static InputStream openStream(final Context context, final String url) throws IOException {
		// URL throws MalformedURLException, an IOException, for an unknown scheme; getPath leaves
		// percent escapes undecoded.
		final String path = new URL(url).getPath();
		if (path.startsWith(Utils.androidAssetPrefix)) {
			return context.getAssets().open(path.substring(Utils.androidAssetPrefix.length()));
		}
		return new FileInputStream(path);
	}
}
