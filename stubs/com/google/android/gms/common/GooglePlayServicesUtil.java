// Stand-in for the Google Play services check (com.google.android.gms.common.GooglePlayServicesUtil),
// part of a push service: the stand-in push service is always there, so the check answers
// SUCCESS, and there is no error a user could fix or a dialog for one.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/** No error dialog exists here, as no error is recoverable. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
