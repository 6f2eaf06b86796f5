// Stand-in for the Facebook Android SDK 3 (com.facebook.Session), a sign-in service that can only
// sign in against Facebook's servers: the stand-in account's session. There is no active session
// before the first login; a LoginButton click opens one (FacebookStandIn.openActiveSession), and
// closeAndClearTokenInformation closes it. Each state change reaches the registered
// StatusCallbacks (those of live UiLifecycleHelpers) on the main looper.
package com.facebook;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state;

	Session(SessionState state) {
		this.state = state;
	}

	/** Null before any login. */
	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
		FacebookStandIn.stateChanged(session, session.state);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public void closeAndClearTokenInformation() {
		if (state != SessionState.CLOSED) {
			state = SessionState.CLOSED;
			FacebookStandIn.stateChanged(this, state);
		}
	}
}
