package com.misalor.vibes.view.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.misalor.vibes.Await;
import com.misalor.vibes.TestState;
import com.misalor.vibes.domain.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsListAdapterTest {

	private ContactsListAdapter adapter;

	@Before
	public void setUp() {
		TestState.reset();
		adapter = new ContactsListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(new Contact(1, "anna"),
				new Contact(2, "Alex"), new Contact(3, "Bob"), new Contact(4, null), new Contact(5, "carl")));
	}

	private void filter(String text) throws InterruptedException {
		final boolean[] done = { false };
		adapter.getFilter().filter(text, count -> done[0] = true);
		Await.until(() -> done[0]);
	}

	@Test
	public void filtersByAnyPartOfTheNameIgnoringCase() throws Exception {
		filter("AR");
		assertEquals(1, adapter.getCount());
		assertEquals("carl", adapter.getItem(0).getDisplayName());
		// the fast-scroll index points into the shown rows
		assertEquals(0, adapter.getPositionForSection(2));
		filter("");
		assertEquals(5, adapter.getCount());
	}

	@Test
	public void indexesEachInitialAtItsFirstContact() {
		assertArrayEquals(new Character[] { 'A', 'B', 'C' }, adapter.getSections());
		assertEquals(0, adapter.getPositionForSection(0));
		assertEquals(2, adapter.getPositionForSection(1));
		assertEquals(4, adapter.getPositionForSection(2));
	}
}
