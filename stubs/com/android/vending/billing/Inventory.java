package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in for the Google Play in-app billing helper (no store is reached): the products
 * that the stand-in store records as owned.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory(Iterable<String> ownedSkus) {
		for (String sku : ownedSkus) {
			purchases.put(sku, new Purchase(sku));
		}
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
