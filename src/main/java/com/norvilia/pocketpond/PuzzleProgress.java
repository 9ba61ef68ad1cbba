package com.norvilia.pocketpond;

import java.util.ArrayList;

/** Progress counting and filtering for the puzzle gallery. */
final class PuzzleProgress {
    static final String[] FILTERS = {"All", "In progress", "Completed"};

    static int inProgress(int[] boards, int[] medals, int credits, int frog, int picture) {
        // Medals are stored picture-major, six frogs per picture. Picture 2, frog 3 is slot 15.
        int slot = picture * 6 + frog, count = 0;
        if (slot < 0 || slot >= medals.length) return 0;
        for (int style = 0; style < 3; style++) for (int level = 0; level < 3; level++) {
            int index = FrogPuzzle.board(frog, style, level, picture);
            // A short boards array skips missing pieces instead of throwing.
            if (index >= boards.length) continue;
            FrogPuzzle piece = new FrogPuzzle(frog, style, level, picture, boards[index]);
            // Counts pieces started but unfinished whose board is open for these credits and
            // medals.
            if (piece.placed != 0 && !piece.complete() &&
                    FrogPuzzle.open(frog, style, level, credits, medals[slot])) count++;
        }
        return count;
    }
    static boolean matches(int filter, int[] boards, int[] medals, int credits, int frog, int picture) {
        if (!ProgressRules.unlocked(frog, credits)) return false;
        int slot = picture * 6 + frog;
        switch (filter) {
            case 0: return true;
            case 1: return inProgress(boards, medals, credits, frog, picture) > 0;
            // Completed means any of the low nine medal bits is set.
            case 2: return slot >= 0 && slot < medals.length && (medals[slot] & 0x1ff) != 0;
            default: return false;
        }
    }

    /** Started but unfinished jigsaws, most complete first, then by board. */
    static FrogPuzzle[] unfinished(int[] boards, int[] medals, int credits, int frogFilter) {
        ArrayList<FrogPuzzle> results = new ArrayList<>();
        // At most 594 boards, 54 per picture (six frogs × 3×3). Board 70 is picture 1, frog 1,
        // style 2, level 1.
        for (int board = 0; board < Math.min(boards.length, FrogPuzzle.BOARDS); board++) {
            int picture = board / 54, current = board % 54, frog = current / 9;
            int style = current % 9 / 3, level = current % 3, slot = picture * 6 + frog;
            if (frogFilter >= 0 && frogFilter != frog) continue;
            // Boards without a medal slot are skipped.
            if (slot >= medals.length) continue;
            FrogPuzzle piece = new FrogPuzzle(frog, style, level, picture, boards[board]);
            if (piece.placed != 0 && !piece.complete() &&
                    FrogPuzzle.open(frog, style, level, credits, medals[slot])) results.add(piece);
        }
        // Cross-multiplies to compare placed fractions without division, highest first. Boards
        // with 5/9 placed precede 3/9, and equal fractions fall back to ascending board.
        results.sort((left, right) -> {
            int delta = Integer.bitCount(right.placed) * left.count -
                    Integer.bitCount(left.placed) * right.count;
            return delta != 0 ? delta : Integer.compare(left.board, right.board);
        });
        return results.toArray(new FrogPuzzle[0]);
    }
}
