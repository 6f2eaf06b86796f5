/*
 * Tests the remove-adverts purchase through IabHelper.testOwnedSkus, a static set of owned product
 * ids that clearOwnedSkus empties after each test so one test's purchase does not reach the next.
 * With the set empty, tapping remove-ads on the dashboard gives the error dialog and both the ad
 * container and the button stay visible. With "remove_adverts" in it, Util.restoreRemoveAds
 * reports true, and a dashboard built afterwards hides both views.
 */
package com.torbeto.secretmessage.iabutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.Util;
import com.torbeto.secretmessage.menu.ActivityMessageDashboard;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RemoveAdvertsTest extends AppTestBase {

	@After
	public void clearOwnedSkus() {
		IabHelper.testOwnedSkus.clear();
	}

	@Test
	public void unpaidPurchaseShowsErrorAndKeepsAdverts() throws Exception {
		registeredUser("Ann", "ann-" + UUID.randomUUID() + "@example.com", "secret1");
		ActivityMessageDashboard dashboard = Robolectric.buildActivity(ActivityMessageDashboard.class).setup().get();
		click(dashboard, R.id.amd_remove_ad);
		awaitDialog(R.string.dialog_adverts_removed_error_message);
		assertTrue(Util.getShowAds(dashboard));
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.ad_container).getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.amd_remove_ad).getVisibility());
	}

	@Test
	public void restoredPurchaseHidesAdverts() throws Exception {
		IabHelper.testOwnedSkus.add("remove_adverts");
		// One-element array so the callback can write it from the lambda; null means the callback
		// has not run yet.
		final Boolean[] restored = new Boolean[1];
		Util.restoreRemoveAds(RuntimeEnvironment.getApplication(), removeAdverts -> restored[0] = removeAdverts);
		idleUntil(() -> restored[0] != null);
		assertTrue(restored[0]);

		registeredUser("Ann", "ann-" + UUID.randomUUID() + "@example.com", "secret1");
		// Built only after the restore callback has answered, so the hidden views follow from the
		// restored purchase.
		ActivityMessageDashboard dashboard = Robolectric.buildActivity(ActivityMessageDashboard.class).setup().get();
		assertEquals(View.GONE, dashboard.findViewById(R.id.ad_container).getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.amd_remove_ad).getVisibility());
	}
}
