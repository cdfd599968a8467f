package com.android.vending.billing;

/**
 * Billing stand-in for the Google Play in-app billing helper (no store is reached): a product
 * that the stand-in store records as owned.
 */
public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
