package com.misalor.vibes;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, so the app's static
 * singletons would carry an earlier test's context and database over. Each test calls reset()
 * first, which puts them back as a fresh process has them.
 */
public final class TestState {

	private TestState() {
	}

	public static void reset() {
		set("com.misalor.vibes.DataProvider", "instance", null);
		// the vibe table is filled again, without an earlier test's purchase states
		((Map<?, ?>) get("com.misalor.vibes.DataProvider", "VIBES")).clear();
		set("com.misalor.vibes.AppVersion", "instance", null);
		set("com.misalor.vibes.BillingClient", "billingService", null);
		set("com.misalor.vibes.BillingClient", "loadingDialog", null);
		set("com.misalor.vibes.BillingClient", "notSupported", false);
		set("com.misalor.vibes.IncomingCallReceiver", "ongoingCall", false);
		set("com.misalor.vibes.CustomViBePlayer", "device", null);
		set("com.misalor.vibes.view.util.UIHelperFunctions", "connectivityManager", null);
		set("com.misalor.vibes.view.SelectVibePageFragment", "fromActivityResult", false);
		set("com.b2a.billing.BillingService", "initTask", null);
		set("com.b2a.billing.google.GoogleBillingService", "instance", null);
		// the providers are kept in a static table: a fresh Google provider replaces the old one
		Map<Object, Object> services = (Map<Object, Object>) get("com.b2a.billing.BillingService", "BILLING_SERVICES");
		services.put(enumValue("com.b2a.billing.BillingService$BillingServiceType", "GOOGLE"),
				com.b2a.billing.google.GoogleBillingService.getInstance());
	}

	private static Field field(String className, String name) throws Exception {
		Field f = Class.forName(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void set(String className, String name, Object value) {
		try {
			field(className, name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + name, e);
		}
	}

	private static Object get(String className, String name) {
		try {
			return field(className, name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + name, e);
		}
	}

	private static Object enumValue(String className, String name) {
		try {
			return Enum.valueOf((Class<Enum>) Class.forName(className), name);
		} catch (Exception e) {
			throw new IllegalStateException(className, e);
		}
	}
}
