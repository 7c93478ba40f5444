/*
 * Stand-in for the Titanium framework's root activity (a host program, not rebuilt): when created it
 * has the application verify its custom modules.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class TiRootActivity extends Activity
{
	private static final String TAG = "TiRootActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "created " + getClass().getName());
		((TiApplication) getApplication()).verifyCustomModules(this);
	}
}
