// Stand-in for the Facebook Android SDK 3 (com.facebook.UiLifecycleHelper), part of a sign-in
// service that can only sign in against Facebook's servers: from onCreate to onDestroy its
// StatusCallback hears every session state change. The stand-in keeps no other state, and no
// Facebook app answers activity results, so the other lifecycle calls have nothing to do.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null) {
			FacebookStandIn.addStatusCallback(callback);
		}
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback facebookDialogCallback) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
		if (callback != null) {
			FacebookStandIn.removeStatusCallback(callback);
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
