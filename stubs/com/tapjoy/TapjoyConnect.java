package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy ad network's connect call, which no registry serves: it contacts no
 * server and only logs the connect.
 */
public final class TapjoyConnect {

	private static final String TAG = "TapjoyConnect";

	private TapjoyConnect() {
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "connect: " + context.getPackageName() + ", app id " + appId);
	}
}
