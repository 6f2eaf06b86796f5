/*
 * Holds the key names under which crash-report fields are put into the JSON payload, and sends
 * debug logs under one shared tag.
 */
package com.torbeto.crashreportplugin;

import android.util.Log;

public class AppC {
	
	
	public static final String VERSION_NAME = "Version Name";
	public static final String VERSION_CODE = "Version Code";
	public static final String DEVICE_MODEL = "Device Model";
	public static final String OS_VERSION = "OS Version";
	/**
	 * Used as both the key and the value in the report, so the payload holds Android mapped to
	 * Android.
	 */
	public static final String OS_NAME = "Android";
	public static final String STACKTRACE = "Stacktrace";
	public static final String DEVICE_ID = "Device ID";
	public static final String CROSS_DEVICE_USER_ID = "Cross Device User Id";
	public static final String APP_ID = "App Id";

	private static final String LOG_TAG = "Crash Reporter";
	
	static void log(Object o) {
			Log.d(LOG_TAG, o.toString());
	}
	
	static void log(Object o, Throwable e) {
			Log.d(LOG_TAG, o.toString(), e);
	}
	
}
