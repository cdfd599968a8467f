package com.b2a.billing;

/**
 * Result of a billing operation as reported to the IBillingObserver.
 * 
 */
public enum ResponseStatus {
	SUCCESS, CANCELED, ERROR, NOT_SUPPORTED
}
