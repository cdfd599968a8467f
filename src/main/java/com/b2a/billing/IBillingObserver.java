package com.b2a.billing;

/**
 * The client of the BillingService is notified about billing events through this interface.
 * 
 */
public interface IBillingObserver {

	public void onInitializeResponse(InitializeResponse response);

	public void onBillingResponse(BillingResponse response);

	public void onProductResponse(ProductResponse response);

	public void onUndefinedError(String productId, String msg);
}
