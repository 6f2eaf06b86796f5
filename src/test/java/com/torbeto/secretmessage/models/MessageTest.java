/*
 * Checks how Message turns text into its hidden words and how it reads and writes its JSON form.
 * One test feeds setMessageText a mixed sentence and compares the word list. The other builds a
 * Message from server-style JSON, checks each field, round-trips it through toJSON, and then tries
 * shape indexes outside the valid range.
 */
package com.torbeto.secretmessage.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.torbeto.secretmessage.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void messageTextKeepsEachWordOfThreeOrMoreLettersOnce() {
		// Trace: MEET and THE are kept. 'me', 'at', 'x', the 'am' of 9am and the 'rd' of 3rd are
		// too short. The second 'meet' and the 'tree' of tree2 repeat earlier words. Hyphens and
		// digits split oak-tree and abc123def into OAK, TREE, ABC and DEF.
		String text = "Meet me at 9am; meet the 3rd oak-tree, tree2 x abc123def";
		Message message = new Message();
		message.setMessageText(text, context);
		List<String> words = new ArrayList<String>();
		for (Word word : message.words)
			words.add(word.wordString);
		assertEquals(Arrays.asList("MEET", "THE", "OAK", "TREE", "ABC", "DEF"), words);
		// The original text is kept exactly as given, apart from the upper-cased word list.
		assertEquals(text, message.getMessageText());
	}

	@Test
	public void parsesTheServersJsonAndRoundTrips() throws Exception {
		JSONObject json = new JSONObject()
				.put("key", "m1").put("messageBody", "Secret garden gate").put("difficulty", 2.0)
				.put("timeLimit", -1).put("timestamp", 1.5e9).put("shape", 4)
				.put("fromUser", user("u1", "Ann").toJson()).put("toUser", user("u2", "Ben").toJson())
				.put("complete", true).put("reported", false).put("random", true);
		Message message = new Message(json, context);
		assertEquals("m1", message.key);
		assertEquals(3, message.words.size());
		assertEquals(2.0, message.difficulty, 0);
		assertEquals(-1, message.timeLimit);
		// The test expects shape index 4 to be SHAPE_HEART.
		assertEquals(ShapeType.SHAPE_HEART, message.shape.shapeType);
		assertEquals("Ann", message.fromUser.name);
		assertEquals("u2", message.toUser.key);
		assertTrue(message.complete && message.random);
		// singlePlayerMessage is absent from the JSON, so it must read as false.
		assertFalse(message.reported || message.singlePlayerMessage);

		Message copy = new Message(message.toJSON(), context);
		assertEquals(message.toJSON().toString(), copy.toJSON().toString());

		// -1 and values().length are the nearest indexes outside ShapeType. json.put alters json
		// itself, so each attempt keeps the valid fields set above and changes only the shape.
		for (int shape : new int[] {-1, ShapeType.values().length}) {
			try {
				new Message(json.put("shape", shape), context);
				fail("shape " + shape + " was accepted");
			} catch (JSONException expected) {
			}
		}
	}

	static User user(String key, String name) {
		User user = new User();
		user.key = key;
		user.name = name;
		return user;
	}
}
