/*
 * Checks DataProvider's one-vibe-per-contact assignments, the vibe shared by a list of contacts,
 * the save, rename and delete cycle of custom vibes, and the stored default vibe. Each test starts
 * from a fresh singleton, and contacts() builds Contact objects from ids with a null second
 * argument.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.misalor.vibes.CustomViBeRecorder.RecordElement;
import com.misalor.vibes.domain.Contact;
import com.misalor.vibes.domain.Vibe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private DataProvider dataProvider;

	@Before
	public void setUp() {
		// reset() clears the static instance first, so getInstance builds a provider for this test
		// and not one left by an earlier test.
		TestState.reset();
		dataProvider = DataProvider.getInstance(RuntimeEnvironment.getApplication());
	}

	private static List<Contact> contacts(long... ids) {
		List<Contact> l = new ArrayList<Contact>();
		for (long id : ids) {
			l.add(new Contact(id, null));
		}
		return l;
	}

	@Test
	public void keepsOneVibePerContact() {
		dataProvider.saveContactVibe(1, "bee");
		// The second save replaces the first: contact 1 moves from bee to crash, so bee is left
		// with no contacts.
		dataProvider.saveContactVibe(1, "crash");
		assertEquals("crash", dataProvider.getContactVibe(1).getId());
		assertEquals(Collections.singletonList(1L), dataProvider.getVibeContacts("crash"));
		assertTrue(dataProvider.getVibeContacts("bee").isEmpty());
		// Contact 2 was never saved and reads back as the default vibe.
		assertEquals(DataProvider.DEFAULT_VIBE, dataProvider.getContactVibe(2).getId());
	}

	@Test
	public void givesTheVibeThatAllContactsShareOrNull() {
		dataProvider.saveContactVibe(1, "bee");
		dataProvider.saveContactVibe(2, "bee");
		dataProvider.saveContactVibe(3, "crash");
		dataProvider.saveContactVibe(4, DataProvider.DEFAULT_VIBE);
		// Contacts 1 and 2 both have bee, so bee is returned; contacts 1 and 3 differ, so the
		// result is null.
		assertEquals("bee", dataProvider.getContactVibe(contacts(1, 2)).getId());
		assertNull(dataProvider.getContactVibe(contacts(1, 3)));
		// a contact without a row has the default vibe
		assertNull(dataProvider.getContactVibe(contacts(1, 5)));
		// Contact 4 holds the default explicitly and contact 5 has no row; both count as the
		// default, so they agree.
		assertEquals(DataProvider.DEFAULT_VIBE, dataProvider.getContactVibe(contacts(4, 5)).getId());
	}

	@Test
	public void savesRenamesAndDeletesCustomVibesWithTheirAssignments() throws Exception {
		// The name is stored trimmed, " Mine " reading back as "Mine", and the second element's
		// time of 40 comes back unchanged from the stored data.
		Vibe mine = dataProvider.saveCustomVibe(" Mine ", Arrays.asList(new RecordElement(0, 5), new RecordElement(40, 9)));
		assertEquals("Mine", dataProvider.getVibes().get(mine.getId()).getText());
		assertEquals(40, dataProvider.getCustomVibeData(mine.getId()).get(1).time);
		dataProvider.saveContactVibe(1, mine.getId());
		dataProvider.saveContactVibe(2, mine.getId());

		// The rename shows through the contacts' lookup: both contacts share the vibe, which now
		// reads "Ours".
		dataProvider.setCustomVibeName(mine.getId(), "Ours");
		assertEquals("Ours", dataProvider.getContactVibe(contacts(1, 2)).getText());

		// Deleting the vibe also drops its assignments, so contact 1 falls back to the default.
		dataProvider.deleteCustomVibe(mine.getId());
		assertNull(dataProvider.getCustomVibe(mine.getId()));
		assertTrue(dataProvider.getVibeContacts(mine.getId()).isEmpty());
		assertEquals(DataProvider.DEFAULT_VIBE, dataProvider.getContactVibe(1).getId());
	}

	@Test
	public void refusesADuplicateCustomVibeName() throws Exception {
		dataProvider.saveCustomVibe("A", new ArrayList<RecordElement>());
		Vibe b = dataProvider.saveCustomVibe("B", new ArrayList<RecordElement>());
		try {
			// "A " trims to "A", which already exists, so the save is refused; renaming B to A is
			// refused in the same way.
			dataProvider.saveCustomVibe("A ", new ArrayList<RecordElement>());
			fail("saved a second A");
		} catch (DublicateNameException expected) {
		}
		try {
			dataProvider.setCustomVibeName(b.getId(), "A");
			fail("renamed B to A");
		} catch (DublicateNameException expected) {
		}
		// The refused calls leave exactly the two saved vibes, and B keeps its name.
		assertEquals(2, dataProvider.getCustomVibes().size());
		assertEquals("B", dataProvider.getCustomVibe(b.getId()).getText());
	}

	@Test
	public void defaultVibeFallsBackWhenTheStoredCustomVibeIsGone() throws Exception {
		dataProvider.setDefaultVibe(dataProvider.getVibes().get("bee"));
		assertEquals("bee", dataProvider.getDefaultVibe().getId());
		Vibe mine = dataProvider.saveCustomVibe("Mine", new ArrayList<RecordElement>());
		dataProvider.setDefaultVibe(mine);
		assertEquals(mine.getId(), dataProvider.getDefaultVibe().getId());
		// The default still names the deleted vibe, so getDefaultVibe gives DEFAULT_VIBE instead.
		dataProvider.deleteCustomVibe(mine.getId());
		assertEquals(DataProvider.DEFAULT_VIBE, dataProvider.getDefaultVibe().getId());
	}
}
