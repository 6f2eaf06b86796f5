// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.LoginButton), part of a sign-in
// service that can only sign in against Facebook's servers: a plain button that signs the one
// stand-in account in and out, with no login screen. A click while no session is open opens the
// active session and hands the stand-in user to the UserInfoChangedCallback; a click while one is
// open closes it and hands null. Both answers come on the main looper. The text follows the
// session state: "Log in with Facebook" or "Log out".
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	/** Keeps the text right when the session changes elsewhere, while the button is on screen. */
	private final Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateText();
		}
	};

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		updateText();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSession();
			}
		});
	}

	/** No login screen is started, so no result comes back to the fragment. */
	public void setFragment(Fragment fragment) {
	}

	/** The stand-in account grants every permission. */
	public void setReadPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback userInfoChangedCallback) {
		this.userInfoChangedCallback = userInfoChangedCallback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		FacebookStandIn.addStatusCallback(sessionCallback);
	}

	@Override
	protected void onDetachedFromWindow() {
		FacebookStandIn.removeStatusCallback(sessionCallback);
		super.onDetachedFromWindow();
	}

	private void toggleSession() {
		Session session = Session.getActiveSession();
		final GraphUser user;
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			user = null;
		} else {
			FacebookStandIn.openActiveSession();
			user = FacebookStandIn.user();
		}
		updateText();
		FacebookStandIn.post(new Runnable() {
			@Override
			public void run() {
				if (userInfoChangedCallback != null) {
					userInfoChangedCallback.onUserInfoFetched(user);
				}
			}
		});
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}
}
