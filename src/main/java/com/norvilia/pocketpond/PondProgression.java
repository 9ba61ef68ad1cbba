package com.norvilia.pocketpond;

/** Rules that decide which owned ponds and careful duets become reachable. */
final class PondProgression {
    /**
     * Pond s needs at least FLIES[s] flies on the counter. CHAPTER_END's -1 entry for pond 0 is
     * never read, because pond 0 is always earned.
     */
    static final int[] FLIES = {0, 75, 250};
    static final int[] CHAPTER_END = {-1, 7, 15};
    static final int[] DUET_FLIES = {0, 50, 150, 300, 600};

    /** The first pond is always earned; discovered ponds stay earned, the rest need flies and a finished chapter. */
    static int earnedPonds(int discovered, int flies, int[] completions) {
        // Only the three pond bits of discovered are kept, and pond 0 is always set. For example,
        // discovered 0b1010 gives 0b011.
        int earned = (discovered & 7) | 1;
        for (int pond = 1; pond < 3; pond++) {
            // The pond also needs the low bit set in completions at CHAPTER_END[pond]. A null or
            // too-short array leaves the pond locked unless it was already discovered.
            if (flies >= FLIES[pond]
                    && completions != null
                    && completions.length > CHAPTER_END[pond]
                    && (completions[CHAPTER_END[pond]] & 1) != 0) {
                earned |= 1 << pond;
            }
        }
        return earned;
    }

    /** Exactly one new two-frog puzzle unlocks at each counter milestone. */
    static boolean duetOpen(int duet, int flies) {
        return duet >= 0 && duet < DUET_FLIES.length && flies >= DUET_FLIES[duet];
    }

    /** Once chapter 7 is complete, each constellation opens after the previous one is learned. */
    static boolean constellationOpen(int constellation, int[] completions, int learned) {
        if (constellation < 0 || constellation >= 3) {
            return false;
        }
        // Once a constellation is learned, it stays open even if chapter 7 is not complete.
        if ((learned & (1 << constellation)) != 0) {
            return true;
        }
        boolean chapterComplete = completions != null
                && completions.length > 7
                && (completions[7] & 1) != 0;
        return chapterComplete
                && (constellation == 0 || (learned & (1 << (constellation - 1))) != 0);
    }
}
