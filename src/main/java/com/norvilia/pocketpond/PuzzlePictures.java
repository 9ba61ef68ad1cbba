/*
 * Turns a frog index and a picture index into a display title or an asset path. Rows follow the
 * frog order of ProgressRules.NAMES. Column 0 of each row is the original picture and columns 1 to
 * 10 the later ones.
 */
package com.norvilia.pocketpond;

import java.util.Locale;

/** Fixed descriptive labels for the puzzle pictures, in art order. */
final class PuzzlePictures {
    /**
     * Six rows of eleven titles. Indexes outside that range make title throw
     * ArrayIndexOutOfBoundsException.
     */
    static final String[][] TITLES = {
            {"Original picture", "Leaf boat", "Rain shelter", "Dewdrop lens", "Stone trail", "Berry picnic",
                    "Cloud watcher", "Fern hideaway", "Dragonfly hello", "Falling leaves", "Home lantern"},
            {"Original picture", "Reed music", "Snail bridge", "Rainy nook", "Mushroom grove", "Woven basket",
                    "Quiet stream", "Watering day", "Fern doorway", "Firefly guest", "Morning blanket"},
            {"Original picture", "Daisy crown", "Sunbeam picnic", "Rainbow puddle", "Petal boat", "Warm stepping stone",
                    "Berry baker", "Dragonfly dance", "Golden garden", "Dandelion wish", "Sunset wave"},
            {"Original picture", "Petal parade", "Leaf drum", "Red kite", "Flower dance", "Picnic banner",
                    "Shell orchestra", "Painted pebbles", "Rain rhythm", "Story circle", "Festival lights"},
            {"Original picture", "Pocket river", "Stone tower", "Resting place", "Hidden spring", "Shell treasure",
                    "Crooked map", "Cloud reflection", "Leaf roof", "Tiny waterfall", "Lighter satchel"},
            {"Original picture", "Moon lily", "Star map", "Firefly waltz", "Silver ripples", "Flower sketch",
                    "Night shelter", "Reflection pool", "Comet wish", "Lantern crossing", "Dawn farewell"}};
    static String title(int frog, int index) { return TITLES[frog][index]; }
    static String asset(int frog, int index) {
        // Frog 1 with index 7 gives "art/puzzles/moss-07.webp". Locale.ROOT keeps the lowercasing
        // and the two-digit padding the same under every device locale.
        return "art/puzzles/" + ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT) +
                "-" + String.format(Locale.ROOT, "%02d", index) + ".webp";
    }
}
