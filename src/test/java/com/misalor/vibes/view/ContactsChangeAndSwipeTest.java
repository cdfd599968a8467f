/*
 * Checks, against a fake contacts provider installed before the activity starts, that the contacts
 * list follows changes to the phone's contacts. It also checks that a left swipe on a row starts
 * an SMS carrying the vibe link. While the list is paused and unfocused its adapter is null, and a
 * change made then is picked up when the list returns. Loading is asynchronous, so awaitNames
 * polls the adapter until it holds exactly the expected names in order. Swipes are built from raw
 * motion events dispatched to the ListView.
 */
package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.misalor.vibes.Await;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.FakeContactsProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3 and 5: the contacts list follows the phone's contacts, and a left swipe on a row sends
 * that contact the vibe link by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsChangeAndSwipeTest {

	private FakeContactsProvider contacts;
	private ActivityController<ContactsListActivity> controller;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		contacts = FakeContactsProvider.install();
		// Anna has a home and a mobile number. Carl has a phone row whose number is null, so he is
		// still listed but has no number to text.
		long anna = contacts.addContact("Anna Berg", "Anna", "+15550101", Phone.TYPE_HOME);
		contacts.addNumber(anna, "+15550199", Phone.TYPE_MOBILE);
		contacts.addNumber(contacts.addContact("Carl Diaz", "Carl", null, 0), null, Phone.TYPE_HOME);
		// the list in front has the window's focus, as on a phone
		controller = Robolectric.buildActivity(ContactsListActivity.class).setup().windowFocusChanged(true);
		list = (ListView) controller.get().findViewById(android.R.id.list);
		// Names must match in order, so the list is sorted by display name.
		awaitNames("Anna Berg", "Carl Diaz");
	}

	@After
	public void tearDown() {
		new BillingClient(RuntimeEnvironment.getApplication()).stopBillingService();
	}

	private void awaitNames(final String... names) throws Exception {
		Await.until(() -> {
			ListAdapter adapter = list.getAdapter();
			// A missing adapter or a wrong count means loading has not finished, and returning
			// false keeps Await polling.
			if (adapter == null || adapter.getCount() != names.length) {
				return false;
			}
			for (int i = 0; i < names.length; i++) {
				// Rows are compared by display name, not by the given name passed to addContact.
				if (!names[i].equals(((Contact) adapter.getItem(i)).getDisplayName())) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void aNewContactReloadsTheListAtOnceOrWhenTheListIsBack() throws Exception {
		contacts.addContact("Bea Cole", "Bea", "+15550102", Phone.TYPE_MOBILE);
		// The new contact appears at once while the list is resumed and focused, sorted between
		// Anna and Carl.
		awaitNames("Anna Berg", "Bea Cole", "Carl Diaz");

		// The list is paused and loses focus together. A contact added now must not show until the
		// list is back.
		controller.pause().windowFocusChanged(false);
		contacts.addContact("Dan Eck", "Dan", "+15550103", Phone.TYPE_MOBILE);
		// While the list is away the adapter is null rather than stale with three names.
		assertEquals(null, list.getAdapter());
		// Regaining focus and resuming brings the list back and reloads it with the contact added
		// in the meantime.
		controller.windowFocusChanged(true).resume();
		awaitNames("Anna Berg", "Bea Cole", "Carl Diaz", "Dan Eck");
	}

	/** Swipes the row of the given position from right to left. */
	private void swipeLeft(int position) {
		// getChildAt counts from the first visible row, so the position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The swipe runs along the vertical middle of the row.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// From x 250 to 100 the finger travels 150 pixels to the left, in steps of 50, 70 and 30.
		float[] xs = { 250, 200, 130, 100 };
		for (int i = 0; i < xs.length; i++) {
			// The first point is the down, the last is the up and the ones between are moves.
			// Events are 20 ms apart, so the swipe lasts 60 ms.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, xs[i], y, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void leftSwipeSendsTheVibeLinkToTheMobileNumberOrToastsWithoutNumber() throws Exception {
		ContactsListActivity activity = controller.get();
		// Row 0 is Anna. The SMS goes to her mobile number rather than to the home number that was
		// added first.
		swipeLeft(0);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + "+15550199", sms.getData().getScheme() + ":" + sms.getData().getSchemeSpecificPart());
		// Anna has no vibe of her own: the link names the default type and the user's default vibe
		String link = activity.getString(R.string.contact_list_sms_url, "Anna", Vibe.ItemType.DEFAULT.getId()) + "&i="
				+ DataProvider.getInstance(activity).getDefaultVibe().getId();
		// contains is used rather than equals because the body may hold text around the link. The
		// body also serves as the failure message.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(link));

		// Row 1 is Carl, whose only number is null, so no SMS starts and a toast explains why.
		swipeLeft(1);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.contact_list_swipe_no_number), ShadowToast.getTextOfLatestToast());
	}
}
