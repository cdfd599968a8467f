package com.b2a.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;

import java.util.List;

/**
 * This is an interface for all kind of services
 * 
 */
public interface IBillingService {

	/**
	 * Starts billing service
	 */
	public void initialize();
	
	/**
	 * Shuts down billing service
	 */
	public void stop();
	
	/**
	 * @return The billing service was initialized successfully
	 */
	public boolean isInitialized();
	
	/**
	 * Sets application context
	 * @param ctx
	 */
	public void setContext(Context ctx);
	
	/**
	 * Sets central billing service
	 * @param service
	 */
	public void setCentralBillingService(BillingService service);
	
	/**
	 * @return The BillingServiceType
	 */
	public BillingService.BillingServiceType getBillingServiceType();
	
	/**
	 * Starts purchase process for a purchase
	 * @param p
	 * @param activity
	 * @throws Exception
	 */
	public void purchaseProduct(Purchase p, Activity activity) throws Exception;
	
	/**
	 * Restores all purchases assigned to user by products.
	 * 
	 * @param products
	 */
	public void restorePurchases(List<Product> products);

    /**
     * Gets every Activity result the host forwards. Each implementation must ignore request codes
     * that are not its own, and purchase flows finish only when results are forwarded here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data);
}
