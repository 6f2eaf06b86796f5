/*
 * Checks that the settings screen's ad container holds an AdView and that its visibility follows
 * Util.setShowAds.
 */
package com.torbeto.secretmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.torbeto.secretmessage.menu.ActivitySettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AdBannerTest extends AppTestBase {

	@Test
	public void bannerFollowsTheAdRemovalFlagOnResume() {
		ActivityController<ActivitySettings> screen = Robolectric.buildActivity(ActivitySettings.class).setup();
		LinearLayout ads = screen.get().findViewById(R.id.ad_container);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertEquals(View.VISIBLE, ads.getVisibility());

		Util.setShowAds(screen.get(), false);
		// A pause and resume is needed before the new flag shows on the container, so the
		// visibility is checked again after each cycle.
		screen.pause().resume();
		assertEquals(View.GONE, ads.getVisibility());

		Util.setShowAds(screen.get(), true);
		screen.pause().resume();
		assertEquals(View.VISIBLE, ads.getVisibility());
	}
}
