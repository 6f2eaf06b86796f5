// Stand-in for Google Play services ads (com.google.android.gms.ads.AdRequest), an ad service: a
// request for the placeholder AdView. Test devices are accepted and not used, as no ad network is
// reached.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	private AdRequest() {
	}

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
