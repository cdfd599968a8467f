package com.immersion.uhl;

import android.content.Context;
import android.os.Vibrator;

/**
 * Replacement for the Immersion haptics library's Launcher, which no registry serves: plays the
 * built-in effects on the phone's own android.os.Vibrator. Each effect number gives its own
 * pattern, so that the built-in vibes feel different.
 */
public class Launcher {

	private final Vibrator vibrator;

	public Launcher(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Plays once a pattern of one to four pulses whose lengths and pauses follow the effect number.
	 */
	public void play(int effect) {
		int pulses = 1 + effect % 4;
		long[] pattern = new long[pulses * 2];
		for (int i = 0; i < pulses; i++) {
			// pause before the pulse, then the pulse itself
			pattern[2 * i] = i == 0 ? 0 : 40 + (effect * 7 + i * 13) % 120;
			pattern[2 * i + 1] = 60 + (effect * 11 + i * 29) % 240;
		}
		vibrator.vibrate(pattern, -1);
	}

	public void stop() {
		vibrator.cancel();
	}
}
