/*
 * Drives ActivityProfile through Robolectric and checks each change both in the test server's user
 * record and in UserHandler's current user. Helpers find the stored record by key, start the
 * screen and fill the three password fields before pressing the change button. Most tests register
 * a user first and act on it; facebookIsUnlinked instead logs in through Facebook and sets the
 * current user itself. The picture test feeds gallery results back by hand, first one that cannot
 * be read and then two that can.
 */
package com.torbeto.secretmessage.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.models.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The profile screen. */
public class ProfileJobsTest extends AppTestBase {

	private static String email(String name) {
		return name + System.nanoTime() + "@example.com";
	}

	private static JSONObject serverUser(String key) {
		// Searches the server's users by key and gives null when none has it.
		for (JSONObject user : server.users())
			if (user.optString("key").equals(key)) return user;
		return null;
	}

	private static ActivityProfile profile() {
		return Robolectric.buildActivity(ActivityProfile.class).setup().get();
	}

	private static void changePassword(ActivityProfile activity, String old, String password, String confirm) {
		type(activity, R.id.ap_change_password_old_edit_text, old);
		type(activity, R.id.ap_change_password_new_edit_text, password);
		type(activity, R.id.ap_change_password_confirm_edit_text, confirm);
		click(activity, R.id.ap_change_password_button);
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		String email = email("pat");
		User user = registeredUser("Pat Profile", email, "secret1");
		ActivityProfile activity = profile();
		click(activity, R.id.ap_change_password);
		changePassword(activity, "secret1", "better22", "better22");

		awaitDialog(R.string.dialog_profile_password_success_message);
		assertTrue(activity.isFinishing());
		// The server keeps Util.hashString of the new password, not the plain text.
		assertEquals(Util.hashString("better22"), serverUser(user.key).getString("password"));
		User login = new User();
		login.email = email;
		login.setPassword("better22");
		final JSONObject[] answer = new JSONObject[1];
		// A fresh login with the new password must give back the same user key, proving the change
		// holds for logging in.
		APIHandler.login(RuntimeEnvironment.getApplication(), login, response -> answer[0] = response, null);
		idleUntil(() -> answer[0] != null);
		assertEquals(user.key, answer[0].getString("key"));
	}

	@Test
	public void changedNameIsStored() throws Exception {
		User user = registeredUser("Nat Old", email("nat"), "secret1");
		ActivityProfile activity = profile();
		click(activity, R.id.ap_change_name);
		type(activity, R.id.ap_change_name_edit_text, "Nat New");
		click(activity, R.id.ap_change_name_button);

		awaitDialog(R.string.dialog_profile_name_success_message);
		assertEquals("Nat New", serverUser(user.key).getString("name"));
		// The new name is also held by the local current user, not only on the server.
		assertEquals("Nat New", UserHandler.getCurrentUser().name);
	}

	// Native graphics, as the start runs, decode the picture from its file descriptor.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureFromTheGalleryIsUploaded() throws Exception {
		User user = registeredUser("Pia Picture", email("pia"), "secret1");
		ActivityProfile activity = profile();
		click(activity, R.id.ap_change_picture);

		// With no folder for the camera's photo, the camera is not started: the pictures folder
		// lies where nothing can be made (/proc, which not even root may write).
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// delete only succeeds if the folder exists and is empty, so the assert checks that
		// starting point.
		assertTrue(pictures.delete());
		Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
		click(activity, R.id.ap_change_picture_take);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Deleting the link removes only the link, leaving /proc alone, so the picture folder can
		// be made again.
		pictures.delete();

		click(activity, R.id.ap_change_picture_existing);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The gallery's part: it answers with the picked picture's Uri.
		File picture = File.createTempFile("picked", ".png");
		picture.deleteOnExit();
		// A 40 by 30 blue bitmap written as PNG to a temporary file gives the gallery a real
		// picture to serve.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Button button = activity.findViewById(R.id.ap_change_picture);

		// A picture another app serves that cannot be read is no choice; one that can is shown.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.photos/gone")));
		// Lets the failed read of the unreadable Uri finish before confirm is pressed.
		drainAnswers();
		click(activity, R.id.ap_change_picture_confirm);
		// An unreadable picture counts as none taken, so confirm shows the none-taken dialog.
		awaitDialog(R.string.dialog_profile_picture_none_taken_message).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Uri served = Uri.parse("content://com.example.photos/1");
		// Registering an input stream for the Uri makes it readable through the content resolver.
		shadowOf(activity.getContentResolver()).registerInputStream(served, new FileInputStream(picture));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(served));
		// The picked picture is shown as the button's left drawable; clearing it afterwards lets
		// the next wait prove that a file Uri works too.
		idleUntil(() -> button.getCompoundDrawables()[0] != null);
		button.setCompoundDrawables(null, null, null, null);

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		idleUntil(() -> button.getCompoundDrawables()[0] != null);

		click(activity, R.id.ap_change_picture_confirm);
		awaitDialog(R.string.dialog_profile_picture_upload_success_message);
		// The upload names the file after the user's key with .jpg, though the picture was a PNG.
		assertTrue(server.lastRequest("upload").body.contains("filename=\"" + user.key + ".jpg\""));
		String pictureUrl = serverUser(user.key).getString("pictureUrl");
		// The stored URL points under the server's picture path, and the local user takes the same
		// URL.
		assertTrue(pictureUrl.startsWith(server.apiUrl() + "picture/"));
		assertEquals(pictureUrl, UserHandler.getCurrentUser().imageUrl);
	}

	@Test
	public void facebookIsUnlinked() throws Exception {
		FacebookStandIn.openActiveSession();
		final JSONObject[] answer = new JSONObject[1];
		// Logging in through Facebook creates the server user, whose answer becomes the current
		// user for the profile screen.
		APIHandler.logInFacebookUser(RuntimeEnvironment.getApplication(), new User(FacebookStandIn.user()), response -> answer[0] = response, null);
		idleUntil(() -> answer[0] != null);
		User user = new User(answer[0]);
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), user);

		ActivityProfile activity = profile();
		click(activity, R.id.ap_unlink_facebook);
		awaitDialog(R.string.dialog_profile_unlink_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click run before waiting for the screen to close.
		shadowOf(Looper.getMainLooper()).idle();

		idleUntil(activity::isFinishing);
		// Unlinking leaves an empty fbId on the server and locally, and the Facebook session
		// closed.
		assertEquals("", serverUser(user.key).getString("fbId"));
		assertEquals("", UserHandler.getCurrentUser().fbId);
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void formRulesEachShowTheirDialog() throws Exception {
		registeredUser("Rex Rules", email("rex"), "secret1");
		ActivityProfile activity = profile();
		// The password rules are checked in order: a wrong old password, a five-letter new one,
		// then a confirm that differs, each with its own dialog.
		changePassword(activity, "wrong1", "better22", "better22");
		awaitDialog(R.string.dialog_profile_password_old_mismatch_message);
		changePassword(activity, "secret1", "short", "short");
		awaitDialog(R.string.dialog_profile_password_new_incorrect_message);
		changePassword(activity, "secret1", "better22", "better23");
		awaitDialog(R.string.dialog_profile_password_new_mismatch_message);

		// A two-letter name is expected to be turned down as too short.
		type(activity, R.id.ap_change_name_edit_text, "Al");
		click(activity, R.id.ap_change_name_button);
		awaitDialog(R.string.dialog_profile_name_too_short_message);

		// With no picture picked, confirm shows the none-taken dialog.
		click(activity, R.id.ap_change_picture_confirm);
		assertNotNull(awaitDialog(R.string.dialog_profile_picture_none_taken_message));
	}
}
