/*
 * Tracks progress through a chapter-based story: the current chapter index, a three-bit mask of
 * finished steps, each chapter's chosen option, and per-pond echo medal bits. A chapter becomes
 * active once choose records an option for it. After that, credit sets step bits 1, 2 and 4 one at
 * a time, and finish moves to the next chapter once all three bits are set (steps == 7), clearing
 * steps. sanitize pulls loaded values back into these ranges, and ending counts option-1 choices
 * to pick one of three endings.
 */
package com.norvilia.pocketpond;

import java.util.Arrays;

final class PondTaleProgress {
    int chapter;
    int steps;
    /**
     * One entry per chapter: -1 means no option chosen yet, and 0 or 1 is the picked option.
     */
    final int[] choices = new int[PondTale.COUNT];
    /**
     * A bitmask for each of three ponds, where bit (level - 1) opens that echo level; sanitize
     * keeps only the low three bits.
     */
    final int[] echoMedals = new int[3];

    PondTaleProgress() {
        Arrays.fill(choices, -1);
    }

    boolean active() {
        return chapter < PondTale.COUNT && choices[chapter] >= 0;
    }

    boolean ready() {
        return active() && steps == 7;
    }

    int nextStep() {
        if (!active()) return 0;
        // Returns the lowest step bit not yet set, so steps 0b101 gives 2; returns 0 once all
        // three are set.
        for (int bit = 1; bit <= 4; bit <<= 1) {
            if ((steps & bit) == 0) return bit;
        }
        return 0;
    }

    boolean choose(int forChapter, int option) {
        // Only the current chapter can be chosen, only once because active() blocks a second
        // choice, and only with option 0 or 1.
        if (forChapter != chapter || chapter >= PondTale.COUNT || active() || option < 0 || option > 1) return false;
        choices[chapter] = option;
        return true;
    }

    /**
     * source must be a single step bit. Help credit counts only if helpKind matches the help for
     * the chosen option. A step already credited returns false.
     */
    boolean credit(int source, int pond, int forChapter, int helpKind) {
        if (!active() || pond != PondTale.pond(chapter) || forChapter != chapter
                || (source != 1 && source != 2 && source != 4)) return false;
        // Help credit for step 2 needs helpKind to equal the help table entry for this chapter's
        // chosen option.
        if (source == 2 && helpKind != PondTale.HELP[chapter][choices[chapter]]) return false;
        if ((steps & source) != 0) return false;
        steps |= source;
        return true;
    }

    boolean finish() {
        if (!ready()) return false;
        chapter++;
        steps = 0;
        return true;
    }

    int ending() {
        int courage = 0;
        for (int choice : choices) if (choice == 1) courage++;
        // Three option-1 choices give courage 3 and ending 1, while zero or one give ending 0 and
        // five or more give ending 2.
        if (courage <= 1) return 0;
        if (courage >= 5) return 2;
        return 1;
    }

    /**
     * Level 0 is open for any pond from 0 to 2, and level n needs medal bit n - 1, so level 2
     * needs the bit with value 2.
     */
    boolean echoOpen(int pond, int level) {
        return pond >= 0 && pond < 3
                && level >= 0 && level < 3
                && (level == 0 || (echoMedals[pond] & (1 << (level - 1))) != 0);
    }

    void sanitize() {
        chapter = Math.max(0, Math.min(PondTale.COUNT, chapter));
        steps &= 7;
        for (int i = 0; i < choices.length; i++) {
            // Later chapters lose any choice, finished chapters must hold 0 or 1 (invalid values
            // become 0), and the current chapter keeps -1, 0 or 1.
            if (i > chapter) choices[i] = -1;
            else if (i < chapter && choices[i] != 0 && choices[i] != 1) choices[i] = 0;
            else if (choices[i] < -1 || choices[i] > 1) choices[i] = -1;
        }
        // Without a choice for the current chapter, no step bits may remain set.
        if (!active()) steps = 0;
        for (int pond = 0; pond < 3; pond++) {
            echoMedals[pond] &= 7;
        }
    }

    /**
     * Returns false whenever after has no items, even if before had some. A change in item count
     * counts as a change, and so does any item in after whose id is missing from before or whose
     * decoration, position, rotation, owner or lit flag differs.
     */
    static boolean decorationChanged(PondWorld.Layout before, PondWorld.Layout after) {
        if (after.items.isEmpty()) return false;
        if (before.items.size() != after.items.size()) return true;
        for (PondWorld.Item item : after.items) {
            PondWorld.Item existing = before.find(item.id);
            if (existing == null || existing.decoration != item.decoration
                    || existing.x != item.x || existing.y != item.y
                    || existing.rotation != item.rotation || existing.owner != item.owner
                    || existing.lit != item.lit) {
                return true;
            }
        }
        return false;
    }
}
