/*
 * Checks that User.knownUsers gathers the recipients of sent messages and the senders of received
 * ones into a list without repeats.
 */
package com.torbeto.secretmessage.models;

import static org.junit.Assert.assertEquals;

import com.torbeto.secretmessage.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UserTest extends AppTestBase {

	@Test
	public void knownUsersListsEachCorrespondentOnce() {
		User me = new User();
		me.sentMessages.add(message(null, MessageTest.user("a", "Ann")));
		me.sentMessages.add(message(null, MessageTest.user("b", "Ben")));
		me.sentMessages.add(message(null, MessageTest.user("a", "Ann again")));
		me.receivedMessages.add(message(MessageTest.user("b", "Ben again"), null));
		me.receivedMessages.add(message(MessageTest.user("c", "Cat"), null));
		// A single-player message names nobody on either side.
		me.sentMessages.add(message(null, null));
		me.receivedMessages.add(message(null, null));

		List<String> names = new ArrayList<String>();
		for (User user : me.knownUsers())
			names.add(user.name);
		// Sent messages come first. Each key keeps the name it was first seen with, so 'Ann' wins
		// over 'Ann again'. The null users of single-player messages are skipped.
		assertEquals(Arrays.asList("Ann", "Ben", "Cat"), names);
	}

	private static Message message(User from, User to) {
		Message message = new Message();
		message.fromUser = from;
		message.toUser = to;
		return message;
	}
}
