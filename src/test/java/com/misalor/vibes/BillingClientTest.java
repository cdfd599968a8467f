/*
 * Checks BillingClient purchases end to end through the vibe screen, the contacts list and direct
 * calls, with the Google provider answering unpaid unless IabHelper.setTestAnswerPaid(true) is
 * set. Each test waits until the shared GoogleBillingService instance is initialized, starts a
 * purchase and hands back the result with CODE. It then reads the outcome from the newest
 * PurchaseDatabase row, the latest toast and the buy buttons.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.IabHelper;
import com.b2a.billing.BillingService;
import com.b2a.billing.PurchaseDatabase;
import com.b2a.billing.domain.Product;
import com.b2a.billing.google.GoogleBillingService;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.domain.Purchase.PurchaseStatus;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.ContactsListActivity;
import com.misalor.vibes.view.SelectVibeActivity;
import com.misalor.vibes.view.SelectVibeActivityTest;
import com.misalor.vibes.view.ViBeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {

	/**
	 * Request code the purchase screen is expected to be started with.
	 */
	private static final int CODE = 99547245;

	@Before
	public void setUp() {
		TestState.reset();
	}

	@After
	public void tearDown() {
		// Stops the billing service and clears the static paid flag, so each test begins unpaid.
		new BillingClient(RuntimeEnvironment.getApplication()).stopBillingService();
		IabHelper.setTestAnswerPaid(false);
	}

	/** Waits until the billing service that the app's clients started is initialized. */
	private static void awaitBilling() throws InterruptedException {
		Await.until(() -> GoogleBillingService.getInstance().isInitialized());
	}

	private static View buyButton(SelectVibeActivity activity, Vibe vibe) {
		// The first pager page's fragment is found under the tag FragmentPagerAdapter gives it:
		// android:switcher:, the pager id, then position 0.
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		return SelectVibeActivityTest.tagged(page, vibe.getId(), 0).findViewById(R.id.buy);
	}

	/** Buys the bundle from the tile's buy button and answers the store's purchase screen. */
	private static void buyPremiumFromTile(SelectVibeActivity activity, Vibe vibe) {
		// The buy button opens a dialog whose positive button starts the premium purchase. The
		// result comes back as RESULT_OK with an empty Intent, and the main looper is idled so
		// work posted in response runs.
		buyButton(activity, vibe).performClick();
		((ViBeDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.positive_button).performClick();
		assertEquals(CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(activity).callOnActivityResult(CODE, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The last row in _id order, which is the most recent purchase.
	 */
	private static Purchase lastStored(Activity activity) {
		PurchaseDatabase db = new PurchaseDatabase(activity);
		List<Purchase> all = db.getAllPurchases();
		db.close();
		return all.get(all.size() - 1);
	}

	/**
	 * Unpaid, the purchase from the weapon tile ends FAILED with the internal error toast. It
	 * stores the premium product rather than the weapon, and the user stays without premium. Paid,
	 * the purchase is stored PURCHASED, the user and the DataProvider cache turn premium, and
	 * every PREMIUM tile's buy button is hidden.
	 */
	@Test
	public void premiumPurchaseFromTileFailsUnpaidAndUnlocksPremiumWhenPaid() throws Exception {
		SelectVibeActivity activity = Robolectric.setupActivity(SelectVibeActivity.class);
		awaitBilling();
		DataProvider data = DataProvider.getInstance(activity);
		Vibe weapon = data.getVibes().get("weapon_managed");

		buyPremiumFromTile(activity, weapon);
		assertEquals(activity.getString(R.string.billing_internal_error), ShadowToast.getTextOfLatestToast());
		assertEquals(PurchaseStatus.FAILED, lastStored(activity).getStatus());
		assertEquals(DataProvider.PREMIUM_PRODUCT.getId(), lastStored(activity).getProduct().getId());
		assertEquals(View.VISIBLE, buyButton(activity, weapon).getVisibility());
		assertFalse(new BillingClient(activity).isPremiumUser());

		IabHelper.setTestAnswerPaid(true);
		buyPremiumFromTile(activity, weapon);
		assertEquals(PurchaseStatus.PURCHASED, lastStored(activity).getStatus());
		assertTrue(new BillingClient(activity).isPremiumUser());
		assertTrue(data.getCacheIsPremiumUser());
		for (Vibe v : data.getVibes().values()) {
			if (v.getType() == Vibe.ItemType.PREMIUM) {
				// The vibe id is the assertion message, so a failure names the tile.
				assertEquals(v.getId(), View.GONE, buyButton(activity, v).getVisibility());
			}
		}
	}

	/**
	 * Confirming the checkout dialog shown after RESULT_DISPLAY_CHECKOUT_DIALOG starts the premium
	 * purchase. The unpaid answer is expected to leave it stored FAILED.
	 */
	@Test
	public void contactsListUpdateDialogPurchaseEndsWhenTheStoreAnswers() throws Exception {
		FakeContactsProvider.install();
		ContactsListActivity activity = Robolectric.setupActivity(ContactsListActivity.class);
		// the vibe screen returns asking for the premium purchase
		shadowOf(activity).callOnActivityResult(1, SelectVibeActivity.RESULT_DISPLAY_CHECKOUT_DIALOG, null);
		// Await idles the main looper, so work posted by the result runs before the dialog is
		// read.
		awaitBilling();
		((ViBeDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.positive_button).performClick();
		assertEquals(CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		shadowOf(activity).callOnActivityResult(CODE, Activity.RESULT_OK, new Intent());
		assertEquals(PurchaseStatus.FAILED, lastStored(activity).getStatus());
	}

	/**
	 * A row stored under the old id weapon and marked PURCHASED is expected to read back as
	 * weapon_managed. That also removes weapon_managed from the unpurchased premium vibes, leaving
	 * five.
	 */
	@Test
	public void purchasedProductIdsCarryTheManagedSuffix() throws Exception {
		BillingClient client = new BillingClient(Robolectric.setupActivity(Activity.class));
		client.initIfNecessary(null);
		awaitBilling();
		// An application context opens the same database file that the client reads.
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// a purchase stored by a version before the ids were renamed
		db.updatePurchaseStatus(db.addPurchase(new Product("weapon", "Weapon", "Weapon", .99f), BillingService.BillingServiceType.GOOGLE),
				PurchaseStatus.PURCHASED);
		db.close();

		assertEquals("weapon_managed", client.getPurchasedProducts().get(0).getId());
		for (Vibe v : client.getUnpurchasedPremiumVibes()) {
			assertFalse(v.getId().equals("weapon_managed"));
		}
		assertEquals(5, client.getUnpurchasedPremiumVibes().size());
	}

	/**
	 * One paid single vibe does not make the user premium, but a second one does. The last stored
	 * purchase is then expected to be the premium product rather than alert_managed.
	 */
	@Test
	public void secondPaidVibeMakesUserPremium() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		BillingClient client = new BillingClient(activity);
		client.initIfNecessary(null);
		awaitBilling();
		DataProvider data = DataProvider.getInstance(activity);
		IabHelper.setTestAnswerPaid(true);

		client.purchaseProduct(data.getVibes().get("weapon_managed").getProduct(), activity);
		client.handleActivityResult(CODE, Activity.RESULT_OK, new Intent());
		assertFalse(new BillingClient(activity).isPremiumUser());

		client.purchaseProduct(data.getVibes().get("alert_managed").getProduct(), activity);
		client.handleActivityResult(CODE, Activity.RESULT_OK, new Intent());
		assertTrue(new BillingClient(activity).isPremiumUser());
		assertEquals(DataProvider.PREMIUM_PRODUCT.getId(), lastStored(activity).getProduct().getId());
	}
}
