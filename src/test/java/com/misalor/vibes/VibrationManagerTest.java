/*
 * Checks how VibrationManager decides whether to vibrate and what it plays, on a fresh Robolectric
 * application for each test. One test walks the decision through the ringer mode, each type's
 * status and the master switch. The other swaps AsyncTask's executor for one that counts tasks,
 * which shows that playing the off vibe queues no background work.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.misalor.vibes.VibrationManager.VibeStatus;
import com.misalor.vibes.VibrationManager.VibeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The rules that decide whether and what VibrationManager plays.
 */
@RunWith(RobolectricTestRunner.class)
public class VibrationManagerTest {

	private Application app;
	private VibrationManager manager;

	@Before
	public void setUp() {
		// Reset runs before the manager is built, so the manager starts from the state that the
		// reset leaves.
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		manager = new VibrationManager(app);
	}

	@Test
	public void shouldVibeFollowsTheSwitchEachTypesStatusAndTheRingerMode() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		manager.setVibeStatus(VibeType.PHONE, VibeStatus.NOT_IN_SILENT);
		manager.setVibeStatus(VibeType.SMS, VibeStatus.NEVER);
		assertTrue(manager.shouldVibe(VibeType.PHONE));
		assertFalse(manager.shouldVibe(VibeType.SMS));

		// In vibrate mode NOT_IN_SILENT no longer lets PHONE vibrate, but ALWAYS still does.
		// Turning the switch off below overrides even ALWAYS.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertFalse(manager.shouldVibe(VibeType.PHONE));
		manager.setVibeStatus(VibeType.PHONE, VibeStatus.ALWAYS);
		assertTrue(manager.shouldVibe(VibeType.PHONE));

		manager.setVibeOn(false);
		assertFalse(manager.shouldVibe(VibeType.PHONE));
	}

	@Test
	public void theOffVibeStartsNoPlayer() {
		// The executor has one thread and an unbounded queue. getTaskCount counts every task ever
		// submitted, so a count of zero proves that play started no AsyncTask at all.
		ThreadPoolExecutor player = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(player);
		manager.play(DataProvider.getInstance(app).getVibes().get(DataProvider.VIBE_OFF), 3);
		assertEquals(0, player.getTaskCount());
		player.shutdown();
	}
}
