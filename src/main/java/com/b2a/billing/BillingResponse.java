/*
 * Carries a provider's answer to a purchase to the observer: the result status, a message and the
 * purchase it concerns, all fixed when it is constructed.
 */
package com.b2a.billing;

import com.b2a.billing.domain.Purchase;

/**
 * The answer of a billing provider to a purchase.
 * 
 */
public class BillingResponse {

	private ResponseStatus status;
	private String msg;
	private Purchase purchase;

	public BillingResponse(ResponseStatus status, String msg, Purchase purchase) {
		this.status = status;
		this.msg = msg;
		this.purchase = purchase;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public Purchase getPurchase() {
		return purchase;
	}
}
