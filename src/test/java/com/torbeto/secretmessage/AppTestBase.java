package com.torbeto.secretmessage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.User;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/**
 * Shared set-up: one server stand-in per test class loader (APIHandler reads its URL once), and
 * helpers that let the main looper run until an answer from the server has reached the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static GameServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = GameServer.start();
			System.setProperty("secretmessage.api.url", server.apiUrl());
			System.setProperty("crashreport.url", server.reportUrl());
		}
		// Static state outlives a test inside Robolectric's class loader: start each with no user
		// and no Facebook session.
		Session session = Session.getActiveSession();
		if (session != null) session.closeAndClearTokenInformation();
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), null);
	}

	/**
	 * Lets answers still on their way from the server reach the screens while the test's user is
	 * set, so that they don't land in the next test.
	 */
	@After
	public void drainAnswers() {
		final long end = System.currentTimeMillis() + 150;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds (Volley answers on the main looper). */
	protected static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog showing the given message string and returns it. */
	protected static AlertDialog awaitDialog(final int messageId) {
		final String text = RuntimeEnvironment.getApplication().getString(messageId);
		return awaitDialog(text);
	}

	protected static AlertDialog awaitDialog(final String text) {
		idleUntil(() -> dialogText(ShadowDialog.getLatestDialog()).contains(text));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String dialogText(android.app.Dialog dialog) {
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return "";
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	/** Waits for the activity to start another one, and returns that intent. */
	protected static Intent awaitNextActivity(final Activity activity) {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Puts a message on the server through the app's own API call, and returns the answer. */
	protected static JSONObject postMessage(Message message) {
		final JSONObject[] answer = new JSONObject[1];
		com.torbeto.secretmessage.api.APIHandler.setDialogMessage(null);
		com.torbeto.secretmessage.api.APIHandler.sendMessage(RuntimeEnvironment.getApplication(), message,
				response -> answer[0] = response, null);
		idleUntil(() -> answer[0] != null);
		return answer[0];
	}

	/** Registers a user on the server through the app's own API call, and logs them in. */
	protected static User registeredUser(String name, String email, String password) throws Exception {
		User user = new User();
		user.name = name;
		user.email = email;
		user.setPassword(password);
		final JSONObject[] answer = new JSONObject[1];
		com.torbeto.secretmessage.api.APIHandler.setDialogMessage(null);
		com.torbeto.secretmessage.api.APIHandler.postNewUser(RuntimeEnvironment.getApplication(), user,
				response -> answer[0] = response, null);
		idleUntil(() -> answer[0] != null);
		User full = new User(answer[0]);
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), full);
		return full;
	}
}
