/*
 * Wraps the PayPal library as one billing provider behind IBillingService, kept as a single shared
 * instance. Callers first hand it a Context and the central BillingService, then call initialize,
 * which starts the library only when a network is reported and sends the result to the central
 * service. purchaseProduct builds a payment from a Purchase and starts PayPal's checkout activity.
 * The outcome comes back through the PayPalResultDelegate callbacks, which report it against the
 * purchase that PurchaseDatabase returns as open.
 */
package com.b2a.billing.paypal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.b2a.billing.BillingResponse;
import com.b2a.billing.BillingService;
import com.b2a.billing.IBillingService;
import com.b2a.billing.InitializeResponse;
import com.b2a.billing.PurchaseDatabase;
import com.b2a.billing.ResponseStatus;
import com.b2a.billing.domain.Product;
import com.b2a.billing.domain.Purchase;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class PayPalBillingService implements IBillingService, PayPalResultDelegate,
    Serializable {
    
    private static final long serialVersionUID = 1L;
    private static final String TAG = PayPalBillingService.class
            .getSimpleName();
    
    /**
     * update the following three arguments with your own app specific data:
     */
    public static String MERCHANT_NAME = "Example Test Store";
    public static String MERCHANT_EMAIL = "seller@store.example";
    public static String APPLICATION_ID = "YOUR_PAYPAL_APP_ID";
    
    /**
     * Currency for PayPal transactions
     */
    public static final String CURRENCY = "USD";
    
    /**
     * Payment type passed to PayPal.
     */
    public static final int PAYMENT_TYPE = 0;
    
    /**
     * PayPal server environment used when initializing the library.
     */
    public static int SERVER = 0;

    /** Singleton instance */
    private static final PayPalBillingService instance = new PayPalBillingService();

    /**
     * Set only by initialize, once the library reports itself initialized; stop clears it.
     */
    private boolean initialized = false;

    /**
     * Null until initialize succeeds with a network and again after stop, so purchaseProduct needs
     * a successful initialize first.
     */
    private PayPal paypal;
    private Context ctx;
    private ConnectivityManager connectivityManager;
    private PurchaseDatabase mDb;
    private BillingService service;

    private PayPalBillingService() {

    }

    public static PayPalBillingService getInstance() {
        return instance;
    }
    
    @Override
    public void setCentralBillingService(BillingService service) {
        this.service = service;
    }

    @Override
    public void setContext(Context ctx) {
        this.ctx = ctx;
        // The database is opened here, so setContext must come before any payment callback,
        // because each callback reads the open purchase from it.
        mDb = new PurchaseDatabase(ctx);
    }

    @Override
    public BillingService.BillingServiceType getBillingServiceType() {
        return BillingService.BillingServiceType.PAYPAL;
    }

    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public void purchaseProduct(final Purchase purchase, final Activity activity) throws Exception {
        PayPalPayment payment = createPayment(purchase);
        // Registering this object as the result delegate routes the checkout outcome to
        // onPaymentSucceeded, onPaymentFailed or onPaymentCanceled instead of
        // handleActivityResult.
        Intent checkoutIntent = paypal.checkout(payment, ctx, this);
        this.ctx.startActivity(checkoutIntent);
        
    }

    @Override
    public void restorePurchases(List<Product> productsNew) {
        Log.e(TAG, "restoerPurchases() is not supported in PayPal billing provider");
    }
    
    /**
     * The ConnectivityManager is fetched on first use and cached, so ctx must already be set; any
     * non-null active network counts as connected.
     */
    private boolean isConnectedToInternet() {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
        }
        
        NetworkInfo info = this.connectivityManager.getActiveNetworkInfo();

        return info != null;
    }
    
    @Override
    public void initialize() {
        // Shutting down any earlier library instance first lets initialize be called again without
        // keeping a stale PayPal object.
        stop();
        
        //Only initialize the PayPal library when connected to the internet.
        if (isConnectedToInternet()){
            this.paypal = PayPal.initWithAppID(this.ctx, APPLICATION_ID, SERVER);
            this.paypal.setFeesPayer(0);
            this.paypal.setShippingEnabled(false);
            this.paypal.setDynamicAmountCalculationEnabled(false);
        }
         
        // Without a network paypal is still null here, so initialized becomes false and the error
        // branch runs.
        this.initialized = this.paypal != null && this.paypal.isLibraryInitialized();  
        if (this.initialized)
            this.service.onInitializeResponse(new InitializeResponse(ResponseStatus.SUCCESS, InitializeResponse.InitializedService.BILLING, "Success"));
        else {
            // Clearing the half-started library on failure leaves paypal null, so a later purchase
            // cannot use it.
            stop();
            this.service.onInitializeResponse(new InitializeResponse(ResponseStatus.ERROR, InitializeResponse.InitializedService.BILLING, 
                    "PayPal could not be initialized.\nAre you connected to the Internet?"));
        }
    }

    @Override
    public void stop() {
        this.initialized = false;
        if (this.paypal != null) {
            this.paypal.setLibraryInitialized(false);
            this.paypal.shutdown();
            this.paypal = null;
        }
    }
    
    /**
     * Expects at least one product, since the first next() call throws on an empty list; for names
     * A and B with a newline delimiter the result is "A\nB".
     */
    private static String join(Iterable<Product> products, String delimiter) {
        final Iterator<Product> iter = products.iterator();
        final StringBuffer buffer = new StringBuffer(iter.next().getName());
        while (iter.hasNext()) {
            buffer.append(delimiter).append(iter.next().getName());
        }
        return buffer.toString();
    }
    
    /**
     * For several products the memo lists each name on its own line, while the subtotal is the
     * purchase's total price.
     */
    private PayPalPayment createPayment(Purchase purchase) {
        String itemName;
        if (purchase.isSingleItem())
            itemName = purchase.getProduct().getName();
        else
            itemName = join(purchase.getProducts(), "\n");
        
        PayPalPayment payment = new PayPalPayment();
        payment.setCurrencyType(CURRENCY);
        payment.setRecipient(MERCHANT_EMAIL);
        payment.setSubtotal(new BigDecimal(purchase.getPrice()));
        payment.setPaymentType(PAYMENT_TYPE);
        payment.setMerchantName(MERCHANT_NAME);
        payment.setMemo(itemName);

        return payment;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPaymentCanceled(String paymentStatus) {
        try {
            //Report the currently open purchase as canceled.
            Purchase purchase = this.mDb.getOpenPurchase();
            if (purchase != null)
                this.service.onBillingResponse(new BillingResponse(ResponseStatus.CANCELED, paymentStatus, purchase));
        }
        catch (Throwable e) {
            this.service.onUndefinedError(null, e.getMessage());
        }
    }
    
    @Override
    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,
            String errorID, String errorMessage) {
        // Unlike the other two callbacks, this lookup sits outside the try, so only errors thrown
        // while sending the response reach onUndefinedError.
        Purchase purchase = this.mDb.getOpenPurchase();
        if (purchase != null) {
            try {
                this.service.onBillingResponse(new BillingResponse(ResponseStatus.ERROR, errorMessage, purchase));
            }
            catch (Throwable e) {
                this.service.onUndefinedError(null, e.getMessage());
            }
        }
    }

    @Override
    public void onPaymentSucceeded(String payKey, String paymentStatus) {
        try {
            //Report the currently open purchase as successful.
            Purchase purchase = this.mDb.getOpenPurchase();
        
            if (purchase != null)
                this.service.onBillingResponse(new BillingResponse(ResponseStatus.SUCCESS, "OK", purchase));
        }
        catch (Throwable e) {
            this.service.onUndefinedError(null, e.getMessage());
        }
    }
}
