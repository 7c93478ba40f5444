/*
 * Stand-in for the Titanium framework's application class (a host program, not rebuilt): only the
 * members the app calls, each logging what it receives.
 */
package org.appcelerator.titanium;

import android.app.Application;
import android.util.Log;

public abstract class TiApplication extends Application
{
	private static final String TAG = "TiApplication";

	public static ITiAppInfo appInfo;

	protected void postAppInfo()
	{
		Log.i(TAG, "app info: id " + appInfo.getId() + ", name " + appInfo.getName() + ", version "
			+ appInfo.getVersion() + ", deploy type " + appInfo.getDeployType());
	}

	protected void postOnCreate()
	{
		Log.i(TAG, "postOnCreate");
	}

	public void verifyCustomModules(TiRootActivity rootActivity)
	{
		Log.i(TAG, "verifyCustomModules " + rootActivity);
	}
}
