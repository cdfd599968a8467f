package com.misalor.vibes.view;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.misalor.vibes.Await;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;
import com.misalor.vibes.domain.Vibe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;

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
		Vibe boss = DataProvider.getInstance(activity).getVibes().get("boss");
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		assertFalse(vibrator.isVibrating());

		ArrayList<View> named = new ArrayList<View>();
		page.findViewsWithText(named, boss.getText(), View.FIND_VIEWS_WITH_TEXT);
		View tile = named.get(0);
		while (tile.getTag() != boss) {
			tile = (View) tile.getParent();
		}
		tile.performClick();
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
