/*
 * Stand-in for the Titanium framework's module base class (a host program, not rebuilt): logs the
 * module infos added.
 */
package org.appcelerator.kroll;

import android.util.Log;

public class KrollModule
{
	private static final String TAG = "KrollModule";

	/**
	 * Only logs here, while Titanium's class records the module info.
	 */
	public static void addCustomModuleInfo(KrollModuleInfo info)
	{
		Log.i(TAG, "module info " + info.id + " " + info.name + " " + info.version);
	}
}
