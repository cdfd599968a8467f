/*
 * Tests SelectVibeActivity as the contacts list opens it, by filling the list's static
 * selectedContacts before the screen is built. Tiles are found by walking the view tree for a view
 * whose tag is the Vibe with a given id, optionally narrowed to a button id, and the contacts list
 * test uses the same helper. The tests cover the title, the expander and the grouping of tiles,
 * and saving a long-pressed vibe for all selected contacts. They also cover the custom tab, a
 * newly recorded vibe, and renaming and deleting a custom vibe together with its assignments.
 */
package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.misalor.vibes.Await;
import com.misalor.vibes.CustomViBeRecorder.RecordElement;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectVibeActivityTest {

	private DataProvider dataProvider;

	@Before
	public void setUp() {
		TestState.reset();
		// Data is stored through this provider before a screen opens and checked through it
		// afterwards.
		dataProvider = DataProvider.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The vibe screen for the contacts that the contacts list hands on. */
	private static SelectVibeActivity open(Contact... contacts) {
		// The list is cleared first because selectedContacts is static and would otherwise carry
		// contacts over from an earlier test.
		ContactsListActivity.selectedContacts.clear();
		ContactsListActivity.selectedContacts.addAll(Arrays.asList(contacts));
		return Robolectric.buildActivity(SelectVibeActivity.class).setup().get();
	}

	/**
	 * The first view under root that is tagged with the vibe and has the given id (any id for 0):
	 * the vibe's tile, or a button on it.
	 */
	public static View tagged(View root, String vibeId, int id) {
		// Matching goes by the vibe's id rather than by the tag object. A tile and its buttons can
		// carry the same Vibe, so id 0 returns the first one met, which is the outermost.
		if (root.getTag() instanceof Vibe && ((Vibe) root.getTag()).getId().equals(vibeId) && (id == 0 || root.getId() == id)) {
			return root;
		}
		// The search goes depth-first through the children in order, and a view that is not a
		// group ends the search at once.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = tagged(((ViewGroup) root).getChildAt(i), vibeId, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void showsGroupedTilesAndSavesALongPressedVibeForEveryContact() throws Exception {
		Contact anna = new Contact(1, "Anna"), bob = new Contact(2, "Bob");
		SelectVibeActivity activity = open(anna, bob);
		// Two contacts give the multiple-contacts title with a count of 2.
		assertEquals(activity.getString(R.string.sel_vib_act_title_multiple, activity.getString(R.string.app_name), 2),
				activity.getSupportActionBar().getTitle());
		// the expander shows and hides the names of the contacts
		View names = activity.findViewById(R.id.title_expandable);
		assertEquals(View.GONE, names.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.action_expander);
		assertEquals(View.VISIBLE, names.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.action_expander);
		assertEquals(View.GONE, names.getVisibility());
		// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
		// position 0 is the normal tab.
		View normalTab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		ViewGroup groups = (ViewGroup) normalTab.findViewById(R.id.vibes_select_groups_list);
		// The normal tab holds three groups: bee in the first, weapon_managed in the second and
		// the default vibe in the third.
		assertEquals(3, groups.getChildCount());
		// a tile claims its own width in pixels
		View bee = tagged(groups.getChildAt(0), "bee", 0);
		// The width set in pixels on the layout params equals the measured width.
		assertEquals(bee.getWidth(), bee.getLayoutParams().width);
		assertNotNull(tagged(groups.getChildAt(1), "weapon_managed", 0));
		assertNotNull(tagged(groups.getChildAt(2), DataProvider.DEFAULT_VIBE, 0));

		// The off vibe is searched for across the whole tab. A long press saves it for both
		// contacts and closes the screen.
		tagged(normalTab, DataProvider.VIBE_OFF, 0).performLongClick();
		// Saving finishes asynchronously, so the test polls until the activity is finishing.
		Await.until(activity::isFinishing);
		// getContactVibe for the pair returns the vibe that both of them share.
		assertEquals(DataProvider.VIBE_OFF, dataProvider.getContactVibe(Arrays.asList(anna, bob)).getId());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The toast names the saved vibe and the number of contacts.
		assertEquals(activity.getString(R.string.sel_vib_act_saved_multiple, activity.getString(R.string.vibe_name_off), 2),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensOnTheCustomTabForAContactWithACustomVibeAndShowsANewlyRecordedOne() throws Exception {
		Vibe mine = dataProvider.saveCustomVibe("Mine", new ArrayList<RecordElement>());
		// Anna's id 1 is given the custom vibe, so the screen opens on tab 1 with that vibe's
		// check mark shown.
		dataProvider.saveContactVibe(1, mine.getId());
		SelectVibeActivity activity = open(new Contact(1, "Anna"));
		assertEquals(activity.getString(R.string.sel_vib_act_title, activity.getString(R.string.app_name), "Anna"),
				activity.getSupportActionBar().getTitle());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tagged(pager, mine.getId(), 0).findViewById(R.id.check).getVisibility());

		// the recorder, started from this tab, saved a vibe and returns its id
		Vibe recorded = dataProvider.saveCustomVibe("Recorded", new ArrayList<RecordElement>());
		// The result is delivered under request code 10 with the recorded vibe's id, and the tab
		// then adds the recorded tile.
		shadowOf(activity).callOnActivityResult(10, Activity.RESULT_OK,
				new Intent().putExtra(CustomViBeRecorderActivity.EXTRA_VIBE_ID, recorded.getId()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(tagged(pager, recorded.getId(), 0));
	}

	@Test
	public void renamesACustomVibeAndDeletesItWithItsAssignments() throws Exception {
		Vibe mine = dataProvider.saveCustomVibe("Mine", new ArrayList<RecordElement>());
		dataProvider.saveCustomVibe("Other", new ArrayList<RecordElement>());
		// Two other contacts use Mine, so deleting it warns about two assignments. Carl, the
		// contact the screen is open for, has none.
		dataProvider.saveContactVibe(1, mine.getId());
		dataProvider.saveContactVibe(2, mine.getId());
		SelectVibeActivity activity = open(new Contact(3, "Carl"));
		View pager = activity.findViewById(R.id.pager);

		// R.id.edit narrows the search to the edit button on Mine's tile.
		tagged(pager, mine.getId(), R.id.edit).performClick();
		View nameDialog = ((ViBeDialog) ShadowDialog.getLatestDialog()).getView();
		EditText name = nameDialog.findViewById(R.id.custom_vibe_name_text);
		// A vibe named Other already exists, so this rename is refused with a toast and the dialog
		// stays open for another try.
		name.setText("Other");
		nameDialog.findViewById(R.id.custom_vibe_ok_button).performClick();
		assertEquals(activity.getString(R.string.custom_vibe_duplicate_name, "Other"), ShadowToast.getTextOfLatestToast());
		name.setText("Ours");
		nameDialog.findViewById(R.id.custom_vibe_ok_button).performClick();
		// The rename is saved, and the tile's label updates at once without reopening the screen.
		assertEquals("Ours", dataProvider.getCustomVibe(mine.getId()).getText());
		assertEquals("Ours", ((TextView) tagged(pager, mine.getId(), 0).findViewById(R.id.vibe_name)).getText().toString());

		tagged(pager, mine.getId(), R.id.delete).performClick();
		ViBeDialog deleteDialog = (ViBeDialog) ShadowDialog.getLatestDialog();
		String warning = ((TextView) deleteDialog.getView().findViewById(R.id.text)).getText().toString();
		// contains is used because the warning adds the number of contacts using the vibe to other
		// text.
		assertTrue(warning, warning.contains(activity.getString(R.string.delete_vibe_dialog_warning_multiple, 2)));
		// The vibe still exists until the dialog is confirmed.
		assertNotNull(dataProvider.getCustomVibe(mine.getId()));
		deleteDialog.getView().findViewById(R.id.positive_button).performClick();
		assertNull(dataProvider.getCustomVibe(mine.getId()));
		// Deleting also removes the vibe from both contacts and removes its tile from the pager.
		assertTrue(dataProvider.getVibeContacts(mine.getId()).isEmpty());
		assertNull(tagged(pager, mine.getId(), 0));
	}
}
