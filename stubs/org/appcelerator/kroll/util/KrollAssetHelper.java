/*
 * Stand-in for the Titanium framework's asset helper (a host program, not rebuilt): takes the app's
 * asset decryptor.
 */
package org.appcelerator.kroll.util;

import android.util.Log;

public class KrollAssetHelper
{
	private static final String TAG = "KrollAssetHelper";

	public interface AssetCrypt
	{
		String readAsset(String path);
	}

	/**
	 * Only logs here, while Titanium's helper keeps the decryptor for reading assets.
	 */
	public static void setAssetCrypt(AssetCrypt assetCrypt)
	{
		Log.i(TAG, "asset crypt " + assetCrypt.getClass().getName());
	}
}
