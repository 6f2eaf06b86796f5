/*
 * Counts events in a private preferences file named after the package plus ".ratings". Once the
 * count passes two and the user has not yet been asked, it shows a rate dialog. Either button
 * stores HAS_BEEN_ASKED, so the dialog is not offered again. Rating opens the store page and sends
 * a thank-you message through APIHandler. askToRateIfNeeded never changes the count; only
 * increaseNumEvents does.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torbeto.secretmessage.api.APIHandler;

public class RatingHelper {

	public static final String HAS_BEEN_ASKED = "hasBeenAsked";
	public static final String NUM_EVENTS_PREF = "numEventsPref";
	
	public static void askToRateIfNeeded(final Context context) {
	    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".ratings", Context.MODE_PRIVATE);
	    // The editor is final so that both click listeners can commit through it later.
	    final SharedPreferences.Editor editor = prefs.edit();
		int numEventsPref = prefs.getInt(NUM_EVENTS_PREF, 0);
		
		boolean hasBeenAsked = prefs.getBoolean(HAS_BEEN_ASKED, false);
		
		// show dialog once more than two events have been counted
		if(!hasBeenAsked && numEventsPref > 2) {
			// Example: the third increaseNumEvents call makes the count 3, so the next call shows
			// the dialog.
			DialogHelper.twoButtonDialog(context, 
					"Rate Secret Message", 
					"If you're enjoying Secret Message, why not rate it on Google Play? We'll send you a secret message of our own to thank you for it!",
	    			"Rate Secret Message", 
	    			new DialogInterface.OnClickListener() {
	    	    		public void onClick(DialogInterface dialog, int which) {
	    	            	// Opens the app's store listing through the market: scheme, using the
	    	            	// package name.
	    	            	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
	    	            	
	    	            	// thank user by sending them congratulations message
	    	            	
	    	            	APIHandler.sendThankYouForRatingMessage(context);
	    	            	
	    	            	// save pref so won't ask again
	    	        		editor.putBoolean(HAS_BEEN_ASKED, true);
	    	        		editor.commit();
	    	            }
	    	        }, 
	    	        "No thanks", 
	    	        new DialogInterface.OnClickListener() {
	    	    		public void onClick(DialogInterface dialog, int which) {
	    	    			// save pref so won't ask again
	        				editor.putBoolean(HAS_BEEN_ASKED, true);
	        				editor.commit();
	    	    		}
	    	    	});
		}
	}
	
	public static void increaseNumEvents(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".ratings", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // Read, increment and write are separate steps, and the count keeps growing after the user
	    // has been asked.
	    int numEventsPref = prefs.getInt(NUM_EVENTS_PREF, 0);
		numEventsPref++;
    	editor.putInt(NUM_EVENTS_PREF, numEventsPref);
    	editor.commit();
	}
}
