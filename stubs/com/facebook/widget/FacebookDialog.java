// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.FacebookDialog), part of a sign-in
// service that can only sign in against Facebook's servers: the native share dialog needs the
// Facebook app, which is not here, so canPresentShareDialog is false and presenting one fails.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class FacebookDialog {

	private static final String NO_APP = "No Facebook app here to present the share dialog.";

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A dialog call waiting for the Facebook app's answer; none is ever made here. */
	public static class PendingCall {

		private PendingCall() {
		}
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public FacebookDialog build() {
			throw new FacebookException(NO_APP);
		}
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result.getBoolean("didComplete", false);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString("completionGesture");
	}

	public PendingCall present() {
		throw new FacebookException(NO_APP);
	}
}
