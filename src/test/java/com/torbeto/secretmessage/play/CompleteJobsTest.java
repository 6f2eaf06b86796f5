/*
 * Drives the screen shown after a game, which is built from a message JSON and a win flag, and
 * checks where each of its buttons leads. Messages come from PlayJobsTest.serverMessage, so they
 * are stored on the test server, and unless a test says otherwise their recipient is the logged-in
 * user. The tests cover the win and loss wording and the reply that swaps sender and recipient.
 * They also cover the register or log-in route for a reader with no session, reporting, and a
 * share button that appears only once a Facebook user is logged in.
 */
package com.torbeto.secretmessage.play;

import static com.torbeto.secretmessage.play.PlayJobsTest.serverMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.login.ActivityLogin;
import com.torbeto.secretmessage.menu.ActivityMessageCreation;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The complete screen. */
public class CompleteJobsTest extends AppTestBase {

	/**
	 * Passes the message as a JSON string and the win flag as extras. It then runs the activity
	 * through setup so its views are ready to read and click.
	 */
	private static ActivityComplete complete(JSONObject message, boolean win) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityComplete.class);
		intent.putExtra(ActivityComplete.EXTRA_COMPLETE_MESSAGE, message.toString());
		intent.putExtra(ActivityComplete.EXTRA_COMPLETE_WIN, win);
		return Robolectric.buildActivity(ActivityComplete.class, intent).setup().get();
	}

	private static String text(ActivityComplete activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String started(ActivityComplete activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void replyWritesBackToTheSender() throws Exception {
		JSONObject message = serverMessage("See you soon", 1.0, 0, null);
		ActivityComplete complete = complete(message, true);
		click(complete, R.id.ac_send_back);
		Intent toDashboard = shadowOf(complete).getNextStartedActivity();
		assertEquals(ActivityMessageDashboard.class.getName(), toDashboard.getComponent().getClassName());

		// The dashboard is started from the very intent the complete screen sent, so the test can
		// check what the dashboard does with it: it must go straight on to message creation.
		ActivityMessageDashboard dashboard = Robolectric.buildActivity(ActivityMessageDashboard.class, toDashboard).setup().get();
		Intent toCreation = awaitNextActivity(dashboard);
		assertEquals(ActivityMessageCreation.class.getName(), toCreation.getComponent().getClassName());
		JSONObject reply = new JSONObject(toCreation.getStringExtra(ActivityMessageCreation.EXTRA_MESSAGE_JSON));
		// The reply reverses the pair: the original sender becomes the recipient and the original
		// recipient becomes the sender.
		assertEquals(message.getJSONObject("fromUser").getString("key"), reply.getJSONObject("toUser").getString("key"));
		assertEquals(message.getJSONObject("toUser").getString("key"), reply.getJSONObject("fromUser").getString("key"));
	}

	@Test
	public void winAndLossHaveTheirOwnWording() throws Exception {
		JSONObject message = serverMessage("See you soon", 1.0, 0, null);
		ActivityComplete won = complete(message, true);
		assertEquals(won.getString(R.string.complete_congratulations), text(won, R.id.ac_unlucky));
		assertEquals(won.getString(R.string.complete_complete), text(won, R.id.ac_complete_reason));
		assertEquals("See you soon", text(won, R.id.ac_message_text_view));

		ActivityComplete lost = complete(message, false);
		assertEquals("Unlucky!", text(lost, R.id.ac_unlucky));
		assertEquals("You ran out of time.", text(lost, R.id.ac_complete_reason));
	}

	@Test
	public void replyAsksTheRecipientToRegisterOrLogIn() throws Exception {
		User invitee = new User();
		invitee.name = "Ivy Invited";
		// nanoTime keeps the address unique across tests. The invitee is never registered, so
		// nobody is logged in, as the null current user below confirms.
		invitee.email = "ivy" + System.nanoTime() + "@example.com";
		ActivityComplete complete = complete(serverMessage("Welcome aboard", 1.0, 0, invitee), true);
		assertEquals("Register to Reply", text(complete, R.id.ac_send_back));
		click(complete, R.id.ac_send_back);
		Intent intent = shadowOf(complete).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
		// The login screen is told to go to registration and is given the invitee's email and
		// name.
		assertEquals("register", intent.getStringExtra("goTo"));
		assertEquals(invitee.email, intent.getStringExtra("email"));
		assertEquals("Ivy Invited", intent.getStringExtra("name"));
		assertNull(UserHandler.getCurrentUser());

		JSONObject message = serverMessage("Welcome back", 1.0, 0, null);
		// Logging out the registered recipient gives the other case: a reader who has an account
		// but no session.
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), null);
		complete = complete(message, true);
		click(complete, R.id.ac_return_menu);
		assertEquals(ActivityLogin.class.getName(), started(complete));
		assertEquals("Log in to Reply", text(complete, R.id.ac_send_back));
		click(complete, R.id.ac_send_back);
		intent = shadowOf(complete).getNextStartedActivity();
		assertEquals("login", intent.getStringExtra("goTo"));
		assertEquals(message.getJSONObject("toUser").getString("email"), intent.getStringExtra("email"));
	}

	@Test
	public void reportingMarksTheMessageAndItsSender() throws Exception {
		JSONObject message = serverMessage("Buy cheap pills now", 1.0, 0, null);
		ActivityComplete complete = complete(message, true);
		click(complete, R.id.ac_report_button);
		// Reporting asks for confirmation first. A success dialog follows once the report is done,
		// and dismissing it leads back to the dashboard.
		awaitDialog(R.string.dialog_report_confirm_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		awaitDialog(R.string.dialog_report_success_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityMessageDashboard.class.getName(), started(complete));
		JSONObject stored = PlayJobsTest.stored(message.getString("key"));
		assertTrue(stored.getBoolean("reported"));
		// Both the message and the user who sent it are flagged in the server's stored copy.
		assertTrue(stored.getJSONObject("fromUser").getBoolean("reported"));
	}

	@Test
	public void facebookUserSharesAStory() throws Exception {
		JSONObject message = serverMessage("See you soon", 1.0, 0, null);
		// The recipient that serverMessage logs in is not a Facebook user, so no share button
		// shows.
		assertEquals(View.GONE, complete(message, true).findViewById(R.id.ac_share_button).getVisibility());

		FacebookStandIn.openActiveSession();
		// A one-element array is used because the lambda cannot assign a local variable, so it
		// stores the login response here.
		final JSONObject[] answer = new JSONObject[1];
		APIHandler.logInFacebookUser(RuntimeEnvironment.getApplication(), new User(FacebookStandIn.user()), response -> answer[0] = response, null);
		idleUntil(() -> answer[0] != null);
		// The server's response becomes the current user, so the next complete screen sees a
		// Facebook login.
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), new User(answer[0]));

		ActivityComplete complete = complete(message, true);
		click(complete, R.id.ac_share_button);
		assertEquals("Story posted to Facebook!", ShadowToast.getTextOfLatestToast());
	}
}
