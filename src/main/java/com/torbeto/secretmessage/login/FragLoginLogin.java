/*
 * Runs the login screen: it reads an email and password, checks them locally, and calls APIHandler
 * either to log in or to reset the password. A login passes through attemptLogin, then
 * validateUser (which calls validateEmail), then APIHandler.login. On success the user is stored
 * with UserHandler and the host ActivityLogin is told to load the message dashboard. A reset
 * passes through attemptResetPassword and a confirmation dialog, then resetPassword, which sends
 * the email together with a new random password built by randomPassword. Every network callback
 * returns early if the fragment no longer has an activity.
 */
package com.torbeto.secretmessage.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.models.User;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class FragLoginLogin extends Fragment {

	/**
	 * Set in onCreateView and read by every click path, so they are usable only after the view has
	 * been created.
	 */
	EditText emailEditText, passwordEditText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View frag = inflater.inflate(R.layout.frag_login_login, null);
		emailEditText = (EditText) frag.findViewById(R.id.fll_email);
		passwordEditText = (EditText) frag.findViewById(R.id.fll_password);
		// An optional "email" argument pre-fills the email box, for example when another screen
		// has already collected it.
		Bundle arguments = this.getArguments();
		if(arguments != null){
			String emailPrefill = arguments.getString("email");
			emailEditText.setText(emailPrefill);
		}

		View forgotPassword = frag.findViewById(R.id.fll_forgotten_password);
    	forgotPassword.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			SoundHandler.playButtonClickSound();
			FragLoginLogin.this.attemptResetPassword();
    	}
    	});
    	
		View logIn = frag.findViewById(R.id.fll_log_in);
		logIn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			SoundHandler.playButtonClickSound();
	    	FragLoginLogin.this.attemptLogin();
	    	}
    	});
		
		return frag;
	}
	
	private void attemptResetPassword(){
		if(this.validateEmail()){
			// Only the Yes button continues to resetPassword; the No button has no listener.
			DialogHelper.twoButtonDialog(getActivity(), R.string.dialog_login_reset_password_confirmation_title, R.string.dialog_login_reset_password_confirmation_message, R.string.global_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FragLoginLogin.this.resetPassword();
				}
			}, R.string.global_no, null);
		}
	}
	
	private void resetPassword(){
		if(Util.hasInternet(this.getActivity())){
			// The new password is made on the device and sent to the server along with the typed
			// email.
			String newPassword = randomPassword();
			
			APIHandler.setDialogMessage("Resetting Password...");
			APIHandler.resetPassword(this.getActivity(), emailEditText.getText().toString(), 
					newPassword, new Response.Listener<JSONObject>() {
			    @Override
			    public void onResponse(JSONObject response) {
			    	// A fragment that has left its screen has no activity to show a dialog on.
			    	if(getActivity() == null) return;
			    	try{
				    	User user = new User(response);
				    	if(user!=null)
				    		DialogHelper.singleButtonDialog(FragLoginLogin.this.getActivity(), R.string.dialog_login_reset_password_success_title, 
									R.string.dialog_login_reset_password_success_message, R.string.global_ok, null);
			    	}
			    	catch(JSONException ex){ex.printStackTrace();}
			    }
			    }, new Response.ErrorListener() {
			        @Override
			        public void onErrorResponse(VolleyError error) {
			            if(getActivity() == null) return;
			            DialogHelper.singleButtonDialog(FragLoginLogin.this.getActivity(), R.string.dialog_login_failed_title, R.string.dialog_login_failed_message, 
								R.string.global_ok, null);
			        }
			    	});
		}
		else
			DialogHelper.displayNoInternetDialog(this.getActivity());
	}
	
	/**
	 * Builds 8 characters, each picked by SecureRandom.nextInt(62) from symbols, which gives 62^8
	 * possible passwords.
	 */
	private String randomPassword() {
	    SecureRandom random = new SecureRandom();
	    char[] buf = new char[8];
	    for (int idx = 0; idx < buf.length; ++idx) 
	        buf[idx] = symbols[random.nextInt(symbols.length)];
	    return new String(buf);
	}
	/**
	 * Filled by the static block below: indices 0–9 hold '0'–'9', 10–35 hold 'a'–'z' and 36–61
	 * hold 'A'–'Z'. For example, index 10 gives 'a' ('a' + 10 - 10) and index 61 gives 'Z' ('A' +
	 * 61 - 36).
	 */
	private static final char[] symbols = new char[62];
	static {
	    for (int idx = 0; idx < 10; ++idx) 
	    	symbols[idx] = (char) ('0' + idx);
	    for (int idx = 10; idx < 36; ++idx)
	    	symbols[idx] = (char) ('a' + idx - 10);
	    for (int idx = 36; idx < 62; ++idx)
	    	symbols[idx] = (char) ('A' + idx - 36);
	  }
	
	/**
	 * Connectivity is checked before the input, so an offline user sees the no-internet dialog
	 * even when the fields are invalid.
	 */
	private void attemptLogin(){
		if(Util.hasInternet(this.getActivity())){
			if(validateUser()){
				
				User user = new User();
				user.email = emailEditText.getText().toString();
				user.setPassword(passwordEditText.getText().toString());
				
				APIHandler.setDialogMessage("Logging in...");
				APIHandler.login(this.getActivity(), user, new Response.Listener<JSONObject>() {
				    @Override
				    public void onResponse(JSONObject response) {
				    	if(getActivity() == null) return;
				    	try{
					    	User fullUser = new User(response);
		    				// The user is stored before the host switches screens. The cast below
		    				// requires the host to be ActivityLogin; any other host throws
		    				// ClassCastException.
		    				UserHandler.setCurrentUser(getActivity(), fullUser);
		    				ActivityLogin activityLogin = (ActivityLogin) FragLoginLogin.this.getActivity();
		    				activityLogin.loadMessageDashboard();
				    	}
				    	catch(JSONException ex){
				    		ex.printStackTrace();
				    		DialogHelper.singleButtonDialog(FragLoginLogin.this.getActivity(), R.string.dialog_login_failed_title, R.string.dialog_login_failed_message, 
									R.string.global_ok, null);
				    	}
				    }
				    }, new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError error) {
				            if(getActivity() == null) return;
				            DialogHelper.singleButtonDialog(FragLoginLogin.this.getActivity(), R.string.dialog_login_failed_title, R.string.dialog_login_failed_message, 
									R.string.global_ok, null);
				        }
				    	});
			}
		}
		else
			DialogHelper.displayNoInternetDialog(this.getActivity());
	}
	
	/**
	 * The email is checked first, and the password only when the email passes, so at most one
	 * error dialog appears. A 5-character password fails and a 6-character one passes.
	 */
	private boolean validateUser(){
		
		String password = passwordEditText.getText().toString();
		
		if(this.validateEmail()){
			if(password.length() < 6){
				DialogHelper.singleButtonDialog(this.getActivity(), R.string.dialog_login_incorrect_password_title, R.string.dialog_login_incorrect_password_message, 
						R.string.global_ok, null);
			}
			else
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when Util.checkValidEmail accepts the text; otherwise it shows the
	 * incorrect-email dialog and returns false.
	 */
	private boolean validateEmail(){
		boolean success = false;
		String email = emailEditText.getText().toString();
		if(!Util.checkValidEmail(email)){
			DialogHelper.singleButtonDialog(this.getActivity(), R.string.dialog_login_incorrect_email_title, R.string.dialog_login_incorrect_email_message, 
					R.string.global_ok, null);
		}
		else
			success = true;
		return success;
	}
}
