// Stand-in for Google Play services ads (com.google.android.gms.ads.AdView), an ad service: no ad
// network is reached. The view is a plain banner placeholder that shows the word "Advert" on a
// grey strip once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		setTextColor(Color.DKGRAY);
		setGravity(Gravity.CENTER);
	}

	/** No ad network here, so the unit id is not used. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinHeight(Math.round(adSize.heightDp * density));
	}

	public void loadAd(AdRequest adRequest) {
		setText("Advert");
	}

	/** The placeholder never refreshes, so there is nothing to pause. */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
