package com.b2a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;

import com.b2a.billing.domain.Product;

import java.util.List;

/**
 * Base class for services which need the context, the Google account and the device id.
 * 
 */
public abstract class BaseService {

	private Context ctx;
	private String userId;
	private String deviceId;

	protected Context getContext() {
		return ctx;
	}

	public String getUserId() {
		return userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Initializes the service with user and device information
	 */
	public void initialize(Context ctx, List<Product> products) {
		this.ctx = ctx;
		userId = null;
		deviceId = null;

		// Only the first account of type "com.google" is used; userId stays null when the device
		// has no such account.
		Account[] accounts = AccountManager.get(ctx).getAccounts();
		for (Account acc : accounts) {
			if (acc.type.equals("com.google")) {
				userId = acc.name;
				break;
			}
		}
		
		deviceId = Settings.Secure.getString(
			ctx.getContentResolver(),
            Settings.Secure.ANDROID_ID);
	
		// Runs last, so subclasses already see the context, userId and deviceId when it is called.
		afterInitialize(products);
	}
	
	protected abstract void afterInitialize(List<Product> products);
}
