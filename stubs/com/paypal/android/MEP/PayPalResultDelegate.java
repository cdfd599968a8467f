package com.paypal.android.MEP;

/**
 * Billing stand-in for the PayPal mobile payments library (no payment is made): receives the
 * answer to a checkout.
 */
public interface PayPalResultDelegate {

	public void onPaymentSucceeded(String payKey, String paymentStatus);

	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	public void onPaymentCanceled(String paymentStatus);
}
