// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState), part of a sign-in service
// that can only sign in against Facebook's servers: the two states a stand-in session has.
package com.facebook;

public enum SessionState {
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
