/*
 * Drives the play screen end to end and supplies the helpers the other play tests share. The
 * helpers post a message from a fresh sender, start the screen with a sized surface, drag over
 * grid squares, and read back the text and the server's state. A game needs its surface created
 * and sized before any touch, so play does both before returning. The tests cover winning by
 * finding every word, losing on the timer, the hint, reporting, and a single-player game that is
 * never sent.
 */
package com.torbeto.secretmessage.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.models.GridReference;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.ShapeFactory;
import com.torbeto.secretmessage.models.ShapeType;
import com.torbeto.secretmessage.models.User;
import com.torbeto.secretmessage.models.Word;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** The play screen and the complete screen it leads to. */
public class PlayJobsTest extends AppTestBase {

	/**
	 * Width and height in pixels given to the play surface; touch works out square positions from
	 * it.
	 */
	static final int SURFACE = 900;
	/**
	 * Appended after nanoTime, so two messages made in the same instant still get distinct
	 * addresses.
	 */
	private static int nextId;

	/** Sends a message from a new user to the given recipient; the recipient is logged in if registered. */
	static JSONObject serverMessage(String text, double difficulty, int timeLimit, User to) throws Exception {
		String id = "play" + System.nanoTime() + "-" + (nextId++);
		User from = registeredUser("Sid Sender", id + "-from@example.com", "secret1");
		if (to == null) to = registeredUser("Rita Reader", id + "-to@example.com", "secret1");
		Message message = new Message();
		message.fromUser = from;
		message.toUser = to;
		message.difficulty = difficulty;
		message.timeLimit = timeLimit;
		message.shape = ShapeFactory.getShape(ShapeType.SHAPE_SQUARE);
		message.setMessageText(text, RuntimeEnvironment.getApplication());
		return postMessage(message);
	}

	/** Starts the play screen and plays the device's part: the surface is created with a size. */
	static ActivityPlay play(JSONObject message) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPlay.class);
		intent.putExtra(ActivityPlay.EXTRA_PLAY_MESSAGE, message.toString());
		ActivityPlay activity = Robolectric.buildActivity(ActivityPlay.class, intent).setup().get();
		// The test itself calls each registered callback's surfaceCreated and then emits a
		// SURFACE-by-SURFACE size change, as a device would when the surface appears.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.TRANSPARENT, SURFACE, SURFACE);
		return activity;
	}

	/** A finger drag over the given squares, in order. */
	static void drag(PlaySurface surface, List<GridReference> squares) {
		for (int i = 0; i < squares.size(); i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(surface, action, squares.get(i));
		}
		// The finger lifts on the last square, so a one-square list becomes a press and release on
		// that square. An empty list fails at squares.get(-1).
		touch(surface, MotionEvent.ACTION_UP, squares.get(squares.size() - 1));
	}

	private static void touch(PlaySurface surface, int action, GridReference square) {
		// The touch assumes a grid filling 90% of the surface with a 5% margin. With 11 rows, cell
		// is 810/11, about 73.6, and offset is 45. Square (2, 3) is then touched at x = 45 + 2.5 ×
		// 73.6 ≈ 229 and y = 45 + 3.5 × 73.6 ≈ 303. The row sets x and the column sets y.
		float cell = SURFACE * 0.9f / surface.numRows;
		float offset = SURFACE * 0.05f;
		MotionEvent event = MotionEvent.obtain(0, 0, action, offset + (square.row + 0.5f) * cell, offset + (square.column + 0.5f) * cell, 0);
		surface.dispatchTouchEvent(event);
		event.recycle();
		// Running the queued main-thread work after each event lets the surface's reaction land
		// before the next event arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<GridReference> squaresOf(Word word, boolean backwards) {
		List<GridReference> squares = new ArrayList<GridReference>();
		for (int i = 0; i < word.numGridReferences(); i++) squares.add(word.gridReferenceAtIndex(backwards ? word.numGridReferences() - 1 - i : i));
		return squares;
	}

	static String text(ActivityPlay activity) {
		return ((TextView) activity.findViewById(R.id.ap_message_text_view)).getText().toString();
	}

	/**
	 * Scans the test server's messages in order and returns null when no message has that key.
	 */
	static JSONObject stored(String key) {
		for (JSONObject message : server.messages())
			if (message.optString("key").equals(key)) return message;
		return null;
	}

	@Test
	public void findingEveryWordWinsAndSendsTheCompletedMessage() throws Exception {
		JSONObject message = serverMessage("Meet me at the old oak tree", 1.0, 0, null);
		ActivityPlay activity = play(message);
		// Words of three or more letters are masked letter for letter, while the two-letter 'me'
		// and 'at' stay visible.
		assertEquals("____ me at ___ ___ ___ ____", text(activity));

		// A copy is iterated so the loop is unaffected if the surface changes its list as words
		// are found.
		for (Word word : new ArrayList<Word>(activity.surface.words)) drag(activity.surface, squaresOf(word, false));

		assertEquals("Meet me at the old oak tree", text(activity));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityComplete.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(ActivityComplete.EXTRA_COMPLETE_WIN, false));
		String key = message.getString("key");
		// The completed flag reaches the server after the screen has moved on, so the test waits
		// for the stored copy to show it.
		idleUntil(() -> stored(key).optBoolean("complete"));
	}

	@Test
	public void runningOutOfTimeLoses() throws Exception {
		JSONObject message = serverMessage("Meet me at the old oak tree", 1.0, 1, null);
		ActivityPlay activity = play(message);
		assertEquals("1:00", ((TextView) activity.findViewById(R.id.ap_timer_text_view)).getText().toString());

		// The timer reads System.currentTimeMillis(), the wall clock, which the looper's clock
		// does not move: the time passed is played by moving the timer's start back.
		activity.startTime -= 30000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// About 30 s of the 60 have passed. Whether 0:30 or 0:29 shows depends on the milliseconds
		// elapsed, so both are accepted.
		assertTrue(((TextView) activity.findViewById(R.id.ap_timer_text_view)).getText().toString().matches("0:(29|30)"));
		// A further 31 s brings the total to 61 s, past the limit, so the next tick ends the game
		// as a loss.
		activity.startTime -= 31000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityComplete.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra(ActivityComplete.EXTRA_COMPLETE_WIN, true));
		String key = message.getString("key");
		idleUntil(() -> stored(key).optBoolean("complete"));
	}

	@Test
	public void hintShowsALastUnfoundWordsFirstSquareForThreeSeconds() throws Exception {
		ActivityPlay activity = play(serverMessage("Meet me at the old oak tree", 1.0, 0, null));
		List<Word> words = activity.surface.words;
		// The test expects the hint to pick the last word not yet found. With none found, that is
		// the last word of the list, and its first square is the one checked.
		GridReference first = words.get(words.size() - 1).gridReferenceAtIndex(0);
		GridSquare square = activity.surface.gridSquares[first.row][first.column];

		click(activity, R.id.ap_hint_button);
		assertEquals(Color.GREEN, square.letter.color);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Color.BLACK, square.letter.color);
	}

	@Test
	public void reportingMarksTheMessageAndItsSender() throws Exception {
		JSONObject message = serverMessage("Buy cheap pills now", 1.0, 0, null);
		ActivityPlay activity = play(message);
		click(activity, R.id.ap_report_button);
		awaitDialog(R.string.dialog_report_confirm_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		awaitDialog(R.string.dialog_report_success_message);
		JSONObject stored = stored(message.getString("key"));
		assertTrue(stored.getBoolean("reported"));
		assertTrue(stored.getJSONObject("fromUser").getBoolean("reported"));
	}

	@Test
	public void singlePlayerGameIsNeitherSentNorReportable() throws Exception {
		// A single-player message never goes to the server. It has no sender or recipient set, and
		// its JSON is built locally.
		Message message = new Message();
		message.singlePlayerMessage = true;
		message.timeLimit = 0;
		message.difficulty = 1.0;
		message.shape = ShapeFactory.getShape(ShapeType.SHAPE_SQUARE);
		message.setMessageText("Solo game", RuntimeEnvironment.getApplication());
		ActivityPlay activity = play(message.toJSON());
		assertEquals(View.GONE, activity.findViewById(R.id.ap_report_button).getVisibility());

		for (Word word : new ArrayList<Word>(activity.surface.words)) drag(activity.surface, squaresOf(word, false));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityComplete.class.getName(), next.getComponent().getClassName());
		// A sent message shows its progress dialog at once; a single-player one shows none.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
