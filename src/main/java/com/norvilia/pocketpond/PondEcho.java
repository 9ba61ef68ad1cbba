/*
 * Tracks one call-and-response memory game. phrase() rebuilds the current sequence of symbols 0–3
 * from the seed, pond, level and round, and tap() checks the player's answers against it. hear()
 * and answer() switch between the listening and answering phases, and round 3 means all three
 * rounds are done.
 */
package com.norvilia.pocketpond;

import java.util.Random;

/**
 * State for the small rhythm game.
 */
final class PondEcho {
    static final String[] SYMBOLS = {"Pip", "Moss", "Sunny", "Luna"};
    static final String[] NOTES = {"Low", "Warm", "Bright", "High"};
    static final String[] LEVELS = {"Little echoes", "Winding song", "Moonlight chorus"};

    final int pond;
    final int level;
    final long seed;
    int round;
    int input;
    boolean listening = true;

    PondEcho(int pond, int level, long seed, int round) {
        // A round of 3 is accepted so that a finished game can be restored.
        if (pond < 0 || pond > 2 || level < 0 || level > 2
                || round < 0 || round > 3)
            throw new IllegalArgumentException("Invalid echo");
        this.pond = pond;
        this.level = level;
        this.seed = seed;
        this.round = round;
    }

    int[] phrase() {
        // The phrase depends only on these fields, so tap() can rebuild it at any time instead of
        // storing it; the same seed, pond, level and round always give the same notes.
        Random random = new Random(seed ^ ((long) pond << 24)
                ^ ((long) level << 16) ^ (round * 7919L));
        // Level 0, round 0 gives 3 notes, and level 2, round 2 or later gives 7.
        int length = 3 + level + Math.min(round, 2);
        int[] out = new int[length];
        for (int i = 0; i < out.length; i++) out[i] = random.nextInt(4);
        return out;
    }

    void hear() {
        input = 0;
        listening = true;
    }

    void answer() {
        input = 0;
        listening = false;
    }

    /** Returns 0 if ignored, -1 on a wrong tap, 1 to continue, 2 when a round is done, 3 when all are done. */
    int tap(int symbol) {
        // Taps are ignored while listening, after the last round, or for a symbol outside 0–3.
        if (listening || round == 3 || symbol < 0 || symbol > 3) return 0;
        int[] sequence = phrase();
        if (sequence[input] != symbol) {
            // A wrong tap keeps the player answering but restarts the same phrase from its first
            // note.
            input = 0;
            return -1;
        }
        input++;
        if (input < phrase().length) return 1;
        round++;
        input = 0;
        listening = true;
        return round == 3 ? 3 : 2;
    }
}
