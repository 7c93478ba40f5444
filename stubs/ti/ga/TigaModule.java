/*
 * Stand-in for the analytics module, an analytics service (outside code, not rebuilt):
 * its application hook only logs that it was called.
 */
package ti.ga;

import android.util.Log;

import org.appcelerator.titanium.TiApplication;

public final class TigaModule
{
	public static void onAppCreate(TiApplication app)
	{
		Log.i("TigaModule", "onAppCreate " + app.getClass().getSimpleName());
	}
}
