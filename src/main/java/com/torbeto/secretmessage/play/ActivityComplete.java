/*
 * Shows the end screen of a puzzle, built from a message passed as a JSON string and a win flag
 * taken from the intent extras. onCreate parses the message and swaps the heading texts on a win.
 * It then wires the buttons, whose behaviour depends on whether the message is single-player,
 * whether its recipient is registered and whether the current user is that recipient. The Facebook
 * UiLifecycleHelper made in onCreate receives every lifecycle event and activity result, so a
 * native share dialog it tracks can report a finished post back here. Back and menu navigation
 * both go through returnToMenu, which picks the login screen or the dashboard depending on whether
 * a user is logged in.
 */
package com.torbeto.secretmessage.play;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.RatingHelper;
import com.torbeto.secretmessage.SMActivity;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.Typefaces;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.login.ActivityLogin;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.menu.ActivitySettings;
import com.torbeto.secretmessage.models.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityComplete extends SMActivity {
	
	/**
	 * Intent extra keys for the message JSON and the win flag; ActivityPlay.messageComplete fills
	 * both before starting this screen.
	 */
	public static final String EXTRA_COMPLETE_MESSAGE = "messageExtra";
	public static final String EXTRA_COMPLETE_WIN = "winExtra";
	
	private boolean win;
	private Message message;
	
	/**
	 * Built in onCreate with no session callback, and every lifecycle method below forwards its
	 * event to it.
	 */
	private UiLifecycleHelper fbHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			Intent intent = getIntent();
			message = new Message(new JSONObject(intent.getStringExtra(EXTRA_COMPLETE_MESSAGE)), this);
			
			// A missing win extra counts as a win; the flag is read only after the message JSON
			// has parsed.
			win = intent.getBooleanExtra(EXTRA_COMPLETE_WIN, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.activity_complete);
		
		// The layout's own texts are kept for a loss; only a win replaces the reason and the
		// heading strings.
		if (win) {
			TextView completeReason = (TextView)findViewById(R.id.ac_complete_reason);
			TextView unlucky = (TextView)findViewById(R.id.ac_unlucky);
			
			completeReason.setText(R.string.complete_complete);
			unlucky.setText(R.string.complete_congratulations);
		}
		
		// Tilts the message card five degrees counter-clockwise.
		findViewById(R.id.ac_message_container_view).setRotation(-5.f);
		TextView messageTextView = (TextView)findViewById(R.id.ac_message_text_view);
		messageTextView.setText(message.getMessageText());
		messageTextView.setTypeface(Typefaces.getUbuntuMono(this));
		
		View settings = findViewById(R.id.ac_settings);
		settings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				
				Intent intent = new Intent(ActivityComplete.this, ActivitySettings.class);
				startActivity(intent);
			}});
		
		Button sendBackButton = (Button)findViewById(R.id.ac_send_back);
		// The checks run in order: a single-player message hides the button, an unregistered
		// recipient gets a register prompt, a viewer who is not the logged-in recipient gets a
		// login prompt, and only the recipient themself gets a working reply.
		if (message.singlePlayerMessage) {
			//hide send back button if it's a single player message
			sendBackButton.setVisibility(View.GONE);
			
		}
		else if (!message.toUser.registered) {
			//the user was not a registered user
			//change button to reply
			sendBackButton.setText("Register to Reply");
			sendBackButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// returnToRegisterLogin logs the current user out before opening the login
					// screen in register mode.
					returnToRegisterLogin("register");
				}});
		} else if (UserHandler.getCurrentUser() == null || !UserHandler.getCurrentUser().key.equals(message.toUser.key)) {
			//user is not logged in as the recipient
			
			sendBackButton.setText("Log in to Reply");
			sendBackButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					returnToRegisterLogin("login");
				}});
		}
		else {
			//user is logged in
			
			RatingHelper.increaseNumEvents(this);
			
			// This is the only branch that counts an event for RatingHelper, just before the reply
			// listener is wired.
			sendBackButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SoundHandler.playButtonClickSound();
					
					// The reply swaps the roles: it goes back to the original sender and comes
					// from the current user, with no other fields set before it is serialized.
					Message newMessage = new Message();
					newMessage.toUser = message.fromUser;
					newMessage.fromUser = UserHandler.getCurrentUser();
					
					Intent intent = new Intent(ActivityComplete.this, ActivityMessageDashboard.class);
					// CLEAR_TOP drops any activities stacked above an existing dashboard instead
					// of adding another dashboard on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					try {
						intent.putExtra(ActivityMessageDashboard.EXTRA_MESSAGE_TO_LOAD, newMessage.toJSON().toString());
					} catch (JSONException e) {e.printStackTrace();}
					
					startActivity(intent);
				}
			});
		}
		
		View returnMenuButton = findViewById(R.id.ac_return_menu);
		returnMenuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				returnToMenu();
			}
		});
		
		View reportButton = findViewById(R.id.ac_report_button);
		// The report button is hidden for single-player messages, but its listener is still
		// attached below.
		if (message.singlePlayerMessage)
			reportButton.setVisibility(View.GONE);
		
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context listenerContext = ActivityComplete.this;
				// Reporting takes two steps: a yes/no confirm, then the API call. A true result
				// offers a return to the menu, while a false result and a network error both show
				// the same failure dialog.
				DialogHelper.twoButtonDialog(listenerContext, R.string.dialog_report_confirm_title, R.string.dialog_report_confirm_message, R.string.global_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						APIHandler.reportMessage(listenerContext, message, new Response.Listener<Boolean>() {

							@Override
							public void onResponse(Boolean success) {
								
								if (success) {
									DialogHelper.twoButtonDialog(listenerContext, R.string.dialog_report_success_title, R.string.dialog_report_success_message, R.string.global_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Choosing yes after a successful report leaves the
											// screen; choosing no keeps the user here.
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
		
		//facebook helper
		fbHelper = new UiLifecycleHelper(this, null);
		// Receives the saved state so it can restore what onSaveInstanceState stored for it.
		fbHelper.onCreate(savedInstanceState);
		
		View facebookShare = findViewById(R.id.ac_share_button);
		
		// Sharing needs a logged-in user with a non-empty Facebook id; otherwise the button is
		// hidden and never gets a listener.
		if (UserHandler.getCurrentUser() == null || UserHandler.getCurrentUser().fbId.equals(""))
			facebookShare.setVisibility(View.GONE);
		else {
			// Uses the native share dialog when the installed Facebook app can show it, and the
			// web feed dialog otherwise.
			if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				// Publish the post using the Share Dialog
				facebookShare.setOnClickListener(facebookShareNative);
			} else {
				// Fallback: publish the post using the Feed Dialog
				facebookShare.setOnClickListener(facebookShareWeb);
			}
		}
	}
	
	/**
	 * Each lifecycle override calls super first, then passes the same event on to fbHelper.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		fbHelper.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		fbHelper.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		fbHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fbHelper.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fbHelper.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Native share dialog results come back here, and fbHelper matches them to the call
		// tracked in facebookShareNative; only onComplete acts on them.
		fbHelper.onActivityResult(requestCode, resultCode, data,
		    new FacebookDialog.Callback() {
		        @Override
		        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		        }

		        @Override
		        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		        	boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
		        	String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
		        	
		        	// The toast appears only when the dialog completed and its gesture is exactly
		        	// "post"; a null or any other gesture shows nothing.
		        	if (didComplete && (completionGesture != null && completionGesture.equals("post")))
		        		Toast.makeText(ActivityComplete.this, "Posted to Facebook!", Toast.LENGTH_SHORT).show();
		        }
		    });
	}

	/**
	 * Builds the native share with the store link and the sender's name, then hands the pending
	 * call from present() to fbHelper so its result reaches onActivityResult.
	 */
	private OnClickListener facebookShareNative = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ActivityComplete.this)
				.setLink("https://play.google.com/store/apps/details?id=com.torbeto.secretmessage")
				.setName("Secret Message")
				.setDescription("I just solved a Secret Message from " + message.fromUser.name + "!")
				.build();
		    
		    fbHelper.trackPendingDialogCall(shareDialog.present());
		}
	};
	
	/**
	 * Web fallback that posts the same name, description and link through a feed dialog on the
	 * active Facebook session.
	 */
	private OnClickListener facebookShareWeb = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Bundle params = new Bundle();
		    params.putString("name", "Secret Message");
		    params.putString("description", "I just solved a Secret Message from " + message.fromUser.name + "!");
		    params.putString("link", "https://play.google.com/store/apps/details?id=com.torbeto.secretmessage");

		    WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
					if (error == null) {
					    // When the story is posted, echo the success
					    final String postId = values.getString("post_id");
					    // A result with no post_id shows no toast, even when no error was
					    // reported.
					    if (postId != null) {
					        Toast.makeText(ActivityComplete.this,
					            "Story posted to Facebook!",
					            Toast.LENGTH_SHORT).show();
					    }
					}
				}
			};
			
		    WebDialog feedDialog = (
		        new WebDialog.FeedDialogBuilder(ActivityComplete.this,
		            Session.getActiveSession(),
		            params))
		        .setOnCompleteListener(listener)
		        .build();
		    feedDialog.show();
		}
	};
	
	/**
	 * Clears the stored user first, then opens the login screen with the mode ("register" or
	 * "login") and the recipient's email and name as extras.
	 */
	private void returnToRegisterLogin(String gotoString) {
		logout();
		
		Intent intent = new Intent(ActivityComplete.this, ActivityLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("goTo", gotoString);
		intent.putExtra("email", message.toUser.email);
		intent.putExtra("name", message.toUser.name);
		startActivity(intent);
	}
	
	/**
	 * Logging out takes three steps: closing the Facebook session with its token, blanking the
	 * stored userJSON with a synchronous commit, and setting the in-memory current user to null.
	 */
	private void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
		    session.closeAndClearTokenInformation();
		}
		
		SharedPreferences prefs = this.getSharedPreferences(SecretMessageApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("userJSON", "");
		edit.commit();
		
		UserHandler.setCurrentUser(this, null);
	}
	
	/**
	 * With no logged-in user the login screen is the menu; otherwise the dashboard is. Both use
	 * CLEAR_TOP.
	 */
	private void returnToMenu() {
		if (UserHandler.getCurrentUser() == null) {
			Intent intent = new Intent(ActivityComplete.this, ActivityLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			Intent intent = new Intent(ActivityComplete.this, ActivityMessageDashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * super is never called, so Back does not pop back to the previous screen; it always navigates
	 * the way returnToMenu does.
	 */
	@Override
	public void onBackPressed() {
		
		returnToMenu();
	}
}
