package com.torbeto.secretmessage;

import android.app.Application;
import android.content.Context;

import com.facebook.model.GraphUser;
import com.torbeto.crashreportplugin.CrashReporter;

import java.util.List;

/**
 * Process-wide setup that runs before any activity is created.
 */
public class SecretMessageApplication extends Application {

	public static final String SHARED_PREFS_NAME = "SMSharedPrefs";
	
	/**
	 * Held only in memory, so it is lost if the process is killed.
	 */
	private List<GraphUser> selectedUsers; // for returning result from friend picker activity to resume activity
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// set up sound pool
		
		SoundHandler.initSoundPool(this, this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getFloat(SoundHandler.VOLUME_KEY, 0.5f));
		
		// restore ad-removal purchase from google play
		
		Util.restoreRemoveAds(this, new Util.OnPurchaseRestoredListener() {
			@Override
			public void onPurchaseRestored(boolean result) {
				// The result is only logged here.
				Util.log("Purchase restored: " + (result ? "YES" : "NO"));
			}
		});
		
		CrashReporter.attach(this, "YOUR_CRASH_REPORTER_APP_ID");
		
		// for caching images to improve performance
		
		ImageCache.instance().setupImageCacheWithContext(this);
	}
	
	public List<GraphUser> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(List<GraphUser> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}

}
