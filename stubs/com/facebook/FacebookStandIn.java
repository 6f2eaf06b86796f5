// Stand-in for the Facebook Android SDK 3, a sign-in service that can only sign in against
// Facebook's servers. Not an SDK class: the shared state of the stand-in classes. There is one
// stand-in account with three stand-in friends, the app requests sent through the requests dialog
// (each one's "data" under its request id), and the callbacks told of session state changes. All
// answers are posted on the main looper, so they arrive later, as the real SDK's do.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookStandIn {

	public static final String USER_ID = "100000000000001";
	public static final String USER_NAME = "Stand-in User";
	public static final String USER_EMAIL = "standin.user@example.com";

	private static final GraphUser USER = graphUser(USER_ID, USER_NAME, USER_EMAIL);
	private static final List<GraphUser> FRIENDS = Collections.unmodifiableList(Arrays.asList(
			graphUser("100000000000002", "Alice Friend", null),
			graphUser("100000000000003", "Bob Friend", null),
			graphUser("100000000000004", "Carol Friend", null)));

	private static final List<Session.StatusCallback> statusCallbacks = new ArrayList<Session.StatusCallback>();
	/** Request id -> the request's "data" (null when it had none). */
	private static final Map<String, String> requests = new HashMap<String, String>();
	private static long nextId = 5000000000001L;

	private FacebookStandIn() {
	}

	/** The signed-in account. */
	public static GraphUser user() {
		return USER;
	}

	/** The account's friends. */
	public static List<GraphUser> friends() {
		return FRIENDS;
	}

	/** Signs the stand-in account in: a new open session becomes the active one. */
	public static Session openActiveSession() {
		Session session = new Session(SessionState.OPENED);
		Session.setActiveSession(session);
		return session;
	}

	/** Remembers an app request's data and gives the request its new id. */
	public static synchronized String rememberRequest(String data) {
		String id = String.valueOf(nextId++);
		requests.put(id, data);
		return id;
	}

	/** A new id for a feed post by the account. */
	public static synchronized String newPostId() {
		return USER_ID + "_" + (nextId++);
	}

	static synchronized boolean hasRequest(String id) {
		return requests.containsKey(id);
	}

	static synchronized String requestData(String id) {
		return requests.get(id);
	}

	/** The callback hears of every session state change until removed. */
	public static void addStatusCallback(Session.StatusCallback callback) {
		synchronized (statusCallbacks) {
			statusCallbacks.add(callback);
		}
	}

	public static void removeStatusCallback(Session.StatusCallback callback) {
		synchronized (statusCallbacks) {
			statusCallbacks.remove(callback);
		}
	}

	/** Tells the callbacks registered when it runs. */
	static void stateChanged(final Session session, final SessionState state) {
		post(new Runnable() {
			@Override
			public void run() {
				List<Session.StatusCallback> callbacks;
				synchronized (statusCallbacks) {
					callbacks = new ArrayList<Session.StatusCallback>(statusCallbacks);
				}
				for (Session.StatusCallback callback : callbacks) {
					callback.call(session, state, null);
				}
			}
		});
	}

	public static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static GraphUser graphUser(String id, String name, String email) {
		try {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("name", name);
			if (email != null) {
				json.put("email", email);
			}
			return new JsonGraphUser(json);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
