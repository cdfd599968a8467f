/*
 * Acts as the single public entry point for billing. It owns a purchase database, chooses one of
 * two registered provider singletons (PayPal or Google) and relays provider callbacks to an
 * optional client observer. The constructor links every provider back to this instance. After
 * setBillingServiceType, BaseService.initialize ends in afterInitialize, whose worker thread opens
 * the database and then starts the provider. The provider's initialize callback triggers a
 * one-time purchase restore, guarded by a shared-preference flag. Purchase calls allow only one
 * open purchase, store a row, then hand off to the provider, whose callbacks update that row's
 * status.
 */
package com.b2a.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.b2a.BaseService;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.google.GoogleBillingService;
import com.b2a.billing.paypal.PayPalBillingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.MethodNotSupportedException;

/**
 * BillingService is used to provide a public point access for billing operations.
 * 
 */
public class BillingService extends BaseService {

	/**
	 * Each constant carries a fixed index that toString maps to a display name; an index matching
	 * no case would yield an empty string.
	 */
	public enum BillingServiceType {
		PAYPAL(0),
		GOOGLE(1);
		
		private int idx;
		
		private BillingServiceType(int value) {
			idx = value;
		}
		
		public int getIndex() {
			return idx;
		}
		
		@Override
		public String toString() {
			String s = "";
			switch (idx) {
			case 0: {
				s = "PayPal";
				break;
			}
			case 1: {
				s = "Google";
				break;
			}
			}
			return s;
		}
	}
	
	private static final String TAG = BillingService.class.getSimpleName();
	
    /**
     * Translates a provider's response status into the status stored for the purchase; any status
     * not listed, such as NOT_SUPPORTED, makes the lookup in onBillingResponse return null.
     */
    private static final Hashtable<ResponseStatus, Purchase.PurchaseStatus> RESPONSE_PURCHASE_STATUS_TABLE = new Hashtable<ResponseStatus, Purchase.PurchaseStatus>() {
        private static final long serialVersionUID = 1L;
        {
            put(ResponseStatus.SUCCESS, Purchase.PurchaseStatus.PURCHASED);
            put(ResponseStatus.CANCELED, Purchase.PurchaseStatus.CANCELED);
            put(ResponseStatus.ERROR, Purchase.PurchaseStatus.FAILED);
        }
    };
    
	/**
	 * Static, so all BillingService objects share the same provider singletons; each constructor
	 * re-points every provider to the newest instance.
	 */
	private static final Hashtable<BillingServiceType, IBillingService> BILLING_SERVICES = new Hashtable<BillingServiceType, IBillingService>() {
		private static final long serialVersionUID = 1L;
		{
			put(BillingServiceType.PAYPAL, PayPalBillingService.getInstance());
			put(BillingServiceType.GOOGLE, GoogleBillingService.getInstance());
		}
	};

    /**
     * Static and shared across instances; it is non-null from the moment initialization starts
     * until it fails or stopService runs.
     */
    private static Thread initTask = null;

    private PurchaseDatabase database;
    
    private IBillingService billingService;
    private IBillingObserver observer;
    private boolean databaseInitialized = false;
    private BillingServiceType billingType;
    private List<Product> products;
    
    private static final String PREFERENCE_NAME = "billing_service_prefs";
    private static final String PREFERENCE_PURCHASE_RESTORED = "puchases_restored";
    
    /**
     * Registers this object as the callback target of every provider in the table, so provider
     * results reach this instance.
     */
    public BillingService() {
    	super();
    	
    	Collection<IBillingService> services = BILLING_SERVICES.values();
    	for (IBillingService s : services) {
    		s.setCentralBillingService(this);
    	}
	}
	/**
	 * Sets billing service implementation which should be used as soon as initialize was called.
	 * 
	 * @param type
	 */
	public void setBillingServiceType(BillingServiceType type) {
		// Acts only on a real change: stopService closes the database and stops the old provider,
		// which also nulls billingService before the new provider is looked up, so re-setting the
		// same type keeps everything running.
		if (this.billingType != type) {
			this.billingType = type;
			stopService();
	    	this.billingService = BILLING_SERVICES.get(type);
		}
	}
	
	/**
	 * @return The BillingServiceType 
	 */
	public BillingServiceType getBillingServiceType() {
		return this.billingType;
	}

	/**
	 * Sets the observer which is used to notify client on assigned billing events.
	 * 
	 * @param observer
	 */
	public void setObserver(IBillingObserver observer) {
		this.observer = observer;
	}

	/**
	 * @return true if initialization has not been started yet or has failed
	 */
    public boolean needsInitialization() {
        // Also true again after stopService or after any failed initialization, since both clear
        // initTask.
        return initTask == null;
    }
    
    /**
     * @return All purchases which are purchased or saved on server
     */
    public List<Purchase> getPurchases() {
        // Keeps only PURCHASED and SAVED_ON_SERVER rows; needs the database that the
        // initialization thread creates.
        List<Purchase> purchases = new ArrayList<Purchase>();
        List<Purchase> values = database.getAllPurchases();
        for (Purchase p : values) {
            if (p.getStatus() == Purchase.PurchaseStatus.PURCHASED || p.getStatus() == Purchase.PurchaseStatus.SAVED_ON_SERVER) {
                purchases.add(p);
            }
        }
        return purchases;
    }
    
    /**
     * @return All purchased products
     */
    public List<Product> getPurchasedProducts() {
        // Flattens purchases into products: a single-item purchase adds one product, a multi-item
        // one adds all of them, and duplicates are not removed.
        List<Product> pl = new ArrayList<Product>();
        List<Purchase> purchases = database.getAllPurchases();
        for (Purchase p : purchases) {
            if (p.getStatus() == Purchase.PurchaseStatus.PURCHASED || p.getStatus() == Purchase.PurchaseStatus.SAVED_ON_SERVER) {
                if (p.isSingleItem()) {
                    pl.add(p.getProduct());
                } else {
                    pl.addAll(p.getProducts());
                }
            }
        }
        return pl;
    }
    
    /**
     * Deletes all purchases within database
     */
    public void resetPurchases() {
        database.resetPurchases();
        // Clearing the flag makes the next successful BILLING initialization restore purchases
        // again.
        setPurchasesRestored(false);
    }
    
    /**
     * @return Open purchase or null
     */
    public Purchase getOpenPurchase() {
        return database.getOpenPurchase();
    }
    
    /**
     * @return Billing service is inizialized
     */
    public boolean isInitialized() {
    	// False while no provider type has been set.
    	return billingService != null && billingService.isInitialized();
    }
    
	/**
	 * @return Database connection is available and established
	 */
	public boolean isDatabaseInitialized() {
		return this.databaseInitialized;
	}

	/**
	 * Resets open purchase
	 * 
	 * @param purchase
	 */
	public void resetOpenPurchase(Purchase purchase) {
		database.resetOpenPurchase(purchase);
	}
	
	@Override
	protected void afterInitialize(final List<Product> products) {
        this.products = products;
        
		// Runs off the calling thread. The provider gets the context before the database opens,
		// and the provider starts only after the database is ready, since its own work uses the
		// database. If no type was set, billingService is null and the first call throws; that and
		// any other Throwable, database failures included, reset initTask and reach the observer
		// as an ERROR response tagged BILLING.
		initTask = new Thread(new Runnable() {
			public void run() {
				try {
			        billingService.setContext(getContext());
			        database = new PurchaseDatabase(getContext());
			        databaseInitialized = true;
			        if (observer != null) {
			            InitializeResponse response = new InitializeResponse(ResponseStatus.SUCCESS, InitializeResponse.InitializedService.DATABASE, "Init DB success");
			            observer.onInitializeResponse(response);
			        }
			        
			        // now start initialization of billing type because its dependent to database
			        billingService.initialize();
				} catch (Throwable thr) {
					initTask = null;
					if (observer != null) {
						InitializeResponse response = new InitializeResponse(ResponseStatus.ERROR, InitializeResponse.InitializedService.BILLING, thr.toString());
						observer.onInitializeResponse(response);
					}
				}
			}
		});
        initTask.start();
	}
	
	/**
	 * This method stops billing service and closes database connection
	 */
	public void stopService() {
		// Clearing initTask makes needsInitialization report true again.
		initTask = null;
		if (database != null) {
			database.close();
	        database = null;
		}
        if (billingService != null) {
        	billingService.stop();
        	billingService = null;
        }
	}
	
	/**
	 * Not supported, always throws.
	 * 
	 * @throws MethodNotSupportedException
	 */
	public void loadProducts() throws MethodNotSupportedException {
		throw new MethodNotSupportedException("No implemented yet");
	}	
	
	/**
	 * Stores the purchase without launching any provider flow; a second write happens only when
	 * the stored status differs from the requested one.
	 */
	public Purchase addProduct(Product prod, Purchase.PurchaseStatus status) {
        Purchase purch = database.addPurchase(prod, billingService.getBillingServiceType());
        if (purch.getStatus() != status) {
            purch = database.updatePurchaseStatus(purch, status);
        }
        return purch;
	}
	
	public void purchaseProduct(Product prod, Activity activity) throws Exception {
		// Checked before adding a row, so a call made while another purchase is open throws and
		// stores nothing.
		checkOpenPurchase();
		
        Purchase p = database.addPurchase(prod, billingService.getBillingServiceType());
		purchase(p, activity);
	}
	
	public void purchaseProducts(List<Product> prods, Activity activity) throws Exception {
		checkOpenPurchase();
		
		Purchase p = database.addPurchases(prods, billingService.getBillingServiceType());
		purchase(p, activity);
	}
	/**
	 * Same as the list variant but stores an explicit price with the purchase.
	 */
	public void purchaseProducts(List<Product> prods, float price, Activity activity) throws Exception {
		checkOpenPurchase();
		
		Purchase p = database.addPurchases(prods, price, billingService.getBillingServiceType());
		purchase(p, activity);
	}
	
	private void checkOpenPurchase() throws Exception {
		Purchase purchase = database.getOpenPurchase();
        
		if (purchase != null) {
            // Only one purchase should be allowed at a time.
            throw new Exception("Not more than one purchase allowed at a time");
        }
	}
	
	/**
	 * If the provider fails synchronously, the row is marked FAILED before the exception reaches
	 * the caller.
	 */
	private void purchase(Purchase p, Activity activity) throws Exception {
		try {
			billingService.purchaseProduct(p, activity);
        } catch (Exception e) {
        	database.updatePurchaseStatus(p, Purchase.PurchaseStatus.FAILED);
            throw e;
        }
	}

	public void onInitializeResponse(InitializeResponse response) {
	    // Both ERROR and NOT_SUPPORTED reset the initialization state and close the database;
	    // every response, failed or not, is then passed to the observer.
	    if (response.getStatus() == ResponseStatus.ERROR || response.getStatus() == ResponseStatus.NOT_SUPPORTED) {
	        initTask = null;
	        databaseInitialized = false;
	        if (database != null) {
	        	database.close();
	        }
	    }
		if (observer != null) {
		    observer.onInitializeResponse(response);
		}
		// Restore runs only after the provider itself reports success and only while the restored
		// flag is unset; a provider sets the flag once its restore succeeds.
		if (response.getStatus() == ResponseStatus.SUCCESS && 
		        response.getService() == InitializeResponse.InitializedService.BILLING) {
	        if (!arePurchasesRestored()) {
	            billingService.restorePurchases(products);
	        }
		}
	}
	
	private boolean arePurchasesRestored() {
	    return getSharedPreferences().getBoolean(PREFERENCE_PURCHASE_RESTORED, false);
	}
	
	public void setPurchasesRestored(boolean success) {
	    Log.i(TAG, "Set purchase to restored: " + success);
	    SharedPreferences prefs = getSharedPreferences();
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putBoolean(PREFERENCE_PURCHASE_RESTORED, success);
	    // commit writes the flag synchronously before returning.
	    edit.commit();
	}
	
	public void consumeAllPurchases() {
	    // Only the Google provider can consume; for other types this does nothing.
	    if (billingType == BillingServiceType.GOOGLE) {
	        ((GoogleBillingService) billingService).consumeAllPurchases(products);
	    }
	}
	
    private SharedPreferences getSharedPreferences() {
        // Uses the context set by initialize, so it cannot be called before that.
        return getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
	
	public void onBillingResponse(BillingResponse response) throws Exception {
		// Updates the stored row first and notifies the observer after; for example, a CANCELED
		// response stores CANCELED.
		Purchase.PurchaseStatus status = RESPONSE_PURCHASE_STATUS_TABLE.get(response.getStatus());
        database.updatePurchaseStatus(response.getPurchase(), status);
        
		if (observer != null) {
			observer.onBillingResponse(response);
		}
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	    billingService.handleActivityResult(requestCode, resultCode, data);
	}

	public void onBillingRequestSent(Purchase purchase) throws Exception {
        // Marks the purchase REQUESTED; the Google provider calls this right after launching its
        // purchase flow.
        database.updatePurchaseStatus(purchase, Purchase.PurchaseStatus.REQUESTED);
	}
	
    public void onUndefinedError(String productId, String msg) {
		if (observer != null) {
			observer.onUndefinedError(productId, msg);
		}
    }
}
