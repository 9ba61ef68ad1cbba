/*
 * Tracks a player's letters with two 18-bit masks, accepted and completed, plus a per-letter step
 * mask and a single active letter. pin opens a letter, arrival records each route stop in order,
 * and help records the activity. claim finishes a letter once its steps equal PondPost.required. A
 * friend's letters unlock one after another, and sanitize repairs loaded state so that the masks
 * agree with these rules.
 */
package com.norvilia.pocketpond;

/** Pen-pal letter progress, kept as bit masks. */
final class PondPostProgress {
    /**
     * The low eighteen bits, one per letter, matching PondPost.COUNT.
     */
    static final int MASK = 0x3FFFF;

    int accepted;
    int completed;
    /**
     * Index of the letter being followed, or -1 when there is none; only one letter is tracked at
     * a time, and pin replaces it.
     */
    int active = -1;
    /**
     * Bits 0 to 2 record the route stops reached, and the value 8 records the help activity.
     * Letter 2, with route {0, 3, 2}, is ready at 15.
     */
    final int[] steps = new int[PondPost.COUNT];

    boolean done(int letter) {
        return PondPost.valid(letter) && (completed & (1 << letter)) != 0;
    }

    boolean started(int letter) {
        return PondPost.valid(letter) && (accepted & (1 << letter)) != 0;
    }

    /**
     * The first letter of each friend is always open, and each later one needs the previous letter
     * done, so letter 4 needs letter 3.
     */
    boolean available(int letter) {
        return PondPost.valid(letter)
                && (letter % 3 == 0 || done(letter - 1));
    }

    boolean pin(int letter) {
        if (!available(letter) || done(letter)) return false;
        accepted |= 1 << letter;
        active = letter;
        return true;
    }

    boolean pause(int letter) {
        if (!tracking(letter)) return false;
        active = -1;
        return true;
    }

    boolean tracking(int letter) {
        return letter == active && started(letter) && !done(letter);
    }

    /**
     * Requires an exact match, so stray bits beyond the route length also block claiming.
     */
    boolean ready(int letter) {
        return started(letter) && !done(letter) && steps[letter] == PondPost.required(letter);
    }

    int nextStop(int letter) {
        if (!PondPost.valid(letter)) return -1;
        for (int step = 0; step < PondPost.ROUTES[letter].length; step++) {
            if ((steps[letter] & (1 << step)) == 0) return step;
        }
        return -1;
    }

    boolean arrival(int letter, int pond, int frog, int place) {
        if (!tracking(letter) || pond != PondPost.pond(letter)
                || frog != PondPost.frog(letter)) return false;
        int next = nextStop(letter);
        // Stops count only in route order. For letter 1, with route {3, 1}, arriving at place 1
        // first fails, because the next stop is index 0, which is place 3.
        if (next < 0 || PondPost.ROUTES[letter][next] != place) return false;
        steps[letter] |= 1 << next;
        return true;
    }

    boolean help(int letter, int pond, int frog, int game, int puzzleStyle, int level) {
        if (!tracking(letter) || pond != PondPost.pond(letter)
                || frog != PondPost.frog(letter) || game != PondPost.HELP[letter]
                || (steps[letter] & 8) != 0) return false;
        // Help is not ordered against the route stops. Puzzles must match the style frog % 3 and
        // reach the letter's level, while echoes only need the level.
        if (game == PondPost.PUZZLE
                && (puzzleStyle != frog % 3 || level < PondPost.level(letter))) return false;
        if (game == PondPost.ECHO && level < PondPost.level(letter)) return false;
        steps[letter] |= 8;
        return true;
    }

    int claim(int letter) {
        if (!ready(letter)) return 0;
        completed |= 1 << letter;
        // Claiming does not require tracking, so active is cleared only when it points at this
        // letter.
        if (active == letter) active = -1;
        return PondPost.reward(letter);
    }

    int count() { return Integer.bitCount(completed); }

    int friendCount(int frog) {
        if (frog < 0 || frog >= 6) return 0;
        // Each friend owns three consecutive bits: friend 2 reads letters 6 to 8.
        return Integer.bitCount((completed >> (frog * 3)) & 7);
    }

    int nextLetter(int frog) {
        if (frog < 0 || frog >= 6) return -1;
        for (int letter = frog * 3; letter < frog * 3 + 3; letter++) {
            if (!done(letter) && available(letter)) return letter;
        }
        return -1;
    }

    int pondCount(int pond) {
        if (pond < 0 || pond > 2) return 0;
        // Each pond owns six consecutive bits: pond 1 reads letters 6 to 11.
        return Integer.bitCount((completed >> (pond * 6)) & 0x3F);
    }

    void sanitize() {
        accepted &= MASK;
        completed &= MASK;
        for (int letter = 0; letter < PondPost.COUNT; letter++) {
            // Letters are checked in ascending order against the already-cleaned completed mask.
            // Clearing one letter therefore makes that friend's following letters unavailable in
            // turn.
            if (available(letter)) {
                if (done(letter)) {
                    accepted |= 1 << letter;
                    steps[letter] = PondPost.required(letter);
                } else {
                    // Unstarted letters lose their steps, and started ones keep only the bits that
                    // required allows.
                    steps[letter] = started(letter) ? steps[letter] & PondPost.required(letter) : 0;
                }
                // Keep only the unbroken run of stops from the start of the route.
                int sequence = 0;
                for (int bit = 0; bit < PondPost.ROUTES[letter].length; bit++) {
                    if ((steps[letter] & (1 << bit)) == 0) break;
                    sequence |= 1 << bit;
                }
                steps[letter] = sequence | (steps[letter] & 8);
            } else {
                accepted &= ~(1 << letter);
                completed &= ~(1 << letter);
                steps[letter] = 0;
            }
        }
        // An active index that points at a letter that is not started, or at a finished letter, is
        // dropped.
        if (!PondPost.valid(active) || !started(active) || done(active)) active = -1;
    }

}
