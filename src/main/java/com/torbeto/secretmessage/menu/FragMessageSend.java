/*
 * Lets the user choose who receives the message held by ActivityMessageCreation and hands it on
 * for sending. The address book, email, previous-user and random-user panels each fill
 * selectedUser, and sendMessageOnClick copies that into currentMessage.toUser and calls the
 * activity's sendMessage. The address-book path runs through the system contact picker,
 * onActivityResult and a CursorLoader before the panel opens. The Facebook path instead reads the
 * picker's selection from the application object and sends one API request per friend. It counts
 * replies in shared fields and, once all are in, opens a Facebook requests dialog whose completion
 * finishes the activity.
 */
package com.torbeto.secretmessage.menu;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.FacebookPickerActivity;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.api.DownloadImageTask;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragMessageSend extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Request codes that tell onActivityResult which picker returned; each must differ from the
	 * other.
	 */
	private static final int FACEBOOK_PICKER_CODE = 100;
	private static final int CONTACT_PICKER_CODE = 101;
	
	/**
	 * The recipient chosen by whichever panel was used last; while it is null, sendMessageOnClick
	 * sends nothing.
	 */
	private User selectedUser = null;
	/**
	 * Also serves as the random panel's open flag: it is non-null only while a fetched user is
	 * shown.
	 */
	private User randomUser;
	/**
	 * The URI returned by the contact picker; onCreateLoader reads it, so it must be set before
	 * initLoader runs.
	 */
	private Uri contactData;
	
	private Message currentMessage;
	/**
	 * Per-batch state for the Facebook path, reset in handleFacebookActivityReturn; numResponses
	 * counts successes and errors, numSuccess only successes.
	 */
	private int numResponses = 0;
	private int numSuccess = 0;
	private ArrayList<Message> successfulMessages;
	private List<GraphUser> selectedFBUsers;
	
	private View addressBookView;
	private TextView addressBookNameTextView;
	private TextView addressBookEmailTextView;
	private View emailView;
	private View previousView;
	private View randomiseView;
	
	private List<User> knownUsers;	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View frag = inflater.inflate(R.layout.frag_message_send, null);
    	
    	View settings = frag.findViewById(R.id.fms_settings);
    	settings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ActivitySettings.class);
				startActivity(intent);
			}
		});
    	
    	// Holds the activity's own message object, so setting toUser here changes the activity's
    	// message; the cast assumes the host is ActivityMessageCreation.
    	currentMessage = ((ActivityMessageCreation)getActivity()).currentMessage;
 
    	// dropdown/reveal views for the different possible actions
    	addressBookView = frag.findViewById(R.id.fms_address_book_view);
    	addressBookNameTextView = (TextView)frag.findViewById(R.id.fms_address_book_name);
    	addressBookEmailTextView = (TextView)frag.findViewById(R.id.fms_address_book_email);
    	emailView = frag.findViewById(R.id.fms_send_email_view);
    	previousView = frag.findViewById(R.id.fms_previous_view);
    	randomiseView = frag.findViewById(R.id.fms_randomise_view);
    	
    	// random view's fields
    	final TextView randomName = (TextView)frag.findViewById(R.id.fms_random_name);
    	final ImageView randomAvatar = (ImageView)frag.findViewById(R.id.fms_random_image_view);
    	
    	// -----------------------------------------
    	// Clickable Facebook hub
    	View facebookButton = frag.findViewById(R.id.fms_facebook_button);
    	// The Facebook entry is hidden when the current user's fbId is the empty string; otherwise
    	// a tap opens the friend picker.
    	if (UserHandler.getCurrentUser().fbId.equals("")) {
    		facebookButton.setVisibility(View.GONE);
    	} else {
    		facebookButton.setOnClickListener(new OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				SoundHandler.playButtonClickSound();
    				startFacebookPickerActivity(FacebookPickerActivity.FRIEND_PICKER, FACEBOOK_PICKER_CODE);
    			}
    		});
    	}
    	
		// -----------------------------------------
		// Clickable Address Book view
		
		View addressBookButton = frag.findViewById(R.id.fms_address_book_button);
		addressBookButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				// Acts as a toggle: an open panel is closed and its selection cleared, while a
				// closed one launches the contact picker and is opened later by onLoadFinished.
				if (addressBookView.getVisibility() == View.VISIBLE) {
					toggleOpenView(addressBookView); 
					selectedUser = null;
				} else {
					loadAddressBook();
				}
			}
		});
		
		// -----------------------------------------
		// Clickable Email view
		
		View emailButton = frag.findViewById(R.id.fms_send_email_button);
		emailButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				toggleOpenView(emailView);
			}
		});
    	
		// -----------------------------------------
		// Clickable Previous Users view
		
		View previousButton = frag.findViewById(R.id.fms_previous_button);
		previousButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				toggleOpenView(previousView);
			}
		});
    	
		// -----------------------------------------
		// Clickable Randomised person view
		
		View randomButton = frag.findViewById(R.id.fms_randomise_button);
		randomButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				// With no random user yet, one is fetched and the panel opens on success; a second
				// tap clears randomUser and closes it, so the next open fetches a new user.
				if (randomUser == null) {
					APIHandler.getRandomUser(getActivity(), UserHandler.getCurrentUser(), new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
			            	try {
				                randomUser = new User(response);
				                randomName.setText(randomUser.name);	
				                randomAvatar.setTag(randomUser.imageUrl);
								new DownloadImageTask(getActivity()).execute(randomAvatar);
								toggleOpenView(randomiseView);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }
			        }, new Response.ErrorListener() {
	        			@Override
	        			public void onErrorResponse(VolleyError error) {
	        				// On a request error randomUser stays null, so the panel stays closed
	        				// and a later tap retries.
	        				DialogHelper.singleButtonDialog(
	        						getActivity(), 
	        						R.string.dialog_message_send_no_user_title, 
	        						R.string.dialog_message_send_no_user_message, 
	        						R.string.global_ok, 
	        						null);
	        			}
			        });
				} else {
					randomUser = null;
					toggleOpenView(randomiseView);
				}
			}
		});		

		// -----------------------------------------
    	// Send Email 
    	
    	final EditText nameEditText = (EditText)frag.findViewById(R.id.fms_send_email_name);
    	final EditText emailEditText = (EditText)frag.findViewById(R.id.fms_send_email_email);
    	View emailSendButton = frag.findViewById(R.id.fms_send_email_send);
    	emailSendButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				String name = nameEditText.getText().toString();
				String email = emailEditText.getText().toString();
				// The name needs more than two characters ("Al" is rejected, "Ann" passes) and the
				// email must pass Util.checkValidEmail; the built user has only a name and email.
				if (name.length() > 2 && Util.checkValidEmail(email)) {
					selectedUser = new User();
					selectedUser.name = name;
					selectedUser.email = email;
					sendMessageOnClick.onClick(v);
				} else {
					DialogHelper.singleButtonDialog(
							getActivity(), 
							R.string.dialog_message_send_bad_info_title, 
							R.string.dialog_message_send_bad_info_message, 
							R.string.global_ok, 
							null);
				}
			}
		});
    	
		// -----------------------------------------
    	// Send buttons in each view 
    	
    	View addressBookSend = frag.findViewById(R.id.fms_address_book_send_button);
    	// Sends to the selectedUser that onLoadFinished set when the contact was picked.
    	addressBookSend.setOnClickListener(sendMessageOnClick);
    	
    	View randomSendButton = frag.findViewById(R.id.fms_random_send_button);
    	randomSendButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SoundHandler.playButtonClickSound();
				// If no random user was fetched this copies null, and sendMessageOnClick then
				// sends nothing.
				selectedUser = randomUser;
				sendMessageOnClick.onClick(v);
			}
    	});
    	
    	// -----------------------------------------
    	// Set up the previous users list
    	LinearLayout previousUsers = (LinearLayout)frag.findViewById(R.id.fms_previous_users_list);
    	
    	// The adapter only builds row views here; each row is tagged with its index in knownUsers
    	// so onPreviousUserPress can find its user.
    	knownUsers = UserHandler.getCurrentUser().knownUsers();
    	UserArrayAdapter adapter = new UserArrayAdapter(getActivity(), R.layout.user_view, knownUsers);
    	for (int i=0; i < adapter.getCount(); i++) {
    		View view = adapter.getView(i, null, null);
    		view.setTag(i);
    		view.setOnClickListener(onPreviousUserPress);
    		previousUsers.addView(view);
    	}
    	
        return frag;
    }
	
	/**
	 * Any state other than GONE, including INVISIBLE, becomes GONE.
	 */
	private void toggleOpenView(View view) {
		if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
		else view.setVisibility(View.GONE);
	}

	// --------------------------------------------------------------------------------
	// on click for a previous (knownUser) which brings up an are you sure dialog 
	// 
	
	private OnClickListener onPreviousUserPress = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SoundHandler.playButtonClickSound();
			// The tag set when the rows were built gives the index into knownUsers.
			final User tappedUser = knownUsers.get((Integer)v.getTag());
			DialogHelper.twoButtonDialog(
					getActivity(), 
					"Send message?", 
					"Send message to " + tappedUser.name + "?", 
					"Yes", 
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	selectedUser = tappedUser;
				    		// A null view is passed because sendMessageOnClick never reads its
				    		// argument.
				    		sendMessageOnClick.onClick(null);
				        }
				    }, 
				    "Cancel", 
				    null);
		}	
    };
	
	// --------------------------------------------------------------------------------
    // Facebook Helper Methods
    // 
    
    // Convenience method to start Activity for select Friend(s), pass in the picker type as argument
    private void startFacebookPickerActivity(Uri data, int requestCode) {
    	// clear any previous selection before opening the picker
    	((SecretMessageApplication)getActivity().getApplication()).setSelectedUsers(new ArrayList<GraphUser>());
        // The data URI tells the picker which mode to open in, and its result comes back to
        // onActivityResult under requestCode.
        Intent intent = new Intent();
        intent.setData(data);
        intent.setClass(getActivity(), FacebookPickerActivity.class);
        startActivityForResult(intent, requestCode);
    }
      
	// --------------------------------------------------------------------------------
	// load the native address book
	// 
	
    private void loadAddressBook() {
        Intent contactPickerIntent = 
        		new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        // Picking from the email content URI returns a URI for an email data row, whose last
        // segment onCreateLoader uses as the row _id.
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_CODE);
    }
  	
	// --------------------------------------------------------------------------------
	// on returns from the two activities' that find users (contacts & FB)
	// 
		
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FACEBOOK_PICKER_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				handleFacebookActivityReturn();
			}
		} else if (requestCode == CONTACT_PICKER_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				contactData = data.getData();
				// Loader id 0 uses this fragment as its callbacks; onLoadFinished destroys it so
				// the next pick builds a fresh loader with the new contactData.
				getLoaderManager().initLoader(0, null, this);
			}
		}
	}

	// handler for the return after the user selects friend(s) on Facebook
	// 
	
	private void handleFacebookActivityReturn() {
		// The picker leaves its selection on the application object, which
		// startFacebookPickerActivity emptied before launch; an empty list sends nothing.
		selectedFBUsers = ((SecretMessageApplication)getActivity().getApplication()).getSelectedUsers();
		numResponses = 0;	
		numSuccess = 0;
		successfulMessages = new ArrayList<Message>();
		
		// send a message to each selected user
		for (final GraphUser fbuser : selectedFBUsers) {
			
			// toUser on the one shared message is reassigned just before each request is queued.
			currentMessage.toUser = new User(fbuser);
			
			APIHandler.setDialogMessage("Sending Message...");
			APIHandler.sendMessage(
					getActivity(), 
					currentMessage, 
		    		new Response.Listener<JSONObject>() {
			            @Override
			            public void onResponse(JSONObject response) {
			            	numResponses++;
			            	numSuccess++;
			            	try {
								Message returnedMessage = new Message(response, getActivity());
								successfulMessages.add(returnedMessage);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            	// When the last reply is a success, the requests dialog opens with
			            	// every message parsed so far.
			            	if (numResponses == selectedFBUsers.size()) {
			            		sendRequestForMessages(successfulMessages);
			            	}
			            }
			        }, 
			        // error occurs
		    		new Response.ErrorListener() {
	        			@Override
	        			public void onErrorResponse(VolleyError error) {
	        				if (error != null) {
                        		Util.log("Error: " + error.getMessage());
                        		error.printStackTrace();
                        	} else {
                        		Util.log("Undefined Error");
                        	}
	        				
	        				numResponses++;
	        				// The error dialog appears only when all replies are in and none
	        				// succeeded.
	        				if (numResponses == selectedFBUsers.size() && numSuccess == 0) {
    	        				DialogHelper.singleButtonDialog(
    	        						getActivity(), 
    	        						R.string.dialog_message_send_error_title, 
    	        						R.string.dialog_message_send_error_message, 
    	        						R.string.global_ok, 
    	        						null);
	        				} 
	        				// If the last reply is an error but earlier ones succeeded, the
	        				// requests dialog still opens for those. For example, with three
	        				// friends where two succeed, the third reply brings numResponses to 3
	        				// and two messages are offered.
	        				if (numResponses == selectedFBUsers.size() && successfulMessages.size() > 0) {
			            		sendRequestForMessages(successfulMessages);
			            	}
	        			}
	        		});
		}
	}
	
	// Start Facebook App Requests Dialog
	//
	
	private void sendRequestForMessages(ArrayList<Message> messages) {
		Bundle params = new Bundle();
    	
		// Several messages put all recipient ids in "to", comma-joined (ids 11 then 22 give
		// "11,22"); only a single message also passes its key as "data".
		if (messages.size() != 1) {
	    	String userIds = "";
	    	for (Message message : messages) {
	    		if (userIds.length()>0) userIds += ",";
	    		userIds += message.toUser.fbId; 
	    	}
	        params.putString("to", userIds);
	    // if actually sending just one invitation
		} else {
			Message message = messages.get(0);
			params.putString("to", message.toUser.fbId);
			params.putString("data", message.key);
		}
				
		params.putString(
				"message", 
				"I just sent you a secret message using the SecretMessage app on iOS. " + 
				"Download the app for iOS to solve the message and send one back!");
        
        // The dialog runs on the active Facebook session, and its completion handler runs whether
        // or not an error is reported.
        WebDialog requestsDialog = (
        		new WebDialog.RequestsDialogBuilder(
        				getActivity(), 
        				Session.getActiveSession(), 
        				params))
        			.setOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// Every result dialog's OK button finishes the host activity.
							DialogInterface.OnClickListener onButtonPress = new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	getActivity().finish();
						        }
						    };
							// A mismatch means at least one send failed; otherwise the wording
							// depends on whether one or several messages went out.
							if (numSuccess != numResponses) {
								DialogHelper.singleButtonDialog(
										getActivity(), 
										R.string.dialog_message_send_not_all_title, 
										R.string.dialog_message_send_not_all_message, 
										R.string.global_ok, 
										onButtonPress);
							} else {
								if (numResponses == 1) {
									DialogHelper.singleButtonDialog(
											getActivity(), 
											R.string.dialog_message_send_success_title, 
											R.string.dialog_message_send_success_message, 
											R.string.global_ok, 
											onButtonPress);
								} else {
									DialogHelper.singleButtonDialog(
											getActivity(), 
											R.string.dialog_message_send_multiple_success_title, 
											R.string.dialog_message_send_multiple_success_message, 
											R.string.global_ok, 
											onButtonPress);
								}
							}
						}})
        			.build();
        requestsDialog.show();
	}
	
	// --------------------------------------------------------------------------------
	// get address book info
	// 	
	
	private static final String[] PROJECTION = { 
	    CommonDataKinds.Email.DATA,
	    CommonDataKinds.Email.TYPE,
	    ContactsContract.Contacts.DISPLAY_NAME };
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // the lookup uri
        String contactId = contactData.getLastPathSegment();
        // Filters email rows by the _id taken from the picked URI, so at most one row is expected.
        return new CursorLoader(getActivity(), CommonDataKinds.Email.CONTENT_URI,
                PROJECTION, "_id=?", new String[] { contactId }, null);
    }

    // Called when a previously created loader has finished loading
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// An empty cursor returns false here, leaving both strings empty so the invalid-contact
    	// dialog is shown.
    	Boolean contactHasEmail = cursor.moveToFirst();
    	int emailColumnIndex = cursor.getColumnIndex(CommonDataKinds.Email.DATA);
        int nameColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME); 
        String emailString = "";
        String nameString = "";

    	// If several rows come back, the last row's values are the ones kept.
    	while (contactHasEmail) {
            emailString = cursor.getString(emailColumnIndex).trim();
            nameString = cursor.getString(nameColumnIndex).trim();
			contactHasEmail = cursor.moveToNext();
    	}

		// Both the name and the email must be non-empty after trimming.
		if (!emailString.equals("") && !nameString.equals("")) {
			selectedUser = new User();
			selectedUser.name = nameString;
			selectedUser.email = emailString;
			addressBookNameTextView.setText(
					getActivity().getString(R.string.message_send_address_book_name_prefix) + " " + nameString);
			addressBookEmailTextView.setText(
					getActivity().getString(R.string.message_send_address_book_email_prefix) + " " + emailString);
			// This opens the panel, which is expected to be closed because the picker is only
			// launched while the panel is closed.
			toggleOpenView(addressBookView); 	
		} else {
        	DialogHelper.singleButtonDialog(getActivity(), 
        			"Invalid Contact",
        			"Contact has an invalid display name or email address, please select another",
        			"OK",
        			null);
		}

        // Without this, a later initLoader with id 0 would reuse this loader instead of querying
        // the newly picked contact.
        getLoaderManager().destroyLoader(0);
    }
    
    // Called when a previously created loader is reset, making the data unavailable
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
	
	// --------------------------------------------------------------------------------
	// on click for a send message
	// 
	
	private OnClickListener sendMessageOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
    		SoundHandler.playButtonClickSound();
			// Online with no recipient does nothing; offline always shows the no-internet dialog,
			// whether or not a recipient is set.
			if (selectedUser != null && Util.hasInternet(getActivity())) {
				currentMessage.toUser = selectedUser;

				ActivityMessageCreation activity = (ActivityMessageCreation)getActivity();
				// The activity performs the actual send of the shared message.
				activity.sendMessage(currentMessage);
			} else if (!Util.hasInternet(getActivity())) {
				DialogHelper.displayNoInternetDialog(getActivity()); 
			}
		}	
    };
	
}
