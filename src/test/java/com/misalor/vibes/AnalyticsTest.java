/*
 * Runs a contacts list screen through setup, pause and stop, then sends a text broadcast that has
 * no PDUs. It then compares the FlurryAgent log lines in order: session start with the Google API
 * key, page view, the page_view event and session end, followed by exactly one error.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.misalor.vibes.view.ContactsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the app reports to Flurry (job 18), as the FlurryAgent stand-in logs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		FakeContactsProvider.install();
	}

	@Test
	public void aScreensSessionPageViewAndEventAndAnErrorReachFlurry() {
		Robolectric.buildActivity(ContactsListActivity.class).setup().pause().stop();
		// a text whose PDUs are missing
		app.sendBroadcast(new Intent(IncomingCallReceiver.SMS_RECEIVED_ACTION).putExtra("format", "3gpp"));
		// Idling the main looper delivers the broadcast before the log is read.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> reported = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			reported.add(item.msg);
		}
		assertEquals(Arrays.asList("session start: ContactsListActivity, key " + app.getString(R.string.flurry_api_key_google),
				"page view", "event: page_view {page=ContactsListActivity}", "session end: ContactsListActivity"),
				reported.subList(0, 4));
		assertTrue(reported.get(4).startsWith("error: java.lang.NullPointerException"));
		// Five entries in all, so nothing beyond these may be reported.
		assertEquals(5, reported.size());
	}
}
