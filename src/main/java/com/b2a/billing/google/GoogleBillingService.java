/*
 * Implements the provider interface as a process-wide singleton on top of IabHelper.
 * BillingService first links itself as the callback target, then supplies a context, which also
 * opens a separate PurchaseDatabase here, and then calls initialize. Setup, inventory queries and
 * purchases all complete through asynchronous IabHelper listeners. Those listeners write statuses
 * into the local database and report to the central service, which forwards them to the client.
 * stop disposes the helper and clears the initialized flag, so a later initialize builds a fresh
 * helper.
 */
package com.b2a.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.b2a.billing.BillingResponse;
import com.b2a.billing.BillingService;
import com.b2a.billing.IBillingService;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.PurchaseDatabase;
import com.b2a.billing.ResponseStatus;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * The GoogleBillingService provides access to Google in-app billing to purchase, restore and consume virtual goods. 
 * 
 */
public class GoogleBillingService implements IBillingService {

	private static final String TAG = GoogleBillingService.class.getSimpleName();

	private static GoogleBillingService instance;

    /** The public key must be set before any initialization */
    public static String PUBLIC_KEY = "XXX";
    
    /** The prefix is used for bulk purchases */
    public static String BULK_PREFIX = "bulk_";
    
    /** Request code is used to distinguish between other Activity results from other in-app products. */
    public static final int BILLING_REQUEST_CODE = 99547245;
    
	public static final String TEST_ID_PURCHASED = "android.test.purchased";
	public static final String TEST_ID_CANCELED = "android.test.canceled";
	public static final String TEST_ID_REFUNDED = "android.test.refunded";
	public static final String TEST_ID_UNAVAILABLE = "android.test.item_unavailable";
	
	/**
	 * When non-null, this id replaces the real product id for every purchase launched by
	 * getPurchaseId.
	 */
	public static String TEST_PURCHASE_ID = null;
    
    private BillingService service;
    private Context ctx;
    private PurchaseDatabase mDb;
    private IabHelper iabHelper;
    private boolean initialized = false;

    private GoogleBillingService() {
    }
    
    /**
     * Synchronized lazy creation, so concurrent first callers still share one instance.
     */
    public static synchronized GoogleBillingService getInstance() {
	    if (instance == null) {
	        Log.i(TAG, "Creating new instance");
	        instance = new GoogleBillingService();
	    }
	    return instance;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setCentralBillingService(BillingService service) {
    	this.service = service;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setContext(Context ctx) {
    	// Keeps the application context for IabHelper, while the database is opened with the
    	// context exactly as passed.
    	this.ctx = ctx.getApplicationContext();
    	mDb = new PurchaseDatabase(ctx);
    }
    
    boolean hasContext() {
        return ctx != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BillingService.BillingServiceType getBillingServiceType() {
    	return BillingService.BillingServiceType.GOOGLE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void initialize() {
        // A new helper is created on every call. On successful setup, the SUCCESS/BILLING response
        // lets the central service start the restore; on failure, the NOT_SUPPORTED response makes
        // it close its database.
        iabHelper = new IabHelper(ctx, PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    initialized = true;
                    InitializeResponse response = new InitializeResponse(ResponseStatus.SUCCESS, InitializeResponse.InitializedService.BILLING, "Success");
                    service.onInitializeResponse(response);
                } else {
                    initialized = false;
                    Log.e(TAG, "Google Billing is not supported");
                    InitializeResponse response = new InitializeResponse(ResponseStatus.NOT_SUPPORTED, InitializeResponse.InitializedService.BILLING, result.getMessage());
                    service.onInitializeResponse(response);
                } 
            }
        });
    }
	
    @Override
    public void restorePurchases(final List<Product> products) {

        // For each given product that the inventory owns, a row is added and marked PURCHASED;
        // owned products missing from the list are ignored. The restored flag is set only when the
        // query succeeds and products is non-null, so otherwise restore is retried on the next
        // successful setup.
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess() && products != null) {
                    for (Product prod : products) {
                        if (inv.hasPurchase(prod.getId())) {
                            Purchase purch = mDb.addPurchase(prod, BillingService.BillingServiceType.GOOGLE);
                            mDb.updatePurchaseStatus(purch, Purchase.PurchaseStatus.PURCHASED);
                        }
                    }
                    service.setPurchasesRestored(true);
                }
            }
        });
    }
    
    public void consumeAllPurchases(final List<Product> products) {
        Log.e(TAG, "consumeAllPurchases()");
        // Collects the owned purchases among the given products and consumes them in one batch
        // with no completion listener; the local database is not changed.
        iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess() && products != null) {
                    List<com.android.vending.billing.Purchase> purchases = new ArrayList<com.android.vending.billing.Purchase>();
                    for (Product prod : products) {
                        if (inv.hasPurchase(prod.getId())) {
                            purchases.add(inv.getPurchase(prod.getId()));
                        }
                    }
                    if (purchases.size() > 0) {
                        Log.e(TAG, "consumeAllPurchases() ... consuming " + purchases.size() + " products");
                        iabHelper.consumeAsync(purchases, null);
                    }
                }
            }
        });
    }
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	    iabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void stop() {
		// Nulling the helper makes repeated stop calls skip disposal.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
		initialized = false;
	}
	
	/**
	 * Returns null for a null purchase and the test id when one is set. Otherwise a single item
	 * uses its product id and a bulk purchase uses the prefix plus the item count, e.g. three
	 * products give "bulk_3".
	 */
	private String getPurchaseId(Purchase p) {
		if (p == null) {
			return null;
		}
		
        if (TEST_PURCHASE_ID != null) {
            return TEST_PURCHASE_ID;
        } else {
    		return p.isSingleItem() ? p.getProduct().getId() : BULK_PREFIX + p.getProducts().size();
        }
	}
	
	@Override
	public void purchaseProduct(final Purchase p, Activity activity) throws Exception {
	    final String prodId = getPurchaseId(p);
	    
	    Log.i(TAG, "Starting billing process for product id " + prodId);

	    // The listener writes PURCHASED or FAILED locally and then notifies the central service,
	    // which maps SUCCESS to PURCHASED and ERROR to FAILED again. Any Throwable inside the
	    // listener is reported as an undefined error instead.
	    iabHelper.launchPurchaseFlow(activity, prodId, BILLING_REQUEST_CODE, 
                new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, com.android.vending.billing.Purchase info) {
				try {
				    if (result.isSuccess()) {
				        mDb.updatePurchaseStatus(p, Purchase.PurchaseStatus.PURCHASED);
				        
                        BillingResponse response = new BillingResponse(
                                ResponseStatus.SUCCESS,
                                "Purchase success",
                                p);
                        service.onBillingResponse(response);
				    } else {
		                mDb.updatePurchaseStatus(p, Purchase.PurchaseStatus.FAILED);
		                
		                BillingResponse response = new BillingResponse(
		                        ResponseStatus.ERROR,
		                        result.getMessage(),
		                        p);
				        service.onBillingResponse(response);
				    }
				} catch (Throwable thr) {
					service.onUndefinedError(p.getProduct().getId(), thr.getMessage());
				}
            }
	    });
	    
        // Runs once launchPurchaseFlow has returned and has the central service mark the purchase
        // REQUESTED.
        service.onBillingRequestSent(p);
	}
	
    /**
     * Reports an error together with the ids of the open purchase: a single item gives its product
     * id, and a bulk purchase joins its products with ", ". With no open purchase the id text is
     * empty, and with no central service nothing is reported.
     */
    void onError(Throwable thr, String tag) {
        if (service != null) {
            Purchase purchase = mDb.getOpenPurchase();
            StringBuilder sb = new StringBuilder();
            if (purchase != null) {
                if (purchase.isSingleItem()) {
                    sb.append(purchase.getProduct().getId());
                } else {
                    int size = purchase.getProducts().size();
                    for (int i = 0; i < size; i++) {
                        sb.append(purchase.getProducts().get(i));
                        if (i < size-1) {
                            sb.append(", ");
                        }
                    }
                }
            }
            service.onUndefinedError(sb.toString(), tag + ": " + thr.toString());
        }
    }
}
