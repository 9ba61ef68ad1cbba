/*
 * Holds two segment-count constants and a test that picks software water rendering for one device
 * model or any hardware string containing exynos990.
 */
package com.norvilia.pocketpond;

import java.util.Locale;

final class PondGraphics {
	static final int TILE_SEGMENTS = 32;
	static final int OVERVIEW_SEGMENTS = 96;

	private PondGraphics() {}

	static boolean softwareWater(String model, String hardware) {
		return "SM-G988B".equalsIgnoreCase(model)
			|| hardware != null && hardware.toLowerCase(Locale.ROOT).contains("exynos990");
	}
}
