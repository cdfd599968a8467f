package com.immersion.uhl;

/**
 * Replacement for the Immersion haptics library's MagSweepEffectDefinition, which no registry
 * serves: holds the length in milliseconds and the magnitude (0 to 10000) that Device plays, and
 * the further settings its caller gives.
 */
public class MagSweepEffectDefinition {

	final int duration;

	int magnitude;

	/** The remaining settings, kept as given; the plain vibration of Device does not use them. */
	final int[] settings;

	public MagSweepEffectDefinition(int duration, int magnitude, int... settings) {
		this.duration = duration;
		this.magnitude = magnitude;
		this.settings = settings;
	}

	public void setMagnitude(int magnitude) {
		this.magnitude = magnitude;
	}
}
