/*
 * Checks under Robolectric that CustomViBeRecorder drops the zero strengths at the end of a
 * recording but keeps a zero between touches, and that playback switches the shadow vibrator on
 * and off in step with the recorded times. Both tests build their recording through record(),
 * which calls onRecordStart, onMagnitudeChange and onRecordStop in that order while moving the
 * shadow clock 100 ms per sample.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.misalor.vibes.CustomViBeRecorder.RecordElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What CustomViBeRecorder keeps of a touch on the pad, and how it plays it back in time.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViBeRecorderRulesTest {

	private CustomViBeRecorder recorder;
	private ShadowVibrator vibrator;

	@Before
	public void setUp() {
		TestState.reset();
		Context app = RuntimeEnvironment.getApplication();
		recorder = new CustomViBeRecorder(app);
		vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void trailingZerosAreTrimmedButAPauseBetweenTouchesStays() {
		// Samples fall at 0, 100, 200, 300, 400 and 500 ms; the zero between the touches and one
		// zero ending the second touch remain, and the two zeros after it go.
		record(5000, 0, 4000, 0, 0, 0);
		List<Integer> magnitudes = new ArrayList<Integer>();
		for (RecordElement element : recorder.getRecord()) {
			magnitudes.add(element.magnitude);
		}
		assertEquals(Arrays.asList(5000, 0, 4000, 0), magnitudes);
	}

	@Test
	public void playbackFollowsTheRecordInTime() throws Exception {
		record(5000, 0, 8000, 0);
		// playback() is only done once the whole record has played, so it runs on its own thread
		// while this thread moves the clock.
		Thread playback = new Thread(recorder::playback);
		playback.start();
		Await.until(vibrator::isVibrating);
		// Real time passes but shadow time does not, so the vibrator staying on shows that
		// playback waits on the shadow clock.
		Thread.sleep(300);
		assertTrue(vibrator.isVibrating());

		// Each 100 ms step moves playback one element on: off at 100, on at 200, and the closing
		// zero at 300.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		Await.until(() -> !vibrator.isVibrating());
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		Await.until(vibrator::isVibrating);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		// The join is bounded so that a playback that never ends fails the next assertion instead
		// of hanging the run.
		playback.join(5000);
		assertFalse(playback.isAlive());
		assertFalse(vibrator.isVibrating());
	}

	/** Touches the pad with these strengths, one every 100 ms, then lets go. */
	private void record(int... magnitudes) {
		// The first strength starts the recording at the current shadow time; each further one
		// arrives 100 ms after the one before.
		recorder.onRecordStart(null, magnitudes[0], 10000);
		for (int i = 1; i < magnitudes.length; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			recorder.onMagnitudeChange(null, magnitudes[i]);
		}
		recorder.onRecordStop(null);
	}
}
