package com.misalor.vibes;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: the phone keeps a vibrate setting per type (ringer, notification), which
 * Robolectric's audio service forgets.
 */
@Implements(AudioManager.class)
public class ShadowVibrateSettings extends ShadowAudioManager {

	private final Map<Integer, Integer> settings = new HashMap<Integer, Integer>();

	@Implementation
	protected int getVibrateSetting(int type) {
		Integer setting = settings.get(type);
		return setting != null ? setting : AudioManager.VIBRATE_SETTING_OFF;
	}

	@Implementation
	protected void setVibrateSetting(int type, int setting) {
		settings.put(type, setting);
	}
}
