/*
 * Drives the custom vibe recorder with synthetic touches on its pad. It then checks what the pad
 * and the display view draw, how the phone's vibrator plays the recording back, and how the save
 * flow unlocks and names it. setUp waits for billing's start-up thread to finish, so the lock
 * state is settled before any button is pressed. tearDown stops billing and sets the test purchase
 * answer back to unpaid. Drawing is checked by counting calls on a stub Canvas, and playback is
 * read from the vibrator shadow's static segment list.
 */
package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.b2a.billing.BillingService;
import com.misalor.vibes.Await;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.CustomViBeRecorder.RecordElement;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: recording a custom vibe on the pad, playing it back on the phone's vibrator, and saving it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViBeRecorderTest {

	private CustomViBeRecorderActivity activity;
	private Vibrator vibrator;

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		activity = Robolectric.setupActivity(CustomViBeRecorderActivity.class);
		vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
		awaitBilling();
	}

	@After
	public void tearDown() {
		new BillingClient(RuntimeEnvironment.getApplication()).stopBillingService();
		IabHelper.setTestAnswerPaid(false);
	}

	private static void awaitBilling() throws Exception {
		// initTask is a private static field of BillingService, read through reflection. It holds
		// the thread that billing starts in the background.
		Field initTask = BillingService.class.getDeclaredField("initTask");
		initTask.setAccessible(true);
		// Polls up to 500 times at 10 ms, about five seconds, for the thread to be created.
		for (int i = 0; i < 500 && initTask.get(null) == null; i++) {
			Thread.sleep(10);
		}
		((Thread) initTask.get(null)).join(5000);
		// The join waits up to five more seconds for the thread to end. Idling then runs whatever
		// it posted to the main thread.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View pad, int action, float y) {
		// Every event shares one down time and keeps x at the pad's horizontal middle, so only the
		// height changes between touches.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, pad.getWidth() / 2f, y, 0);
		pad.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Touches the pad at a quarter of its height, moves down to three quarters after 500 ms, lifts. */
	private View record() throws Exception {
		View pad = activity.findViewById(R.id.recordView);
		// The height is kept so it can be compared after the touch-down hides the info text.
		int height = pad.getHeight();
		touch(pad, MotionEvent.ACTION_DOWN, height / 4f);
		// 500 ms pass between the down and the move, and this becomes the second element's time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// hiding the info text leaves the pad's size, on which the strength rests
		assertEquals(height, pad.getHeight());
		// Three quarters down gives a lower strength than a quarter down, as the saved magnitudes
		// show.
		touch(pad, MotionEvent.ACTION_MOVE, pad.getHeight() * 3 / 4f);
		touch(pad, MotionEvent.ACTION_UP, pad.getHeight() * 3 / 4f);
		// recording stops after a second without touch
		Await.until(activity.findViewById(R.id.playButton)::isEnabled);
		return pad;
	}

	/** Counts the paths and circles that a view draws. */
	private static int[] drawn(View view) {
		// Index 0 counts drawPath calls and index 1 counts drawCircle calls. Every other drawing
		// call goes to the Canvas defaults.
		final int[] count = new int[2];
		view.draw(new Canvas() {
			@Override
			public void drawPath(Path path, Paint paint) {
				count[0]++;
			}

			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				count[1]++;
			}
		});
		return count;
	}

	/** The strength of the vibration that runs, 0 to 1. */
	private static float amplitude() {
		// The first segment of the last effect is a step whose amplitude is the strength at the
		// start of playback.
		return ((StepSegment) Segments.last().get(0)).getAmplitude();
	}

	private static class Segments extends ShadowVibrator {
		/**
		 * vibrationEffectSegments is a static field of ShadowVibrator that a subclass can reach.
		 * Copying it keeps later vibrations from changing the list that is returned.
		 */
		static List<Object> last() {
			return new ArrayList<Object>(vibrationEffectSegments);
		}
	}

	@Test
	public void touchRecordsAndShowsTheTraceAndPlayVibratesItBackAndNewClears() throws Exception {
		View pad = record();
		View display = activity.findViewById(R.id.recordDisplayView);
		// The pad draws circles for the touch, and the display draws the whole recording as one
		// path.
		assertTrue(drawn(pad)[1] > 0);
		assertEquals(1, drawn(display)[0]);
		// Recording alone does not vibrate the phone.
		assertFalse(shadowOf(vibrator).isVibrating());

		activity.findViewById(R.id.playButton).performClick();
		Await.until(shadowOf(vibrator)::isVibrating);
		// The first touch, a quarter down, plays at strength 0.75, in step with its saved
		// magnitude of 7500.
		assertEquals(0.75f, amplitude(), 0.01f);
		// the recorded lift after 500 ms ends the vibration
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Await.until(() -> !shadowOf(vibrator).isVibrating());

		// New clears both views and disables Play until something is recorded again.
		activity.findViewById(R.id.newButton).performClick();
		idle();
		assertEquals(0, drawn(display)[0]);
		assertEquals(0, drawn(pad)[1]);
		assertFalse(activity.findViewById(R.id.playButton).isEnabled());
	}

	@Test
	public void saveAsksLockedUsersToUnlockThenSavesUnderANewName() throws Exception {
		record();
		// Saving while locked opens the unlock dialog first.
		activity.findViewById(R.id.saveButton).performClick();
		idle();
		ViBeDialog unlock = (ViBeDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.unlock_dialog_text), ((TextView) unlock.getView().findViewById(R.id.text)).getText().toString());
		// The billing helper is set to answer paid before the unlock button starts the purchase.
		IabHelper.setTestAnswerPaid(true);
		unlock.getView().findViewById(R.id.positive_button).performClick();
		// Delivers an OK result for that request code, which finishes the unlock step.
		shadowOf(activity).callOnActivityResult(99547245, Activity.RESULT_OK, new Intent());
		idle();

		DataProvider data = DataProvider.getInstance(activity);
		// A stored vibe named Wave makes that name a duplicate.
		data.saveCustomVibe("Wave", new ArrayList<RecordElement>());
		activity.findViewById(R.id.saveButton).performClick();
		idle();
		View nameDialog = ((ViBeDialog) ShadowDialog.getLatestDialog()).getView();
		View ok = nameDialog.findViewById(R.id.custom_vibe_ok_button);
		// OK starts disabled while the name field is empty.
		assertFalse(ok.isEnabled());
		EditText name = (EditText) nameDialog.findViewById(R.id.custom_vibe_name_text);
		name.setText("Wave");
		ok.performClick();
		idle();
		// A duplicate name only shows a toast and keeps the recorder open.
		assertEquals(activity.getString(R.string.custom_vibe_duplicate_name, "Wave"), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		name.setText("Wave 2");
		ok.performClick();
		// A new name finishes the activity with RESULT_OK and the new vibe's id in the result.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String id = shadowOf(activity).getResultIntent().getStringExtra(CustomViBeRecorderActivity.EXTRA_VIBE_ID);
		assertEquals("Wave 2", data.getCustomVibe(id).getText());
		List<RecordElement> saved = data.getCustomVibeData(id);
		// There are three elements: the touch-down, the move after 500 ms, and the lift.
		assertEquals(3, saved.size());
		// intensity follows the height: a quarter down is 7500, three quarters down 2500, lifting 0
		assertEquals(7500, saved.get(0).magnitude, 100);
		assertEquals(2500, saved.get(1).magnitude, 100);
		// The move's time is the 500 ms that were idled before it.
		assertEquals(500, saved.get(1).time);
		assertEquals(0, saved.get(2).magnitude);
	}
}
