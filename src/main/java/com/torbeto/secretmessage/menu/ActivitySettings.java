package com.torbeto.secretmessage.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.facebook.Session;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SMActivity;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.login.ActivityLogin;
import com.torbeto.secretmessage.models.User;

/**
 * Volume for everyone. A logged-in user also gets the allow random / push / email choices, the
 * profile screen and log out.
 */
public class ActivitySettings extends SMActivity {
	private static final int VOLUME_STEPS = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_settings);
		this.setupVolume();
		this.setupUserSettings();
	}
	
	private void setupVolume() {
		SeekBar volumeSlider = (SeekBar)this.findViewById(R.id.as_volume_slider);
		volumeSlider.setMax(VOLUME_STEPS);
		volumeSlider.setProgress((int)(SoundHandler.volume * VOLUME_STEPS));
		volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				SoundHandler.volume = (float)progress / VOLUME_STEPS;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The application reads this value into the sound pool at the next start.
				SharedPreferences prefs = ActivitySettings.this.getSharedPreferences(SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat(SoundHandler.VOLUME_KEY, SoundHandler.volume);
				edit.commit();
				// Plays at the new volume, so the user hears the level chosen.
				SoundHandler.playButtonClickSound();
			}
		});
	}
	
	private void setupUserSettings() {
		User currentUser = UserHandler.getCurrentUser();
		View userSettingsView = this.findViewById(R.id.as_user_settings_view);
		// Without a logged-in user only the volume is shown.
		if (currentUser == null) {
			userSettingsView.setVisibility(View.GONE);
			return;
		}
		
		final CheckBox allowRandom = (CheckBox)this.findViewById(R.id.as_allow_random);
		final CheckBox allowPush = (CheckBox)this.findViewById(R.id.as_allow_push);
		final CheckBox allowEmail = (CheckBox)this.findViewById(R.id.as_allow_email);
		allowRandom.setChecked(currentUser.allowRandom);
		allowPush.setChecked(currentUser.allowPush);
		allowEmail.setChecked(currentUser.allowEmail);
		// One listener for the three boxes: any change saves all three choices.
		CompoundButton.OnCheckedChangeListener choiceChanged = new CompoundButton.OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			User user = UserHandler.getCurrentUser();
			user.allowRandom = allowRandom.isChecked();
			user.allowPush = allowPush.isChecked();
			user.allowEmail = allowEmail.isChecked();
			ActivitySettings.this.saveUser(user);
		}};
		allowRandom.setOnCheckedChangeListener(choiceChanged);
		allowPush.setOnCheckedChangeListener(choiceChanged);
		allowEmail.setOnCheckedChangeListener(choiceChanged);
		
		View profileButton = this.findViewById(R.id.as_profile);
		profileButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			SoundHandler.playButtonClickSound();
			Intent intent = new Intent(ActivitySettings.this, ActivityProfile.class);
			ActivitySettings.this.startActivity(intent);
		}});
		
		View logOutButton = this.findViewById(R.id.as_log_out);
		logOutButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			SoundHandler.playButtonClickSound();
			ActivitySettings.this.logOut();
		}});
	}
	
	/**
	 * The local copy is saved first, then the server is updated in the background without a
	 * progress dialog.
	 */
	private void saveUser(User user) {
		UserHandler.setCurrentUser(this, user);
		APIHandler.setDialogMessage(null);
		APIHandler.updateUser(this, user, null, null);
	}
	
	/**
	 * Tells the server to drop the user's push ids, then clears the Facebook session and the saved
	 * user and returns to a fresh login screen with nothing left under it.
	 */
	private void logOut() {
		APIHandler.setDialogMessage(null);
		APIHandler.logOutUser(this, UserHandler.getCurrentUser(), null, null);
		
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		UserHandler.setCurrentUser(this, null);
		
		Intent intent = new Intent(this, ActivityLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(intent);
		this.finish();
	}
}
