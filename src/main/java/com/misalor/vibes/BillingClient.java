/*
 * Wraps a billing service shared by the whole app. It picks PayPal or Google billing from the
 * preferred payment method, fills that library's static settings, creates one service instance
 * shared by all clients, and registers itself as the observer for the service's callbacks.
 * Initialization runs on a background thread started by initIfNecessary, and onInitializeResponse
 * forwards the results to the single listener. Purchases start in purchaseProduct, and
 * onBillingResponse decides whether the user has reached premium status, which is cached in
 * userStatus. Toasts and messages go through a handler bound to the constructing thread and
 * through a static progress dialog.
 */
package com.misalor.vibes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.b2a.billing.BillingResponse;
import com.b2a.billing.BillingService;
import com.b2a.billing.BillingService.BillingServiceType;
import com.b2a.billing.IBillingObserver;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.InitializeResponse.InitializedService;
import com.b2a.billing.ProductResponse;
import com.b2a.billing.ResponseStatus;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.b2a.billing.domain.Purchase.PurchaseStatus;
import com.b2a.billing.google.GoogleBillingService;
import com.b2a.billing.paypal.PayPalBillingService;
import com.misalor.vibes.Config.Release;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.domain.Vibe.ItemType;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BillingClient implements IBillingObserver {

	private static final String TAG = BillingClient.class.getSimpleName();
	/**
	 * Static, so every client instance shares one service. It is created under the class lock in
	 * initializeBillingService and set back to null by stopBillingService.
	 */
	private static BillingService billingService = null;
	private static Dialog loadingDialog = null;
	private Context ctx;
	private static final int MIN_PRODUCTS_FOR_PREMIUM = 2;
	/**
	 * Stays UNKNOWN until isPremiumUser or checkIfPremiumUser resolves it; after that this
	 * instance keeps the value.
	 */
	private UserStatus userStatus = UserStatus.UNKNOWN;
	private IBillingClientListener listener;
	private DataProvider dataProvider;
	/**
	 * Static. It is set only when billing reports NOT_SUPPORTED in a GOOGLE_MARKET release, and
	 * nothing here clears it, so checkBillingServerInitialisation returns false from then on.
	 */
	private static boolean notSupported = false;
	private boolean showInitError = false;
	
	private Handler handler;

	public BillingClient(Context c) {
		ctx = c;
		// new Handler() binds to the looper of the constructing thread, so the client must be
		// built on a thread that has a looper. Every posted toast and message runs on that thread.
		handler = new Handler();
		dataProvider = DataProvider.getInstance(ctx);
	}

	/**
	 * Stores the listener, then on a new thread either starts initialization or reports states
	 * already reached by calling onDatabaseReady and/or onInitialized, so those callbacks run on
	 * that background thread. Without an internet connection initialization is skipped, and only
	 * states already reached are reported.
	 */
	public void initIfNecessary(IBillingClientListener l) {
		listener = l;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					setBillingObserver(BillingClient.this);

					if (needsInitialization() && UIHelperFunctions.isConnectedToInternet(ctx)) {
						initializeBillingService();
					} else {
						// call the listener
						if(isDatabaseInitialized() && listener != null) {
							listener.onDatabaseReady();
						}
						if (isInitialized() && listener != null) {
							listener.onInitialized();
						}
					}
					// Called again because initializeBillingService may have just created the
					// service, which did not exist at the first call.
					setBillingObserver(BillingClient.this);
				}catch (Throwable thr) {
					UIHelperFunctions.logException(thr, TAG);
				}
			}
		}).start();
	}

	private void showPremiumMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				UIHelperFunctions.showPremiumUnlockMessage(ctx);
			}
		});
	}

	private void initializeBillingService() {
		// init the billing service
		BillingServiceType bType = dataProvider.getPreferedPaymentMethod();
		Log.v("ViBe", "bType is " + bType);
		// for Paypal
		if (bType == BillingServiceType.PAYPAL) {
			// sandbox credentials in test releases
			String[] paypalInfo;
			// The credential array is read by position: name, email, application id, then an
			// integer server value. A non-numeric fourth entry makes parseInt throw.
			if (Config.RELEASE == Release.TEST) {
				paypalInfo = ctx.getResources().getStringArray(R.array.paypal_credentials_sandbox);
			} else {
				paypalInfo = ctx.getResources().getStringArray(R.array.paypal_credentials_prod);
			}
			PayPalBillingService.MERCHANT_NAME = paypalInfo[0];
			PayPalBillingService.MERCHANT_EMAIL = paypalInfo[1];
			PayPalBillingService.APPLICATION_ID = paypalInfo[2];
			PayPalBillingService.SERVER = Integer.parseInt(paypalInfo[3]);
		} else if (bType == BillingServiceType.GOOGLE) {
			// for google
			GoogleBillingService.PUBLIC_KEY = ctx.getString(R.string.billing_google_key);
			Log.v("ViBe", "Config.RELEASE "+Config.RELEASE);
			if (Config.RELEASE == Release.TEST) {
				GoogleBillingService.TEST_PURCHASE_ID = "android.test.purchased";
			}
		}

		// The class lock stops concurrent callers from creating two services. If a service already
		// exists, the statics above are still overwritten, but the existing service is not
		// rebuilt.
		synchronized (BillingClient.class) {
			if (billingService == null) {
				billingService = new BillingService();
				billingService.setBillingServiceType(bType);
				billingService.initialize(ctx, dataProvider.getPremiumProducts());
			}
		}

	}

	/**
	 * Any open purchase is reset first so it is not left pending. The service is then stopped and
	 * built again from the current preferred method.
	 */
	private void resetBillingService() {
		if (billingService != null) {
			// check if there is an open purchase
			Purchase purch = billingService.getOpenPurchase();
			if (purch != null) {
				billingService.resetOpenPurchase(purch);
			}
		}

		stopBillingService();
		initializeBillingService();
	}

	private boolean isInitialized() {
		return billingService != null && billingService.isInitialized();
	}

	public boolean isDatabaseInitialized() {
		return billingService != null && billingService.isDatabaseInitialized();
	}

	/**
	 * True when no service exists yet, or when the existing one reports that it still needs setup.
	 */
	private boolean needsInitialization() {
		return billingService == null || billingService.needsInitialization();
	}

	private void setBillingObserver(IBillingObserver observer) {
		if (billingService != null) {
			billingService.setObserver(observer);
		}
	}

	public void stopBillingService() {
		dismissLoadingDialog();
		if (billingService != null) {
			billingService.stopService();
			billingService = null;
		}
	}

	public void setShowInitError(boolean show) {
		this.showInitError = show;
	}

	public boolean isShowInitError() {
		return this.showInitError;
	}

	/**
	 * Shows the progress dialog first. If starting the purchase throws, handlePurchaseException
	 * hides the dialog, shows a toast and rebuilds the service. A successful start reports back
	 * later through onBillingResponse.
	 */
	public void purchaseProduct(Product prod, Activity activity) {
		try {
			showLoadingDialog();
			setBillingObserver(BillingClient.this);
			billingService.purchaseProduct(prod, activity);
		} catch (Exception e) {
			handlePurchaseException(e);
		}
	}

	/**
	 * Passes the activity result to the service so it can complete a purchase begun by
	 * purchaseProduct.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		billingService.handleActivityResult(requestCode, resultCode, data);
	}
	
	private void handlePurchaseException(Exception exp) {
		dismissLoadingDialog();
		Log.e(TAG, "Could not start purchase process", exp);
		// reset the billing class
		String msg = String.format(ctx.getString(R.string.billing_start_purchase_fail), dataProvider.getPreferedPaymentMethod().toString());
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		resetBillingService();
	}

	/**
	 * Does nothing for premium users. Otherwise it starts the premium purchase and logs a Flurry
	 * event with the clicked pattern and the button name.
	 */
	public void purchasePremium(final String clickedVibe, Activity activity) {
		if (!isPremiumUser()) {
			purchaseProduct(getPremiumProduct(), activity);

			// flurry event
			FlurryAgent.onEvent("purchase_dialog_click", new HashMap<String, String>() {
				private static final long serialVersionUID = 1L;
				{
					put("vibePattern", clickedVibe);
					put("button", "premium");
				}
			});
		}
	}

	// get the premium product
	private Product getPremiumProduct() {
		// define if it is the low price
		// if single vibes are already bought
		return dataProvider.getPremiumProduct(getPurchasedProducts().size() > 0);
	}

	// get all premium vibes except the ones already purchased
	public List<Vibe> getUnpurchasedPremiumVibes() {
		// Keyed by vibe id, so removing the purchased product ids below drops those vibes.
		// Hashtable rejects null keys and values, and the returned list has no defined order.
		Hashtable<String, Vibe> premVibes = new Hashtable<String, Vibe>();
		// add all premium vibes
		for (Vibe v : dataProvider.getVibes().values()) {
			if (v.getType() == ItemType.PREMIUM) {
				premVibes.put(v.getId(), v);
			}
		}
		// remove all already purchased vibes
		List<Product> purch = getPurchasedProducts();
		for (Product p : purch) {
			premVibes.remove(p.getId());
		}
		// return the list
		return new ArrayList<Vibe>(premVibes.values());
	}

	public List<Purchase> getPurchases() {
		return billingService.getPurchases();
	}

	/**
	 * Returns new Product objects whose ids end with "_managed". For example, a purchased "abc"
	 * comes back as "abc_managed" with the same name, description and price, while "abc_managed"
	 * is returned unchanged.
	 */
	public List<Product> getPurchasedProducts() {
		List<Product> prods = billingService.getPurchasedProducts();
		List<Product> managedProds = new Vector<Product>();
		for (Product p : prods) {
			// add the product to the purchased product list
			if (!p.getId().endsWith("_managed")) {
				// rebuild the product with the managed id suffix
				p = new Product(p.getId() + "_managed", p.getName(), p.getDescription(), p.getPrice());
			}
			managedProds.add(p);
		}
		return managedProds;
	}

	/**
	 * The user is premium once at least MIN_PRODUCTS_FOR_PREMIUM (2) products are purchased, and a
	 * zero-price premium product is then recorded as purchased. Example: 3 purchases give PREMIUM
	 * and show the message; 5 or more give PREMIUM without the message; 1 gives NOT_PREMIUM.
	 */
	public boolean checkIfPremiumUser() {
		boolean result = false;
		int purchCount = getPurchasedProducts().size();
		if (purchCount >= MIN_PRODUCTS_FOR_PREMIUM) {
			// this is a premium user
			// insert the premium product in the database if necessary
			insertPremiumProduct();
			userStatus = UserStatus.PREMIUM;
			if(purchCount < 5) {
				// show a message
				showPremiumMessage();
			}
			result = true;

		} else {
			userStatus = UserStatus.NOT_PREMIUM;
		}
		return result;
	}

	/**
	 * Takes the regular-price premium product (flag false) and records it as purchased at price 0.
	 */
	private void insertPremiumProduct() {
		Product prem = dataProvider.getPremiumProduct(false);
		// update the price
		Product prem1 = new Product(prem.getId(), prem.getName(), prem.getDescription(), 0);
		billingService.addProduct(prem1, PurchaseStatus.PURCHASED);
	}

	/**
	 * Resolves only once the service is initialized; before that the status stays UNKNOWN, the
	 * method returns false, and the next call tries again. It counts the service's raw product
	 * list, not the suffixed one. Example: a single purchase whose id matches either premium id
	 * gives PREMIUM, and a single other purchase gives NOT_PREMIUM.
	 */
	public boolean isPremiumUser() {
		if (userStatus == UserStatus.UNKNOWN) {
			// user status not identified yet
			if (isInitialized()) {
				// database is initialized
				List<Product> prods = billingService.getPurchasedProducts();
				// detect if the user has enough vibes
				// purchased to qualify as pro
				if (prods.size() >= MIN_PRODUCTS_FOR_PREMIUM) {
					userStatus = UserStatus.PREMIUM;
				} else if (prods.size() == 1) {
					// this could be a buy to get premium user
					Product p = prods.get(0);
					if (DataProvider.PREMIUM_PRODUCT.getId().equals(p.getId()) || DataProvider.PREMIUM_PRODUCT_LOW_PRICE.getId().equals(p.getId())) {
						// user bought the premium purchase
						userStatus = UserStatus.PREMIUM;
					}
				}

				if (userStatus != UserStatus.PREMIUM) {
					userStatus = UserStatus.NOT_PREMIUM;
				}
			}
		}
		return userStatus == UserStatus.PREMIUM;
	}

	/**
	 * Returns true only when the service is fully initialized; every other case shows a toast.
	 * When initialization is needed and a connection exists, it also starts initialization on the
	 * calling thread. The toasts are shown directly, not posted, so this belongs on the UI thread.
	 */
	public boolean checkBillingServerInitialisation() {
		boolean result = false;
		if (notSupported) {
			Log.e(TAG, "Billing is not supported");
			if (this.showInitError) {
				Toast.makeText(ctx, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
			}
		} else if (needsInitialization()) {
			// check if we are connected to the internet
			if (UIHelperFunctions.isConnectedToInternet(ctx)) {
				String msg = String.format(ctx.getString(R.string.billing_init_paypal), dataProvider.getPreferedPaymentMethod().toString());
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				initializeBillingService();
				setBillingObserver(BillingClient.this);
			} else {
				Toast.makeText(ctx, ctx.getString(R.string.billing_no_con), Toast.LENGTH_SHORT).show();
			}
		} else if (!isInitialized()) {
			String msg = String.format(ctx.getString(R.string.billing_paypal_not_yet_init), dataProvider.getPreferedPaymentMethod().toString());
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} else {
			// fully initialized
			result = true;
		}
		return result;
	}

	/**
	 * Dismisses any earlier dialog, then puts a new indeterminate one in the static reference.
	 */
	private void showLoadingDialog() {
		if (loadingDialog != null) {
			dismissLoadingDialog();
		}
		loadingDialog = ProgressDialog.show(ctx, ctx.getString(R.string.billing_purchase_dialog_title), ctx.getString(R.string.billing_purchase_dialog_text), true);
	}

	public void dismissLoadingDialog() {
		// A dialog that is no longer showing keeps its reference until showLoadingDialog replaces
		// it.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * On SUCCESS the listener is called only when the service no longer needs initialization. A
	 * DATABASE response goes to onDatabaseReady, and any other service goes to onInitialized.
	 * ERROR stops and clears the shared service, and the optional toast is posted to the handler's
	 * thread. NOT_SUPPORTED either disables billing for market releases or switches the same
	 * service to PayPal and initializes it again.
	 */
	@Override
	public void onInitializeResponse(InitializeResponse response) {
		try {
			Log.i(TAG, "BillingService initialize response: " + response.getMsg());
			switch (response.getStatus()) {
			case SUCCESS:
				// call all listeners
				if (!needsInitialization()) {
					if (response.getService() == InitializedService.DATABASE) {
						// the database has been initialized
						if (listener != null) {
							listener.onDatabaseReady();
						}
					} else {
						// the billing service has been initialized
						if (listener != null) {
							listener.onInitialized();
						}
					}
				}
				break;
			case ERROR:
				String msg = "Init error: " + response.getMsg();
				Log.e(TAG, msg);
				UIHelperFunctions.logException(response.getMsg(), TAG);
				stopBillingService();
				if (this.showInitError) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(ctx, ctx.getString(R.string.billing_init_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			case NOT_SUPPORTED:
				if (Config.RELEASE == Release.GOOGLE_MARKET) {
					// we dont want this RELEASE to be
					// using paypal!
					notSupported = true;
				} else {
					billingService.setBillingServiceType(BillingServiceType.PAYPAL);
					billingService.initialize(ctx, dataProvider.getPremiumProducts());
				}
				break;
			}
		} catch (Throwable thr) {
			Log.e(TAG, thr.getMessage(), thr);
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	@Override
	public void onProductResponse(ProductResponse response) {
		// nothing to do
	}

	/**
	 * Dismisses the dialog for every status. On success, a premium product id or a count of at
	 * least MIN_PRODUCTS_FOR_PREMIUM purchases sets PREMIUM and caches it in the data provider;
	 * the listener and the sound follow for every success. ERROR logs to Flurry and posts a toast,
	 * and any other status only closes the dialog.
	 */
	@Override
	public void onBillingResponse(BillingResponse response) {
		dismissLoadingDialog();
		Log.i(TAG, "Billing response: " + response.getStatus().toString());

		if (response.getStatus() == ResponseStatus.SUCCESS) {
			Purchase purch = response.getPurchase();
			// check if a premium purchase has been made
			if (purch.getProduct().getId().equals(DataProvider.PREMIUM_PRODUCT.getId()) || purch.getProduct().getId().equals(DataProvider.PREMIUM_PRODUCT_LOW_PRICE.getId())) {
				// premium purchased
				showPremiumMessage();
				userStatus = UserStatus.PREMIUM;
				dataProvider.setCacheIsPremiumUser(true);
			} else {
				// check if user has premium status now
				if (billingService.getPurchasedProducts().size() >= MIN_PRODUCTS_FOR_PREMIUM) {
					// user is premium as enough products bought
					insertPremiumProduct();
					showPremiumMessage();
					userStatus = UserStatus.PREMIUM;
					dataProvider.setCacheIsPremiumUser(true);
				}
			}
			if (listener != null) {
				listener.onBillingSuccess(purch);
			}
			UIHelperFunctions.playSound(ctx, R.raw.cash_register);
		} else if (response.getStatus() == ResponseStatus.ERROR) {
			// log the error message
			String msg = response.getMsg();
			logBillingError(msg);
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ctx, ctx.getString(R.string.billing_internal_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onUndefinedError(String productId, final String msg) {
		try {
			dismissLoadingDialog();
			// log the message
			String m = "Undefined billing error: " + msg + " for product " + productId;
			Toast.makeText(ctx, ctx.getString(R.string.billing_internal_error), Toast.LENGTH_SHORT).show();
			logBillingError(m);
		} catch (Throwable e) {
		}
	}

	private void logBillingError(final String msg) {
		Log.e(TAG, "Purchase error: " + msg);
		FlurryAgent.onEvent("purchase_error", new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;
			{
				put("msg", msg);
			}
		});
	}

	public void consumeAllPurchases() {
		billingService.consumeAllPurchases();
	}

	/**
	 * UNKNOWN means the status has not yet been worked out from the service's purchases.
	 */
	private enum UserStatus {
		UNKNOWN, PREMIUM, NOT_PREMIUM
	};

	/**
	 * These callbacks can run on the background thread started by initIfNecessary, or on whichever
	 * thread the billing service uses to deliver its responses.
	 */
	public static interface IBillingClientListener {
		public void onInitialized();

		public void onDatabaseReady();

		public void onBillingSuccess(Purchase purch);
	}
}
