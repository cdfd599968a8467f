package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Billing stand-in for the PayPal mobile payments library: no server is reached and nothing is
 * paid. initWithAppID gives an initialised library with the settings it is given; checkout returns
 * the checkout screen's intent and then answers the payment to the delegate on the main thread as
 * canceled, unless a test has called {@link #setTestAnswerPaid(boolean)}.
 */
public class PayPal {

	/** The action of the stand-in checkout screen */
	public static final String ACTION_CHECKOUT = "com.paypal.android.MEP.CHECKOUT";

	private static boolean testAnswerPaid = false;

	private String appId;
	private int server;
	private int feesPayer;
	private boolean shippingEnabled;
	private boolean dynamicAmountCalculationEnabled;
	private boolean libraryInitialized;

	private PayPal(String appId, int server) {
		this.appId = appId;
		this.server = server;
		this.libraryInitialized = true;
	}

	public static PayPal initWithAppID(Context ctx, String appId, int server) {
		return new PayPal(appId, server);
	}

	/**
	 * Only a test calls this: checkouts are answered as paid from then on.
	 */
	public static void setTestAnswerPaid(boolean paid) {
		testAnswerPaid = paid;
	}

	public void setFeesPayer(int feesPayer) {
		this.feesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		this.shippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		this.dynamicAmountCalculationEnabled = enabled;
	}

	public boolean isLibraryInitialized() {
		return libraryInitialized;
	}

	public void setLibraryInitialized(boolean initialized) {
		this.libraryInitialized = initialized;
	}

	public void shutdown() {
		libraryInitialized = false;
	}

	/**
	 * @return The intent of the checkout screen for the payment
	 */
	public Intent checkout(PayPalPayment payment, Context ctx, final PayPalResultDelegate delegate) {
		final String details = payment.toString();
		final boolean paid = testAnswerPaid;
		Intent intent = new Intent(ACTION_CHECKOUT).setPackage(ctx.getPackageName())
				.putExtra("payment", details)
				.putExtra("app_id", appId)
				.putExtra("server", server)
				.putExtra("fees_payer", feesPayer)
				.putExtra("shipping", shippingEnabled)
				.putExtra("dynamic_amount", dynamicAmountCalculationEnabled);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paid) {
					delegate.onPaymentSucceeded(Integer.toHexString(details.hashCode()), "COMPLETED " + details);
				} else {
					delegate.onPaymentCanceled("CANCELED " + details);
				}
			}
		});
		return intent;
	}
}
