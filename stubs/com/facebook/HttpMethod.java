// Stand-in for the Facebook Android SDK 3 (com.facebook.HttpMethod), part of a sign-in service
// that can only sign in against Facebook's servers: the graph request method the app uses.
package com.facebook;

public enum HttpMethod {
	GET
}
