package com.torbeto.secretmessage.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appnext.appnextsdk.Appnext;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.RatingHelper;
import com.torbeto.secretmessage.SMActivity;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.Typefaces;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.iabutil.IabHelper;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.User;
import com.torbeto.secretmessage.play.ActivityPlay;
import com.torbeto.secretmessage.pushnotifications.PushNotificationsHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessageDashboard extends SMActivity {
	private Message loadIntoMessage=null;
    public static final String EXTRA_MESSAGE_TO_LOAD = "messageToLoadExtra";
	//Variables
	protected boolean facebookLoggingIn = false;//Flag that denotes if a Facebook login is currently in progress. Prevents a load of requests to the server.
	private PullToRefreshScrollView pullToRefresh;
	private UiLifecycleHelper uiHelper;
	private Appnext appnext;

	//Views
	private LinearLayout sentMessagesLayout;
	private LinearLayout receivedMessagesLayout;
	private View noReceivedMessages;
	private View noSentMessages;
	private View moreButtonsView;//For removing adverts etc

	//IAP
	private IabHelper iabHelper;//In App Billing
	
	private boolean sentMessagesRefreshed=false;
	private boolean receivedMessagesRefreshed=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RatingHelper.askToRateIfNeeded(this);
		
		try {
			String messageToLoadString=getIntent().getStringExtra(EXTRA_MESSAGE_TO_LOAD);
			// With no extra, or with JSON that fails to parse, loadIntoMessage stays null and
			// onResume refreshes the lists instead.
			if(messageToLoadString!=null){
				loadIntoMessage=new Message(new JSONObject(messageToLoadString),this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The layout must be set before startFromScratch, because it looks up these views by ID.
		setContentView(R.layout.activity_message_dashboard);

		// uiHelper is created here because onResume calls it through refreshMessages.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			startFromScratch();
		} else {
			restoreState(savedInstanceState);
		}
		String base64EncodedPublicKey="YOUR_BASE64_ENCODED_PUBLIC_KEY";
		iabHelper=new IabHelper(this,base64EncodedPublicKey);
		
		//Google Cloud Messaging
        if (PushNotificationsHelper.checkPlayServices(this)) {
        	String regID = PushNotificationsHelper.getRegistrationId(this);

        	// An empty ID means this device has no registration yet, so one is requested in the
        	// background.
        	if (regID.length() == 0) {//We want to get their ID.
        		PushNotificationsHelper.registerInBackground(this);
        	} else {//Update the user's ID
        		User currentUser = UserHandler.getCurrentUser();
        		// The ID is added only if it is missing, so the user's pushId list holds no
        		// duplicates. The local copy is saved before the server is updated.
        		if (!currentUser.pushId.contains(regID)) {//Add the current ID to the user's array
        			currentUser.pushId.add(regID);
        			UserHandler.setCurrentUser(this, currentUser);

        			APIHandler.setDialogMessage(null);
        			APIHandler.updateUser(this, currentUser, null, null);
        		}
        	}
        }
        
        // Appnext
		appnext = new Appnext(this);
		appnext.setAppID("YOUR_APPNEXT_APP_ID");
		appnext.showBubble();
	}

	private void startFromScratch() {

		//Create Message button
		View sendMessage = findViewById(R.id.amd_send_message_button);
		sendMessage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				Intent intent = new Intent(ActivityMessageDashboard.this, ActivityMessageCreation.class);
				startActivity(intent);
			}
		});

		//Settings button
		View settings = findViewById(R.id.amd_settings);
		settings.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				Intent intent = new Intent(ActivityMessageDashboard.this, ActivitySettings.class);
				startActivity(intent);
			}
		});

		//Single player mode button
		View singlePlayer = findViewById(R.id.amd_play_here);
		singlePlayer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				DialogHelper.twoButtonDialog(ActivityMessageDashboard.this, "Play game", "Play a game on your own, or by handing the device to a friend?", "Let's go!", 
						new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog,int which) {
						Message singlePlayerMessage = new Message();
						singlePlayerMessage.singlePlayerMessage=true;

						//Display a message write layout
						Intent createMessageIntent = new Intent(ActivityMessageDashboard.this,ActivityMessageCreation.class);
						// If toJSON fails, the creation screen still opens, but without the
						// EXTRA_MESSAGE_JSON extra.
						try {
							createMessageIntent.putExtra(ActivityMessageCreation.EXTRA_MESSAGE_JSON, singlePlayerMessage.toJSON().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ActivityMessageDashboard.this.startActivity(createMessageIntent);
					}

				}, "Cancel", null);


			}});

		//Pull to refresh
		pullToRefresh = (PullToRefreshScrollView) findViewById(R.id.amd_pull_to_refresh_scroll_view);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refreshMessages(true,false);
			}
		});

		//Message lists
		sentMessagesLayout = (LinearLayout) findViewById(R.id.amd_sent_messages);
		receivedMessagesLayout = (LinearLayout) findViewById(R.id.amd_received_messages);
		noReceivedMessages = findViewById(R.id.amd_received_none);
		noSentMessages = findViewById(R.id.amd_sent_none);

		//More button
		//Remove advert button
		//Facebook

		User currentUser = UserHandler.getCurrentUser();
		moreButtonsView = findViewById(R.id.amd_more_view);

		final LoginButton moreFacebookLogin = (LoginButton) findViewById(R.id.amd_facebook);
		//Remove the Facebook login if they have logged in
		if(currentUser.fbId.length()==0){//The user is not logged into Facebook
			moreFacebookLogin.setReadPermissions(Arrays.asList("email"));
			moreFacebookLogin.setTypeface(Typefaces.getCabinBold(this));
			moreFacebookLogin.setText(R.string.message_dashboard_facebook);
			moreFacebookLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

				@Override
				public void onUserInfoFetched(GraphUser user) {
					if (user != null) {
						//Now get their user details
						User currentUserCopy = new User(UserHandler.getCurrentUser());
						User facebookUser = new User(user);
						currentUserCopy.name = facebookUser.name;
						currentUserCopy.facebookEmail = facebookUser.facebookEmail;
						currentUserCopy.fbId = facebookUser.fbId;


						//Send request if we're not currently waiting for a response from another request
						if(!facebookLoggingIn){//They were not previous logging in
							facebookLoggingIn=true;

							APIHandler.setDialogMessage("Contacting Facebook...");
							APIHandler.logInFacebookUser(ActivityMessageDashboard.this, currentUserCopy, new Response.Listener<JSONObject>(){

								@Override
								public void onResponse(JSONObject response) {
									try {
										User fullUser = new User(response);
										UserHandler.setCurrentUser(ActivityMessageDashboard.this, fullUser);

										// After a successful link the login button is hidden. The
										// whole "more" area is hidden as well if there is also no
										// advert to remove.
										moreFacebookLogin.setVisibility(View.GONE);
										if(!Util.getShowAds(ActivityMessageDashboard.this)){//Remove the more view if no adverts
											moreButtonsView.setVisibility(View.GONE);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}},
								new Response.ErrorListener(){

									@Override
									public void onErrorResponse(VolleyError error) {
										// A 409 from the server gets its own dialog. Any other
										// failure, including one with no network response, gets
										// the generic login-failed dialog.
										if(error!=null && error.networkResponse!=null && error.networkResponse.statusCode==409){//Already used
											DialogHelper.singleButtonDialog(ActivityMessageDashboard.this, R.string.dialog_facebook_link_error_title, R.string.dialog_facebook_link_error_message, R.string.global_ok,null);
										}else{
											DialogHelper.singleButtonDialog(ActivityMessageDashboard.this, R.string.dialog_login_failed_title, R.string.dialog_login_failed_message, R.string.global_ok,null);
										}
										facebookLoggingIn=false;
										// Closing the session and clearing the token returns the
										// Facebook button to its logged-out state, so the user can
										// try again.
										Session.getActiveSession().closeAndClearTokenInformation();
									}});
						}
					}
				}
			});
		}else{//Already logged in to Facebook
			moreFacebookLogin.setVisibility(View.GONE);
		}

		//Remove adverts
		final View moreRemoveAdverts = findViewById(R.id.amd_remove_ad);
		if (Util.getShowAds(this)) {
			moreRemoveAdverts.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    Util.purchaseRemoveAds(ActivityMessageDashboard.this, iabHelper, new Util.OnAdvertsRemovedListener() {
                        @Override
                        public void onAdvertsRemoved(int status) {
                            //0: purchased now, 1: already bought before
                            if (status == PAYMENT_SUCCESSFUL || status == ALREADY_BOUGHT) {
								hideAdverts();
								moreRemoveAdverts.setVisibility(View.GONE);

                                if (status == PAYMENT_SUCCESSFUL) {
                                    DialogHelper.singleButtonDialog(ActivityMessageDashboard.this, R.string.dialog_adverts_removed_title, R.string.dialog_adverts_removed_message, R.string.global_ok, null);
                                } else if (status == ALREADY_BOUGHT){
                                    String adNoticeTitle = "Adverts Removed";
                                    String adNoticeText = "You had previous paid to remove the adverts. You have not been charged twice. Thanks!";
                                    DialogHelper.singleButtonDialog(ActivityMessageDashboard.this, adNoticeTitle, adNoticeText, "OK", null);
                                }
							} else {
								DialogHelper.singleButtonDialog(ActivityMessageDashboard.this, R.string.dialog_adverts_removed_error_title, R.string.dialog_adverts_removed_error_message, R.string.global_ok, null);
							}
						}
					});
				}

			});
		} else {
			moreRemoveAdverts.setVisibility(View.GONE);
		}

		// The "more" area is hidden only when it has nothing left to offer: adverts are already
		// removed and Facebook is linked with an open session.
		if (!Util.getShowAds(this) && currentUser.fbId.length()>0 && Util.isFacebookOpen()){
			moreButtonsView.setVisibility(View.GONE);
		}

	}

	private void restoreState(Bundle savedInstanceState) {}

	@Override
	protected void onResume() {
		super.onResume();

		// A message passed in through the intent opens the creation screen once and is then
		// cleared. That resume skips the refresh; the next resume refreshes as usual.
		if(loadIntoMessage!=null){
			Intent intent;
			try {
				intent = new Intent(this,ActivityMessageCreation.class);
				intent.putExtra(ActivityMessageCreation.EXTRA_MESSAGE_JSON, loadIntoMessage.toJSON().toString());
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			loadIntoMessage=null;
		}else{
			refreshMessages(true,true);
		}

		// This repeats the check from startFromScratch, because a purchase or Facebook login may
		// have changed while the activity was in the background.
		if (!Util.getShowAds(this) && UserHandler.getCurrentUser().fbId.length()>0 && Util.isFacebookOpen()){
			moreButtonsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the messages from the server or local storage. Sets default views and fills views. We can decide if we want to download the images or not.
	 * @param inBackground Denotes whether we will try to silently (without loading dialog etc) refresh messages
	 * @param localFirst Denotes whether we will display the locally stored messages while we get new ones. If its false we have to wait for a response.
	 */
	private void refreshMessages(boolean inBackground, boolean localFirst) {
		// Replays the current session state so the facebookLoggingIn flag is reset if the session
		// closed while away.
		Session session = Session.getActiveSession();
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();

		//Init the messages stored locally before downloading new ones, whilst we wait.
		if(localFirst){
			receivedMessages(Util.loadMessages(this,true), false);
			sentMessages(Util.loadMessages(this,false), false);
		}

		User currentUser = UserHandler.getCurrentUser();

		//Internet is required to load the messages from the server!
		if (currentUser != null && Util.hasInternet(this)) {
			sentMessagesRefreshed = false;
			receivedMessagesRefreshed = false;

			//Callback for reception of received messages
			Response.Listener<JSONArray> toSuccessResponse = new Response.Listener<JSONArray>() {

				@Override
				public void onResponse(JSONArray response) {						
					// This is set even when the other list's request failed, so the spinner stops
					// once both requests have answered in any way.
					receivedMessagesRefreshed = true;
					receivedMessages(response, true);

					// The stored copy is what the localFirst branch shows on the next resume
					// before the server answers.
					Util.saveMessages(ActivityMessageDashboard.this, true, response);

					if (sentMessagesRefreshed) {
						pullToRefresh.onRefreshComplete();
					}
				}

			};
			//Callback for reception of sent messages
			Response.Listener<JSONArray> fromSuccessResponse = new Response.Listener<JSONArray>() {

				@Override
				public void onResponse(JSONArray response) {
					sentMessagesRefreshed = true;
					sentMessages(response, true);

					Util.saveMessages(ActivityMessageDashboard.this, false, response);

					if (receivedMessagesRefreshed) {
						pullToRefresh.onRefreshComplete();
					}
				}

			};

			//Callback for error in reception of received messages
			Response.ErrorListener toErrorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Errors count as finished too. Otherwise a failed request would leave the
					// pull-to-refresh spinner running.
					receivedMessagesRefreshed = true;
					Util.log(error.getMessage());

					if (sentMessagesRefreshed) {
						pullToRefresh.onRefreshComplete();
					}
				}

			};
			//Callback for error in reception of sent messages
			Response.ErrorListener fromErrorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					sentMessagesRefreshed = true;
					Util.log(error.getMessage());

					if (receivedMessagesRefreshed) {
						pullToRefresh.onRefreshComplete();
					}
				}

			};

			//This sends two requests to the server
			if (inBackground) {
				APIHandler.getMessagesToUserInBackground(this, currentUser.key, toSuccessResponse, toErrorListener);
				APIHandler.getMessagesFromUserInBackground(this, currentUser.key, fromSuccessResponse, fromErrorListener);
			} else {
				APIHandler.setDialogMessage("Downloading Messages...");
				APIHandler.getMessagesToUser(this, currentUser.key, toSuccessResponse, toErrorListener);
				APIHandler.getMessagesFromUser(this, currentUser.key, fromSuccessResponse, fromErrorListener);
			}
		} else if (!Util.hasInternet(this)) {
			DialogHelper.displayNoInternetDialog(this);
			pullToRefresh.onRefreshComplete();
		}
	}

	/**
	 * Updates a list of messages into the layout
	 * @param messages
	 */
	private void addMessagesToView(ArrayList<Message> messages,LinearLayout layoutView,View noMessagesView, boolean downloadImages) {
		// Old views are cleared first so that repeated refreshes, first from local storage and
		// then from the server, do not stack duplicates.
		layoutView.removeAllViews();

		// For an empty or null list only the placeholder is added, and the adapter loop below adds
		// nothing.
		if (messages == null || messages.size()==0) {//If there are no messages in this list
			layoutView.addView(noMessagesView);//Add the "No Messages" circle
		}

		//Get the the messages view adapter
		MessageArrayAdapter adapter = new MessageArrayAdapter(this, R.layout.message_view, messages, downloadImages);

		//Add the messages to the layout
		for (int i = 0; i<adapter.getCount(); i++) {
			View view = adapter.getView(i, null, null);//No view to recycle
			// onMessagePress reads this index back to find the Message in the user's sent or
			// received list.
			view.setTag(i);//The tag is for the position in the list or array
			view.setOnClickListener(onMessagePress);//Add the onclick here
			layoutView.addView(view);
		}
	}

	/**
	 * This is an onclick function, takes the position given by getTag() and correctly displays the message in the feed
	 */
	View.OnClickListener onMessagePress = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				SoundHandler.playButtonClickSound();//Button sound
				User currentUser = UserHandler.getCurrentUser();

				Message message;
				if (v.getParent() == sentMessagesLayout) {
					// The tag is the index that addMessagesToView gave this view. It points into
					// the same list the view was built from, so the list must not be replaced
					// between drawing and tapping. The parent layout tells which list to use.
					message = currentUser.sentMessages.get((Integer) v.getTag());
				} else {
					message = currentUser.receivedMessages.get((Integer) v.getTag());
				}
				handleMessagePressed(message);
			} catch (IndexOutOfBoundsException e) {
				Util.log("Array index out of bounds.",e);
			}
		}
	};

	/**
	 * We have pressed a message, do something appropriate.
	 * @param message
	 */
	private void handleMessagePressed(final Message message) {
		User currentUser = UserHandler.getCurrentUser();

		// A message counts as received when its recipient key matches the current user. Anything
		// else is treated as sent by this user.
		if (message.toUser.key.equals(currentUser.key)) {//We received the message

			// A finished received message offers a reply or a replay. An unfinished one goes
			// straight to play.
			if (message.complete) {//Offer to reply or play it again
				DialogHelper.threeButtonDialog(this, getString(R.string.dialog_dashboard_received_pressed_title), 
						getString(R.string.dialog_dashboard_received_pressed_message) + " " +  message.getMessageText(), 
						getString(R.string.dialog_dashboard_received_pressed_reply), 
						(new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,int which) {
								try {
									Message newMessage=new Message();
									newMessage.fromUser=UserHandler.getCurrentUser();
									// The reply is addressed to the original sender.
									newMessage.toUser=message.fromUser;

									//Display a message write layout
									Intent intent = new Intent(ActivityMessageDashboard.this,ActivityMessageCreation.class);
									intent.putExtra(ActivityMessageCreation.EXTRA_MESSAGE_JSON, newMessage.toJSON().toString());
									ActivityMessageDashboard.this.startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

						}), 
						getString(R.string.dialog_dashboard_received_pressed_again), 
						(new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,int which) {
								try {
									//Attempt the message again
									Intent playIntent = new Intent(ActivityMessageDashboard.this, ActivityPlay.class);
									playIntent.putExtra(ActivityPlay.EXTRA_PLAY_MESSAGE, message.toJSON().toString());
									startActivity(playIntent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}), 
						getString(R.string.global_cancel), 
						null);
			} else {//Play
				try {
					//Attempt to play
					Intent playIntent = new Intent(this, ActivityPlay.class);
					playIntent.putExtra(ActivityPlay.EXTRA_PLAY_MESSAGE, message.toJSON().toString());

					startActivity(playIntent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {//We sent the message
			//Offer to send another message to the same user
			DialogHelper.twoButtonDialog(this, getString(R.string.dialog_dashboard_sent_pressed_title), 
					getString(R.string.dialog_dashboard_sent_pressed_message) + " " + message.getMessageText(), 
					getString(R.string.dialog_dashboard_sent_pressed_send_another), 
					(new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,int which) {
							try {
								Message newMessage=new Message();
								newMessage.fromUser=UserHandler.getCurrentUser();
								// "Send another" reuses the original recipient.
								newMessage.toUser=message.toUser;

								//Display a message write layout
								Intent intent = new Intent(ActivityMessageDashboard.this,ActivityMessageCreation.class);
								intent.putExtra(ActivityMessageCreation.EXTRA_MESSAGE_JSON, newMessage.toJSON().toString());
								ActivityMessageDashboard.this.startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}), 
					getString(R.string.global_cancel), 
					null);
		}
	}



	//Session is changed!!
	private void onSessionStateChange(Session session, SessionState state,Exception exception) {
		// Only a fully closed session clears the login flag, which allows a later login attempt.
		if (!state.isOpened() && state.isClosed()) {
			facebookLoggingIn=false;
			//Logged out
		}
	}
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//for in app billing stuff
	    boolean iabFeedback=iabHelper.handleActivityResult(requestCode, resultCode, data);
    	uiHelper.onActivityResult(requestCode, resultCode, data);
	    if(!iabFeedback){
	      super.onActivityResult( requestCode, resultCode, data );
	    }
	}
	@Override
	public void onBackPressed(){
		// A visible bubble takes the first back press, and only the next one leaves the activity.
		if (appnext.isBubbleVisible())
			appnext.hideBubble();
		else
			super.onBackPressed();
	}
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// iabHelper is disposed so the billing connection does not outlive the activity.
		if(iabHelper!=null){
			iabHelper.dispose();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The Facebook helper saves its state before super writes the bundle.
		uiHelper.onSaveInstanceState(outState);

		//Don't have any important state that needs to be restored, we dont need to soft close

		super.onSaveInstanceState(outState);
	}


	private void receivedMessages(JSONArray messageJSON, boolean downloadImages) {
		User user = UserHandler.getCurrentUser();

		try {
			// The list is replaced before parsing. If an entry fails to parse, the list keeps only
			// the entries read so far, and the layout is not redrawn because the exception skips
			// addMessagesToView.
			user.receivedMessages = new ArrayList<Message>();
			for (int i = 0; i < messageJSON.length(); i++) {
				Message message = new Message(messageJSON.getJSONObject(i),this);
				user.receivedMessages.add(message);
			}

			addMessagesToView(user.receivedMessages,receivedMessagesLayout,noReceivedMessages,downloadImages);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void sentMessages(JSONArray messagesJSON, boolean downloadImages){
		User user = UserHandler.getCurrentUser();

		try {
			user.sentMessages = new ArrayList<Message>();
			for (int i = 0; i < messagesJSON.length(); i++) {
				Message message = new Message(messagesJSON.getJSONObject(i),this);

				user.sentMessages.add(message);
			}

			addMessagesToView(user.sentMessages,sentMessagesLayout,noSentMessages,downloadImages);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



}
