package com.immersion.uhl;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Replacement for the Immersion haptics library's Device, which no registry serves: plays a
 * MagSweepEffectDefinition on the phone's own android.os.Vibrator, for the definition's length at
 * its magnitude (0 to 10000, as amplitude 1 to 255 where the phone supports it).
 */
public class Device {

	private static final int MAX_MAGNITUDE = 10000;

	private final Vibrator vibrator;

	private Device(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static Device newDevice(Context context) {
		return new Device(context);
	}

	public EffectHandle playMagSweepEffect(MagSweepEffectDefinition definition) {
		vibrate(definition.duration, definition.magnitude);
		return new EffectHandle(this, SystemClock.uptimeMillis() + definition.duration);
	}

	public void stopAllPlayingEffects() {
		vibrator.cancel();
	}

	/**
	 * Vibrates for the given milliseconds at the magnitude; magnitude 0 is no vibration.
	 */
	void vibrate(long milliseconds, int magnitude) {
		if (magnitude <= 0 || milliseconds <= 0) {
			vibrator.cancel();
		} else if (Build.VERSION.SDK_INT >= 26) {
			int amplitude = Math.max(1, Math.min(255, magnitude * 255 / MAX_MAGNITUDE));
			vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
		} else {
			vibrator.vibrate(milliseconds);
		}
	}
}
