/*
 * Stand-in for the Parse module, a backend service's SDK (outside code, not rebuilt):
 * its application hook only logs that it was called.
 */
package eu.rebelcorp.parse;

import android.util.Log;

import org.appcelerator.titanium.TiApplication;

public final class ParseModule
{
	public static void onAppCreate(TiApplication app)
	{
		Log.i("ParseModule", "onAppCreate " + app.getClass().getSimpleName());
	}
}
