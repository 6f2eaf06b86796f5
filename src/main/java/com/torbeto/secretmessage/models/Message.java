/*
 * Models one secret message: its text, the distinct words taken from it, difficulty, time limit,
 * timestamp, shape, both users and status flags. A message is built from JSON, copied, or filled
 * in field by field, and toJSON writes the same keys that the parsing constructor reads. Setting
 * the text rebuilds the word list, so messageText and words stay in step only when the text
 * changes through setMessageText.
 */
package com.torbeto.secretmessage.models;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	
	public String key = "";
	private String messageText = "";
	public ArrayList<Word> words;
	/**
	 * Scales the grid: gridSizeForMessage turns the default 1.5 into 10.
	 */
	public double difficulty = 1.5;
	public int timeLimit = 10;
	/**
	 * Seconds since the epoch, as the message list compares it with the current time divided by
	 * 1000.
	 */
	public double timeStamp = 0.0;
	public Shape shape = null;
	public User fromUser = null;
	public User toUser = null;
	public boolean complete = false;
	public boolean reported = false;
	public boolean random = false;
	public boolean singlePlayerMessage = false;
	
	public Message(){}
	
	
	//COPY CONSTRUCTOR
	public Message(Message m, Context context) {
		// The word list is rebuilt from the text rather than shared, so its found and revealed
		// flags start false. Shape and users are shared references.
		this.key = m.key;
		setMessageText(m.messageText, context);
		this.difficulty = m.difficulty;
		this.timeLimit = m.timeLimit;
		this.timeStamp = m.timeStamp;
		this.shape = m.shape;
		this.fromUser = m.fromUser;
		this.toUser = m.toUser;
		this.complete = m.complete;
		this.reported = m.reported;
		this.random = m.random;
		this.singlePlayerMessage = m.singlePlayerMessage;
	}
	
	//PARSING CONSTRUCTOR
	private static final String MESSAGE_KEY = "key";
	private static final String MESSAGE_BODY = "messageBody";
	private static final String MESSAGE_DIFFICULTY = "difficulty";
	private static final String MESSAGE_TIME_LIMIT = "timeLimit";
	private static final String MESSAGE_TIMESTAMP = "timestamp";
	private static final String MESSAGE_SHAPE = "shape";
	private static final String FROM_USER = "fromUser";
	private static final String TO_USER = "toUser";
	private static final String MESSAGE_COMPLETE = "complete";
	private static final String MESSAGE_REPORTED = "reported";
	private static final String MESSAGE_RANDOM = "random";
	private static final String SINGLE_PLAYER = "singlePlayer";
	
	
	public Message(JSONObject json, Context context) throws JSONException {
		// A missing required key throws JSONException. Shape, both users and singlePlayer are
		// optional.
		key = json.getString(MESSAGE_KEY);
		setMessageText(json.getString(MESSAGE_BODY), context);
		difficulty = json.getDouble(MESSAGE_DIFFICULTY);
		timeLimit = json.getInt(MESSAGE_TIME_LIMIT);
		timeStamp = json.getDouble(MESSAGE_TIMESTAMP);
		// A missing shape falls back to index 0, the first ShapeType. An index outside the enum
		// raises JSONException instead of an array index error.
		int shapeIndex = json.optInt(MESSAGE_SHAPE, 0);
		ShapeType[] shapeTypes = ShapeType.values();
		if (shapeIndex < 0 || shapeIndex >= shapeTypes.length) {
			throw new JSONException("Invalid shape index: " + shapeIndex);
		}
		shape = ShapeFactory.getShape(shapeTypes[shapeIndex]);
		// optJSONObject gives null for a missing key or a non-object value, which leaves the user
		// null.
		JSONObject fromJSON = json.optJSONObject(FROM_USER);
		if (fromJSON != null) {
			fromUser = new User(fromJSON);
		}
		JSONObject toJSON = json.optJSONObject(TO_USER);
		if (toJSON != null) {
			toUser = new User(toJSON);
		}
		complete = json.getBoolean(MESSAGE_COMPLETE);
		reported = json.getBoolean(MESSAGE_REPORTED);
		random = json.getBoolean(MESSAGE_RANDOM);
		singlePlayerMessage = json.optBoolean(SINGLE_PLAYER, false);
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(MESSAGE_KEY, key);
		json.put(MESSAGE_BODY, messageText);
		json.put(MESSAGE_DIFFICULTY, difficulty);
		json.put(MESSAGE_TIME_LIMIT, timeLimit);
		json.put(MESSAGE_TIMESTAMP, timeStamp);
		// The shape is saved as its enum ordinal, the index the parsing constructor reads back, so
		// reordering ShapeType changes what stored messages mean. A null shape or user is passed
		// as null, which JSONObject.put treats as removing the key; read back, a missing shape
		// becomes index 0.
		json.put(MESSAGE_SHAPE, (shape == null) ? null : shape.shapeType.ordinal());
		json.put(FROM_USER, (fromUser == null) ? null : fromUser.toJson());
		json.put(TO_USER, (toUser == null) ? null : toUser.toJson());
		json.put(MESSAGE_COMPLETE, complete);
		json.put(MESSAGE_REPORTED, reported);
		json.put(MESSAGE_RANDOM, random);
		json.put(SINGLE_PLAYER, singlePlayerMessage);
		return json;
	}

	public String getMessageText() {
		return messageText;
	}


	/**
	 * Splits on runs of non-word characters or on digits, upper-cases each piece, and keeps only
	 * new pieces longer than two characters. For "Hi there, THERE 42 cats" the pieces are Hi,
	 * there, THERE, two empty strings and cats. This gives the words THERE and CATS, and the
	 * length check drops the empty pieces.
	 */
	public void setMessageText(String messageText, Context context) {
		this.messageText = messageText;
		this.words = new ArrayList<Word>();
		ArrayList<String> strings = new ArrayList<String>();
		String[] wordsArray = messageText.split("\\W+|\\d+");
		for (int i=0; i < wordsArray.length; i++) {
			String word = wordsArray[i];
			
			word = word.toUpperCase();
			
			if (!strings.contains(word) && (word.length() > 2)) {
				this.words.add(new Word(word, context));
				strings.add(word);
			}
		}
	}
	
	/**
	 * Truncates 7 × difficulty: 1.5 gives 10, and 2.0 gives 14.
	 */
	public int gridSizeForMessage() {
		return (int) (7 * difficulty);
	}
}
