package com.torbeto.secretmessage.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.UserHandler;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginJobsTest extends AppTestBase {

	@Test
	public void createAccountOpensDashboard() {
		ActivityLogin activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(activity, R.id.flm_create_account);
		type(activity, R.id.flc_name, "Ann");
		type(activity, R.id.flc_email, "ann@example.com");
		type(activity, R.id.flc_password, "secret1");
		type(activity, R.id.flc_password_confirm, "secret1");
		click(activity, R.id.flc_create_account);

		Intent next = awaitNextActivity(activity);
		assertEquals(ActivityMessageDashboard.class.getName(), next.getComponent().getClassName());
		assertEquals("ann@example.com", UserHandler.getCurrentUser().email);
	}
}
