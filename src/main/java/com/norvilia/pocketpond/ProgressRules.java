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

    public static int creditDelta(int afterStars, int beforeStars) {
        // Never negative, so a worse replay cannot remove credits.
        return Math.max(0, afterStars - beforeStars);
    }

    /** Bit 0 is completion, bit 1 completion in par turns, bit 2 reaching the target score. */
    public static int stars(boolean complete, int turns, int par, int score, int target) {
        // Complete in exactly par turns and on target gives 7. Incomplete gives 0 whatever the
        // turns or score.
        return complete ? 1 | (turns == par ? 2 : 0) | (score >= target ? 4 : 0) : 0;
    }
}
