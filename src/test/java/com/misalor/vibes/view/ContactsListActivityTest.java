/*
 * Tests how ContactsListActivity loads contacts, filters them, shows start-up notes and assigns
 * vibes. It uses a fake contacts provider and replaces AsyncTask's executor with a paused one, so
 * background loading happens only when finishBackgroundWork runs it. open builds the activity with
 * window focus, then runs pending tasks and the main looper, which leaves a loaded list. Rows are
 * read by asking the adapter for fresh views. The last test hands contacts to a real
 * SelectVibeActivity through the list's static selectedContacts and feeds that screen's result
 * back to the list.
 */
package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.misalor.vibes.AppVersion;
import com.misalor.vibes.Await;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.FakeContactsProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

	/** Holds the app's AsyncTasks until a test runs them. */
	private final PausedExecutorService background = new PausedExecutorService();
	private FakeContactsProvider phone;

	@Before
	public void setUp() {
		TestState.reset();
		// The override is installed before any activity exists, so the first load already queues
		// on the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		phone = FakeContactsProvider.install();
	}

	/** Runs the app's pending background tasks and what they post back. */
	private void finishBackgroundWork() {
		background.runAll();
		// Tasks post their results to the main thread, so the looper is idled after them to apply
		// those results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The contacts list as the splash opens it, in the phone's focus, once its contacts are loaded. */
	private ContactsListActivity open() {
		// Running the background work after setup lets the load queued during start-up finish
		// before the list is returned.
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class).setup().windowFocusChanged(true).get();
		finishBackgroundWork();
		return list;
	}

	private static View row(ContactsListActivity list, int position) {
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// getView with no convertView inflates a fresh row, so the check does not depend on the
		// ListView having laid out its children.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheContactsWithANumberSortedWithTheirVibe() {
		// Bob has a mobile number and anna a home number. Carl has none and must not be listed.
		long bob = phone.addContact("Bob", "Bob", "+15550101", Phone.TYPE_MOBILE);
		phone.addContact("anna", "anna", "+15550102", Phone.TYPE_HOME);
		phone.addContact("Carl", "Carl", null, 0);
		// Bob's stored vibe is the id bee, which his row shows by its display name Bee.
		DataProvider.getInstance(RuntimeEnvironment.getApplication()).saveContactVibe(bob, "bee");
		ContactsListActivity list = open();

		// There are two rows because Carl has no number and is left out.
		assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
		// Sorting ignores case, so lowercase anna comes before Bob.
		assertEquals("anna", text(row(list, 0), R.id.contact_name));
		// A contact without a vibe of their own has the vibe label hidden.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.contact_vibe).getVisibility());
		View bobRow = row(list, 1);
		assertEquals("Bob", text(bobRow, R.id.contact_name));
		assertEquals("Bee", text(bobRow, R.id.contact_vibe));
		// Bob's status icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.ic_vibrate, shadowOf(((ImageView) bobRow.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void showsProgressThenTheEmptyTextWhenNoContactHasANumber() {
		phone.addContact("Carl", "Carl", null, 0);
		// The activity is built without finishBackgroundWork, so the load is still queued and
		// progress is showing.
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.contacts_progress).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.contacts_empty).getVisibility());
		finishBackgroundWork();
		assertEquals(View.GONE, list.findViewById(R.id.contacts_progress).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.contacts_empty).getVisibility());
		// When no contact has a number, the list itself is hidden and the empty text shows
		// instead.
		assertEquals(View.GONE, list.findViewById(android.R.id.list).getVisibility());
	}

	@Test
	public void filtersByNameFromTheSearchItem() throws Exception {
		phone.addContact("anna", "anna", "+15550102", Phone.TYPE_HOME);
		phone.addContact("Bob", "Bob", "+15550101", Phone.TYPE_MOBILE);
		ContactsListActivity list = open();
		shadowOf(list).clickMenuItem(R.id.action_search);
		EditText filter = (EditText) list.findViewById(R.id.filter_contacts_text);
		assertEquals(View.VISIBLE, filter.getVisibility());
		// Upper-case BO matches Bob, so the filter ignores case.
		filter.setText("BO");
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// Filtering is asynchronous, so the count is polled until only one row remains.
		Await.until(() -> listView.getAdapter().getCount() == 1);
		assertEquals("Bob", text(row(list, 0), R.id.contact_name));
	}

	@Test
	public void showsTheStartUpNoteThatTheStartCountCallsFor() {
		phone.addContact("anna", "anna", "+15550102", Phone.TYPE_HOME);
		AppVersion appVersion = AppVersion.getInstance(RuntimeEnvironment.getApplication());
		// With one counted start, the list opens the instructions screen.
		appVersion.incrementAppStartCount();
		ContactsListActivity list = open();
		assertEquals(InstructionsScreen.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		appVersion.incrementAppStartCount();
		open();
		// The second start shows a custom toast with the contact-list message instead.
		assertTrue(ShadowToast.showedCustomToast(list.getString(R.string.contact_list_message), R.id.toast_text));

		// Raises the count to contact_tip_show_after_x_times, read from resources. With a value of
		// 5, for example, the count goes from 2 to 5 in three increments.
		while (appVersion.getAppStartCount() < list.getResources().getInteger(R.integer.contact_tip_show_after_x_times)) {
			appVersion.incrementAppStartCount();
		}
		open();
		// The multi-select tip appears as a popup after a delay, so the looper is run 500 ms ahead
		// before looking for it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(list.getString(R.string.contact_mult_select_tip), text(tip.getContentView(), R.id.toast_text));
	}

	@Test
	public void aTapOrLongPressedContactsGetTheVibeChosenForThem() {
		long anna = phone.addContact("anna", "anna", "+15550102", Phone.TYPE_HOME);
		long bob = phone.addContact("Bob", "Bob", "+15550101", Phone.TYPE_MOBILE);
		ContactsListActivity list = open();
		ListView listView = (ListView) list.findViewById(android.R.id.list);

		// a tap with nothing selected opens the vibe screen for that contact
		listView.performItemClick(row(list, 1), 1, bob);
		// The tapped contact becomes the only entry in the static selectedContacts, which the vibe
		// screen reads.
		Intent tapped = shadowOf(list).getNextStartedActivity();
		assertEquals(SelectVibeActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(1, ContactsListActivity.selectedContacts.size());
		assertEquals(bob, ContactsListActivity.selectedContacts.get(0).getId());
		// Cancelling the vibe screen returns the list to its normal state before the multi-select
		// part.
		shadowOf(list).receiveResult(tapped, Activity.RESULT_CANCELED, null);

		// long presses select several; OK opens the vibe screen for all of them
		AdapterView.OnItemLongClickListener longPress = listView.getOnItemLongClickListener();
		// The long-click listener is called directly, so each contact is selected without a timed
		// press.
		longPress.onItemLongClick(listView, row(list, 0), 0, anna);
		longPress.onItemLongClick(listView, row(list, 1), 1, bob);
		View ok = list.findViewById(R.id.ok_button);
		// The OK button shows only after a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		Intent picked = shadowOf(list).getNextStartedActivity();
		// selectedContacts holds just the two long-pressed contacts, so Bob's earlier tap did not
		// leave a duplicate entry.
		assertEquals(2, ContactsListActivity.selectedContacts.size());

		// The vibe screen is built from the intent the list started, and it reads the same static
		// selectedContacts.
		SelectVibeActivity vibeScreen = Robolectric.buildActivity(SelectVibeActivity.class, picked).setup().get();
		// Long-pressing the bee tile saves it for every selected contact. The save waits on the
		// paused executor, hence finishBackgroundWork.
		SelectVibeActivityTest.tagged(vibeScreen.findViewById(R.id.pager), "bee", 0).performLongClick();
		finishBackgroundWork();
		// The vibe screen's own result code and intent are passed back to the list as the result
		// of its request.
		shadowOf(list).receiveResult(picked, shadowOf(vibeScreen).getResultCode(), shadowOf(vibeScreen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt reads the laid-out rows, which show the new vibe once the result has been
		// handled.
		assertEquals("Bee", text(listView.getChildAt(0), R.id.contact_vibe));
		assertEquals("Bee", text(listView.getChildAt(1), R.id.contact_vibe));
	}
}
