package com.norvilia.pocketpond;

/** Pure unlock, reward, and scoring rules. */
public final class ProgressRules {
    public static final String[] NAMES = {"Pip", "Moss", "Sunny", "Poppy", "Pebble", "Luna"};
    public static final int[] UNLOCKS = {0, 50, 150, 300, 600, 1000};

    /**
     * An out-of-range frog counts as locked rather than throwing.
     */
    public static boolean unlocked(int frog, int credits) {
        return frog >= 0 && frog < UNLOCKS.length && credits >= UNLOCKS[frog];
    }

    public static int creditDelta(int current, int alreadyCredited) {
        // Never negative, so a worse replay cannot remove credits.
        return Math.max(0, current - alreadyCredited);
    }

    /** Bit 0 is completion, bit 1 a firefly on every hop, bit 2 reaching the perfects target. */
    public static int stars(boolean complete, int flies, int hops, int perfects,
                            int perfectsNeeded) {
        // Complete with a firefly on every hop and on target gives 7. Incomplete gives 0 whatever
        // the flies or perfects.
        return complete ? 1 | (flies == hops ? 2 : 0) | (perfects >= perfectsNeeded ? 4 : 0) : 0;
    }
}
