/*
 * Drives ActivitySettings through Robolectric. The volume slider saves its value to shared
 * preferences, and each allow box clears its field on the server user. Log out clears the current
 * user and, on the server, the user's push ids, and without a user only the volume slider shows.
 * slide() turns x positions into one touch gesture on a seek bar.
 */
package com.torbeto.secretmessage.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.login.ActivityLogin;
import com.torbeto.secretmessage.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The settings screen. */
public class SettingsJobsTest extends AppTestBase {

	/**
	 * Finds the server's stored user by key, or null.
	 */
	private static JSONObject serverUser(String key) {
		for (JSONObject user : server.users())
			if (user.optString("key").equals(key)) return user;
		return null;
	}

	private static void slide(SeekBar bar, int... xs) {
		for (int i = 0; i < xs.length; i++) {
			// The first position is a press, the last a release and any between are moves; with
			// one position only a press is sent.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Touches are placed at half the bar's height so they land inside it.
			MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, xs[i], bar.getHeight() / 2f, 0);
			bar.dispatchTouchEvent(event);
			event.recycle();
		}
		// Runs the main looper so the slider's listeners and saves finish before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void volumeAndChoicesAreSaved() throws Exception {
		User user = registeredUser("Sam Settings", "sam" + System.nanoTime() + "@example.com", "secret1");
		ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();

		SeekBar volume = activity.findViewById(R.id.as_volume_slider);
		// Presses at the middle, moves to the left edge and releases there, so the volume ends at
		// 0; the -1f default makes a missing key fail the check.
		slide(volume, volume.getWidth() / 2, 0, 0);
		assertEquals(0f, activity.getSharedPreferences(SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getFloat(SoundHandler.VOLUME_KEY, -1f), 0f);

		// Fields and boxes are paired by index.
		String[] fields = {"allowRandom", "allowPush", "allowEmail"};
		int[] boxes = {R.id.as_allow_random, R.id.as_allow_push, R.id.as_allow_email};
		for (int i = 0; i < boxes.length; i++) {
			final String field = fields[i];
			// Each field starts true on the server, so the click below must turn it off.
			assertTrue(serverUser(user.key).getBoolean(field));
			click(activity, boxes[i]);
			// optBoolean defaults to true, so the wait goes on until the field exists and is
			// false.
			idleUntil(() -> !serverUser(user.key).optBoolean(field, true));
		}

		click(activity, R.id.as_profile);
		assertEquals(ActivityProfile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutForgetsTheUserAndItsPushIds() throws Exception {
		User user = registeredUser("Lou Leaving", "lou" + System.nanoTime() + "@example.com", "secret1");
		// The push id is stored on the server first, so its removal after log out can be seen.
		user.pushId.add("device-18");
		final boolean[] updated = new boolean[1];
		APIHandler.updateUser(RuntimeEnvironment.getApplication(), user, response -> updated[0] = true, null);
		idleUntil(() -> updated[0]);
		assertEquals(1, serverUser(user.key).getJSONArray("pushIdAndroid").length());

		ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		click(activity, R.id.as_log_out);

		// Log out starts the login screen, finishes settings and leaves no current user.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull(UserHandler.getCurrentUser());
		// The server's push ids are cleared later, so the test waits for the array to empty.
		idleUntil(() -> serverUser(user.key).optJSONArray("pushIdAndroid").length() == 0);
	}

	@Test
	public void withoutAUserOnlyTheVolumeShows() {
		// No user is registered in this test, so the screen opens without one.
		ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.as_volume_slider).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.as_user_settings_view).getVisibility());
	}
}
