// Stand-in for the Google Play services check (com.google.android.gms.common.ConnectionResult),
// part of a push service: the result code the stand-in check answers.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
