/*
 * Checks the app's start-up as Robolectric runs it from the manifest: the application object, the
 * launcher activity the package manager resolves, and the log lines start-up writes. Log lines are
 * filtered by tag and their full order is asserted. First comes the app info line, then an
 * external-module line for each of six modules, a bootstrapped line for each in the same order,
 * postOnCreate, and finally the module info and onAppCreate lines.
 */
package ch.manor.manorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android creates the application named in the manifest, then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ManorPlusApplicationTest {

	@Test
	public void startsThroughTheManifest() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ManorPlusApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("ch.manor.manorplus");
		// The class comes from the launch intent's component, so the test follows whatever
		// activity the manifest marks as launcher.
		Activity activity = Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		assertTrue(activity instanceof ManorPlusActivity);

		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Keeps TiApplication, V8Runtime, KrollModule and any single-word tag ending in
			// Module, such as ParseModule; lines with other tags are dropped.
			if (item.tag.matches("TiApplication|V8Runtime|KrollModule|\\w+Module")) {
				lines.add(item.tag + ": " + item.msg);
			}
		}
		String[] modules = {"ti.compression", "ti.map", "eu.rebelcorp.parse", "ti.ga", "com.telvevia.logger", "com.evvivo.ti"};
		assertEquals("TiApplication: app info: id ch.manor.manorplus, name Retail Club, version 2.0.9, deploy type production", lines.get(0));
		// Entries 1 to 6 must be the external-module lines and entries 7 to 12 the bootstrapped
		// lines, both in modules order, so all six externals come before any bootstrap.
		for (int i = 0; i < 6; i++) {
			assertTrue(lines.get(1 + i).startsWith("V8Runtime: external module " + modules[i] + ": "));
			assertEquals("V8Runtime: bootstrapped " + modules[i], lines.get(7 + i));
		}
		assertEquals("TiApplication: postOnCreate", lines.get(13));
		// Everything after postOnCreate is compared as one list string, so any extra, missing or
		// reordered line fails.
		assertEquals("[KrollModule: module info ti.compression compression 2.0.3, KrollModule: module info ti.map map 2.3.10, "
			+ "ParseModule: onAppCreate ManorPlusApplication, KrollModule: module info eu.rebelcorp.parse Parse 0.13.1, "
			+ "TigaModule: onAppCreate ManorPlusApplication, KrollModule: module info ti.ga tiga 1.0.0, "
			+ "KrollModule: module info com.telvevia.logger Logger 1.0.2, EvvivoModule: onAppCreate ManorPlusApplication, "
			+ "KrollModule: module info com.evvivo.ti wikitudeand 5.3.1]", lines.subList(14, lines.size()).toString());
	}
}
