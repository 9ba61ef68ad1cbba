/*
 * Runs a per-frog hide timer. start claims an item and resets the clock, and advance ages it until
 * 6.4, then calls leave, and after EXIT more it clears and reports true. tuck eases from 0 to 1 on
 * entry and back to 0 on exit, and visibility and frame derive from the same age.
 */
package com.norvilia.pocketpond;

/** Tuck-in, rest and exit timing for a frog hiding in a shoreline item. */
final class PondShelter {
    /** Durations in seconds. */
    static final float ENTER = 1.6f;
    static final float EXIT = 1.6f;
    static final float REST = 4.8f;

    int item = -1;
    float age;
    boolean leaving;
    float exitFrom = 1f;

    boolean active() { return item >= 0; }

    void start(int decoration) {
        item = decoration;
        age = 0f;
        leaving = false;
        exitFrom = 1f;
    }

    float tuck() {
        if (!active()) return 0f;
        float progress = leaving
                ? Math.max(0f, 1f - age / EXIT)
                : Math.min(1f, age / ENTER);
        // This is smoothstep p²(3-2p), scaled on exit by exitFrom. Leaving at age 0.8 gives p 0.5
        // and tuck 0.5, so the exit eases from 0.5 to 0 without a jump.
        float strength = leaving ? exitFrom * progress * progress : progress * progress;
        return strength * (3f - 2f * progress);
    }

    void leave() {
        if (active() && !leaving) {
            exitFrom = tuck();
            leaving = true;
            age = 0f;
        }
    }

    boolean advance(float seconds) {
        if (!active() || seconds <= 0f) return false;
        age += seconds;
        // 6.4 is ENTER plus REST, 1.6 + 4.8.
        if (!leaving && age >= 6.4f) leave();
        if (leaving && age >= EXIT) {
            clear();
            return true;
        }
        return false;
    }

    int frame() {
        if (!active()) return 0;
        if (leaving) return age < 1.216f ? 5 : 1;
        if (age < 0.4f) return 1;
        if (age < 1.2800001f) return 2;
        if (age < 1.95f) return 3;
        // After 1.95, frames alternate between 4 and 3 every half unit of age past ENTER: at age
        // 2.0 it is frame 4, and at 2.1 frame 3.
        return ((((int) ((age - ENTER) * 2f)) & 1) == 0 ? 4 : 3);
    }

    float visibility() {
        // The frog stays fully visible until tuck reaches about 0.643, since (1 - 0.643) × 2.8 ≈
        // 1, and it vanishes at tuck 1.
        return Math.max(0f, Math.min(1f, (1f - tuck()) * 2.8f));
    }

    void clear() {
        item = -1;
        age = 0f;
        leaving = false;
        exitFrom = 1f;
    }
}
