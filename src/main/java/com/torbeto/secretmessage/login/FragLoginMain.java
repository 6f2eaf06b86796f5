/*
 * Builds the main login view: two buttons that swap a form fragment in through the host, and a
 * Facebook LoginButton tied to this fragment, whose fetched user is handed to the host. A
 * UiLifecycleHelper receives each lifecycle call and activity result, so the Facebook session
 * follows this fragment's life and completes logins that return through it.
 */
package com.torbeto.secretmessage.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SoundHandler;
import com.torbeto.secretmessage.Typefaces;
import com.torbeto.secretmessage.models.User;

import java.util.Arrays;

/**
 * First fragment of the login screen. It leads to the sign-in and account creation forms, and
 * offers Facebook login. The host must be ActivityLogin, because the code casts getActivity() to it.
 */
public class FragLoginMain extends Fragment {
	
	/**
	 * Created in onCreate, so it exists before any of the later lifecycle methods forward to it.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Login itself goes through the LoginButton's user callback, so a state change needs no action
	 * here.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// With no parent given, the layout root's own layout parameters are not applied here; the
		// fragment manager attaches the view.
		View frag = inflater.inflate(R.layout.frag_login_main, null);
		
		View logIn = frag.findViewById(R.id.flm_log_in);
		logIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SoundHandler.playButtonClickSound();
				ActivityLogin activity = (ActivityLogin)getActivity();
				
				activity.displayNewFragment(new FragLoginLogin(), null);
			}
		});
		
		View createAccount = frag.findViewById(R.id.flm_create_account);
		createAccount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SoundHandler.playButtonClickSound();
				ActivityLogin activity = (ActivityLogin)getActivity();
				
				activity.displayNewFragment(new FragLoginCreate(), null);
			}
		});
		
		LoginButton facebookLogin = (LoginButton)frag.findViewById(R.id.flm_facebook);
		
		// Binding the button to this fragment makes the login's activity result arrive in this
		// fragment's onActivityResult, which passes it to uiHelper.
		facebookLogin.setFragment(this);
		// Email is the only read permission requested at login.
		facebookLogin.setReadPermissions(Arrays.asList("email"));
		facebookLogin.setTypeface(Typefaces.getCabinBold(getActivity()));
		
		facebookLogin.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback()
		{
			@Override
			public void onUserInfoFetched(GraphUser user)
			{
				// A null user, e.g. after logout, is ignored.
				if (user != null)
				{
					// The Graph user is converted to the app's own User model before the host gets
					// it.
					User facebookUser = new User(user);
					
					ActivityLogin activity = (ActivityLogin)getActivity();
					activity.loginFacebookUser(facebookUser);
				}
			}
		});
		
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	
	    // Built here rather than in a constructor because getActivity() is attached by now; the
	    // callback field is already set, since field initializers run first.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    uiHelper.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Lets the session finish a login that the LoginButton started in another activity.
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
	    // The helper writes its session state into outState before the fragment's own state is
	    // saved.
	    uiHelper.onSaveInstanceState(outState);
	    super.onSaveInstanceState(outState);
	} 
}
