/*
 * Drives the message-creation screen through Robolectric, from choosing its settings to a message
 * stored on the test server, and checks the stored JSON. Each test starts ActivityMessageCreation
 * through creation(), passing a stored Message as JSON for replies and for settings to start from.
 * It moves forward with tap() and write(), which finish fragment changes before the next lookup,
 * and reads the result back with lastSentBy(). Contacts answers the address-book query with one
 * row built from the static contactEmail, which sendToAddressBookContact sets before registering
 * the provider. views() walks a view tree so the Facebook picker can be driven by view type and
 * button text.
 */
package com.torbeto.secretmessage.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.FacebookPickerActivity;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.ShapeType;
import com.torbeto.secretmessage.models.User;
import com.torbeto.secretmessage.play.ActivityPlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Write a message and send it, reply with the recipient set, play here. */
public class MessageCreationJobsTest extends AppTestBase {

	// ---- write and send

	@Test
	public void writeAndSendToTypedNameAndEmail() throws Exception {
		User me = registeredUser("Sam", unique("sam"), "secret1");
		// With no stored message the sliders start at their defaults, so the progress set below
		// decides the settings.
		ActivityMessageCreation activity = creation(null);
		// Progress 0 on the time slider is expected to give a time limit of 5, and 100 on the
		// difficulty slider to give 2.0, as asserted below.
		slider(activity, R.id.fms_time_limit_slider).setProgress(0);
		slider(activity, R.id.fms_difficulty_slider).setProgress(100);
		ListView shapes = activity.findViewById(R.id.fms_shape_layout);
		// Clicks the adapter's row at position 2 with id 2; the test expects that row to be the
		// triangle shape.
		shapes.performItemClick(shapes.getAdapter().getView(2, null, shapes), 2, 2);
		tap(activity, R.id.fms_continue_button);
		write(activity, "Meet me by the old oak");
		tap(activity, R.id.fms_send_email_button);
		String email = unique("kim");
		type(activity, R.id.fms_send_email_name, "Kim");
		type(activity, R.id.fms_send_email_email, email);
		tap(activity, R.id.fms_send_email_send);

		// Waiting for the success dialog first means the send has been answered before the
		// server's messages are read.
		AlertDialog sent = awaitDialog(R.string.dialog_message_send_success_message);
		JSONObject message = lastSentBy(me);
		assertEquals(email, message.getJSONObject("toUser").getString("email"));
		assertEquals("Kim", message.getJSONObject("toUser").getString("name"));
		assertEquals("Meet me by the old oak", message.getString("messageBody"));
		assertEquals(5, message.getInt("timeLimit"));
		assertEquals(2.0, message.getDouble("difficulty"), 0);
		// stamped to the second, so the lists can say how long ago it was sent
		assertEquals(System.currentTimeMillis() / 1000.0, message.getDouble("timestamp"), 5);
		assertEquals(ShapeType.SHAPE_TRIANGLE.ordinal(), message.getInt("shape"));
		// Dismissing the success dialog is expected to close the screen, so idleUntil waits for
		// isFinishing instead of checking it once.
		sent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idleUntil(activity::isFinishing);
	}

	@Test
	public void sendToAddressBookContact() throws Exception {
		User me = registeredUser("Lou", unique("lou"), "secret1");
		// Set before the provider is registered, because the provider instance Robolectric creates
		// reads the address from this static field.
		contactEmail = unique("lee");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ActivityMessageCreation activity = toSendScreen("Remember the lake house");
		tap(activity, R.id.fms_address_book_button);
		// Robolectric does not run the contact picker, so the test takes the intent the screen
		// started and feeds a result back by hand.
		Intent picker = awaitNextActivity(activity);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The device's contact picker answers with the chosen email row
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Email.CONTENT_URI, "7")));
		// The address-book view is shown only after the picked row is read, so the test waits for
		// it rather than asserting at once.
		idleUntil(() -> activity.findViewById(R.id.fms_address_book_view).getVisibility() == View.VISIBLE);
		// The provider pads the address with spaces, so the shown text is only checked to end with
		// it, while the exact match on the sent address below expects the spaces gone.
		assertTrue(text(activity, R.id.fms_address_book_email).endsWith(contactEmail));
		tap(activity, R.id.fms_address_book_send_button);

		awaitDialog(R.string.dialog_message_send_success_message);
		JSONObject to = lastSentBy(me).getJSONObject("toUser");
		assertEquals(contactEmail, to.getString("email"));
		// The expected name is the contact's display name, since the row's data4 column is null.
		assertEquals("Lee Contact", to.getString("name"));
	}

	@Test
	public void sendToPreviousUser() throws Exception {
		User pat = registeredUser("Pat", unique("pat"), "secret1");
		User me = registeredUser("Max", unique("max"), "secret1");
		// Adds an earlier message to Pat to Max's sent list; the previous-users list is expected
		// to show Pat as its first row.
		Message earlier = new Message();
		earlier.toUser = pat;
		me.sentMessages.add(earlier);
		ActivityMessageCreation activity = toSendScreen("Hello again my friend");
		tap(activity, R.id.fms_previous_button);
		View row = ((LinearLayout) activity.findViewById(R.id.fms_previous_users_list)).getChildAt(0);
		assertEquals("Pat", ((TextView) row.findViewById(R.id.uv_name)).getText().toString());
		row.performClick();
		// The confirm dialog's text carries the chosen user's name, so finding it proves the
		// tapped row was Pat.
		awaitDialog("Send message to Pat?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		awaitDialog(R.string.dialog_message_send_success_message);
		assertEquals(pat.key, lastSentBy(me).getJSONObject("toUser").getString("key"));
	}

	@Test
	public void sendToRandomUser() throws Exception {
		// Ray is registered first so that a user other than Meg exists to be drawn at random.
		registeredUser("Ray", unique("ray"), "secret1");
		User me = registeredUser("Meg", unique("meg"), "secret1");
		ActivityMessageCreation activity = toSendScreen("Guess who wrote this");
		tap(activity, R.id.fms_randomise_button);
		idleUntil(() -> activity.findViewById(R.id.fms_randomise_view).getVisibility() == View.VISIBLE);
		String shown = text(activity, R.id.fms_random_name);
		tap(activity, R.id.fms_random_send_button);

		awaitDialog(R.string.dialog_message_send_success_message);
		JSONObject to = lastSentBy(me).getJSONObject("toUser");
		// The message must go to the user whose name was shown, and never back to the sender.
		assertEquals(shown, to.getString("name"));
		assertNotEquals(me.key, to.getString("key"));
	}

	@Test
	public void sendToFacebookFriend() throws Exception {
		User me = registeredUser("Fay", unique("fay"), "secret1");
		// Opens a Facebook session and gives Fay the session user's id, so the Facebook button
		// leads to the friend picker.
		FacebookStandIn.openActiveSession();
		me.fbId = FacebookStandIn.USER_ID;
		ActivityMessageCreation activity = toSendScreen("Look behind the clock");
		tap(activity, R.id.fms_facebook_button);
		Intent pickerIntent = awaitNextActivity(activity);
		assertEquals(FacebookPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

		// The picker is built from the very intent the screen started, run through its lifecycle
		// and driven directly.
		FacebookPickerActivity picker = Robolectric.buildActivity(FacebookPickerActivity.class, pickerIntent).setup().get();
		View pickerRoot = picker.getWindow().getDecorView();
		// views() lists views in tree order, so this ticks the first check box; the assert below
		// expects it to be friends().get(0).
		views(pickerRoot, CheckBox.class).get(0).setChecked(true);
		for (Button button : views(pickerRoot, Button.class))
			if ("Done".contentEquals(button.getText())) button.performClick();
		ShadowActivity pickerShadow = shadowOf(picker);
		// Hands the picker's own result code and intent back to the creation screen, as if the
		// picker had finished.
		shadowOf(activity).receiveResult(pickerIntent, pickerShadow.getResultCode(), pickerShadow.getResultIntent());

		awaitDialog(R.string.dialog_message_send_success_message);
		String friendId = FacebookStandIn.friends().get(0).getId();
		assertEquals(friendId, lastSentBy(me).getJSONObject("toUser").getString("fbId"));
	}

	// ---- reply with the recipient set

	@Test
	public void replyToRegisteredUserIsSentWithoutRecipientScreen() throws Exception {
		User rae = registeredUser("Rae", unique("rae"), "secret1");
		User me = registeredUser("Tom", unique("tom"), "secret1");
		// A message from Tom to Rae, passed as the stored message, is expected to make the screen
		// send right after writing, with no recipient step.
		ActivityMessageCreation activity = creation(reply(me, rae));
		tap(activity, R.id.fms_continue_button);
		write(activity, "Thanks for the puzzle");

		awaitDialog(R.string.dialog_message_send_success_message);
		// Null because the recipient screen, which holds the email button, was never shown.
		assertNull(activity.findViewById(R.id.fms_send_email_button));
		assertEquals(rae.key, lastSentBy(me).getJSONObject("toUser").getString("key"));
	}

	@Test
	public void replyToFacebookOnlyFriendSendsARequest() throws Exception {
		User me = registeredUser("Gus", unique("gus"), "secret1");
		FacebookStandIn.openActiveSession();
		// The friend at index 1 is used through new User(friend), built from the Facebook user
		// alone and not registered on the server.
		GraphUser friend = FacebookStandIn.friends().get(1);
		// rememberRequest(null) returns a numeric id; the app's request is expected to take the
		// next id, which the GET below reads back.
		String nextRequestId = String.valueOf(Long.parseLong(FacebookStandIn.rememberRequest(null)) + 1);
		ActivityMessageCreation activity = creation(reply(me, new User(friend)));
		tap(activity, R.id.fms_continue_button);
		write(activity, "Your turn to solve");

		awaitDialog(R.string.dialog_message_send_success_message);
		JSONObject sent = lastSentBy(me);
		assertEquals(friend.getId(), sent.getJSONObject("toUser").getString("fbId"));
		// The Facebook request carries the message's key, as the link that opens it reads it
		final Response[] answer = new Response[1];
		// The answer is kept in an array so the callback lambda can set it, and idleUntil waits
		// until it has.
		new Request(Session.getActiveSession(), nextRequestId, null, HttpMethod.GET, r -> answer[0] = r).executeAsync();
		idleUntil(() -> answer[0] != null);
		// With no graph object, nothing is stored under the predicted id.
		assertNotNull("no Facebook request was sent", answer[0].getGraphObject());
		assertEquals(sent.getString("key"), answer[0].getGraphObject().asMap().get("data"));
	}

	// ---- single player

	@Test
	public void playHereStartsTheGameAndSendsNothing() throws Exception {
		User me = registeredUser("Solo", unique("solo"), "secret1");
		// Starts from the dashboard rather than creation(), so the intent the dashboard builds for
		// single play is what sets up the screen.
		ActivityMessageDashboard dashboard = Robolectric.buildActivity(ActivityMessageDashboard.class).setup().get();
		click(dashboard, R.id.amd_play_here);
		awaitDialog("Play a game on your own").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent create = awaitNextActivity(dashboard);
		ActivityMessageCreation activity = Robolectric.buildActivity(ActivityMessageCreation.class, create).setup().get();
		tap(activity, R.id.fms_continue_button);
		write(activity, "Find the hidden treasure");

		// Instead of sending, the screen starts ActivityPlay with the message as JSON in
		// EXTRA_PLAY_MESSAGE and then finishes.
		Intent play = awaitNextActivity(activity);
		assertEquals(ActivityPlay.class.getName(), play.getComponent().getClassName());
		JSONObject message = new JSONObject(play.getStringExtra(ActivityPlay.EXTRA_PLAY_MESSAGE));
		assertTrue(message.getBoolean("singlePlayer"));
		assertEquals("Find the hidden treasure", message.getString("messageBody"));
		assertTrue(activity.isFinishing());
		// Null because no message from Solo ever reached the server.
		assertNull(lastSentBy(me));
	}

	// ---- rules

	@Test
	public void noWordsAndBadRecipientShowTheirDialogs() throws Exception {
		User me = registeredUser("Ida", unique("ida"), "secret1");
		ActivityMessageCreation activity = creation(null);
		tap(activity, R.id.fms_continue_button);
		// The test expects this text to be turned down with the no-words dialog.
		write(activity, "Hi, it is 2 me!");
		awaitDialog(R.string.dialog_message_create_no_words_message).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The writing field is still there after the dialog, so the screen stayed on writing.
		assertNotNull(activity.findViewById(R.id.fmc_message_edit_text));

		write(activity, "Hidden words here");
		tap(activity, R.id.fms_send_email_button);
		// The first pair has a two-letter name and a well-formed address; the second has a longer
		// name and an address with no "@". Each is expected to be refused with the bad-info
		// dialog.
		String[][] badForms = {{"Al", unique("al")}, {"Alan", "alan.example.com"}};
		for (String[] form : badForms) {
			type(activity, R.id.fms_send_email_name, form[0]);
			type(activity, R.id.fms_send_email_email, form[1]);
			tap(activity, R.id.fms_send_email_send);
			awaitDialog(R.string.dialog_message_send_bad_info_message).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			// Lets the dialog's dismissal finish before the next form is typed.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(lastSentBy(me));
	}

	@Test
	public void slidersMapToTimeLimitAndDifficultyAndBack() throws Exception {
		ActivityMessageCreation activity = creation(null);
		// progress on both sliders -> time limit, difficulty
		Object[][] cases = {{24, 5, 1.0}, {25, 10, 1.5}, {74, 10, 1.5}, {75, -1, 2.0}};
		for (Object[] c : cases) {
			slider(activity, R.id.fms_time_limit_slider).setProgress((Integer) c[0]);
			slider(activity, R.id.fms_difficulty_slider).setProgress((Integer) c[0]);
			tap(activity, R.id.fms_continue_button);
			assertEquals(c[1], activity.currentMessage.timeLimit);
			assertEquals((Double) c[2], activity.currentMessage.difficulty, 0);
			// Returns from the writing screen to the sliders so the next row starts there.
			activity.getFragmentManager().popBackStackImmediate();
		}

		// a stored message (reply, send another) -> the slider stops it starts at
		Object[][] stored = {{-1, 1.0, 100, 0}, {5, 1.2, 0, 50}, {7, 2.0, 50, 100}};
		for (Object[] c : stored) {
			Message message = new Message();
			message.timeLimit = (Integer) c[0];
			message.difficulty = (Double) c[1];
			// Each row needs a new screen, as the stored message is handed over in the starting
			// intent.
			activity = creation(message);
			assertEquals(c[2], slider(activity, R.id.fms_time_limit_slider).getProgress());
			assertEquals(c[3], slider(activity, R.id.fms_difficulty_slider).getProgress());
		}
	}

	// ---- helpers

	/** The contacts provider's part: one email row, id 7. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// As the system's rows: the contact's display_name is set, and data4, the address's own
			// label, is empty as for an address typed into the contacts app.
			MatrixCursor cursor = new MatrixCursor(
					new String[] {Email.DATA, Email.TYPE, Email.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME});
			// The app is expected to query the base email Uri with the picked Uri's last segment
			// as the _id argument; any other query gets an empty cursor with the same columns.
			if (uri.equals(Email.CONTENT_URI) && "_id=?".equals(selection) && "7".equals(args[0]))
				cursor.addRow(new Object[] {" " + contactEmail + " ", Email.TYPE_HOME, null, "Lee Contact"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The write methods do nothing, as the test only reads from this provider.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Static because the provider is created by Robolectric and has no other link to the running
	 * test.
	 */
	private static String contactEmail;

	private static String unique(String name) {
		return name + "." + System.nanoTime() + "@example.com";
	}

	/**
	 * Builds a message with sender and recipient only, enough for the screen to treat it as a
	 * reply.
	 */
	private static Message reply(User from, User to) {
		Message message = new Message();
		message.fromUser = from;
		message.toUser = to;
		return message;
	}

	private static ActivityMessageCreation creation(Message message) throws JSONException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMessageCreation.class);
		if (message != null)
			intent.putExtra(ActivityMessageCreation.EXTRA_MESSAGE_JSON, message.toJSON().toString());
		return Robolectric.buildActivity(ActivityMessageCreation.class, intent).setup().get();
	}

	/** Setup with its defaults, then the text: at the recipient screen. */
	private static ActivityMessageCreation toSendScreen(String text) throws JSONException {
		ActivityMessageCreation activity = creation(null);
		// The default settings are kept, as no slider or shape is touched before continuing.
		tap(activity, R.id.fms_continue_button);
		write(activity, text);
		return activity;
	}

	private static void write(Activity activity, String text) {
		// Types into the writing field and presses its continue button, which moves on to the
		// recipient step, a send or play.
		type(activity, R.id.fmc_message_edit_text, text);
		tap(activity, R.id.fmc_continue_button);
	}

	private static void tap(Activity activity, int id) {
		click(activity, id);
		// Fragment commits run later; executing them now makes the next fragment's views findable
		// right after the tap.
		activity.getFragmentManager().executePendingTransactions();
	}

	private static SeekBar slider(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The newest message the server holds from this user, or null. */
	private static JSONObject lastSentBy(User user) {
		JSONObject last = null;
		for (JSONObject message : server.messages()) {
			JSONObject from = message.optJSONObject("fromUser");
			// Keeps the last matching message in the order server.messages() gives them; messages
			// without a fromUser are skipped, and null is returned when none match.
			if (from != null && user.key.equals(from.optString("key"))) last = message;
		}
		return last;
	}

	private static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order walk: the root comes before its children and children in index order, so list
		// order follows the view tree.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
