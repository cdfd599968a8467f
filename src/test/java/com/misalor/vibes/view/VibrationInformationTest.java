package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.animation.Animation;

import com.misalor.vibes.AppVersion;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Job 2: with the phone's own vibration on, the splash asks through VibrationInformation to turn it
 * off.
 */
@RunWith(RobolectricTestRunner.class)
public class VibrationInformationTest {

	private AudioManager audio;
	private ActivityController<Splash> controller;
	private Splash splash;

	@Before
	public void setUp() {
		TestState.reset();
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	@After
	public void tearDown() {
		new BillingClient(RuntimeEnvironment.getApplication()).stopBillingService();
	}

	/** Starts the splash and waits for the end of its time, when it asks for the information screen. */
	private IntentForResult splashAsks() throws Exception {
		controller = Robolectric.buildActivity(Splash.class).setup();
		splash = controller.get();
		IntentForResult asked = null;
		for (int i = 0; i < 200 && asked == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			asked = shadowOf(splash).getNextStartedActivityForResult();
		}
		assertEquals(VibrationInformation.class.getName(), asked.intent.getComponent().getClassName());
		shadowOf(splash).getNextStartedActivity();
		return asked;
	}

	private static VibrationInformation open(IntentForResult asked) {
		return Robolectric.buildActivity(VibrationInformation.class, asked.intent).setup().get();
	}

	private void answer(IntentForResult asked, Activity info) {
		assertTrue(info.isFinishing());
		shadowOf(splash).receiveResult(asked.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
	}

	@Test
	public void okTurnsSystemVibrationOffAndOpensTheContactsList() throws Exception {
		IntentForResult asked = splashAsks();
		VibrationInformation info = open(asked);
		info.findViewById(R.id.ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		answer(asked, info);

		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ContactsListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void cancelOrBackReturnNoOkAndTheSplashCloses() throws Exception {
		IntentForResult asked = splashAsks();
		// back from the information screen the splash starts again, but neither plays nor counts again
		Animation shake = splash.findViewById(R.id.splash_icon).getAnimation();
		controller.pause().stop().restart().resume();
		assertEquals(1, AppVersion.getInstance(splash).getAppStartCount());
		assertSame(shake, splash.findViewById(R.id.splash_icon).getAnimation());
		VibrationInformation back = open(asked);
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		VibrationInformation cancel = open(asked);
		cancel.findViewById(R.id.cancel_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		answer(asked, cancel);

		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}
}
