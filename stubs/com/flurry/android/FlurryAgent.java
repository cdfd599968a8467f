package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, whose served releases lack these calls: it sends
 * nothing and only logs the sessions, page views, events and errors it is given.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName() + ", key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.i(TAG, "page view");
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "event: " + event + " " + parameters);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		onEvent(event, parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "error: " + errorId + " (" + errorClass + ")\n" + message);
	}
}
