// Stand-in for Google Play services ads (com.google.android.gms.ads.AdSize), an ad service: the
// banner size the placeholder AdView takes its height from.
package com.google.android.gms.ads;

public final class AdSize {

	/** A full-width banner, 50dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
