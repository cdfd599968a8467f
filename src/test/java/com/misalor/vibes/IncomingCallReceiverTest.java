/*
 * Sends IncomingCallReceiver the broadcasts a phone sends: phone state changes, with the call
 * state also set on the shadow TelephonyManager, and SMS_RECEIVED carrying a hand-built PDU. setUp
 * installs FakeContactsProvider with one contact at NUMBER, assigns it knock_knock, and routes the
 * app's AsyncTasks to a one-thread executor, so tests can count the plays queued, wait for them to
 * end and read the patterns left on the shadow vibrator. patternOf plays a vibe once through
 * Launcher to learn its pattern, and plays() compares each new pattern with that one.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.immersion.uhl.Launcher;
import com.misalor.vibes.VibrationManager.VibeStatus;
import com.misalor.vibes.VibrationManager.VibeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Incoming calls and texts (jobs 14 and 15) as the manifest's IncomingCallReceiver gets them from
 * the phone, and the rules it follows during a call and for an unknown number.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallReceiverTest {

	/**
	 * Only this number belongs to the contact added in setUp; the other numbers used below are
	 * unknown to the fake contacts.
	 */
	private static final String NUMBER = "5551234";

	private Application app;
	private ShadowVibrator vibrator;
	private ShadowTelephonyManager telephony;
	/** The thread that the app's vibes play on (its AsyncTasks). */
	private ThreadPoolExecutor player;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
		vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// One thread plays the queued vibes one after another, and getTaskCount counts every play
		// queued.
		player = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ShadowPausedAsyncTask.overrideExecutor(player);
		long anna = FakeContactsProvider.install().addContact("Anna Berg", "Anna", NUMBER, Phone.TYPE_MOBILE);
		DataProvider.getInstance(app).saveContactVibe(anna, "knock_knock");
	}

	@After
	public void hangUp() {
		// Setting the call idle ends any ring still repeating, and shutdown lets the queued plays
		// finish without taking new ones.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		player.shutdown();
	}

	@Test
	public void ringingPlaysTheCallersVibeOverAndOverUntilTheCallIsAnswered() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		long[] knockKnock = patternOf("knock_knock");

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, NUMBER);
		// The receiver switches the ringer to silent while it plays its own vibe.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// A cap of 3 stops the count while the ring keeps repeating.
		assertEquals(3, plays(knockKnock, 3));

		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
		// After off-hook the ring loop must end, so the executor terminates and the vibrator is
		// left off.
		player.shutdown();
		assertTrue(player.awaitTermination(3, TimeUnit.SECONDS));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void aTextPlaysTheSendersVibeItsPreviewRepetitionsWhenTheSmsStatusAllows() throws Exception {
		VibrationManager settings = new VibrationManager(app);
		settings.setVibeStatus(VibeType.SMS, VibeStatus.NEVER);
		text(NUMBER);
		// With NEVER the text queues no play at all.
		assertEquals(0, player.getTaskCount());

		settings.setVibeStatus(VibeType.SMS, VibeStatus.ALWAYS);
		long[] knockKnock = patternOf("knock_knock");
		text(NUMBER);
		// Shutting down lets plays() stop once this single text's task has ended, so the count is
		// the full number of repetitions.
		player.shutdown();
		assertEquals(3, plays(knockKnock, Integer.MAX_VALUE));
	}

	@Test
	public void aCallDuringACallVibratesOnlyWithTheVibeDuringCallSetting() throws Exception {
		// An off-hook call from another number is already in progress, so the ring that follows
		// queues nothing.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, "5550000");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, NUMBER);
		assertEquals(0, player.getTaskCount());

		// With vibrate-during-call on, the same ring does vibrate.
		DataProvider.getInstance(app).setVibeDuringCall(true);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, NUMBER);
		Await.until(vibrator::isVibrating);
	}

	@Test
	public void anUnknownNumberGetsTheDefaultVibe() throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "5559999");
		Await.until(vibrator::isVibrating);
		// The unknown number's vibe shows on the shadow as a single 1000 ms vibration.
		assertEquals(1000, vibrator.getMilliseconds());
	}

	/** The phone's call state changes and the system broadcasts it. */
	private void phoneState(String state, int callState, String number) {
		// The shadow's call state and the broadcast's extras carry the same state and number.
		telephony.setCallState(callState, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Idling the main looper delivers the broadcast to the receiver before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void text(String number) {
		app.sendBroadcast(new Intent(IncomingCallReceiver.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu(number) }).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An SMS-DELIVER PDU (3GPP TS 23.040) with no service centre, from the number, saying "hi". */
	private static byte[] pdu(String number) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		// The address length counts digits, so 7 for NUMBER, not the 4 bytes written after it.
		out.write(number.length());
		out.write(0x81);
		// An odd count of digits is padded with F to fill the last byte.
		String digits = number.length() % 2 == 0 ? number : number + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written swapped: for "5551234F" the bytes are 0x55, 0x15, 0x32, 0xF4.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00);
		out.write(0x00);
		out.write(new byte[] { 0x42, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		out.write(2);
		out.write(0xE8);
		out.write(0x34);
		return out.toByteArray();
	}

	/** The pattern that the vibe's number gives on the phone's vibrator, left as the last one seen. */
	private long[] patternOf(String vibeId) {
		// The vibe's number is played and stopped at once; the shadow keeps the pattern it was
		// given.
		Launcher launcher = new Launcher(app);
		launcher.play(DataProvider.getInstance(app).getVibes().get(vibeId).getVibeNumber());
		launcher.stop();
		return vibrator.getPattern();
	}

	/**
	 * Counts the vibrations that start after the expected one was last seen, each of them the
	 * expected pattern, until there are max or the player has ended.
	 */
	private int plays(long[] expected, int max) throws InterruptedException {
		int count = 0;
		// Starting from expected means the pattern patternOf left is not counted.
		long[] last = expected;
		long end = System.currentTimeMillis() + 15000;
		while (count < max && System.currentTimeMillis() < end) {
			// Termination is read before the pattern, so a play that ended just before the
			// executor did is still counted on this pass.
			boolean ended = player.isTerminated();
			long[] pattern = vibrator.getPattern();
			// Patterns are compared by reference: each vibrate call leaves a new array, so equal
			// content from a new play still counts.
			if (pattern != last) {
				// Every new pattern must match the expected vibe.
				assertArrayEquals(expected, pattern);
				last = pattern;
				count++;
			}
			if (ended) {
				break;
			}
			Thread.sleep(5);
		}
		return count;
	}
}
