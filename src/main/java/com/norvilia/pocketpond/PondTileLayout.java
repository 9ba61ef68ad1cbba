package com.norvilia.pocketpond;

// Grid metadata for one registered world.  Tile ids are row-major, and the
// final id is the low overview drawn across every logical position.
final class PondTileLayout {
    final int columns, rows, width, height, count;
    final boolean paintedTilt;

    PondTileLayout(int columns, int rows, int width, int height, boolean paintedTilt) {
        // At most 8 columns and rows keeps each grid index within 4 bits. Sizes must divide evenly
        // into tiles.
        if (columns < 1 || columns > 8 || rows < 1 || rows > 8 || width < columns
                || height < rows || width % columns != 0 || height % rows != 0) {
            throw new IllegalArgumentException("Invalid pond tile layout");
        }
        this.columns = columns;
        this.rows = rows;
        this.width = width;
        this.height = height;
        this.paintedTilt = paintedTilt;
        count = columns * rows;
    }

    static PondTileLayout legacy() { return new PondTileLayout(5, 5, 5000, 5000, false); }

    static float motionMargin(float scale) {
        // Example: scale 2400 gives 0.02 + 0.006 = 0.026; any scale up to 1200 gives 0.046.
        return Math.min(0.04f, 48f / Math.max(1f, scale)) + 0.006f;
    }

    int column(float x) {
        // x = 1.0 floors to columns and is clamped to the last column.
        return Math.max(0, Math.min(columns - 1, (int) Math.floor(x * columns)));
    }

    int row(float y) { return Math.max(0, Math.min(rows - 1, (int) Math.floor(y * rows))); }

    float centerX(int id) {
        check(id);
        return (id % columns + .5f) / columns;
    }

    float centerY(int id) {
        check(id);
        return (id / columns + .5f) / rows;
    }

    private void check(int id) {
        if (id < 0 || id >= count) throw new IllegalArgumentException("Unknown pond region");
    }

    // Picks the largest power-of-two sample, at most 8, that still keeps a
    // tile at least 1.15 times the requested size.
    int sample(float scale) {
        float source = Math.max((float) width / columns, (float) height / rows);
        float desired = Math.max(scale / columns, scale / rows);
        int result = 1;
        while (result < 8 && source / (result * 2) >= desired * 1.15f) result *= 2;
        return result;
    }
}
