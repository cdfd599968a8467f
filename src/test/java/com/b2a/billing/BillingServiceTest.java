/*
 * Drives BillingService with the PayPal and Google providers under Robolectric and checks both the
 * responses sent to the observer and the purchases left in PurchaseDatabase. Every test first
 * calls start(), which joins the service's static initialization thread before any purchase is
 * made. stored() reads the rows back through a separate PurchaseDatabase on the same file.
 * IabHelper.setTestAnswerPaid and PayPal.setTestAnswerPaid switch whether the providers answer a
 * purchase as paid, and tearDown clears both after each test.
 */
package com.b2a.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IabHelper;
import com.b2a.billing.BillingService.BillingServiceType;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.domain.Purchase.PurchaseStatus;
import com.misalor.vibes.TestState;
import com.paypal.android.MEP.PayPal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

	/**
	 * Request code that the Google purchase screen is expected to be started with, and that
	 * handleActivityResult is given back.
	 */
	private static final int CODE = 99547245;
	/**
	 * All three products cost .99, so WEAPON plus ALERT sum to 1.98 in the bulk checks.
	 */
	private static final Product WEAPON = new Product("weapon_managed", "Weapon", "Weapon vibe", .99f);
	private static final Product ALERT = new Product("alert_managed", "Alert", "Alert vibe", .99f);
	private static final Product ENGINE = new Product("engine_managed", "Engine", "Engine vibe", .99f);

	/**
	 * Billing responses in the order they arrive, so get(0) is the first purchase's answer. JUnit
	 * makes a new test instance per test, so the list starts empty each time.
	 */
	private final List<BillingResponse> responses = new ArrayList<BillingResponse>();
	private final IBillingObserver observer = new IBillingObserver() {
		public void onInitializeResponse(InitializeResponse response) {
		}

		public void onBillingResponse(BillingResponse response) {
			responses.add(response);
		}

		public void onProductResponse(ProductResponse response) {
		}

		// Any undefined error ends the test at once, so every failure must come back as a
		// BillingResponse or a thrown exception.
		public void onUndefinedError(String productId, String msg) {
			fail(productId + ": " + msg);
		}
	};
	private Activity activity;
	private BillingService service;

	@Before
	public void setUp() {
		TestState.reset();
		activity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void tearDown() {
		// Every test calls start() first, which this relies on, because service is null until
		// then.
		service.stopService();
		// The flags are set through static calls, so they are cleared here to keep a paid answer
		// from carrying into the next test.
		IabHelper.setTestAnswerPaid(false);
		PayPal.setTestAnswerPaid(false);
	}

	/** Starts a new service as BillingClient does and waits for its initialization thread. */
	private void start(BillingServiceType type) throws Exception {
		// A second start in one test stops the earlier service first, as the restore test does to
		// mimic a new launch.
		if (service != null) {
			service.stopService();
		}
		service = new BillingService();
		service.setBillingServiceType(type);
		service.setObserver(observer);
		service.initialize(activity, Arrays.asList(WEAPON, ALERT, ENGINE));
		// initTask is read by reflection as a static field (get(null)). join waits at most five
		// seconds, after which the assertion fails if initialization has not finished.
		Field initTask = BillingService.class.getDeclaredField("initTask");
		initTask.setAccessible(true);
		((Thread) initTask.get(null)).join(5000);
		assertTrue(service.isInitialized());
	}

	/**
	 * Rows come back in _id order, so get(0) is the oldest purchase.
	 */
	private List<Purchase> stored() {
		PurchaseDatabase db = new PurchaseDatabase(activity);
		List<Purchase> all = db.getAllPurchases();
		db.close();
		return all;
	}

	/**
	 * Unpaid, the PayPal checkout names the product in the payment extra and ends CANCELED both as
	 * response and in the database. Paid, a bulk purchase at the given 1.49 is stored PURCHASED
	 * and both of its products count.
	 */
	@Test
	public void payPalCheckoutAnswerBecomesStoredStatusAndResponse() throws Exception {
		start(BillingServiceType.PAYPAL);
		service.purchaseProduct(WEAPON, activity);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("payment").contains("Weapon"));
		// Responses are read only after the main looper's posted work has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ResponseStatus.CANCELED, responses.get(0).getStatus());
		assertEquals(PurchaseStatus.CANCELED, stored().get(0).getStatus());

		PayPal.setTestAnswerPaid(true);
		service.purchaseProducts(Arrays.asList(WEAPON, ALERT), 1.49f, activity);
		// The payment text lists the product names one per line, in the order they were passed.
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("payment").contains("Weapon\nAlert"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ResponseStatus.SUCCESS, responses.get(1).getStatus());
		// get(0) is the bulk purchase because the canceled first purchase is not among the counted
		// ones.
		Purchase bulk = service.getPurchases().get(0);
		assertEquals(PurchaseStatus.PURCHASED, bulk.getStatus());
		// The explicit 1.49 is stored as given, not the 1.98 sum of the two prices.
		assertEquals(1.49f, bulk.getPrice(), 0);
		assertEquals(2, service.getPurchasedProducts().size());
	}

	/**
	 * While the Google purchase waits for its result it is REQUESTED, and a second purchase throws
	 * without storing a row. An OK result with an empty Intent ends it FAILED with an ERROR
	 * response.
	 */
	@Test
	public void onlyOnePurchaseIsOpenUntilAnsweredOrReset() throws Exception {
		start(BillingServiceType.GOOGLE);
		service.purchaseProduct(WEAPON, activity);
		assertEquals(CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertEquals(PurchaseStatus.REQUESTED, service.getOpenPurchase().getStatus());
		try {
			service.purchaseProduct(ALERT, activity);
			fail("a second purchase was started");
		} catch (Exception expected) {
		}
		assertEquals(1, stored().size());

		service.handleActivityResult(CODE, Activity.RESULT_OK, new Intent());
		assertNull(service.getOpenPurchase());
		assertEquals(PurchaseStatus.FAILED, stored().get(0).getStatus());
		assertEquals(ResponseStatus.ERROR, responses.get(0).getStatus());

		service.purchaseProduct(ALERT, activity);
		// No result is delivered for ALERT, so resetting it is what ends the open purchase here.
		service.resetOpenPurchase(service.getOpenPurchase());
		assertNull(service.getOpenPurchase());
	}

	/**
	 * A null activity makes the Google purchase throw. The row stored before that is expected to
	 * be FAILED rather than left open.
	 */
	@Test
	public void providerFailureMarksPurchaseFailed() throws Exception {
		start(BillingServiceType.GOOGLE);
		try {
			service.purchaseProduct(WEAPON, null);
			fail("the purchase started without an activity");
		} catch (Exception expected) {
		}
		assertEquals(PurchaseStatus.FAILED, stored().get(0).getStatus());
		assertNull(service.getOpenPurchase());
	}

	/**
	 * Of four purchases only the paid bulk one and the SAVED_ON_SERVER product count. Both ENGINE
	 * entries, the canceled result and the one added as CANCELED, are left out.
	 */
	@Test
	public void onlyPurchasedAndSavedOnServerCount() throws Exception {
		start(BillingServiceType.GOOGLE);
		IabHelper.setTestAnswerPaid(true);
		service.purchaseProducts(Arrays.asList(WEAPON, ALERT), activity);
		service.handleActivityResult(CODE, Activity.RESULT_OK, new Intent());
		service.purchaseProduct(ENGINE, activity);
		service.handleActivityResult(CODE, Activity.RESULT_CANCELED, new Intent());
		service.addProduct(ENGINE, PurchaseStatus.CANCELED);
		service.addProduct(new Product("bounce_managed", "Bounce", "Bounce vibe", .99f), PurchaseStatus.SAVED_ON_SERVER);

		List<Purchase> purchases = service.getPurchases();
		assertEquals(2, purchases.size());
		// 1.98 is .99 + .99; the 0.001 margin absorbs float rounding.
		assertEquals(1.98f, purchases.get(0).getPrice(), 0.001f);
		// Ids are sorted so the check does not depend on the order purchases come back in.
		assertEquals("[alert_managed, bounce_managed, weapon_managed]", ids(service.getPurchasedProducts()));
	}

	private static String ids(List<Product> products) {
		List<String> ids = new ArrayList<String>();
		for (Product p : products) {
			ids.add(p.getId());
		}
		Collections.sort(ids);
		return ids.toString();
	}

	/**
	 * After a paid WEAPON purchase, a restart still holds exactly one purchase. Once
	 * resetPurchases empties the database, the next start restores weapon_managed. After
	 * consumeAllPurchases, a reset and restart leave nothing.
	 */
	@Test
	public void restoreRunsUntilItSucceedsOnceAndAgainAfterResetUntilConsumed() throws Exception {
		start(BillingServiceType.GOOGLE);
		IabHelper.setTestAnswerPaid(true);
		service.purchaseProduct(WEAPON, activity);
		service.handleActivityResult(CODE, Activity.RESULT_OK, new Intent());

		start(BillingServiceType.GOOGLE);
		// Size 1 shows the restart neither lost nor duplicated the stored purchase.
		assertEquals(1, service.getPurchases().size());

		service.resetPurchases();
		assertTrue(service.getPurchases().isEmpty());
		start(BillingServiceType.GOOGLE);
		assertEquals("[weapon_managed]", ids(service.getPurchasedProducts()));

		// consumed at the store, nothing is left to restore
		service.consumeAllPurchases();
		service.resetPurchases();
		start(BillingServiceType.GOOGLE);
		assertTrue(service.getPurchases().isEmpty());
	}
}
