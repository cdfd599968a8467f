/*
 * Exercises the rating dialog that SelectVibeActivity shows on a repeating count of starts, taking
 * the interval from a resource so the tests follow it. Each test starts the activity once, then
 * cycles it through pause, stop, start and resume to add further starts. It walks the dialog's
 * buttons to the store page, a feedback mail or a never-ask-again choice. After each path, another
 * full interval of starts must show nothing, and the billing service is stopped after every test.
 */
package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.misalor.vibes.BillingClient;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 13: the vibe screen asks for a rating after every app_rater_show_every_x_times starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	private ActivityController<SelectVibeActivity> controller;
	private SelectVibeActivity activity;
	private int showEvery;

	@Before
	public void setUp() {
		TestState.reset();
		controller = Robolectric.buildActivity(SelectVibeActivity.class).setup();
		activity = controller.get();
		// The interval comes from resources rather than a constant, so changing the resource keeps
		// the counts in these tests right.
		showEvery = activity.getResources().getInteger(R.integer.app_rater_show_every_x_times);
	}

	@After
	public void tearDown() {
		new BillingClient(RuntimeEnvironment.getApplication()).stopBillingService();
	}

	/** Opens the vibe screen again the given number of times; returns the rater it shows, or null. */
	private AppRater reopen(int times) {
		// Remembering the latest dialog before the restarts separates a rater left over from
		// earlier from a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		for (int i = 0; i < times; i++) {
			// Each pause, stop, start and resume cycle counts as one more start of the screen.
			controller.pause().stop().start().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		// Returns a dialog only if it appeared during these restarts, is an AppRater and is still
		// showing. Anything else gives null.
		return latest != before && latest instanceof AppRater && latest.isShowing() ? (AppRater) latest : null;
	}

	private static AppRater click(AppRater rater, int button) {
		rater.findViewById(button).performClick();
		// Every button is expected to close the rater it sits on.
		assertFalse(rater.isShowing());
		Dialog next = ShadowDialog.getLatestDialog();
		// A newer dialog that is showing is the next step of the rater flow. Null means the flow
		// has ended.
		return next != rater && next.isShowing() ? (AppRater) next : null;
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void loveLeadsToTheStoreAndStopsAsking() {
		// the first start was setUp's
		assertEquals(null, reopen(showEvery - 2));
		// setUp's start plus showEvery - 2 restarts makes this restart start number showEvery.
		// With an interval of 5, for example, the rater appears on the fifth start and not on the
		// fourth.
		AppRater rater = reopen(1);
		assertEquals(activity.getString(R.string.app_rater_message_we_love),
				((TextView) rater.findViewById(R.id.app_rater_message_text)).getText().toString());

		// Positive on the first rater leads to a second rater asking for a rating. Its positive
		// button ends the flow and opens the store link.
		AppRater rate = click(rater, R.id.positive_button);
		assertEquals(null, click(rate, R.id.positive_button));
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.market_url_google), store.getDataString());
		// After rating, a whole further interval of starts shows no rater.
		assertEquals(null, reopen(showEvery));
	}

	@Test
	public void noLoveOffersFeedbackByMail() {
		// showEvery - 1 restarts plus setUp's start reach the showing start in one call. Negative
		// there leads to a feedback rater.
		AppRater feedback = click(reopen(showEvery - 1), R.id.negative_button);
		assertEquals(null, click(feedback, R.id.positive_button));
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The scheme-specific part of the mailto URI is the support address itself.
		assertEquals(activity.getString(R.string.b2a_support_mail), mail.getData().getSchemeSpecificPart());
		assertEquals(activity.getString(R.string.b2a_support_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(null, reopen(showEvery));
	}

	@Test
	public void dontShowAgainStopsAsking() {
		// The second negative button closes the flow without any follow-up dialog.
		assertEquals(null, click(reopen(showEvery - 1), R.id.negative_button2));
		assertEquals(null, reopen(showEvery));
		// Neither the store nor a mail app was started on this path.
		assertTrue(started() == null);
	}
}
