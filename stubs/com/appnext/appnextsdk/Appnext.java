// Stand-in for the Appnext SDK (com.appnext.appnextsdk.Appnext), an ad service: no ad network is
// reached and no bubble is drawn. It keeps only whether the ad bubble is showing, so Back first
// hides it as with the real service.
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {

	private boolean bubbleVisible = false;

	public Appnext(Context context) {
	}

	/** No ad network here, so the app id is not used. */
	public void setAppID(String appId) {
	}

	public void showBubble() {
		bubbleVisible = true;
	}

	public void hideBubble() {
		bubbleVisible = false;
	}

	public boolean isBubbleVisible() {
		return bubbleVisible;
	}
}
