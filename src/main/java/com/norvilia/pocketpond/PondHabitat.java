package com.norvilia.pocketpond;

/** Shared pond geometry and texts for the three habitats. */
final class PondHabitat {
    static final String[] BACKGROUNDS = {"morning", "sunset", "moonlit"};
    static final String[] NAMES = {"Morning Meadow", "Sunset Marsh", "Moonlit Pond"};
    static final String[] TABS = {"Meadow", "Marsh", "Moonlit"};
    static final String[] DESCRIPTIONS = {
        "Clear water, little flowers and a place to greet the day.",
        "Warm reflections, whispering reeds and a slower afternoon.",
        "Silver water, lantern light and a little evening together."
    };

    /** Six frog resting points per habitat, stored as x/y pairs. */
    private static final float[][] FROGS = {
        {.18f, .14f, .80f, .17f, .48f, .36f, .18f, .56f, .81f, .59f, .48f, .80f},
        {.80f, .14f, .18f, .17f, .52f, .36f, .82f, .56f, .19f, .59f, .52f, .80f},
        {.49f, .14f, .18f, .36f, .81f, .37f, .49f, .58f, .18f, .80f, .81f, .82f}
    };

    /** Six decoration anchors per habitat, stored as x/y pairs. */
    private static final float[][] DECORATIONS = {
        {.49f, .14f, .17f, .36f, .82f, .37f, .49f, .58f, .17f, .80f, .82f, .82f},
        {.51f, .14f, .83f, .36f, .18f, .37f, .51f, .58f, .83f, .80f, .18f, .82f},
        {.18f, .14f, .80f, .17f, .48f, .36f, .18f, .56f, .81f, .59f, .48f, .80f}
    };

    /**
     * Clamps any habitat number into 0..2, so bad input selects the nearest habitat instead of
     * throwing; for example -5 gives 0 and 7 gives 2.
     */
    static int index(int value) {
        return Math.max(0, Math.min(2, value));
    }

    /**
     * Only the habitat is clamped. The slot must be 0..5 or the array lookup throws. Slot 2 reads
     * entries 4 and 5.
     */
    static float frogX(int habitat, int slot) {
        return FROGS[index(habitat)][slot * 2];
    }

    static float frogY(int habitat, int slot) {
        return FROGS[index(habitat)][slot * 2 + 1];
    }

    static float decorationX(int habitat, int slot) {
        return DECORATIONS[index(habitat)][slot * 2];
    }

    static float decorationY(int habitat, int slot) {
        return DECORATIONS[index(habitat)][slot * 2 + 1];
    }

    /** Move the displayed frog at {@code from} to {@code to}; empty destinations are allowed. */
    static boolean move(int[] slots, int from, int to) {
        // A negative entry marks an empty slot. Only the source must hold a frog. Rejected moves
        // return false and leave the array untouched.
        if (slots == null || slots.length != 6 || from < 0 || from >= 6
                || to < 0 || to >= 6 || from == to || slots[from] < 0) return false;
        // Swap rather than overwrite, so a frog already at the destination moves to the source,
        // and an empty destination leaves the source empty.
        int displaced = slots[to];
        slots[to] = slots[from];
        slots[from] = displaced;
        return true;
    }

    /** Preset layout for a habitat using only owned decorations; unowned ones fall back or stay empty (-1). */
    static int[] preset(int habitat, int ownedMask) {
        int[][] ideal = {
            {0, 1, 2, 0, 1, 2},
            {3, 0, 4, 2, 5, 1},
            {6, 9, 7, 10, 8, 11}
        };
        int[] result = new int[6];
        for (int i = 0; i < 6; i++) {
            int decoration = ideal[index(habitat)][i];
            // Bit n of ownedMask means decoration n is owned. An unowned ideal falls back to 0, 1
            // or 2 by slot.
            if ((ownedMask & (1 << decoration)) == 0) decoration = i % 3;
            // For example, habitat 2 slot 4 wants decoration 8. If 8 is unowned it falls back to 4
            // % 3 = 1, and if 1 is also unowned the slot becomes -1.
            if ((ownedMask & (1 << decoration)) == 0) decoration = -1;
            result[i] = decoration;
        }
        return result;
    }
}
