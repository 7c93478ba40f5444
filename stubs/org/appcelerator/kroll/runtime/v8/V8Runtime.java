/*
 * Stand-in for the Titanium framework's V8 runtime (a host program, not rebuilt): keeps the external
 * modules in the order registered and bootstraps each on init by creating and running its bootstrap
 * class.
 */
package org.appcelerator.kroll.runtime.v8;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.appcelerator.kroll.KrollRuntime;

public final class V8Runtime extends KrollRuntime
{
	private static final String TAG = "V8Runtime";

	private final Map<String, Class> externalModules = new LinkedHashMap<String, Class>();

	public void addExternalModule(String id, Class bootstrapClass)
	{
		Log.i(TAG, "external module " + id + ": " + bootstrapClass.getName());
		externalModules.put(id, bootstrapClass);
	}

	@Override
	protected void bootstrapModules()
	{
		for (Map.Entry<String, Class> module : externalModules.entrySet()) {
			try {
				((Runnable) module.getValue().getDeclaredConstructor().newInstance()).run();
				Log.i(TAG, "bootstrapped " + module.getKey());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot bootstrap " + module.getKey(), e);
			}
		}
	}
}
