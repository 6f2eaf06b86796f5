/*
 * Base activity that builds a smart-banner AdView in onCreate, adds it to the ad_container
 * LinearLayout when setContentView(int) is called, and requests an ad. Each onResume shows or
 * hides the ads according to Util.getShowAds. Only the int overload of setContentView is
 * overridden, and its layout must contain ad_container before the lifecycle methods use
 * adContainer.
 */
package com.torbeto.secretmessage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

// parent for all activities, handles displaying of ads

public class SMActivity extends Activity { 
	private AdView adView;
	private LinearLayout adContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before any layout exists, so setContentView can attach it.
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.SMART_BANNER);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		adContainer = ((LinearLayout)findViewById(R.id.ad_container));
		adContainer.addView(adView);
		
		// kick off request for new ad
		
	    AdRequest adRequest = new AdRequest.Builder()
		    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)  // emulator
		    .addTestDevice("YOUR_TEST_DEVICE_ID")
		    .build();
		
		// The request lists the emulator and one device ID as test devices.
		adView.loadAd(adRequest);
	}
	
	public void hideAdverts() {
		adContainer.setVisibility(View.GONE);
		// Pausing stops ad work while the container is hidden.
		adView.pause();
	}
	public void showAdverts() {
		adContainer.setVisibility(View.VISIBLE);
		adView.resume();
	}
	@Override
	protected void onPause() {
		adView.pause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a change to the ad setting takes effect when the activity
		// returns.
		if(Util.getShowAds(this)) {
			showAdverts();
		} else {
			hideAdverts();
		}
	}
	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		adView.destroy();
		
		super.onDestroy();
	}
	
}
