/*
 * Models an app user: profile fields, push IDs, preference flags, and the messages sent and
 * received. A User can be built empty, from a Facebook GraphUser, as a copy, or from JSON, and
 * toJson writes the same keys the JSON constructor reads, including the stored password.
 * knownUsers collects the distinct people this user has exchanged messages with.
 */
package com.torbeto.secretmessage.models;

import com.facebook.model.GraphUser;
import com.torbeto.secretmessage.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	/**
	 * Holds whatever the JSON or the copy supplied; setPassword stores the result of
	 * Util.hashString instead of the given text.
	 */
	private String password = "";
    public String name = "";
    public String key = "";
    public String email = "";
    public String facebookEmail = "";
    public String imageUrl = "";
    public String fbId = "";
    /**
     * One entry per value in the pushIdAndroid JSON array.
     */
    public List<String> pushId = new ArrayList<String>();
    public boolean registered = false;
    public boolean reported = false;
    public boolean allowRandom = true;
    public boolean allowPush = true;
    public boolean allowEmail = true;
    
    /**
     * No constructor here fills these lists; knownUsers reads them.
     */
    public ArrayList<Message> sentMessages = new ArrayList<Message>();
    public ArrayList<Message> receivedMessages = new ArrayList<Message>();
    
    public User(){}
    
    public User(GraphUser facebookUser) {
		// A null GraphUser leaves every field at its default.
		if (facebookUser != null) {
			Map<String, Object> userMap = facebookUser.asMap();
			this.fbId = facebookUser.getId();
			this.name = facebookUser.getName();
			// facebookEmail is copied only when the map has an email entry; otherwise it stays
			// empty.
			if (userMap.get("email") != null) {
				this.facebookEmail = userMap.get(USER_EMAIL).toString();
			}
			// The avatar URL is built from the Facebook ID using the Graph API picture endpoint.
			this.imageUrl = "https://graph.facebook.com/" + fbId + "/picture?type=large";
		}
	}
    
    //COPY CONSTRUCTOR
    public User(User user) {
    	// pushId is the same list object, not a copy, so adding to one user's push IDs changes the
    	// other's. The sent and received message lists start empty.
    	this.key = user.key;
    	this.name = user.name;
    	this.email = user.email;
    	this.facebookEmail = user.facebookEmail;
    	this.password = user.password;
    	this.imageUrl = user.imageUrl;
    	this.fbId = user.fbId;
    	this.pushId = user.pushId;
    	this.registered = user.registered;
    	this.reported = user.reported;
    	this.allowRandom = user.allowRandom;
    	this.allowPush = user.allowPush;
    	this.allowEmail = user.allowEmail;
    }
    
    //PARSING CONSTRUCTOR
    private static final String USER_KEY = "key";
	private static final String USER_NAME = "name";
	private static final String USER_EMAIL = "email";
	private static final String USER_PASSWORD = "password";
	private static final String USER_FACEBOOK_EMAIL = "facebookEmail";
	private static final String USER_IMAGE_URL = "pictureUrl";
	private static final String USER_FACEBOOK_ID = "fbId";
	private static final String USER_PUSH_ID_ANDROID = "pushIdAndroid";
	private static final String USER_REGISTERED = "registered";
	private static final String USER_REPORTED = "reported";
	private static final String USER_ALLOW_RANDOM = "allowRandom";
	private static final String USER_ALLOW_PUSH = "allowPush";
	private static final String USER_ALLOW_EMAIL = "allowEmail";
	
	/**
	 * A null json leaves every default. Otherwise every key is required, and a missing one throws
	 * JSONException.
	 */
	public User(JSONObject json) throws JSONException {
		if (json != null) {
			key = json.getString(USER_KEY);
			name = json.getString(USER_NAME);
			email = json.getString(USER_EMAIL);
			facebookEmail = json.getString(USER_FACEBOOK_EMAIL);
			password = json.getString(USER_PASSWORD);
			imageUrl = json.getString(USER_IMAGE_URL);
			fbId = json.getString(USER_FACEBOOK_ID);
			JSONArray jsonArray = json.getJSONArray(USER_PUSH_ID_ANDROID);
			for (int i=0; i < jsonArray.length(); i++) {
				// IDs are appended to the list created by the field initialiser.
				pushId.add(jsonArray.optString(i));
			}
			registered = json.getBoolean(USER_REGISTERED);
			reported = json.getBoolean(USER_REPORTED);
			allowRandom = json.getBoolean(USER_ALLOW_RANDOM);
			allowPush = json.getBoolean(USER_ALLOW_PUSH);
			allowEmail = json.getBoolean(USER_ALLOW_EMAIL);
		}
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * getPassword returns this stored value. The JSON constructor and the copy constructor take a
	 * password as it is, without hashing it again.
	 */
	public void setPassword(String password) {
		this.password = Util.hashString(password);
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(USER_NAME, name);
		json.put(USER_KEY, key);
		json.put(USER_EMAIL, email);
		// Writes the stored value, which is the hashed text after setPassword.
		json.put(USER_PASSWORD, password);
		json.put(USER_FACEBOOK_EMAIL, facebookEmail);
		json.put(USER_IMAGE_URL, imageUrl);
		json.put(USER_FACEBOOK_ID, fbId);
		json.put(USER_PUSH_ID_ANDROID, new JSONArray(pushId));
		json.put(USER_REGISTERED, registered);
		json.put(USER_REPORTED, reported);
		json.put(USER_ALLOW_RANDOM, allowRandom);
		json.put(USER_ALLOW_PUSH, allowPush);
		json.put(USER_ALLOW_EMAIL, allowEmail);
		return json;
	}
	
	/**
	 * Gathers recipients of sent messages first, then senders of received messages, keeping the
	 * first User seen for each key. For example, sending to A and B and receiving from B and C
	 * gives A, B, C, with B being the object from the sent message.
	 */
	public ArrayList<User> knownUsers() {
		
		ArrayList<User> knownUsers = new ArrayList<User>();
		ArrayList<String> userKeys = new ArrayList<String>();
		
		for (Message message : sentMessages) {
			User user = message.toUser;
			// A message without that user (e.g. single-player) names nobody.
			if (user != null && !userKeys.contains(user.key)) {
				knownUsers.add(user);
				userKeys.add(user.key);
			}
		}
		
		for (Message message : receivedMessages) {
			User user = message.fromUser;
			if (user != null && !userKeys.contains(user.key)) {
				knownUsers.add(user);
				userKeys.add(user.key);
			}
		}
		
		return knownUsers;
	}
}
