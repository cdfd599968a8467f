package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Billing stand-in for the Google Play in-app billing helper: no store is reached and nothing is
 * paid. Setup succeeds, a purchase flow shows the purchase screen and ends unpaid (a failure)
 * unless a test has called {@link #setTestAnswerPaid(boolean)}; a paid product stays owned (kept
 * in the app's own preferences, as the store keeps it per user) until it is consumed.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** The action of the stand-in purchase screen */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final String OWNED_PREFS = "iab_stand_in_owned";

	private static boolean testAnswerPaid = false;

	private Context ctx;
	private String pendingSku;
	private int pendingRequestCode;
	private OnIabPurchaseFinishedListener pendingListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		this.ctx = ctx.getApplicationContext();
	}

	/**
	 * Only a test calls this: purchase flows answered with RESULT_OK end paid from then on.
	 */
	public static void setTestAnswerPaid(boolean paid) {
		testAnswerPaid = paid;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory(getOwned()));
	}

	/**
	 * Starts the purchase screen for result with the caller's request code. The flow ends in
	 * {@link #handleActivityResult(int, int, Intent)}.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IntentSender.SendIntentException {
		pendingSku = sku;
		pendingRequestCode = requestCode;
		pendingListener = listener;
		Intent screen = new Intent(ACTION_PURCHASE).setPackage(activity.getPackageName()).putExtra("sku", sku);
		PendingIntent pi = PendingIntent.getActivity(activity, requestCode, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		activity.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * Ends the open purchase flow of this request code: paid only when a test set the stand-in to
	 * pay and the screen answered RESULT_OK, else a failure.
	 * 
	 * @return false for a request code that is not the open flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingListener == null || requestCode != pendingRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = pendingListener;
		String sku = pendingSku;
		pendingListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(false, "Purchase of " + sku + " canceled, result code " + resultCode), null);
		} else if (!testAnswerPaid) {
			listener.onIabPurchaseFinished(new IabResult(false, "Purchase of " + sku + " not paid"), null);
		} else {
			Set<String> owned = getOwned();
			owned.add(sku);
			setOwned(owned);
			listener.onIabPurchaseFinished(new IabResult(true, "Purchase of " + sku + " successful"), new Purchase(sku));
		}
		return true;
	}

	/**
	 * Makes the given products unowned.
	 */
	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		Set<String> owned = getOwned();
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases) {
			results.add(new IabResult(owned.remove(p.getSku()), "Consumed " + p.getSku()));
		}
		setOwned(owned);
		if (listener != null) {
			listener.onConsumeMultiFinished(purchases, results);
		}
	}

	public void dispose() {
		pendingListener = null;
	}

	private Set<String> getOwned() {
		return new HashSet<String>(ctx.getSharedPreferences(OWNED_PREFS, Context.MODE_PRIVATE).getStringSet("skus", new HashSet<String>()));
	}

	private void setOwned(Set<String> owned) {
		SharedPreferences.Editor edit = ctx.getSharedPreferences(OWNED_PREFS, Context.MODE_PRIVATE).edit();
		edit.putStringSet("skus", owned);
		edit.commit();
	}
}
