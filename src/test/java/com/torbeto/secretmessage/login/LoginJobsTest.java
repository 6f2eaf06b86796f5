package com.torbeto.secretmessage.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.torbeto.crashreportplugin.ErrorDispatcher;
import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.ImageCache;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.ShapeFactory;
import com.torbeto.secretmessage.models.ShapeType;
import com.torbeto.secretmessage.models.User;
import com.torbeto.secretmessage.play.ActivityPlay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

public class LoginJobsTest extends AppTestBase {

	// The process start (prefs read, crash handler, image cache) and the launcher screen.
	@Test
	public void startSetsUpAppAndShowsMainLoginScreen() {
		SecretMessageApplication app = (SecretMessageApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences(SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putFloat(SoundHandler.VOLUME_KEY, 0.25f).commit();
		app.onCreate();
		assertEquals(0.25f, SoundHandler.volume, 0f);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorDispatcher);
		// Without set-up the cache's preferences are missing and getImage throws.
		assertNull(ImageCache.instance().getImage(server.apiUrl() + "picture/none.jpg"));

		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		assertTrue(activity.findViewById(R.id.flm_log_in).isShown());
		assertTrue(activity.findViewById(R.id.flm_create_account).isShown());
		assertTrue(activity.findViewById(R.id.flm_facebook).isShown());
	}

	// A user saved by an earlier run is logged in again and goes straight to the dashboard.
	@Test
	public void savedUserLogsInToDashboard() throws Exception {
		User saved = registeredUser("Sam", "sam.saved@example.com", "secret1");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SMSharedPrefs", Context.MODE_PRIVATE);
		String userJSON = prefs.getString("userJSON", "");
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), null);
		prefs.edit().putString("userJSON", userJSON).commit();

		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		Intent next = awaitNextActivity(activity);
		assertEquals(ActivityMessageDashboard.class.getName(), next.getComponent().getClassName());
		assertEquals(saved.key, UserHandler.getCurrentUser().key);
		assertTrue(activity.isFinishing());

		// A saved login that the server now refuses still lets a link's message open.
		String key = storedMessage(false);
		prefs.edit().putString("userJSON", new JSONObject(userJSON).put("password", Util.hashString("changed1")).toString()).commit();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("secret-message://open?key=" + key));
		assertPlays(awaitNextActivity(Robolectric.buildActivity(ActivityLogin.class, link).setup().get()), key);
	}

	@Test
	public void createAccountOpensDashboard() {
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		fillCreateForm(activity, "Ann", "ann@example.com", "secret1", "secret1");
		click(activity, R.id.flc_create_account);

		Intent next = awaitNextActivity(activity);
		assertEquals(ActivityMessageDashboard.class.getName(), next.getComponent().getClassName());
		assertEquals("ann@example.com", UserHandler.getCurrentUser().email);

		// The screen turns before the server answers: the answer finds the form gone, and the
		// app goes on (the server stand-in answers one request at a time, under its lock).
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), null);
		ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
		fillCreateForm(controller.get(), "Abe", "abe.turn@example.com", "secret1", "secret1");
		synchronized (server) {
			controller.get().findViewById(R.id.flc_create_account).performClick();
			controller.recreate();
		}
		idleUntil(() -> server.users().stream().anyMatch(user -> user.optString("email").equals("abe.turn@example.com")));
		drainAnswers();
		assertFalse(controller.get().isFinishing());
	}

	// The server answers 409 for an email that is already registered.
	@Test
	public void createAccountWithRegisteredEmailSaysItExists() throws Exception {
		serverUser("Bea", "bea.taken@example.com", "secret1");
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		fillCreateForm(activity, "Bea Two", "bea.taken@example.com", "other12", "other12");
		click(activity, R.id.flc_create_account);

		awaitDialog(R.string.dialog_create_already_exists_message);
		assertNull(UserHandler.getCurrentUser());
	}

	// A wrong password (server 401) gives the failed dialog; the right one the dashboard.
	@Test
	public void logInWithEmailAndPassword() throws Exception {
		User user = serverUser("Cy", "cy.login@example.com", "secret1");
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(activity, R.id.flm_log_in);
		type(activity, R.id.fll_email, "cy.login@example.com");
		type(activity, R.id.fll_password, "wrong12");
		click(activity, R.id.fll_log_in);
		dismiss(awaitDialog(R.string.dialog_login_failed_message));
		assertNull(UserHandler.getCurrentUser());

		type(activity, R.id.fll_password, "secret1");
		click(activity, R.id.fll_log_in);
		Intent next = awaitNextActivity(activity);
		assertEquals(ActivityMessageDashboard.class.getName(), next.getComponent().getClassName());
		assertEquals(user.key, UserHandler.getCurrentUser().key);
	}

	// Confirm, the reset request carries a new password and its hash, then the success dialog.
	@Test
	public void resetForgottenPassword() throws Exception {
		serverUser("Di", "di+reset@example.com", "secret1");
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(activity, R.id.flm_log_in);
		type(activity, R.id.fll_email, "di+reset@example.com");
		click(activity, R.id.fll_forgotten_password);
		awaitDialog(R.string.dialog_login_reset_password_confirmation_message)
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		awaitDialog(R.string.dialog_login_reset_password_success_message);
		GameServer.Received reset = server.lastRequest("reset");
		assertEquals("di+reset@example.com", reset.query.get("email"));
		assertTrue(reset.query.get("password").matches("[0-9a-zA-Z]{8}"));
		assertEquals(Util.hashString(reset.query.get("password")), reset.query.get("hash"));
	}

	// The Facebook button signs in, the server gets the account's fbId, then the dashboard.
	@Test
	public void facebookSignInOpensDashboard() {
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(activity, R.id.flm_facebook);

		Intent next = awaitNextActivity(activity);
		assertEquals(ActivityMessageDashboard.class.getName(), next.getComponent().getClassName());
		GameServer.Received login = server.lastRequest("user");
		assertEquals("true", login.query.get("facebook"));
		assertTrue(login.body.contains(FacebookStandIn.USER_ID));
		assertEquals(FacebookStandIn.USER_ID, UserHandler.getCurrentUser().fbId);
	}

	// A secret-message link: the message opens on the play screen.
	@Test
	public void messageLinkOpensPlayScreen() throws Exception {
		String key = storedMessage(false);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("secret-message://open?key=" + key));
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class, link).setup().get();

		assertPlays(awaitNextActivity(activity), key);
	}

	// A Facebook request link: the last request id is read; a completed message asks first.
	@Test
	public void facebookRequestLinksOpenMessageOrDashboard() throws Exception {
		String key = storedMessage(true);
		String requestId = FacebookStandIn.rememberRequest(key);
		FacebookStandIn.openActiveSession();
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/appcenter/secretmessage?request_ids=123," + requestId));
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class, link).setup().get();

		awaitDialog(R.string.dialog_deep_link_message_complete_message)
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertPlays(awaitNextActivity(activity), key);

		// A request to several friends carries no data: a user saved by an email login still
		// reaches the dashboard.
		Session.getActiveSession().closeAndClearTokenInformation();
		registeredUser("Ria", "ria" + System.nanoTime() + "@example.com", "secret1");
		FacebookStandIn.openActiveSession();
		link = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"https://www.facebook.com/appcenter/secretmessage?request_ids=" + FacebookStandIn.rememberRequest(null)));
		activity = Robolectric.buildActivity(ActivityLogin.class, link).setup().get();
		Intent next = awaitNextActivity(activity);
		assertEquals(ActivityMessageDashboard.class.getName(), next.getComponent().getClassName());

		// A link without request ids loads nothing and leaves the login screen up.
		link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/appcenter/secretmessage"));
		activity = Robolectric.buildActivity(ActivityLogin.class, link).setup().get();
		assertTrue(activity.findViewById(R.id.flm_log_in).isShown());
	}

	// A notification's messageKey extra: an unknown key gives the fail dialog.
	@Test
	public void notificationWithUnknownKeyShowsFailDialog() {
		Intent notification = new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class)
				.putExtra("messageKey", "no-such-message");
		ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class, notification).setup();

		dismiss(awaitDialog(R.string.dialog_deep_link_fail_message));
		assertFalse(controller.get().isFinishing());

		// Back from the background, the key is not fetched again.
		GameServer.Received fetch = server.lastRequest("message");
		controller.pause().stop().restart().start().resume();
		drainAnswers();
		assertTrue(server.lastRequest("message") == fetch);
	}

	// Form rules of FragLoginCreate, in the order it checks them; each boundary value passes.
	@Test
	public void createFormRulesShowTheirDialogs() {
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		fillCreateForm(activity, "A", "not-an-email", "12345", "other");
		click(activity, R.id.flc_create_account);
		dismiss(awaitDialog(R.string.dialog_login_incorrect_name_message));

		type(activity, R.id.flc_name, "Al");
		click(activity, R.id.flc_create_account);
		dismiss(awaitDialog(R.string.dialog_login_incorrect_email_message));

		type(activity, R.id.flc_email, "al.rules@example.com");
		click(activity, R.id.flc_create_account);
		dismiss(awaitDialog(R.string.dialog_login_incorrect_password_message));

		type(activity, R.id.flc_password, "123456");
		click(activity, R.id.flc_create_account);
		dismiss(awaitDialog(R.string.dialog_login_different_passwords_message));

		for (JSONObject user : server.users())
			assertFalse(user.optString("email").equals("al.rules@example.com"));
	}

	// Form rules of FragLoginLogin: bad email (log in and reset), short password; nothing is sent.
	@Test
	public void loginFormRulesShowTheirDialogs() {
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(activity, R.id.flm_log_in);
		GameServer.Received lastLogin = server.lastRequest("user");
		GameServer.Received lastReset = server.lastRequest("reset");

		type(activity, R.id.fll_email, "not-an-email");
		type(activity, R.id.fll_password, "123456");
		click(activity, R.id.fll_log_in);
		dismiss(awaitDialog(R.string.dialog_login_incorrect_email_message));

		click(activity, R.id.fll_forgotten_password);
		dismiss(awaitDialog(R.string.dialog_login_incorrect_email_message));

		type(activity, R.id.fll_email, "ed.rules@example.com");
		type(activity, R.id.fll_password, "12345");
		click(activity, R.id.fll_log_in);
		dismiss(awaitDialog(R.string.dialog_login_incorrect_password_message));

		assertTrue(server.lastRequest("user") == lastLogin && server.lastRequest("reset") == lastReset);
	}

	/** Opens the create-account form and fills it in. */
	private static void fillCreateForm(ActivityLogin activity, String name, String email, String password, String confirm) {
		click(activity, R.id.flm_create_account);
		type(activity, R.id.flc_name, name);
		type(activity, R.id.flc_email, email);
		type(activity, R.id.flc_password, password);
		type(activity, R.id.flc_password_confirm, confirm);
	}

	/** A registered account on the server, with nobody logged in on the device. */
	private static User serverUser(String name, String email, String password) throws Exception {
		User user = registeredUser(name, email, password);
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), null);
		return user;
	}

	/** Sends a message through the app's own API call and returns its key. */
	private static String storedMessage(boolean complete) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long id = System.nanoTime();
		Message message = new Message();
		message.fromUser = serverUser("Sender", "sender" + id + "@example.com", "secret1");
		message.toUser = new User();
		message.toUser.name = "Reader";
		message.toUser.email = "reader" + id + "@example.com";
		message.shape = ShapeFactory.getShape(ShapeType.SHAPE_SQUARE);
		message.setMessageText("Meet me at the old mill", context);
		message.complete = complete;
		return postMessage(message).getString("key");
	}

	private static void assertPlays(Intent next, String key) throws Exception {
		assertEquals(ActivityPlay.class.getName(), next.getComponent().getClassName());
		JSONObject message = new JSONObject(next.getStringExtra("messageExtra"));
		assertEquals(key, message.getString("key"));
		assertEquals("Meet me at the old mill", message.getString("messageBody"));
	}

	private static void dismiss(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
	}
}
