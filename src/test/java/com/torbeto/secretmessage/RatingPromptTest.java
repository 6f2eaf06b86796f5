/*
 * Drives the rating prompt that ActivityMessageDashboard shows once RatingHelper has counted
 * enough events. The first test accepts the prompt, checks the Play Store intent and a thank-you
 * message on the server from "Secret Message" to the user, then opens another dashboard to show
 * the prompt does not return. The second shows two events give no prompt, a third does, and
 * declining also stops it. promptsShown counts every shown dialog whose message holds the prompt
 * text, so the count covers all dashboards opened in the test.
 */
package com.torbeto.secretmessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.models.User;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RatingPromptTest extends AppTestBase {

	/**
	 * Matched as a substring of the dialog's message.
	 */
	private static final String PROMPT = "If you're enjoying Secret Message";

	@Test
	public void rateOpensTheStoreSendsThanksAndStopsThePrompt() throws Exception {
		User ann = registeredUser("Ann", "ann-" + UUID.randomUUID() + "@example.com", "secret1");
		// Three events are enough for the prompt, as the second test shows two are not.
		countEvents(3);
		ActivityMessageDashboard dashboard = dashboard();
		awaitDialog(PROMPT).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent store = awaitNextActivity(dashboard);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torbeto.secretmessage", store.getDataString());
		// The thank-you message is sent asynchronously, so the server is polled until it holds it.
		idleUntil(() -> thankYouTo(ann.key) != null);
		assertEquals("Secret Message", thankYouTo(ann.key).getJSONObject("fromUser").getString("name"));

		dashboard();
		// Still 1: the second dashboard shows no new prompt after rating.
		assertEquals(1, promptsShown());
	}

	@Test
	public void promptNeedsMoreThanTwoEventsAndNoThanksStopsIt() throws Exception {
		registeredUser("Bob", "bob-" + UUID.randomUUID() + "@example.com", "secret1");
		countEvents(2);
		dashboard();
		assertEquals(0, promptsShown());

		// Brings the total to three, enough for the prompt.
		countEvents(1);
		dashboard();
		awaitDialog(PROMPT).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the click's handling finish before the next dashboard is built.
		shadowOf(Looper.getMainLooper()).idle();
		dashboard();
		assertEquals(1, promptsShown());
	}

	private static void countEvents(int events) {
		for (int i = 0; i < events; i++)
			RatingHelper.increaseNumEvents(RuntimeEnvironment.getApplication());
	}

	private static ActivityMessageDashboard dashboard() {
		return Robolectric.buildActivity(ActivityMessageDashboard.class).setup().get();
	}

	private static int promptsShown() {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().contains(PROMPT))
				count++;
		}
		return count;
	}

	/**
	 * Needs both the recipient key and the exact body; returns null until such a message is on the
	 * server.
	 */
	private static JSONObject thankYouTo(String key) {
		for (JSONObject message : server.messages()) {
			JSONObject to = message.optJSONObject("toUser");
			if (to != null && to.optString("key").equals(key)
					&& message.optString("messageBody").equals("Thank you for rating Secret Message!"))
				return message;
		}
		return null;
	}
}
