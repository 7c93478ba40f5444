/*
 * Holds the immutable startup key, feature flags and camera position, plus a mutable origin that
 * is checked against four known names.
 */
package com.evvivo.architect;

import java.util.ArrayList;
import java.util.List;

public class StartupConfiguration {

	private String origin;

	protected String getOrigin() {
		// A null or unlisted origin reads back as ORIGIN_DEFAULT. The match is case-sensitive, so
		// "cordova" fails it and becomes JAVASCRIPT_API.
		return isKnownOrigin() ? origin : ORIGIN_DEFAULT;
	}

	private boolean isKnownOrigin() {
		List<String> validOrigins = new ArrayList<String>();
		validOrigins.add(ORIGIN_PHONEGAP);
		validOrigins.add(ORIGIN_TITANIUM);
		validOrigins.add(ORIGIN_XAMARIN);
		validOrigins.add(ORIGIN_DEFAULT);
		return origin != null && validOrigins.contains(origin);
	}

	public void setOrigin(String value) {
		origin = value;
	}

	public interface Features {
		/**
		 * These are bit flags combined with |. The one-argument constructor enables both, giving 1
		 * | 2 = 3.
		 */
		int Geo = 1;
		int Tracking2D = 2;
	}

	public enum CameraPosition {
		DEFAULT, FRONT, BACK
	}

	private final String key;
	private final int features;
	private final CameraPosition cameraPosition;

	public StartupConfiguration(String key) {
		this(key, Features.Geo | Features.Tracking2D);
	}

	public StartupConfiguration(String key, int features) {
		this(key, features, CameraPosition.DEFAULT);
	}

	/**
	 * Values are stored as given, and neither key nor cameraPosition is checked for null.
	 */
	public StartupConfiguration(String key, int features, CameraPosition cameraPosition) {
		this.key = key;
		this.features = features;
		this.cameraPosition = cameraPosition;
	}

	public static final String ORIGIN_DEFAULT = "JAVASCRIPT_API";
	public static final String ORIGIN_PHONEGAP = "CORDOVA";
	public static final String ORIGIN_TITANIUM = "TITANIUM";
	public static final String ORIGIN_XAMARIN = "XAMARIN";

	public String getKey() {
		return key;
	}

	public int getFeatures() {
		return features;
	}

	public CameraPosition getCameraMode() {
		return cameraPosition;
	}

}
