package com.immersion.uhl;

import android.os.SystemClock;

/**
 * Replacement for the Immersion haptics library's EffectHandle, which no registry serves: the
 * effect that Device.playMagSweepEffect started, which can change strength while it plays or stop.
 */
public class EffectHandle {

	private final Device device;

	/** Uptime in milliseconds at which the effect ends. */
	private long end;

	EffectHandle(Device device, long end) {
		this.device = device;
		this.end = end;
	}

	/**
	 * Goes on vibrating for the rest of the effect's length at the definition's magnitude.
	 */
	public void modifyPlayingMagSweepEffect(MagSweepEffectDefinition definition) {
		long left = end - SystemClock.uptimeMillis();
		if (left > 0) {
			device.vibrate(left, definition.magnitude);
		}
	}

	public void stop() {
		end = 0;
		device.stopAllPlayingEffects();
	}
}
