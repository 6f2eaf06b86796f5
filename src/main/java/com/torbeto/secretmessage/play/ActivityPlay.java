/*
 * Runs one puzzle round. It parses the message from the intent, hands it to PlaySurface and shows
 * the message text with every unsolved word blanked out as underscores. foundWord redraws the
 * text, and once every surface word is found, or the optional countdown runs out, messageComplete
 * marks the message complete, sends it unless it is single-player, and opens ActivityComplete. Two
 * Handlers run on the UI thread: one ticks the countdown every 500 ms and the other resets a
 * hinted grid square after three seconds. onResume restarts the timer clock and onPause saves the
 * remaining seconds into timeLimitSeconds.
 */
package com.torbeto.secretmessage.play;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SMActivity;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.Typefaces;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.login.ActivityLogin;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.menu.ActivitySettings;
import com.torbeto.secretmessage.models.GridReference;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.Word;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPlay extends SMActivity {

	public static final String EXTRA_PLAY_MESSAGE = "messageExtra";
	
	Message message;
	
	PlaySurface surface;
	
	TextView messageTextView;
	TextView timerTextView;
	
	/**
	 * The square most recently highlighted by a hint; clueRunnable turns it black again.
	 */
	GridSquare clueSquare = null;
	
	Handler clueHandler = new Handler();
	Runnable clueRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (clueSquare != null)
				clueSquare.setColor(Color.BLACK);
			
			surface.drawCanvas();
		}
	};
	
	/**
	 * The countdown budget measured from startTime. Because startTime is reset on every resume,
	 * onPause shrinks the budget to what remains: a 2-minute limit gives 120, and pausing after 45
	 * s leaves 75.
	 */
	int timeLimitSeconds;
	int secondsLeft;
	long startTime = 0;
	
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Integer division truncates to whole seconds.
			int secondsPassed = (int) ((System.currentTimeMillis() - startTime) / 1000);
			secondsLeft = timeLimitSeconds - secondsPassed;
			
			// Only a negative value ends the round, so "0:00" stays on screen for up to a second
			// first. The loss path does not repost, which stops the ticking.
			if (secondsLeft < 0)
				messageComplete(false);
			else {
				// For example, 75 seconds left gives min 1 and sec 15, shown as "1:15".
				int min = secondsLeft / 60;
				int sec = secondsLeft % 60;
				
				timerTextView.setText(String.format("%d:%02d", min, sec));
				
				// Polling every half second keeps the display at most about half a second behind
				// the real clock.
				timerHandler.postDelayed(this, 500);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		try {
			message = new Message(new JSONObject(intent.getStringExtra(EXTRA_PLAY_MESSAGE)), this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.activity_play);
		
		surface = (PlaySurface) findViewById(R.id.activityPlaySurface);
		// The surface is drawn above the window with a transparent pixel format, so clear areas of
		// the canvas show the views behind it.
		surface.setZOrderOnTop(true);
		surface.getHolder().setFormat(PixelFormat.TRANSPARENT);
		surface.initWithMessage(message, this);
		
		messageTextView = (TextView)findViewById(R.id.ap_message_text_view);
		messageTextView.setTypeface(Typefaces.getUnderlineFont(this));
		writeMessageTextView();
		
		timerTextView = (TextView)findViewById(R.id.ap_timer_text_view);
		
		// timeLimit is in minutes (it is multiplied by 60 below). Zero or less means no timer: the
		// text is hidden, and onResume never posts the runnable.
		if (message.timeLimit <= 0) {
			timerTextView.setVisibility(View.GONE);
		}
		else {
			// This value is overwritten in onResume, which runs after onCreate.
			startTime = System.currentTimeMillis();
			timeLimitSeconds = message.timeLimit * 60;
		}
		
		View revealButton = findViewById(R.id.ap_reveal_button);
		revealButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				
				// Each tap reveals only the first unrevealed word in message order; once every
				// word is revealed, the tap just redraws.
				for (Word word : message.words) {
					if (!word.revealed) {
						word.revealed = true;
						break;
					}
				}
				
				writeMessageTextView();
			}
		});
		
		View clueButton = findViewById(R.id.ap_hint_button);
		clueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				
				GridReference clueGridRef = null;
				
				// The loop has no break, so the hint goes to the last unfound word that has grid
				// references, using its reference at index 0.
				for (Word gridWord : surface.words) {
					if (!gridWord.found && gridWord.numGridReferences() > 0) {
						clueGridRef = gridWord.gridReferenceAtIndex(0);
					}
				}
				
				if (clueGridRef != null) {
					// gridSquares is indexed as [row][column].
					clueSquare = surface.gridSquares[clueGridRef.row][clueGridRef.column];
					clueSquare.setColor(Color.GREEN);
					
					surface.drawCanvas();
					// The green highlight lasts 3000 ms, then clueRunnable restores black and
					// redraws.
					clueHandler.postDelayed(clueRunnable, 3000);
				}
			}
		});
		
		View reportButton = findViewById(R.id.ap_report_button);
		if (message.singlePlayerMessage)
			reportButton.setVisibility(View.GONE);
		
		// Reports the message the same way ActivityComplete does, but first sets the API progress
		// text.
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context listenerContext = ActivityPlay.this;
				DialogHelper.twoButtonDialog(listenerContext, R.string.dialog_report_confirm_title, R.string.dialog_report_confirm_message, R.string.global_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						APIHandler.setDialogMessage("Reporting Message...");
						APIHandler.reportMessage(listenerContext, message, new Response.Listener<Boolean>() {

							@Override
							public void onResponse(Boolean success) {
								
								if (success) {
									DialogHelper.twoButtonDialog(listenerContext, R.string.dialog_report_success_title, R.string.dialog_report_success_message, R.string.global_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											returnToMenu();
										}}, R.string.global_no, null);
								}
								else {
									DialogHelper.singleButtonDialog(listenerContext, R.string.dialog_report_fail_title, R.string.dialog_report_fail_message, R.string.global_ok, null);
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError e) {
								DialogHelper.singleButtonDialog(listenerContext, R.string.dialog_report_fail_title, R.string.dialog_report_fail_message, R.string.global_ok, null);
							}
						});
					}
				}, R.string.global_no, null);
			}
		});
		
		View settings = findViewById(R.id.ap_settings);
		settings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				
				Intent intent = new Intent(ActivityPlay.this, ActivitySettings.class);
				startActivity(intent);
			}});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restarting the clock on each resume pairs with onPause, which saves the remaining
		// seconds as the new budget.
		startTime = System.currentTimeMillis();
		if (message.timeLimit > 0)
			timerHandler.postDelayed(timerRunnable, 0);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (message.timeLimit > 0) {
			timerHandler.removeCallbacks(timerRunnable);
			// secondsLeft holds the value from the last tick, so time since that tick (under 500
			// ms) is not subtracted from the budget.
			timeLimitSeconds = secondsLeft;
		}
	}
	
	/**
	 * For each word, every whole-word match is changed one of two ways: unfound, unrevealed
	 * matches become underscores, and found matches turn green. Revealed but unfound words stay as
	 * plain text.
	 */
	private void writeMessageTextView() {
		String messageText = message.getMessageText(); //displayed text keeps its original case
		SpannableStringBuilder sb = new SpannableStringBuilder(messageText);
		// Offsets found in the uppercased copy are applied to the original-case builder, so each
		// character is uppercased on its own and keeps its place (ß would otherwise become SS).
		// Only uppercase word strings can match.
		StringBuilder upper = new StringBuilder(messageText.length());
		for (int i = 0; i < messageText.length(); i++)
			upper.append(messageText.substring(i, i + 1).toUpperCase().charAt(0));
		messageText = upper.toString();
		
		for (Word word : message.words) {
			String wordString = word.wordString;
			// Searches in the uppercased copy, so "Bob" and "bob" in the text both match the word
			// "BOB".
			int wordIndex = messageText.indexOf(wordString, 0);
			while (wordIndex != -1) {
				boolean wholeWord = isWholeWord(wordString, wordIndex, messageText);
				if (!word.found && !word.revealed && wholeWord) {
					String underscores = "";
					for (int i = 0; i < wordString.length(); i++) {
						underscores += "_";
					}
					// The replacement has the same length as the word, which keeps every offset
					// found in messageText valid in sb.
					sb.replace(wordIndex, wordIndex+wordString.length(), underscores);
				}
				else if (word.found && wholeWord) {
					ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(100, 171, 87));
					sb.setSpan(fcs, wordIndex, wordIndex+wordString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				
				// The next search starts after the end of this match, so overlapping occurrences
				// are skipped.
				wordIndex = messageText.indexOf(wordString, wordIndex+wordString.length());
			}
		}
		
		messageTextView.setText(sb);
	}
	
	/**
	 * A match counts as a whole word when it has no letter directly before or after it, so digits,
	 * spaces and punctuation count as boundaries. For example, "CAT" at 0 in "CATS" fails because
	 * S is a letter.
	 */
	private boolean isWholeWord(String wordString, int wordIndex, String messageText) {
		if (wordIndex > 0) {
			char letterBefore = messageText.charAt(wordIndex-1);
			if (Character.isLetter(letterBefore)) {
				return false;
			}
		}
		if (wordIndex + wordString.length() < messageText.length()) {
			char letterAfter = messageText.charAt(wordIndex+wordString.length());
			if (Character.isLetter(letterAfter)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Redraws the text, then ANDs the found flag of every surface word; an empty word list counts
	 * as all found.
	 */
	public void foundWord(Word word) {
		SoundHandler.playScribbleSound();
		
		writeMessageTextView();
		boolean allWordsFound = true;
		for (Word surfaceWord : surface.words) {
			allWordsFound &= surfaceWord.found;
		}
		
		if (allWordsFound)
			messageComplete(true);
	}
	
	private void messageComplete(boolean win) {
		if (win)
			SoundHandler.playTadaSound();
		else
			SoundHandler.playGameOverSound();
		
		// Set before the message is serialized for the extra and before it is sent.
		message.complete = true;
		
		// Cancels a pending hint reset so it does not run after this screen has moved on.
		clueHandler.removeCallbacks(clueRunnable);
		
		Intent intent = new Intent(this, ActivityComplete.class);
		try {
			intent.putExtra(ActivityComplete.EXTRA_COMPLETE_MESSAGE, message.toJSON().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra(ActivityComplete.EXTRA_COMPLETE_WIN, win);
		
		if (message.singlePlayerMessage) {
			//don't send the message, just start the complete activity
			startActivity(intent);
		}
		else {
			//send the message, no need for a callback, and start the complete activity
			APIHandler.setDialogMessage("Completing Message...");
			// The send is fire-and-forget with null callbacks; the complete screen starts without
			// waiting for the reply.
			APIHandler.sendMessage(this, message, null, null);
			startActivity(intent);
		}
	}
	
	/**
	 * Goes to the login screen when no user is logged in, otherwise to the dashboard, with
	 * CLEAR_TOP in both cases.
	 */
	private void returnToMenu() {
		if (UserHandler.getCurrentUser() == null) {
			Intent intent = new Intent(ActivityPlay.this, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(ActivityPlay.this, ActivityMessageDashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
