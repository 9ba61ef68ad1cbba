/*
 * Tracks which pieces of one jigsaw board are placed, as a bit mask, and decides which boards are
 * open. A board is identified by frog, style, level and picture, packed into one index below
 * BOARDS. level sets the grid side to 2, 3 or 4, and each correct placement sets one bit until the
 * mask is full.
 */
package com.norvilia.pocketpond;

final class FrogPuzzle {
    static final int PICTURES = 11;
    static final int BOARDS = 6 * 3 * 3 * PICTURES;
    static final String[] STYLES = {"Classic jigsaw", "Picture tiles", "Ripple jigsaw"};
    static final String[] LEVELS = {"Little pieces", "Growing picture", "Full adventure"};

    final int board, frog, style, level, picture, side, count;
    int placed;

    FrogPuzzle(int frog, int style, int level, int placed) {
        this(frog, style, level, 0, placed);
    }

    FrogPuzzle(int frog, int style, int level, int picture, int placed) {
        board = board(frog, style, level, picture);
        this.frog = frog; this.style = style; this.level = level; this.picture = picture;
        // Masking drops bits beyond the grid. Level 2 gives side 4 and count 16, so fullMask is
        // 0xFFFF.
        side = level + 2; count = side * side; this.placed = placed & fullMask();
    }

    static int board(int frog, int style, int level, int picture) {
        if (frog < 0 || frog >= 6 || style < 0 || style >= 3 || level < 0 || level >= 3
                || picture < 0 || picture >= PICTURES) {
            throw new IllegalArgumentException("Unknown puzzle");
        }
        // Mixed radix packing: picture 1, frog 2, style 1 and level 2 give 54 + 18 + 3 + 2 = 77.
        return picture * 54 + frog * 9 + style * 3 + level;
    }

    int fullMask() { return (1 << count) - 1; }
    boolean has(int piece) { return piece >= 0 && piece < count && (placed & 1 << piece) != 0; }

    boolean place(int piece, int correctSlot) {
        if (piece < 0 || piece >= count || piece != correctSlot || has(piece)) return false;
        placed |= 1 << piece;
        return true;
    }

    boolean complete() { return placed == fullMask(); }
    int remaining() { return count - Integer.bitCount(placed); }

    /** A deterministic correct-piece order that changes with style and picture. */
    int[] tray() {
        int[] pieces = new int[remaining()]; int remainingIndex = 0;
        for (int i = 0; i < count; i++) {
            // Multiplying by count-1 is stepping by -1 modulo count, so pieces count down from the
            // offset frog+style+picture+1. For example, count 4 with offset 0 yields 1, 0, 3, 2.
            int piece = ((i * (count - 1)) + frog + style + picture + 1) % count;
            if (!has(piece)) pieces[remainingIndex++] = piece;
        }
        return pieces;
    }

    static boolean open(int frog, int style, int level, int lifetimePoints, int completedBoards) {
        if (frog < 0 || frog >= 6 || style < 0 || style >= 3 || level < 0 || level >= 3
                || !ProgressRules.unlocked(frog, lifetimePoints)) {
            return false;
        }
        if (level == 0) return true;
        // A harder level opens when completedBoards holds the previous level of the same style, or
        // this level itself. These bits are style * 3 + level, not the full board index.
        int prerequisite = style * 3 + level;
        return (completedBoards & (1 << (prerequisite - 1))) != 0
                || (completedBoards & (1 << prerequisite)) != 0;
    }
}
