package com.norvilia.pocketpond;

import java.util.ArrayList;

/** Progress counting and filtering for the puzzle gallery. */
final class PuzzleProgress {
    static final String[] FILTERS = {"All", "In progress", "Completed"};

    static int inProgress(int[] boards, int[] stars, int day, int frog, int picture) {
        // Stars are stored picture-major, six frogs per picture. Picture 2, frog 3 is slot 15.
        int slot = picture * 6 + frog, count = 0;
        if (slot < 0 || slot >= stars.length) return 0;
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
            int index = FrogPuzzle.board(frog, row, column, picture);
            // A short boards array skips missing pieces instead of throwing.
            if (index >= boards.length) continue;
            FrogPuzzle piece = new FrogPuzzle(frog, row, column, picture, boards[index]);
            // Counts pieces started but unfinished whose board is open for this day and star
            // value.
            if (piece.placed != 0 && !piece.complete() &&
                    FrogPuzzle.open(frog, row, column, day, stars[slot])) count++;
        }
        return count;
    }
    static boolean matches(int filter, int[] boards, int[] stars, int credits, int frog, int picture) {
        if (!ProgressRules.unlocked(frog, credits)) return false;
        int slot = picture * 6 + frog;
        switch (filter) {
            case 0: return true;
            case 1: return inProgress(boards, stars, credits, frog, picture) > 0;
            // Completed means any of the low nine star bits is set.
            case 2: return slot >= 0 && slot < stars.length && (stars[slot] & 0x1ff) != 0;
            default: return false;
        }
    }

    /** Started but unfinished jigsaws, most complete first, then by board. */
    static FrogPuzzle[] unfinished(int[] boards, int[] day1Stars, int day, int frogFilter) {
        ArrayList<FrogPuzzle> results = new ArrayList<>();
        // At most 594 boards, 54 per picture (six frogs × 3×3). Board 70 is picture 1, frog 1, row
        // 2, column 1.
        for (int board = 0; board < Math.min(boards.length, FrogPuzzle.BOARDS); board++) {
            int picture = board / 54, current = board % 54, frog = current / 9;
            int row = current % 9 / 3, column = current % 3, slot = picture * 6 + frog;
            if (frogFilter >= 0 && frogFilter != frog) continue;
            // Boards without a star slot are skipped.
            if (slot >= day1Stars.length) continue;
            FrogPuzzle piece = new FrogPuzzle(frog, row, column, picture, boards[board]);
            if (piece.placed != 0 && !piece.complete() &&
                    FrogPuzzle.open(frog, row, column, day, day1Stars[slot])) results.add(piece);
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
