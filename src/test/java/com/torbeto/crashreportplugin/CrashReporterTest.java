/*
 * Tests the crash reporter. An uncaught exception on another thread must be sent as a JSON report
 * carrying the device, user, app, version and OS fields, and then be passed on to the previous
 * default handler. The cross-device user id must be stored either as a Base64 SHA-256 hash or
 * exactly as given.
 */
package com.torbeto.crashreportplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbeto.secretmessage.AppTestBase;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The crash reporter. */
public class CrashReporterTest extends AppTestBase {

	private static SharedPreferences prefs() {
		// Reads the preferences file where the test finds the reporter's stored ids, so these can
		// be compared with what was sent.
		return RuntimeEnvironment.getApplication().getSharedPreferences("CrashReportCacheFile", Context.MODE_PRIVATE);
	}

	private static String report(String marker) {
		// Reports are matched by a marker in their text, and null means none has arrived yet.
		for (String report : server.crashReports())
			if (report.contains(marker)) return report;
		return null;
	}

	@Test
	public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The application attached the reporter when it started; the id it stored is kept.
		String deviceId = prefs().getString(AppC.DEVICE_ID, null);
		assertEquals(36, deviceId.length());

		// A process starts with the runtime's handler as the default, and no dispatcher yet.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The dispatcher is a static singleton, and saving it lets the finally block put it back
		// afterwards.
		Field instance = ErrorDispatcher.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object dispatcher = instance.get(null);
		final Throwable[] handedOn = new Throwable[1];
		try {
			// Clearing it lets attach below start with no dispatcher, as at process start, with
			// the recording handler as the one to hand on to.
			instance.set(null, null);
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
			CrashReporter.attach(app, "app-21");
			assertSame(ErrorDispatcher.get(), Thread.getDefaultUncaughtExceptionHandler());
			CrashReporter.setCrossDeviceUserId(app, "ann@example.com", true);

			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom-21");
			});
			crashing.start();
			// join waits for the thread to end, so its exception has gone through the dispatcher
			// before handedOn is checked.
			crashing.join();
			assertEquals("boom-21", handedOn[0].getMessage());
		} finally {
			instance.set(null, dispatcher);
			// Restoring both keeps the process-wide handler state from leaking into other tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}

		// The report is sent off this thread, so the test waits until the server has received it.
		idleUntil(() -> report("boom-21") != null);
		JSONObject sent = new JSONObject(report("boom-21"));
		assertTrue(sent.getString(AppC.STACKTRACE).startsWith("java.lang.IllegalStateException: boom-21"));
		assertEquals(deviceId, sent.getString(AppC.DEVICE_ID));
		// The report must carry the stored value, which the second test shows is a hash when the
		// flag is true.
		assertEquals(prefs().getString(AppC.CROSS_DEVICE_USER_ID, null), sent.getString(AppC.CROSS_DEVICE_USER_ID));
		assertEquals("app-21", sent.getString(AppC.APP_ID));
		assertEquals("1", sent.getString(AppC.VERSION_CODE));
		assertEquals("1.0", sent.getString(AppC.VERSION_NAME));
		assertEquals("Android", sent.getString(AppC.OS_NAME));
		assertEquals("35", sent.getString(AppC.OS_VERSION));
	}

	@Test
	public void crossDeviceUserIdIsHashedOrKeptPlain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CrashReporter.setCrossDeviceUserId(app, "ann@example.com", true);
		String hashed = prefs().getString(AppC.CROSS_DEVICE_USER_ID, null);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("ann@example.com".getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(digest), hashed);
		// SHA-256 gives 32 bytes, and Base64 encodes them as 11 four-character groups with the
		// last one padded, giving 44 characters.
		assertEquals(44, hashed.length());

		// With false the id is stored as given, replacing the earlier hash.
		CrashReporter.setCrossDeviceUserId(app, "ann-42", false);
		assertEquals("ann-42", prefs().getString(AppC.CROSS_DEVICE_USER_ID, null));
	}
}
