/*
 * Exercises ActivityMessageDashboard and MessageArrayAdapter against the server from AppTestBase.
 * Tests seed users and messages through the app's own API calls, open a dashboard, then poll with
 * idleUntil until the lists, a dialog or a started activity show the expected result. rows turns
 * each list into "name: status" strings and row maps such a string back to its view, so assertions
 * and taps use the same text. Two tests build MessageArrayAdapter directly with a current user
 * keyed "me" to check the age text and picture recycling. registeredUser also logs the user in, so
 * the user registered last owns the dashboard.
 */
package com.torbeto.secretmessage.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.User;
import com.torbeto.secretmessage.play.ActivityPlay;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

public class DashboardTest extends AppTestBase {

	@Test
	public void listsShowServerMessagesRefreshOnPullAndStoredCopyOffline() throws Exception {
		String id = UUID.randomUUID().toString();
		User sam = registeredUser("Sam", "sam-" + id + "@example.com", "secret1");
		// Rita is registered last and so is the current user: Sam's message lands in her received
		// list, and hers to Sam in her sent list, whose row also names Sam, the other person.
		User rita = registeredUser("Rita", "rita-" + id + "@example.com", "secret1");
		send(sam, rita, "Meet me at noon", false);
		send(rita, sam, "Bring the maps", false);

		ActivityMessageDashboard dashboard = dashboard();
		LinearLayout received = dashboard.findViewById(R.id.amd_received_messages);
		LinearLayout sent = dashboard.findViewById(R.id.amd_sent_messages);
		// Both lists fill from asynchronous server answers, so the test waits for one row in each.
		idleUntil(() -> rows(received).size() == 1 && rows(sent).size() == 1);
		assertEquals(Arrays.asList("Sam: Tap to solve"), rows(received));
		assertEquals(Arrays.asList("Sam: Message Sent"), rows(sent));

		// A new message shows after the user pulls the list down; its requests start no new threads
		int threads = Thread.activeCount();
		// Sent after the dashboard loaded, so it can only appear through the pull.
		send(sam, rita, "Second note", false);
		pullDown(dashboard.findViewById(R.id.amd_pull_to_refresh_scroll_view));
		idleUntil(() -> rows(received).size() == 2);
		// Allows up to four extra threads.
		assertTrue(Thread.activeCount() < threads + 5);

		// Offline, the next dashboard shows the copy stored from the server's last answer
		shadowOf((ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network this dashboard shows the no-internet dialog and lists the copy
		// kept from the last answer, which already held both of Sam's messages.
		ActivityMessageDashboard offline = dashboard();
		awaitDialog(R.string.dialog_no_internet_message);
		assertEquals(Arrays.asList("Sam: Tap to solve", "Sam: Tap to solve"), rows(offline.findViewById(R.id.amd_received_messages)));
		assertEquals(Arrays.asList("Sam: Message Sent"), rows(offline.findViewById(R.id.amd_sent_messages)));
	}

	@Test
	public void tappingMessagesPlaysRepliesOrSendsAnother() throws Exception {
		String id = UUID.randomUUID().toString();
		User sam = registeredUser("Sam", "sam-" + id + "@example.com", "secret1");
		User rita = registeredUser("Rita", "rita-" + id + "@example.com", "secret1");
		send(sam, rita, "Solve this puzzle", false);
		// Marked complete, so its row reads "Completed" rather than "Tap to solve".
		send(sam, rita, "Solved riddle here", true);
		send(rita, sam, "Rita wrote this", false);
		ActivityMessageDashboard dashboard = dashboard();
		LinearLayout received = dashboard.findViewById(R.id.amd_received_messages);
		LinearLayout sent = dashboard.findViewById(R.id.amd_sent_messages);
		// Two received from Sam, one sent to Sam.
		idleUntil(() -> rows(received).size() == 2 && rows(sent).size() == 1);

		// Not yet solved: straight to play
		row(received, "Sam: Tap to solve").performClick();
		Intent play = awaitNextActivity(dashboard);
		assertEquals(ActivityPlay.class.getName(), play.getComponent().getClassName());
		assertEquals("Solve this puzzle", new JSONObject(play.getStringExtra("messageExtra")).getString("messageBody"));

		// Solved: reply to the sender, or play again
		row(received, "Sam: Completed").performClick();
		// The dialog is found by the message body; its positive button opens a reply.
		awaitDialog("Solved riddle here").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent reply = awaitNextActivity(dashboard);
		assertEquals(ActivityMessageCreation.class.getName(), reply.getComponent().getClassName());
		// The reply goes back to the sender, Sam.
		assertEquals(sam.key, new JSONObject(reply.getStringExtra("messageJson")).getJSONObject("toUser").getString("key"));
		row(received, "Sam: Completed").performClick();
		// The neutral button plays the solved message again.
		awaitDialog("Solved riddle here").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Intent again = awaitNextActivity(dashboard);
		assertEquals(ActivityPlay.class.getName(), again.getComponent().getClassName());
		assertEquals("Solved riddle here", new JSONObject(again.getStringExtra("messageExtra")).getString("messageBody"));

		// Sent: send another to the same recipient
		row(sent, "Sam: Message Sent").performClick();
		// On a sent row the positive button starts a new message to the same recipient.
		awaitDialog("Rita wrote this").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent another = awaitNextActivity(dashboard);
		assertEquals(ActivityMessageCreation.class.getName(), another.getComponent().getClassName());
		assertEquals(sam.key, new JSONObject(another.getStringExtra("messageJson")).getJSONObject("toUser").getString("key"));
	}

	@Test
	public void linkFacebookFromDashboardAnd409WhenLinkedElsewhere() throws Exception {
		// Without this the link below could meet a 409 left by another test that linked the same
		// Facebook id.
		freeStandInFacebookAccount();
		String id = UUID.randomUUID().toString();
		User ann = registeredUser("Ann", "ann-" + id + "@example.com", "secret1");
		ActivityMessageDashboard dashboard = dashboard();
		// Let the dashboard's push registration update reach the server before the link
		idleUntil(() -> isUpdateOf(server.lastRequest("user"), ann.key));
		// Linking succeeds once the button hides and the server records FacebookStandIn.USER_ID as
		// Ann's fbId.
		click(dashboard, R.id.amd_facebook);
		idleUntil(() -> dashboard.findViewById(R.id.amd_facebook).getVisibility() == View.GONE);
		assertEquals(FacebookStandIn.USER_ID, serverUser(ann.key).getString("fbId"));

		// Another account may not take the same Facebook account
		Session.getActiveSession().closeAndClearTokenInformation();
		// Bob is now the current user, with no Facebook session open.
		registeredUser("Bob", "bob-" + id + "@example.com", "secret1");
		ActivityMessageDashboard other = dashboard();
		click(other, R.id.amd_facebook);
		// The server refuses the second link with 409, shown as this dialog.
		awaitDialog(R.string.dialog_facebook_link_error_message);
		// Ann keeps the link after Bob's attempt.
		assertEquals(FacebookStandIn.USER_ID, serverUser(ann.key).getString("fbId"));
	}

	@Test
	public void rowTimeSaysHowLongAgoInTheLargestUnit() throws Exception {
		User me = new User();
		me.key = "me";
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), me);
		// Seconds since the epoch, the unit of Message.timeStamp here.
		long now = new java.util.Date().getTime() / 1000;
		// Each value traced to its expected text: -100 is in the future and shows "1 second ago";
		// 30 shows seconds; 60 is 1 minute; 3600 is 1 hour; 7300 is 2.03 hours, shown as 2; 86400
		// is 1 day; 259200 is 3 days.
		long[] ago = {-100, 30, 60, 3600, 7300, 86400, 3 * 86400};
		List<Message> messages = new ArrayList<Message>();
		for (long seconds : ago) {
			Message message = new Message();
			message.fromUser = me;
			message.toUser = new User();
			message.timeStamp = now - seconds;
			messages.add(message);
		}
		MessageArrayAdapter adapter = new MessageArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.message_view, messages, false);
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < ago.length; i++)
			times.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.mv_time)).getText().toString());

		// Up to a second may pass between now and the adapter's clock
		assertTrue(times.get(1), times.get(1).matches("3[01] seconds ago"));
		// Fixed to one value so the whole list can be compared at once.
		times.set(1, "30 seconds ago");
		assertEquals(Arrays.asList("1 second ago", "30 seconds ago", "1 minute ago", "1 hour ago", "2 hours ago",
				"1 day ago", "3 days ago"), times);
	}

	@Test
	public void recycledRowShowsOnlyItsOwnUsersPicture() throws Exception {
		User me = new User();
		me.key = "me";
		UserHandler.setCurrentUser(RuntimeEnvironment.getApplication(), me);
		File picture = File.createTempFile("avatar", ".png");
		picture.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<Message> messages = new ArrayList<Message>();
		// The first message points at a real PNG file, the second has an empty picture URL.
		for (String url : new String[] {picture.toURI().toString(), ""}) {
			Message message = new Message();
			message.fromUser = me;
			message.toUser = new User();
			message.toUser.imageUrl = url;
			messages.add(message);
		}
		MessageArrayAdapter adapter = new MessageArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.message_view, messages, true);
		View row = adapter.getView(0, null, null);
		ImageView avatar = row.findViewById(R.id.mv_avatar_image);
		// The picture loads asynchronously, so the test waits for it to reach the view.
		idleUntil(() -> avatar.getDrawable() != null);
		// Reuses the first row for the message with no picture; its avatar must be cleared rather
		// than keep the first user's picture.
		adapter.getView(1, row, null);
		assertNull(avatar.getDrawable());
	}

	private static ActivityMessageDashboard dashboard() {
		return Robolectric.buildActivity(ActivityMessageDashboard.class).setup().get();
	}

	/** Puts a message on the server through the app's own API call. */
	private static JSONObject send(User from, User to, String text, boolean complete) {
		Message message = new Message();
		message.fromUser = from;
		message.toUser = to;
		message.complete = complete;
		message.setMessageText(text, RuntimeEnvironment.getApplication());
		return postMessage(message);
	}

	/** "name: status" of each message row in a list. */
	private static List<String> rows(LinearLayout list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without a name view are skipped, so only message rows are listed.
			TextView name = list.getChildAt(i).findViewById(R.id.mv_name);
			if (name != null)
				rows.add(name.getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.mv_complete)).getText());
		}
		return rows;
	}

	private static View row(LinearLayout list, String text) {
		// Finds the row by its position in the list of texts.
		return list.getChildAt(rows(list).indexOf(text));
	}

	/** The user's pull: press, drag down well past the header, release. */
	private static void pullDown(View view) {
		long time = SystemClock.uptimeMillis();
		// Press at 100, small moves to 140 and 150, then a jump to 900 and release there: 800
		// pixels down in all, each event 20 ms after the last.
		float[] ys = {100, 140, 150, 900, 900};
		for (int i = 0; i < ys.length; i++) {
			// First event presses, last releases, the rest move.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static boolean isUpdateOf(GameServer.Received request, String key) {
		// True only for a request with update=true whose body holds the key in quotes.
		return request != null && "true".equals(request.query.get("update")) && request.body.contains("\"" + key + "\"");
	}

	/**
	 * Returns null if no server user has this key.
	 */
	private static JSONObject serverUser(String key) {
		for (JSONObject user : server.users())
			if (user.optString("key").equals(key))
				return user;
		return null;
	}

	/** Another test may have linked the stand-in Facebook account: unlink it through the app's update call. */
	private static void freeStandInFacebookAccount() throws Exception {
		// Unlinks every account on the server holding this Facebook id.
		for (JSONObject owner : server.users()) {
			if (!owner.optString("fbId").equals(FacebookStandIn.USER_ID))
				continue;
			User user = new User(owner);
			user.fbId = "";
			final boolean[] done = {false};
			APIHandler.setDialogMessage(null);
			// The handler sets done only after the server answers, so the loop handles one account
			// at a time.
			APIHandler.updateUser(RuntimeEnvironment.getApplication(), user, response -> done[0] = true, null);
			idleUntil(() -> done[0]);
		}
	}
}
