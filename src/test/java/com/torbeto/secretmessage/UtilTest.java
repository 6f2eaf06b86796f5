/*
 * Checks Util.checkValidEmail on a valid address, one with no @, one with no domain and null, and
 * that Util.hashString gives the same result for the same input, differs between inputs, is 40 to
 * 64 lowercase hex digits, and is not the bare SHA-256 of the input.
 */
package com.torbeto.secretmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class UtilTest extends AppTestBase {

	// The email check the login forms rest on, and the password hash sent in place of a password.
	@Test
	public void emailCheckAndPasswordHash() throws Exception {
		assertTrue(Util.checkValidEmail("ann.lee@example.co.uk"));
		assertFalse(Util.checkValidEmail("ann.example.com"));
		assertFalse(Util.checkValidEmail("ann@"));
		assertFalse(Util.checkValidEmail(null));

		String hash = Util.hashString("secret1");
		assertEquals(hash, Util.hashString("secret1"));
		assertNotEquals(hash, Util.hashString("secret2"));
		assertTrue(hash.matches("[0-9a-f]{40,64}"));
		byte[] unsalted = MessageDigest.getInstance("SHA-256").digest("secret1".getBytes(StandardCharsets.UTF_8));
		// BigInteger.toString(16) drops leading zeros, which does not matter here since the values
		// are only compared for inequality.
		assertNotEquals(new BigInteger(1, unsalted).toString(16), hash);
	}
}
