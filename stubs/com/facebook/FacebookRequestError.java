// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookRequestError), part of a sign-in
// service that can only sign in against Facebook's servers: why a stand-in graph request failed.
package com.facebook;

public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
