package com.misalor.vibes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The start command (see README.md): starts the app as a user does, through the launcher intent of
 * the manifest, on a phone holding a few contacts, lets the splash time pass and prints each screen
 * that the start opens, with its visible texts. Not part of the test run: run it with
 * `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		FakeContactsProvider contacts = FakeContactsProvider.install();
		contacts.addContact("Anna Berg", "Anna", "+15550101", Phone.TYPE_MOBILE);
		contacts.addContact("Carl Diaz", "Carl", "+15550102", Phone.TYPE_HOME);
		contacts.addContact("Eva Fox", "Eva", "+15550103", Phone.TYPE_MOBILE);

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = show(launch);

		int splashTime = app.getResources().getInteger(R.integer.splash_screen_time_ms);
		System.out.println("(the splash time, " + splashTime + " ms, passes)");
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		mainLooper.idleFor(Duration.ofMillis(splashTime));
		for (Intent next = waitForStart(); next != null; next = waitForStart()) {
			show(next);
		}
		if (splash.isFinishing()) {
			System.out.println("(the splash screen has closed)");
		}
	}

	/** Builds and resumes the activity that the intent names, lets its loading end and prints it. */
	private static Activity show(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("== " + type.getName());
		printTexts(activity.getWindow().getDecorView());
		return activity;
	}

	/** Waits a few seconds for the next activity that the app starts; null when none. */
	private static Intent waitForStart() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText().toString().replace("\n", "\n   "));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
