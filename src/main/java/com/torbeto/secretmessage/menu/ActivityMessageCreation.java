/*
 * Hosts the fragments used to compose a message and sends the finished message through APIHandler.
 * On a fresh start it may parse a JSON Message from the intent into currentMessage, then adds
 * FragMessageSetup to the container. Fragments in this package move forward with
 * displayNewFragment, which puts each step on the back stack. sendMessage posts the message and,
 * once the user confirms the success dialog, counts a rating event and closes.
 * sendSingleFacebookMessage posts the message, parses the server's reply into a Message, and then
 * opens a Facebook requests dialog addressed to the recipient's Facebook id.
 */
package com.torbeto.secretmessage.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.RatingHelper;
import com.torbeto.secretmessage.SMActivity;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.models.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessageCreation extends SMActivity {

	/**
	 * The intent extra under this key holds a Message serialised as a JSON string.
	 */
	public static final String EXTRA_MESSAGE_JSON = "messageJson";
	
	/**
	 * Remains null when the extra is absent or its JSON fails to parse; the parse error is only
	 * printed.
	 */
	public Message currentMessage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_message_creation);
		
		// A null bundle means first creation. On recreation the fragment manager restores its own
		// fragments, so adding FragMessageSetup again would stack a duplicate.
		if(savedInstanceState == null)
			this.startFromScratch();
		else
			this.restoreState(savedInstanceState);
	}
	
	private void startFromScratch(){
		//find the parent message (if exists)
		String messageJson = this.getIntent().getStringExtra(EXTRA_MESSAGE_JSON);
		if(messageJson != null){
			try{
				JSONObject messageObj = new JSONObject(messageJson);
				this.currentMessage = new Message(messageObj, this);
			}catch(JSONException ex){ex.printStackTrace();}
		}
		
		
		FragMessageSetup frag = new FragMessageSetup();
		this.getFragmentManager().beginTransaction().add(R.id.activity_message_creation_frag_container, frag).commit();
	}
	
	private void restoreState(Bundle savedInstanceState){
	}
	

	
	/**
	 * When anim is non-null it needs at least four entries, in setCustomAnimations order: enter,
	 * exit, popEnter, popExit. The back-stack entry lets Back return to the previous fragment.
	 */
	void displayNewFragment(Fragment frag, int[] anim){
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		if(anim!=null)
			transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
		// The animations are set before replace because setCustomAnimations applies only to
		// operations added after it.
		transaction.replace(R.id.activity_message_creation_frag_container, frag);
		transaction.commit(); 
	}
	
	/**
	 * The activity stays open until OK is pressed on the success dialog; only then is a rating
	 * event counted and the activity finished.
	 */
	public void sendMessage(Message message){
		
		APIHandler.setDialogMessage("Sending message...");
		APIHandler.sendMessage(this, message, new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		    	DialogHelper.singleButtonDialog(ActivityMessageCreation.this, R.string.dialog_message_send_success_title, 
		    			R.string.dialog_message_send_success_message, R.string.global_ok, 
						new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	RatingHelper.increaseNumEvents(ActivityMessageCreation.this);
				    	ActivityMessageCreation.this.finish();
				    }
				    });
		    }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	// The error may be null; it is logged either way, and the same error dialog
		        	// follows.
		        	if(error!=null){
		        		Util.log("Error: " + error.getMessage());
		        		error.printStackTrace();
		        	}
		        	else
		        		Util.log("Undefined Error");
		        	DialogHelper.singleButtonDialog(ActivityMessageCreation.this, R.string.dialog_message_send_error_title, 
		        			R.string.dialog_message_send_error_message, R.string.global_ok, null);
		        }
		    	});
	}
	
	/**
	 * Unlike sendMessage, this path needs the server's reply parsed into a Message, because the
	 * Facebook request uses that message's key and recipient.
	 */
	public void sendSingleFacebookMessage(Message message){
		
		APIHandler.setDialogMessage("Sending message...");
		APIHandler.sendMessage(this, message, new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
		    	try{
		    		Message returnedMessage = new Message(response, ActivityMessageCreation.this);
		    		
		    		ActivityMessageCreation.this.sendRequestForMessage(returnedMessage);
		    	}
		    	catch(JSONException ex){
		    		ex.printStackTrace();
		    		DialogHelper.singleButtonDialog(ActivityMessageCreation.this, R.string.dialog_message_send_error_title, 
		    				R.string.dialog_message_send_error_message, R.string.global_ok, null);
		    	}
		    }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	if(error!=null){
		        		Util.log("Error: " + error.getMessage());
		        		error.printStackTrace();
		        	}
		        	else
		        		Util.log("Undefined Error");
		        	DialogHelper.singleButtonDialog(ActivityMessageCreation.this, R.string.dialog_message_send_error_title, 
		        			R.string.dialog_message_send_error_message, R.string.global_ok, null);
		        }
		    	});
	}
	
    /**
     * The request carries message.key under "data" and the recipient's fbId under "to", and is
     * sent through the currently active Facebook Session.
     */
    protected void sendRequestForMessage(Message message){
    	Bundle params = new Bundle();
    	params.putString("message", "I just sent you a secret message using the SecretMessage app on iOS. Download the app for iOS to solve the message and send one back!");
    	
    	params.putString("data", message.key);
    	params.putString("to", message.toUser.fbId);

    	WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(this,
    		    Session.getActiveSession(), params)
    		 .setOnCompleteListener(new WebDialog.OnCompleteListener() {

    		     @Override
    		     public void onComplete(Bundle values, FacebookException error) {

    		    	// Pressing OK on the success dialog is what closes the activity; this path
    		    	// does not count a rating event.
    		    	DialogInterface.OnClickListener onButtonPress = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityMessageCreation.this.finish();
	    		        }
	    		    };
	    		    DialogHelper.singleButtonDialog(ActivityMessageCreation.this, R.string.dialog_message_send_success_title, 
	    		    		R.string.dialog_message_send_success_message, R.string.global_ok, onButtonPress);
    		     }

    		 }).build();
    		    requestsDialog.show();
    }
	
}
