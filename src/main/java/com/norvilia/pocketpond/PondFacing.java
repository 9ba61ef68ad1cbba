/*
 * Maps a movement vector to one of eight facings, 0 to 7, or to IN_PLACE, and picks a jump pose
 * from jump progress.
 */
package com.norvilia.pocketpond;

final class PondFacing {
	static final int IN_PLACE = 8;
	static final int SOUTH = 4;

	static int direction(float dx, float dy) {
		if (Math.hypot(dx, dy) < 1e-5) return IN_PLACE;
		// The angle is measured clockwise from up on screen (negative y) in 45° steps: dx=1, dy=0
		// gives 2; dy=1 gives 4 (SOUTH); dx=-1 gives -2, wrapped to 6.
		int facing = (int) Math.round(Math.atan2(dx, -dy) / (Math.PI / 4));
		return Math.floorMod(facing, 8);
	}

	static int jumpPose(float progress) {
		if (progress < 0.17f) return 1;
		if (progress < 0.78f) return 2;
		return 3;
	}
}
