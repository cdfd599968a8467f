package com.misalor.vibes.view;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.misalor.vibes.Await;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Issue 5: a vibe played from a tile runs the phone's vibrator through the haptics replacement,
 * until it ends or its page is left.
 */
@RunWith(RobolectricTestRunner.class)
public class VibeTilePlayTest {

	private SelectVibeActivity activity;
	private ShadowVibrator vibrator;

	/** Opens the vibe screen and taps the boss tile on the first page. */
	private void tapBoss() {
		TestState.reset();
		activity = Robolectric.setupActivity(SelectVibeActivity.class);
		vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		assertFalse(vibrator.isVibrating());
		SelectVibeActivityTest.tagged(page, "boss", 0).performClick();
	}

	@Test
	public void tappingATileRunsTheVibratorUntilTheVibeEnds() throws Exception {
		tapBoss();
		Await.until(vibrator::isVibrating);
		Await.until(() -> !vibrator.isVibrating());
	}

	@Test
	public void swipingToTheOtherPageStopsTheVibeOfThePageLeft() throws Exception {
		tapBoss();
		Await.until(vibrator::isVibrating);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		assertFalse(vibrator.isVibrating());
	}
}
