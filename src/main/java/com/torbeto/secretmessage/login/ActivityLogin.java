/*
 * Entry activity for signing in and for opening messages reached through links. A fresh launch
 * tries to log in again with a saved user and shows the main login fragment; each resume reads the
 * launching intent for a Facebook request link, a secret-message link, a messageKey extra, or a
 * goTo extra that jumps to the register or login form. A login and a message fetch can run at the
 * same time, so they are coordinated through loggingIn, loadingMessage, shouldLoadMessageDashboard
 * and loadMessageThread. A login that finishes while a message is pending only records that the
 * dashboard is wanted. The dashboard is then opened either beneath the play screen by loadMessage,
 * or by loadMessageDashboardIfShould when the message is dropped.
 */
package com.torbeto.secretmessage.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.torbeto.secretmessage.DialogHelper;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.SecretMessageApplication;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.api.APIHandler;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.User;
import com.torbeto.secretmessage.play.ActivityPlay;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends FragmentActivity
{
	/**
	 * Set while an auto-login or Facebook login request is in flight; volatile because
	 * loadMessage's worker thread polls it while callbacks on the main thread clear it.
	 */
	volatile boolean loggingIn = false;
	/**
	 * True from the start of a link fetch until the message is handed to loadMessage or abandoned;
	 * while it is true, loadMessageDashboard defers instead of leaving.
	 */
	volatile boolean loadingMessage = false;
	/**
	 * Records that a login finished while a message was pending, so that the dashboard is opened
	 * later instead of at once.
	 */
	private boolean shouldLoadMessageDashboard;
	/**
	 * Non-null from the first loadMessage call on; loadMessageDashboard treats that as a message
	 * still pending.
	 */
	Thread loadMessageThread = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	
		// A null bundle means a fresh launch, so auto-login and the first fragment add run only
		// then; after recreation the fragment manager restores the shown fragment itself.
		if (savedInstanceState == null) 
		{
            startFromScratch();
		}
		else
		{
	        restoreState(savedInstanceState);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The launching intent is read on the first resume only.
		Intent intent = getIntent();
		// Swapping in an empty intent means later resumes find no data or extras, so the same link
		// is not handled twice.
		setIntent(new Intent());
		Uri intentUri = intent.getData();
		
		if (intentUri != null)
		{
			
			// Facebook app-request links carry a comma-separated request_ids list, and only the
			// last entry is fetched; for example request_ids=111,222 looks up 222.
			if (intentUri.toString().contains("facebook.com") && intentUri.getQueryParameter("request_ids") != null)
			{
				// Raised before the Graph call so that a login completing meanwhile defers the
				// dashboard instead of leaving.
				loadingMessage = true;
				
				String requestIdsString = intentUri.getQueryParameter("request_ids");
				String[] requestIdsArray = requestIdsString.split(",");
				
				String requestIdWeCareAbout = requestIdsArray[requestIdsArray.length - 1];
				
				// A Graph GET on the request id; the message key is read from the data field of
				// the returned object.
				Request request = new Request(
						Session.getActiveSession(), 
						requestIdWeCareAbout,
						new Bundle(), 
						HttpMethod.GET,
						new Request.Callback()
				{
					@Override
					public void onCompleted(Response response)
					{
						FacebookRequestError error = response.getError();
						
						// On a Graph error the link is dropped, and a dashboard launch already
						// deferred by a finished login goes ahead.
						if (error != null)
						{
							loadingMessage = false;
							loadMessageDashboardIfShould();
						}
						else
						{
							try
							{
								GraphObject graph = response.getGraphObject();
								
								String key = graph.getInnerJSONObject().getString("data");
								loadMessageWithKey(key, false);
							}
							catch (JSONException e)
							{
								Util.log("Error", e);
								loadingMessage = false;
								loadMessageDashboardIfShould();
							}
						}
					}
				});
				
				request.executeAsync();
			}	
			else if (intentUri.toString().contains("secret-message://"))
			{
				String key = intentUri.getQueryParameter("key");
				loadMessageWithKey(key, false);
			}
		}
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			// A messageKey extra takes priority over goTo; the goTo branch is only read when there
			// is no messageKey.
			if (extras.containsKey("messageKey"))
			{				
				String messageKey = extras.getString("messageKey");
				
				loadMessageWithKey(messageKey, false);
			}
			else if (extras.containsKey("goTo"))
			{
				String goTo = extras.getString("goTo");
				Fragment frag = null;
				
				// goTo values other than register or login leave frag null and show nothing; email
				// and name default to empty strings for the form to prefill.
				if (goTo.equals("register"))
				{
					frag = new FragLoginCreate();
				}
				else if (goTo.equals("login"))
				{
					frag = new FragLoginLogin();
				}
				
				if (frag != null)
				{
					Bundle args = new Bundle();
					args.putString("email", extras.getString("email", ""));
					args.putString("name", extras.getString("name", ""));
					
					frag.setArguments(args);
					
					displayNewFragment(frag, null);
				}
			}
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
	
	/**
	 * Fetches the message by key and decides whether to open it. wasActive selects the
	 * while-active confirmation; otherwise a completed message asks before replaying, and an
	 * incomplete one opens at once. Each path that does not reach loadMessage clears
	 * loadingMessage and calls loadMessageDashboardIfShould, so a deferred dashboard launch is not
	 * lost.
	 */
	private void loadMessageWithKey(String key, final boolean wasActive)
	{
		loadingMessage = true;
		
		APIHandler.getMessageWithKey(ActivityLogin.this, key, new com.android.volley.Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				try
				{
					final Message message = new Message(response, ActivityLogin.this);
					
					if (!wasActive)
					{
						if (message.complete)
						{
							DialogHelper.twoButtonDialog(
									ActivityLogin.this, 
									R.string.dialog_deep_link_message_complete_title, 
									R.string.dialog_deep_link_message_complete_message, 
									R.string.global_yes, 
									new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									loadMessage(message);
								}
							}, 
							R.string.global_no, 
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									loadingMessage = false;
									loadMessageDashboardIfShould();	
								}
							});
						}
						else
						{
							loadMessage(message);
						}
					}
					else
					{
						DialogHelper.twoButtonDialog(
								ActivityLogin.this, 
								R.string.dialog_deep_link_while_active_title, 
								R.string.dialog_deep_link_while_active_message, 
								R.string.global_yes, 
								new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								loadMessage(message);
							}
						}, R.string.global_no	, 
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								loadingMessage = false;
								loadMessageDashboardIfShould();
							}
						});
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					loadingMessage = false;
					loadMessageDashboardIfShould();
				}
			}
		}, new com.android.volley.Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				loadingMessage = false;

				// Without wasActive the failure is reported first, and any deferred dashboard
				// opens only once the dialog is dismissed.
				if (!wasActive)
				{
					DialogHelper.singleButtonDialog(
							ActivityLogin.this, 
							R.string.dialog_deep_link_fail_title, 
							R.string.dialog_deep_link_fail_message, 
							R.string.global_ok, 
							new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							loadMessageDashboardIfShould();
						}
					});
				}
				else
				{
					loadMessageDashboardIfShould();
				}
			}
		});	
	}
	
	/**
	 * Runs on a worker thread so that the main thread is not blocked while it waits for loggingIn
	 * to clear; the activity starts happen back on the UI thread.
	 */
	private void loadMessage(final Message message)
	{
		loadMessageThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Safe to clear here because loadMessageThread is already non-null, and that alone
				// keeps loadMessageDashboard deferring.
				loadingMessage = false;
				
				// wait for a running login to finish first
				while (loggingIn)
				{
					try
					{
						// Polls every 100 ms; an interrupt is logged and the loop keeps waiting.
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				ActivityLogin.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// When a login finished while the message loaded, the dashboard is
							// started first so that it sits beneath the play screen.
							if (shouldLoadMessageDashboard)
							{
								Intent intent = new Intent(
										ActivityLogin.this, 
										ActivityMessageDashboard.class);
								
								startActivity (intent);
							}
							
							Intent playIntent = new Intent(ActivityLogin.this, ActivityPlay.class);
							// The message travels as its JSON string; if toJSON throws, nothing is
							// started and this activity stays open.
							playIntent.putExtra(ActivityPlay.EXTRA_PLAY_MESSAGE, message.toJSON().toString());
							
							startActivity(playIntent);
							finish();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

					}
				});	
			}
		});
		
		loadMessageThread.start();
	}
	
	/**
	 * Replaces the container's fragment and records the step on the back stack so Back returns to
	 * the previous screen. When animations is given, it must hold at least four resource ids in
	 * setCustomAnimations order: enter, exit, popEnter, popExit.
	 */
	void displayNewFragment(Fragment frag, int[] animations)
	{
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		tx.addToBackStack(null);
		
		if (animations != null)
		{
			tx.setCustomAnimations(
					animations[0], 
					animations[1], 
					animations[2], 
					animations[3]);
		}
		
		tx.replace(R.id.activity_login_frag_container, frag);
		tx.commit();
	}

	/**
	 * Auto-login runs only when a saved user JSON exists and the device is online. With no
	 * connection, the Facebook session and the saved user are wiped instead. In every case
	 * FragLoginMain is added as the first screen.
	 */
	private void startFromScratch()
	{		
		SharedPreferences prefs = getSharedPreferences(
				SecretMessageApplication.SHARED_PREFS_NAME, 
				Context.MODE_PRIVATE);
			
		// An empty string marks that there is no saved user, matching what the offline branch
		// below writes.
		String userJSON = prefs.getString("userJSON", "");
		
		if (userJSON.length() > 0 && Util.hasInternet(ActivityLogin.this))
		{
			// Raised before parsing so that a link arriving meanwhile makes loadMessage wait for
			// this login.
			loggingIn = true;
			
			try
			{
				User user = new User(new JSONObject(userJSON));
				
				APIHandler.setDialogMessage("Logging in...");
			
				APIHandler.login(ActivityLogin.this, user,	new com.android.volley.Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						try
						{
							User fullUser = new User(response);
							// The user built from the server response becomes the current user
							// before the dashboard is requested.
							UserHandler.setCurrentUser(ActivityLogin.this, fullUser);
							ActivityLogin.this.loadMessageDashboard();
							// Cleared after loadMessageDashboard so that, by the time
							// loadMessage's worker sees it false, shouldLoadMessageDashboard is
							// already set.
							loggingIn = false;
						}
						catch (JSONException e)
						{
							e.printStackTrace();		
							loggingIn = false;
						}
					}
				}, new com.android.volley.Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// A failed auto-login only drops the flag, and the main fragment stays up
						// for a manual login.
						loggingIn = false;
					}
				});
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				loggingIn = false;
			}
		}
		else if (!Util.hasInternet(ActivityLogin.this))
		{
			if (Session.getActiveSession() != null)
			{
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("userJSON", "");
			edit.commit();
		}

		FragLoginMain frag = new FragLoginMain();
		getSupportFragmentManager().beginTransaction().add(R.id.activity_login_frag_container, frag).commit();	
	}
		
	private void restoreState(Bundle savedInstanceState)
	{
		
	}
	
	/**
	 * Called when a login succeeds. It leaves straight for the dashboard unless a message is
	 * pending, in which case it only sets shouldLoadMessageDashboard and leaves the launch to
	 * loadMessage or loadMessageDashboardIfShould.
	 */
	public void loadMessageDashboard()
	{
		if (loadMessageThread != null || loadingMessage)
		{
			shouldLoadMessageDashboard = true;
		}
		else
		{
			Intent intent = new Intent(ActivityLogin.this, ActivityMessageDashboard.class);
			startActivity(intent);
			finish();	
		}
	}
	
	/**
	 * Used where a message was abandoned: it opens the dashboard only if a login already asked for
	 * it; otherwise the user stays on the login screens.
	 */
	public void loadMessageDashboardIfShould()
	{
		if (shouldLoadMessageDashboard)
		{
			Intent intent = new Intent(ActivityLogin.this, ActivityMessageDashboard.class);
			startActivity(intent);
			finish();	
		}
	}
	
	public void loginFacebookUser(User facebookUser)
	{
		// A call made while a login is in flight and the device is online falls through both
		// branches and does nothing; offline calls show the no-internet dialog.
		if (!loggingIn && Util.hasInternet(ActivityLogin.this))
		{
			loggingIn  = true;
			
			APIHandler.setDialogMessage("Contacting Facebook...");
			
			APIHandler.logInFacebookUser(ActivityLogin.this, facebookUser, new com.android.volley.Response.Listener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					try
					{
						User fullUser = new User(response);
						
						UserHandler.setCurrentUser(ActivityLogin.this, fullUser);
						loadMessageDashboard();
						loggingIn = false;
					}
					catch (JSONException e)
					{
						e.printStackTrace();		
						DialogHelper.singleButtonDialog(
								ActivityLogin.this, 
								R.string.dialog_login_failed_title, 
								R.string.dialog_login_failed_message, 
								R.string.global_ok, 
								null);						
						
						loggingIn = false;
						
						// Clearing the token means the next attempt goes through Facebook login
						// again instead of reusing this session.
						Session.getActiveSession().closeAndClearTokenInformation();
					}
				}
			}, new com.android.volley.Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					DialogHelper.singleButtonDialog(
							ActivityLogin.this, 
							R.string.dialog_login_failed_title, 
							R.string.dialog_login_failed_message, 
							R.string.global_ok, 
							null);						
					
					loggingIn = false;
					
					Session.getActiveSession().closeAndClearTokenInformation();
				}
			});
		}
		else if (!Util.hasInternet(ActivityLogin.this))
		{
			DialogHelper.displayNoInternetDialog(ActivityLogin.this);
		}
	}
}
