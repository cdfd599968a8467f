/*
 * Checks that the banner AdView on the contacts list and on the vibe screen is loading for a user
 * without premium, and is hidden once premium is bought. The purchase goes through a BillingClient
 * with IabHelper answering paid, and the result is handed back with
 * GoogleBillingService.BILLING_REQUEST_CODE. Each banner comes from a newly set-up activity, so
 * the second pair of checks sees the state after the purchase.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.IabHelper;
import com.b2a.billing.google.GoogleBillingService;
import com.google.android.gms.ads.AdView;
import com.misalor.vibes.view.ContactsListActivity;
import com.misalor.vibes.view.SelectVibeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The banner ads of the contacts list and the vibe screen (job 17).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Before
	public void setUp() {
		TestState.reset();
		FakeContactsProvider.install();
	}

	@After
	public void tearDown() {
		// Stops the billing service the test started and clears the static paid flag, so later
		// tests begin unpaid.
		new BillingClient(RuntimeEnvironment.getApplication()).stopBillingService();
		IabHelper.setTestAnswerPaid(false);
	}

	@Test
	public void theBannerLoadsForUsersWhoAreNotPremiumAndIsRemovedOnceTheyBuyPremium() throws Exception {
		assertTrue(banner(ContactsListActivity.class).isLoading());
		assertTrue(banner(SelectVibeActivity.class).isLoading());

		Activity activity = Robolectric.setupActivity(Activity.class);
		BillingClient client = new BillingClient(activity);
		// Await idles the main looper while polling, so initialization work posted there can run.
		Await.until(() -> GoogleBillingService.getInstance().isInitialized());
		IabHelper.setTestAnswerPaid(true);
		client.purchasePremium("ads", activity);
		client.handleActivityResult(GoogleBillingService.BILLING_REQUEST_CODE, Activity.RESULT_OK, new Intent());

		assertEquals(View.GONE, banner(ContactsListActivity.class).getVisibility());
		assertEquals(View.GONE, banner(SelectVibeActivity.class).getVisibility());
	}

	private static AdView banner(Class<? extends Activity> screen) {
		return (AdView) Robolectric.setupActivity(screen).findViewById(R.id.ad_view);
	}
}
