package com.paypal.android.MEP;

import java.math.BigDecimal;

/**
 * Billing stand-in for the PayPal mobile payments library (no payment is made): the payment that
 * a checkout is asked for.
 */
public class PayPalPayment {

	private String currencyType;
	private String recipient;
	private BigDecimal subtotal;
	private int paymentType;
	private String merchantName;
	private String memo;

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * @return What the payment screen shows, e.g. "1.99 USD to seller@store.example (Store): Weapon"
	 */
	@Override
	public String toString() {
		return subtotal + " " + currencyType + " to " + recipient + " (" + merchantName + ", type " + paymentType + "): " + memo;
	}
}
