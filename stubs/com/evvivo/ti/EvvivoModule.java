/*
 * Stand-in for the AR module's Titanium glue (outside code, not rebuilt):
 * its application hook only logs that it was called.
 */
package com.evvivo.ti;

import android.util.Log;

import org.appcelerator.titanium.TiApplication;

public final class EvvivoModule
{
	public static void onAppCreate(TiApplication app)
	{
		Log.i("EvvivoModule", "onAppCreate " + app.getClass().getSimpleName());
	}
}
