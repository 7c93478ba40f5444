/*
 * Stand-in for the Titanium framework's JavaScript runtime (a host program, not rebuilt): init
 * bootstraps the runtime's external modules; no JavaScript runs.
 */
package org.appcelerator.kroll;

import android.content.Context;
import android.util.Log;

public abstract class KrollRuntime
{
	private static final String TAG = "KrollRuntime";

	public static void init(Context context, KrollRuntime runtime)
	{
		Log.i(TAG, "init " + runtime.getClass().getSimpleName());
		runtime.bootstrapModules();
	}

	protected abstract void bootstrapModules();
}
