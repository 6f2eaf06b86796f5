// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookException), part of a sign-in
// service that can only sign in against Facebook's servers: a failure of the stand-in.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
