package com.android.vending.billing;

/**
 * Billing stand-in for the Google Play in-app billing helper (no store is reached): the outcome
 * of a stand-in billing call.
 */
public class IabResult {

	private final boolean success;
	private final String message;

	public IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
