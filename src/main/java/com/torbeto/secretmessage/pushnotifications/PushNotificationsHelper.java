package com.torbeto.secretmessage.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.models.User;

import java.io.IOException;

/**
 * GCM registration: the Play services check, the stored registration id, and registering in the
 * background. The id is stored with the app version it was issued for, since a new version must
 * register again.
 */
public class PushNotificationsHelper {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private static final String PROPERTY_REG_ID = "gcmRegistrationId";
	private static final String PROPERTY_APP_VERSION = "gcmAppVersion";
	
	/**
	 * Returns true when Play services are available. Otherwise a recoverable problem shows Google's
	 * error dialog, and false is returned either way.
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Util.log("This device does not support Google Play services.");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The stored registration id, or "" when there is none or it was stored by another app
	 * version.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Registers off the main thread and stores the id. Back on the main thread the id is added to
	 * the current user's push ids, if missing, and the server is updated without a dialog.
	 */
	public static void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					storeRegistrationId(context, regId);
					return regId;
				} catch (IOException e) {
					Util.log("Error registering for push notifications", e);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(String regId) {
				User currentUser = UserHandler.getCurrentUser();
				// The user may have logged out while registering.
				if (regId != null && currentUser != null && !currentUser.pushId.contains(regId)) {
					currentUser.pushId.add(regId);
					UserHandler.setCurrentUser(context, currentUser);
					
					APIHandler.setDialogMessage(null);
					APIHandler.updateUser(context, currentUser, null, null);
				}
			}
		}.execute();
	}
	
	private static void storeRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, getAppVersion(context));
		editor.commit();
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
