/*
 * Checks both halves of push messaging. First, opening the dashboard must register the device, and
 * the server must record its id. Second, an incoming push must show a notification that opens the
 * login screen with the message key. The push helper plays the delivery side: it broadcasts the
 * receive intent and then runs the service the receiver starts.
 */
package com.torbeto.secretmessage.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.login.ActivityLogin;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push registration and an incoming push. */
public class PushJobsTest extends AppTestBase {

	/**
	 * Reads the pushIdAndroid array of the server's user with that key. It returns null if no user
	 * matches or the field is absent.
	 */
	private static JSONArray serverPushIds(String key) {
		for (JSONObject user : server.users())
			if (user.optString("key").equals(key)) return user.optJSONArray("pushIdAndroid");
		return null;
	}

	@Test
	public void dashboardRegistersThisDeviceForPushes() throws Exception {
		User user = registeredUser("Pam Push", "pam" + System.nanoTime() + "@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		// No id is stored before the dashboard runs, so an empty string is returned.
		assertEquals("", PushNotificationsHelper.getRegistrationId(app));

		Robolectric.buildActivity(ActivityMessageDashboard.class).setup();

		idleUntil(() -> serverPushIds(user.key).length() > 0);
		String id = PushNotificationsHelper.getRegistrationId(app);
		assertTrue(id.length() > 0);
		// The server's first listed id must be the one saved on the device.
		assertEquals(id, serverPushIds(user.key).getString(0));
	}

	private static void push(Application app, String messageKey, String body) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("messageKey", messageKey);
		push.putExtra("body", body);
		push.addCategory(app.getPackageName());
		// The push service's part: GCM sends an ordered broadcast to the manifest's receiver.
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();

		// The broadcast must start GcmIntentService. The test creates the service from that intent
		// and calls onHandleIntent on it directly.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		service.onHandleIntent(started);
	}

	@Test
	public void incomingPushesShowANotificationOpeningTheLatestMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		push(app, "message-19", "Sue sent you a Secret Message!");
		push(app, "message-20", "Sid sent you a Secret Message!");

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both pushes post under the same NOTIFICATION_ID, so the second replaces the first and
		// only Sid's text remains.
		Notification notification = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Sid sent you a Secret Message!", shadowOf(notification).getContentText().toString());
		notification.contentIntent.send();
		Intent opens = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), opens.getComponent().getClassName());
		// The notification's intent carries the latest push's message key to the login screen.
		assertEquals("message-20", opens.getStringExtra("messageKey"));
	}
}
