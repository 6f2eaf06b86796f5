package com.torbeto.crashreportplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class of the SDK. 
 */

public class CrashReporter {
	
	/* Static Variables */
	private static String versionName, versionCode, deviceId, crossDeviceUserId, appId;
	
	/* Static Constants */
	private static final String PREFS_FILE = "CrashReportCacheFile";
	
	
	/**
	 * This is how the reporter is attached to app
	 * @param context Context of the application, from anywhere
	 * @param appId ID of the app, sent with every report
	 */
	public static void attach(Context context, String appId) {
		
		// Any failure is only logged, so attach never crashes the host app. If it fails, the crash
		// handler is not installed.
		try {
			deviceId = getDeviceId(context);
			String[] versionCodeAndName = getVersionCodeAndName(context);
			versionCode = versionCodeAndName[0];
			versionName = versionCodeAndName[1];
		    crossDeviceUserId = getCrossDeviceUserId(context);
		    CrashReporter.appId = appId;
		
			// init must run before the default handler is replaced, because the dispatcher's
			// constructor captures the current default handler. A second attach keeps the first
			// instance and its captured handler.
			ErrorDispatcher.init();
			Thread.setDefaultUncaughtExceptionHandler(ErrorDispatcher.get());
				

		} catch (Throwable e) {
			AppC.log("Exception in analytics, on Start", e);
		}

	}
	
	/**
	 * Sets the cross device user Id.
	 * @param context
	 * @param userId Whatever identifies the user across devices
	 * @param needsHash Needs hashing or not, true for hashing, false for directly passing the user ID as it is
	 *  
	 */
	public static void setCrossDeviceUserId(Context context, 
			String userId, boolean needsHash) {
		try {
			// SHA-256 gives 32 bytes, and Base64 without line wrapping turns them into a
			// 44-character string. getBytes uses the platform default charset.
			if (needsHash) {
				MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			    crossDeviceUserId = Base64.encodeToString(
					sha256.digest(userId.getBytes()), Base64.NO_WRAP);
			} else {
				crossDeviceUserId = userId;
			}
			
			
			// Stored so that the next attach reads the same value back. commit writes
			// synchronously.
			SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(AppC.CROSS_DEVICE_USER_ID, crossDeviceUserId);
			editor.commit();
		
		} catch (Throwable e) {
			AppC.log("Error setting cross device user ID.", e);
		}
	}
	
	/**
	 * The fields stay null until attach has run. JSONObject.put with a null value removes the key,
	 * so those fields are then left out of the report.
	 */
	static void populateWithStandardData(JSONObject errorMsgToServer) throws JSONException {
		String deviceModel = Build.MODEL;
		String osVersion = Integer.toString(Build.VERSION.SDK_INT);
		
		errorMsgToServer.put(AppC.VERSION_CODE, versionCode);
		errorMsgToServer.put(AppC.VERSION_NAME, versionName);
		errorMsgToServer.put(AppC.DEVICE_MODEL, deviceModel);
		errorMsgToServer.put(AppC.OS_VERSION, osVersion);
		errorMsgToServer.put(AppC.OS_NAME, AppC.OS_NAME);
		errorMsgToServer.put(AppC.DEVICE_ID, deviceId);
		errorMsgToServer.put(AppC.CROSS_DEVICE_USER_ID, crossDeviceUserId);
		errorMsgToServer.put(AppC.APP_ID, appId);
		
	}

	private static String getCrossDeviceUserId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Empty string when setCrossDeviceUserId has never been called.
		return preferences.getString(AppC.CROSS_DEVICE_USER_ID, "");
	}

	private static String getDeviceId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		
		// "notSetYet" marks that no id is stored. A random UUID is then made once and kept, so it
		// stays fixed until app data is cleared.
		String deviceId = preferences.getString(AppC.DEVICE_ID, "notSetYet");
		if (deviceId.equals("notSetYet")) {
			deviceId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(AppC.DEVICE_ID, deviceId);
			editor.commit();
		}
		
		return deviceId;
	}

	private static String[] getVersionCodeAndName(Context context) {
		// The "-1" values remain if the package lookup throws.
		String[] ret = new String[] { "-1", "-1" };

		try {
			PackageInfo pkgInf =  context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			ret[0] = Integer.toString(pkgInf.versionCode);
			ret[1] = pkgInf.versionName;		
		} catch (Exception e) {
		}

		return ret;
	}
	

}
