package com.immersion.uhl;

/**
 * Replacement for the Immersion haptics library's MagSweepEffectDefinition, which no registry
 * serves: holds the length in milliseconds and the magnitude (0 to 10000) that Device plays. The
 * further settings its caller gives are not used by the plain vibration of Device.
 */
public class MagSweepEffectDefinition {

	final int duration;

	int magnitude;

	public MagSweepEffectDefinition(int duration, int magnitude, int... settings) {
		this.duration = duration;
		this.magnitude = magnitude;
	}

	public void setMagnitude(int magnitude) {
		this.magnitude = magnitude;
	}
}
