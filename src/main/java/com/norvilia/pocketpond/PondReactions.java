/*
 * Keeps a fixed ring of twelve reusable bursts, all created in the constructor, so emitting never
 * allocates. emit overwrites the next slot in round-robin order, and advance ages every active
 * burst and retires it once its age reaches its duration. padCompression and padRelease sum the
 * effects of live bursts near a pad. Passing the paused flag to advance freezes all ages, which
 * holds every curve still.
 */
package com.norvilia.pocketpond;

/** Short visual events that make completed simulation outcomes readable. */
public final class PondReactions {
    public static final int CAPACITY = 12;
    public static final int LAUNCH = 1;
    public static final int LAND = 2;
    public static final int SPLASH = 3;
    public static final int PERFECT = 4;
    public static final class Burst {
        public double x;
        public double y;
        public double heading;
        public double age;
        public double duration;
        public int kind;
        public boolean collected;
        public boolean active;

        public double fraction() { return PondMotion.clamp(age / duration); }
    }

    public final Burst[] bursts = new Burst[CAPACITY];
    private int next;

    public PondReactions() {
        for (int index = 0; index < CAPACITY; index++) bursts[index] = new Burst();
    }

    public void emit(int kind, double x, double y, double heading, boolean collected) {
        Burst burst = bursts[next];
        // Round-robin reuse: once all twelve slots are busy, the thirteenth emit lands in slot 0
        // and restarts whatever burst was still playing there.
        next = (next + 1) % CAPACITY;
        burst.x = x;
        burst.y = y;
        burst.heading = heading;
        burst.kind = kind;
        burst.collected = collected;
        burst.age = 0.0;
        // Splash lasts 1.25, launch 0.65, and land, perfect or any other kind 0.9.
        burst.duration = kind == SPLASH ? 1.25 : kind == LAUNCH ? 0.65 : 0.9;
        burst.active = true;
    }

    public void advance(double elapsed, boolean accessiblePaused) {
        if (accessiblePaused) return;
        for (Burst burst : bursts) {
            if (!burst.active) continue;
            // A negative elapsed value is treated as zero, so age never runs backward.
            burst.age += Math.max(0.0, elapsed);
            if (burst.age >= burst.duration) burst.active = false;
        }
    }

    public boolean isActive() {
        for (Burst burst : bursts) if (burst.active) return true;
        return false;
    }

    public double padCompression(double x, double y) {
        double factor = 0.0;
        for (Burst burst : bursts) {
            // Only land and perfect bursts within one unit on both axes count. The negated
            // comparisons also skip bursts whose distance is NaN.
            if (!burst.active || (burst.kind != LAND && burst.kind != PERFECT)
                    || !(Math.abs(burst.x - x) < 1.0) || !(Math.abs(burst.y - y) < 1.0)) continue;
            // Progress reaches 1 at age 0.55 whatever the burst's duration. sin(2πp) dips and
            // rebounds while (1-p)² damps it: at age 0.1375, p is 0.25, so the term is 1 × 0.5625.
            double progress = PondMotion.clamp(burst.age / 0.55);
            factor += Math.sin(Math.PI * progress * 2.0) * (1.0 - progress) * (1.0 - progress);
        }
        // Overlapping bursts add up, and the sum is clipped to [-1, 1].
        return Math.max(-1.0, Math.min(1.0, factor));
    }

    public double padRelease(double x, double y) {
        double release = 0.0;
        for (Burst burst : bursts) {
            if (burst.active && burst.kind == LAUNCH
                    && Math.abs(burst.x - x) < 1.0 && Math.abs(burst.y - y) < 1.0) {
                release += LilyMotion.release(burst.age);
            }
        }
        return release;
    }

    public static double dropletHeight(double age, double duration, double splashRadius) {
        double progress = PondMotion.clamp(age / duration);
        // A parabola in progress that peaks at splashRadius halfway through: 4·r·0.5·0.5 = r.
        return 4.0 * splashRadius * progress * (1.0 - progress);
    }
}
