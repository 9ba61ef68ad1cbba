package com.norvilia.pocketpond;

import java.util.Arrays;

/**
 * Persistent choices for the pond layout, visitor album, decorations and keepsakes.
 */
public final class FeatureProgress {
    /** Lifetime points needed for each decoration. */
    public static final int[] DECORATION_THRESHOLDS = {
            0, 0, 0, 25, 50, 100, 150, 225, 300, 400, 600, 1000, 0, 0
    };
    /** Hops a frog needs for each story milestone. */
    public static final int[] STORY_THRESHOLDS = {25, 100, 250};
    /** Stage on which each wildlife visitor is discovered. */
    public static final int[] VISITOR_STAGES = {1, 3, 5, 9, 11, 13, 18, 21};
    public static final String[] VISITOR_IDS = {
            "ladybird", "butterfly", "pond-snail", "dragonfly", "damselfly",
            "water-beetle", "cricket", "moth"
    };
    public static final String[] DECORATION_IDS = {
            "flower-lotus", "flower-daisy", "flower-moonflower",
            "lantern-leaf", "lantern-reed", "lantern-firefly",
            "stone-moss", "stone-stack", "stone-arch",
            "ornament-reeds", "ornament-shell", "ornament-driftwood",
            "shelter-lotus", "shelter-fern"
    };

    /**
     * Built lazily: a null entry makes draftWorld derive the layout from the pond's arrangement
     * and lights instead.
     */
    final PondWorld.Layout[] worlds = new PondWorld.Layout[3];
    /**
     * Six decoration slots for each of the three ponds; -1 marks an empty slot, and 0 is a real
     * decoration index.
     */
    public final int[][] arrangements = new int[3][6];
    /** Player-editable names retained for all three ponds. */
    public final String[] pondNames = {"", "", ""};
    /** Per-pond seat index 0..5. */
    public final int[] pondSeats = new int[3];
    /** Per-pond light bits (six slots). */
    public final int[] pondLights = {63, 63, 63};
    /** Accumulated hops of each frog. */
    public final int[] frogHops = new int[6];
    /** Reached story bits per frog; bit 2 is the keepsake. */
    public final int[] storyMasks = new int[6];
    /** Story bits not yet read. */
    public final int[] unreadStoryMasks = new int[6];
    /** Unlocked decoration bits. */
    public int decorationMask = 7;
    /**
     * Pond index 0..2 once sanitize or saveArrangement has run.
     */
    public int selectedArrangement;
    public int pondUnlockMask = 1;
    public int visitorMask;
    /**
     * Bits 0..2, one per frog; sanitize always sets a bit here for every earned postcard.
     */
    public int constellationCompletionMask;
    public int postcardMask;
    public int unreadVisitorMask;
    public int unreadPostcardMask;

    /**
     * Filling with -1 keeps new slots empty, because a default 0 would place decoration 0 in every
     * slot.
     */
    public FeatureProgress() {
        for (int[] a : arrangements) Arrays.fill(a, -1);
    }

    /**
     * Only adds bits, so an earned decoration stays unlocked if points later drop. Bits beyond the
     * fourteen decorations are dropped. With 120 points, indices 0..5, 12 and 13 are set.
     */
    public void syncUnlocks(int lifetimePoints) {
        decorationMask &= (1 << DECORATION_THRESHOLDS.length) - 1;
        for (int i = 0; i < DECORATION_THRESHOLDS.length; i++) {
            if (lifetimePoints >= DECORATION_THRESHOLDS[i]) decorationMask |= 1 << i;
        }
    }

    /**
     * Out-of-range indices, including the empty marker -1, return false. The range check runs
     * before the shift.
     */
    public boolean unlockedDecoration(int index, int lifetimePoints) {
        syncUnlocks(lifetimePoints);
        return index >= 0 && index < DECORATION_THRESHOLDS.length
                && (decorationMask & (1 << index)) != 0;
    }

    /**
     * Lowest still-locked decoration index, or -1 when all fourteen are unlocked.
     */
    public int nextDecoration(int lifetimePoints) {
        syncUnlocks(lifetimePoints);
        for (int i = 0; i < DECORATION_THRESHOLDS.length; i++) {
            if ((decorationMask & (1 << i)) == 0) return i;
        }
        return -1;
    }

    /**
     * A copy, so edits to the draft leave the saved arrangement untouched until saveArrangement.
     */
    public int[] draftArrangement(int pond) {
        return arrangements[boundedArrangement(pond)].clone();
    }

    PondWorld.Layout draftWorld(int pond) {
        pond = boundedArrangement(pond);
        return worlds[pond] == null
                ? PondWorld.migrate(pond, arrangements[pond], pondLights[pond])
                : worlds[pond].copy();
    }

    /**
     * Throws before changing anything. Locked or unknown entries are stored as -1. Duplicates are
     * kept as given.
     */
    public void saveArrangement(int pond, int[] decorations, int lifetimePoints) {
        pond = boundedArrangement(pond);
        if (decorations == null || decorations.length != 6) {
            throw new IllegalArgumentException("Six pond slots required");
        }
        for (int s = 0; s < 6; s++) {
            arrangements[pond][s] = unlockedDecoration(decorations[s], lifetimePoints)
                    ? decorations[s] : -1;
        }
        selectedArrangement = pond;
    }

    /** Brings restored values back into their valid ranges. */
    public void sanitize(int lifetimePoints) {
        // Runs first so the world and slot checks below see the mask for the current points.
        syncUnlocks(lifetimePoints);
        selectedArrangement = boundedArrangement(selectedArrangement);
        for (int pond = 0; pond < 3; pond++) {
            pondNames[pond] = cleanPondName(pondNames[pond]);
            if (pondSeats[pond] < 0 || pondSeats[pond] > 5) pondSeats[pond] = 0;
            pondLights[pond] &= 63;
            if (worlds[pond] != null) worlds[pond].sanitize(decorationMask);
        }
        for (int[] arrangement : arrangements) {
            for (int i = 0; i < arrangement.length; i++) {
                if (!unlockedDecoration(arrangement[i], lifetimePoints)) arrangement[i] = -1;
            }
        }
        visitorMask &= 0xff;
        // Unread bits must stay a subset of the discovered ones; the same rule applies to
        // postcards and stories below.
        unreadVisitorMask &= visitorMask;
        constellationCompletionMask &= 7;
        postcardMask &= 7;
        // An earned postcard implies the constellation was completed.
        constellationCompletionMask |= postcardMask;
        unreadPostcardMask &= postcardMask;
        // Loops over all six frogs. Story bits are added from hops but never removed, so restored
        // bits above the hop count survive.
        for (int frog = 0; frog < frogHops.length; frog++) {
            frogHops[frog] = Math.max(0, frogHops[frog]);
            storyMasks[frog] &= 7;
            for (int i = 0; i < STORY_THRESHOLDS.length; i++) {
                if (frogHops[frog] >= STORY_THRESHOLDS[i]) storyMasks[frog] |= 1 << i;
            }
            unreadStoryMasks[frog] &= storyMasks[frog];
        }
    }

    /** Adds hops and returns the newly reached story bits. */
    public int grantHops(int frog, int hops, int lifetimePoints) {
        // Returns 0 with no change for a locked frog or non-positive hops.
        if (!ProgressRules.unlocked(frog, lifetimePoints) || hops <= 0) return 0;
        // Saturates at Integer.MAX_VALUE so long play never wraps to a negative hop count.
        frogHops[frog] = saturatingAdd(frogHops[frog], hops);
        int before = storyMasks[frog];
        for (int i = 0; i < STORY_THRESHOLDS.length; i++) {
            if (frogHops[frog] >= STORY_THRESHOLDS[i]) storyMasks[frog] |= 1 << i;
        }
        // Only bits crossed by this call. Going from 90 to 110 hops returns 2.
        int added = storyMasks[frog] & ~before;
        unreadStoryMasks[frog] |= added;
        return added;
    }

    public int storyCount(int frog) {
        return frog < 0 || frog >= frogHops.length
                ? 0 : Integer.bitCount(storyMasks[frog] & 7);
    }

    /**
     * Null becomes "". Control characters are removed before trimming, then the name is cut to 24
     * code points.
     */
    public static String cleanPondName(String raw) {
        if (raw == null) return "";
        String trimmed = raw.replaceAll("[\\p{Cntrl}]", "").trim();
        int codePoints = trimmed.codePointCount(0, trimmed.length());
        // Cutting by code points keeps a surrogate pair from being split at the limit.
        return codePoints <= 24 ? trimmed
                : trimmed.substring(0, trimmed.offsetByCodePoints(0, 24));
    }

    /**
     * An unknown frog gets the first threshold; -1 means all three milestones are reached.
     */
    public int nextStoryThreshold(int frog) {
        if (frog < 0 || frog >= frogHops.length) return STORY_THRESHOLDS[0];
        for (int i = 0; i < STORY_THRESHOLDS.length; i++) {
            if ((storyMasks[frog] & (1 << i)) == 0) return STORY_THRESHOLDS[i];
        }
        return -1;
    }

    public boolean hasKeepsake(int frog) {
        return frog >= 0 && frog < frogHops.length && (storyMasks[frog] & 4) != 0;
    }

    public void readStory(int frog, int story) {
        if (frog >= 0 && frog < frogHops.length && story >= 0
                && story < STORY_THRESHOLDS.length) {
            unreadStoryMasks[frog] &= ~(1 << story);
        }
    }

    /**
     * Maps a stage to a visitor index, or -1 when no visitor appears on that stage. Stage 9 gives
     * 3.
     */
    public static int visitorForStage(int stage) {
        for (int i = 0; i < VISITOR_STAGES.length; i++) if (VISITOR_STAGES[i] == stage) return i;
        return -1;
    }

    public int nextVisitor() {
        for (int i = 0; i < VISITOR_STAGES.length; i++) {
            if ((visitorMask & (1 << i)) == 0) return i;
        }
        return -1;
    }

    /**
     * Walks back from the visitor's stage to the nearest open stage, the one after a stage with
     * star bit 0 set; 0 if none.
     */
    public static int visitorRoute(int visitor, int[] stars) {
        // The parameter is a visitor index, not a stage number; returns -1 outside 0..7.
        if (visitor < 0 || visitor >= VISITOR_STAGES.length) return -1;
        int stage = VISITOR_STAGES[visitor];
        // stars[stage - 1] is tested. Stages past the array end and a null stars array step down
        // without a test. An empty entry (-1) has bit 0 set, so it stops the walk.
        while (stage > 0 && (stars == null || stage > stars.length
                || (stars[stage - 1] & 1) == 0)) stage--;
        return stage;
    }

    /** Records the visitor of a stage in mode 1 and returns the newly discovered bit. */
    public int discoverStage(int mode, int stage, boolean eligibleForCurrentGame) {
        // Returns 0 with no change outside mode 1 or for an ineligible game.
        if (mode != GameEngine.CHALLENGE || !eligibleForCurrentGame) return 0;
        int visitor = visitorForStage(stage);
        if (visitor < 0) return 0;
        int before = visitorMask;
        // The shift binds tighter than &, so this is (1 << visitor) & ~before, which is 0 for a
        // known visitor.
        int added = 1 << visitor & ~before;
        visitorMask |= added;
        unreadVisitorMask |= added;
        return added;
    }

    /**
     * Marks a constellation complete; returns the newly earned postcard bit when
     * the found count reaches the required one, otherwise 0.
     */
    public int completeConstellation(int frog, boolean revealed, int found, int required) {
        // Only frogs 0..2 have constellations. Completion is recorded even when no postcard
        // follows.
        if (!revealed || frog < 0 || frog >= 3) return 0;
        constellationCompletionMask |= 1 << frog;
        // Needs an exact match; a found count above the required one earns nothing.
        if (required <= 0 || found != required) return 0;
        int before = postcardMask;
        int added = 1 << frog & ~before;
        postcardMask |= added;
        unreadPostcardMask |= added;
        return added;
    }

    /**
     * Negative inputs count as 0, and the long sum cannot overflow. MAX_VALUE + 5 gives MAX_VALUE;
     * -3 + 4 gives 4.
     */
    public static int saturatingAdd(int left, int right) {
        return (int) Math.min(Integer.MAX_VALUE,
                (long) Math.max(0, left) + Math.max(0, right));
    }

    /**
     * Out-of-range values fall back to pond 0 rather than the nearest pond, so 5 gives 0.
     */
    public static int boundedArrangement(int pond) { return pond < 0 || pond >= 3 ? 0 : pond; }
}
