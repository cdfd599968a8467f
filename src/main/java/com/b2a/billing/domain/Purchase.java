package com.b2a.billing.domain;

import java.util.List;

/**
 * A stored purchase of one product or of several products (bulk purchase).
 * 
 */
public class Purchase {

	public enum PurchaseStatus {
		/** Not purchased at all */
		NO_STATUS,
		/** Stored, but the billing provider has not been asked yet */
		OPEN,
		/** The billing provider has started the purchase flow */
		REQUESTED,
		PURCHASED,
		SAVED_ON_SERVER,
		CANCELED,
		FAILED
	}

	private long id;
	private List<Product> products;
	private float price;
	private PurchaseStatus status;

	public Purchase(long id, List<Product> products, float price, PurchaseStatus status) {
		this.id = id;
		this.products = products;
		this.price = price;
		this.status = status;
	}

	public long getId() {
		return id;
	}

	/**
	 * @return true if only one product is purchased
	 */
	public boolean isSingleItem() {
		return products.size() == 1;
	}

	/**
	 * @return The product, for a bulk purchase the first one
	 */
	public Product getProduct() {
		return products.get(0);
	}

	public List<Product> getProducts() {
		return products;
	}

	public float getPrice() {
		return price;
	}

	public PurchaseStatus getStatus() {
		return status;
	}

	public void setStatus(PurchaseStatus status) {
		this.status = status;
	}
}
