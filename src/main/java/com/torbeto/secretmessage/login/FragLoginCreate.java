/*
 * Account-creation screen shown inside ActivityLogin. It reads name, email, password and
 * confirmation, checks them locally, and posts a new user through APIHandler. On success it makes
 * the returned user current and asks the activity to open the dashboard. A Facebook login button
 * and an already-have-an-account link offer the other routes, and both hand control back to
 * ActivityLogin methods. The Facebook UiLifecycleHelper is created in onCreate and receives each
 * lifecycle event and activity result through the overrides at the end.
 */
package com.torbeto.secretmessage.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.Typefaces;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.models.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FragLoginCreate extends Fragment {
	
	/**
	 * Form fields bound in onCreateView and read both by the create-account click and by
	 * validateTextFields.
	 */
	EditText nameEditText;
	EditText emailEditText;
	EditText passwordEditText;
	EditText confirmEditText;
	
	
	private UiLifecycleHelper uiHelper;

	/**
	 * Routes Facebook session changes from uiHelper to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		/* This is the xml file where all the View Elements Are Located
		 */
		View frag = inflater.inflate(R.layout.frag_login_create, null);
		/*
		 * Note how the id's match here to what we named it in the XML
		 */
		nameEditText = (EditText)frag.findViewById(R.id.flc_name);
		emailEditText = (EditText)frag.findViewById(R.id.flc_email);
		passwordEditText = (EditText)frag.findViewById(R.id.flc_password);
		confirmEditText = (EditText)frag.findViewById(R.id.flc_password_confirm);
		
		// Filled from the email and name that ActivityLogin passes when launched with
		// goTo=register; a fragment created without arguments starts blank.
		if (getArguments() != null)
		{
			String emailPrefill = getArguments().getString("email");
			String namePrefill = getArguments().getString("name");
			
			emailEditText.setText(emailPrefill);		
			nameEditText.setText(namePrefill);
		}
		
		/*
		 * The OnClickListener Allows the Button to call
		 * The code in the body when it is clicked.
		 */
		View createAccount = frag.findViewById(R.id.flc_create_account);
		createAccount.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				SoundHandler.playButtonClickSound();
				
				if (Util.hasInternet(getActivity()))
				{
					// validateTextFields shows its own dialog for the first rule that fails, so
					// nothing more is done here when it returns false.
					if (validateTextFields())
					{
						User user = new User();
						user.name = nameEditText.getText().toString();
						user.email = emailEditText.getText().toString();
						user.setPassword(passwordEditText.getText().toString());
						
						APIHandler.setDialogMessage("Creating account...");
						
						APIHandler.postNewUser(
								getActivity(), 
								user, 
								new Response.Listener<JSONObject>()
						{
							@Override
							public void onResponse(JSONObject response)
							{
								// A fragment that has left its screen (e.g. on a turn) has no
								// activity to store the user in or to show a dialog on.
								if (getActivity() == null) return;
								try
								{
									User fullUser = new User(response);
									
									UserHandler.setCurrentUser(getActivity(), fullUser);
									
									// The dashboard launch goes through ActivityLogin so that it
									// can be deferred while a linked message is still loading.
									ActivityLogin activityLogin = (ActivityLogin)getActivity();
									activityLogin.loadMessageDashboard();
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						}, 
						new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{
								if (getActivity() == null) return;
								// HTTP 409 Conflict is taken to mean the email already has an
								// account; any other failure, including one with no network
								// response, shows the generic login-failed dialog.
								if (error != null && (error.networkResponse != null) && (error.networkResponse.statusCode == 409))
								{
									DialogHelper.singleButtonDialog(
											getActivity(), 
											R.string.dialog_create_already_exists_title, 
											R.string.dialog_create_already_exists_message, 
											R.string.global_ok, 
											null);				
								}
								else
								{
									DialogHelper.singleButtonDialog(
											getActivity(), 
											R.string.dialog_login_failed_title, 
											R.string.dialog_login_failed_message, 
											R.string.global_ok, 
											null);					
								}
							}
						});
					}
				}
				else
				{
					DialogHelper.displayNoInternetDialog(getActivity());
				}
			}
		});

		View alreadyHaveAccount = frag.findViewById(R.id.flc_already_have_account);
		
		alreadyHaveAccount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SoundHandler.playButtonClickSound();
				ActivityLogin activity = (ActivityLogin)getActivity();
				
				// Swaps to the login form with default animations and a back-stack entry, so Back
				// returns to this form.
				activity.displayNewFragment(new FragLoginLogin(), null);
			}
		});
	
	
		// The button runs the Facebook login itself; setFragment routes its activity result to
		// this fragment's onActivityResult, and the read permission asked for is email only.
		LoginButton facebookLogin = (LoginButton)frag.findViewById(R.id.flc_facebook);
			
		facebookLogin.setFragment(this);
		facebookLogin.setReadPermissions(Arrays.asList("email"));
		facebookLogin.setTypeface(Typefaces.getCabinBold(getActivity()));
		
		// Fires when the button has fetched the profile. A null user is ignored, and a real one
		// goes to ActivityLogin.loginFacebookUser, which does nothing while another login is
		// running.
		facebookLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback()
		{
			@Override
			public void onUserInfoFetched(GraphUser user)
			{
				if (user != null)
				{
					User facebookUser = new User(user);
					
					ActivityLogin activity = (ActivityLogin)getActivity();
					activity.loginFacebookUser(facebookUser);
				}
			}
		});
		
		return frag;
	} // end onCreateView Method Override
	
	/**
	 * Checks in a fixed order and stops at the first failure: a name of at least 2 characters, an
	 * email accepted by Util.checkValidEmail, a password of at least 6 characters, then an exact
	 * match with the confirmation. For example, name Al with a valid email and password abc12
	 * fails only on length, since 5 is less than 6.
	 */
	private boolean validateTextFields()
	{
		boolean isValid = false;
		
		String name = nameEditText.getText().toString();
		String email = emailEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String confirmPassword = confirmEditText.getText().toString();
		
		
		if (name.length() < 2)
		{
			DialogHelper.singleButtonDialog(
					getActivity(), 
					R.string.dialog_login_incorrect_name_title, 
					R.string.dialog_login_incorrect_name_message, 
					R.string.global_ok, 
					null);
		}
		else if (!Util.checkValidEmail(email))
		{
			DialogHelper.singleButtonDialog(
					getActivity(), 
					R.string.dialog_login_incorrect_email_title, 
					R.string.dialog_login_incorrect_email_message, 
					R.string.global_ok, 
					null);
		}
		else if (password.length() < 6)
		{
			DialogHelper.singleButtonDialog(
					getActivity(), 
					R.string.dialog_login_incorrect_password_title, 
					R.string.dialog_login_incorrect_password_message, 
					R.string.global_ok, 
					null);
		}
		else if (!password.equals(confirmPassword))
		{
			DialogHelper.singleButtonDialog(
					getActivity(), 
					R.string.dialog_login_different_passwords_title, 
					R.string.dialog_login_different_passwords_message, 
					R.string.global_ok, 
					null);
		}
		else
		{
			isValid = true;
		}
	
		return isValid;
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
	    if (state.isOpened()) 
	    {
	    }
	    else if (state.isClosed()) 
	    {
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	
	    // The helper must exist before onResume and the other overrides forward to it, and it is
	    // given the session callback above.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    
	    Session session = Session.getActiveSession();
	    // Replays the current session state on resume when the session is opened or closed, so
	    // onSessionStateChange also sees a state that was already set.
	    if (session != null && (session.isOpened() || session.isClosed()) ) 
	    {
	        onSessionStateChange(session, session.getState(), null);
	    }
	    uiHelper.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() 
	{
	    super.onPause();
	    uiHelper.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    // The helper's state is written into outState before the superclass saves the fragment's
	    // own state.
	    uiHelper.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	} 
}
