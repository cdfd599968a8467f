/*
 * Checks that the instructions screen shows one clickable link in its more-info text and finishes
 * when its root view is tapped.
 */
package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstructionsScreenTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void showsAWorkingLinkAndClosesOnATap() {
		InstructionsScreen screen = Robolectric.buildActivity(InstructionsScreen.class).setup().get();
		TextView more = screen.findViewById(R.id.instruction_more_info_text);
		// LinkMovementMethod is what makes the URL span respond to taps. Without it the link would
		// only be styled.
		assertTrue(more.getMovementMethod() instanceof LinkMovementMethod);
		// There is exactly one URL span across the whole text.
		assertEquals(1, ((Spanned) more.getText()).getSpans(0, more.length(), URLSpan.class).length);
		screen.findViewById(R.id.instruction_root).performClick();
		assertTrue(screen.isFinishing());
	}
}
