/*
 * Clamps volume levels to 0–100 and converts them to a 0–1 gain, which is zero when disabled.
 */
package com.norvilia.pocketpond;

public final class AudioLevels {
	private AudioLevels() {}

	public static int clamp(int requested) {
		return Math.max(0, Math.min(100, requested));
	}

	public static float gain(boolean enabled, int level) {
		return enabled ? clamp(level) / 100f : 0f;
	}
}
