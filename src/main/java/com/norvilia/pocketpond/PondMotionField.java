/*
 * Stores a 201 by 201 grid with 15 bytes per point and turns it into moving, coloured water mesh
 * vertices. Bytes 0 to 2 of a point weight three wave terms that shift the vertex, and bytes 3 to
 * 14 hold four RGB colour states that are blended over an eight-second cycle. meshTile reads the
 * grid bilinearly at fractional positions across a columns by rows tiling, while mesh reads exact
 * grid points at integer steps. Both write (cells + 1) squared vertices into arrays the caller
 * owns: an x,y float pair in positions and one ARGB int in colors.
 */
package com.norvilia.pocketpond;

/** Motion field sampling and water mesh generation. */
final class PondMotionField {
    /**
     * Grid points per side, so grid coordinates run from 0 to 200.
     */
    static final int SIZE = 201;
    /**
     * Bytes per grid point: three motion weights plus four states of three colour channels, with
     * the highest layer read being 3 + 3 * 3 + 2 = 14.
     */
    static final int STRIDE = 15;
    final byte[] data;

    PondMotionField(byte[] values) {
        // The length must be exactly 201 * 201 * 15 = 606015 bytes, and the array is stored as
        // given.
        if (values.length != SIZE * SIZE * STRIDE) {
            throw new IllegalArgumentException("Incomplete pond motion field");
        }
        data = values;
    }

    /**
     * Bilinear read of one byte layer at fractional grid coordinates, returning a value from 0 to
     * 255. Clamping the cell to 199 lets x or y reach 200: x = 200 gives x0 = 199 and fx = 1, so
     * only point 200 counts and the read stays inside the row.
     */
    private float sample(float x, float y, int layer) {
        int x0 = Math.min(SIZE - 2, (int) x), y0 = Math.min(SIZE - 2, (int) y);
        float fx = x - x0, fy = y - y0;
        int index = (y0 * SIZE + x0) * STRIDE + layer;
        // Masking with 255 reads the signed bytes as 0 to 255.
        float top = (data[index] & 255) * (1 - fx) + (data[index + STRIDE] & 255) * fx;
        float bottom = (data[index + SIZE * STRIDE] & 255) * (1 - fx)
                + (data[index + SIZE * STRIDE + STRIDE] & 255) * fx;
        return top * (1 - fy) + bottom * fy;
    }

    void meshTile(int tx, int ty, int columns, int rows, int cells, float scale, float originX,
            float originY, double time, float[] positions, int[] colors) {
        // Eight-second loop through four colour states
        double loop = ((time % 8.0) + 8.0) % 8.0 / 8.0;
        // loop is time wrapped into [0, 1) over eight seconds, and the second modulo keeps
        // negative times in range: time -1 gives (-1 + 8) % 8 = 7, so loop is 0.875. angle makes
        // one full turn per loop, so every wave term comes back to its start.
        double angle = Math.PI * 2 * loop;
        double blendSource = loop * 4;
        // state is the whole part of loop * 4 and nextState wraps from 3 back to 0. For loop 0.6,
        // blendSource is 2.4, so state is 2, nextState is 3 and blend is 0.4 before easing.
        int state = (int) blendSource;
        int nextState = (state + 1) % 4;
        float blend = (float) (blendSource - state);
        // Smoothstep easing 3t² - 2t³ holds the blend still at each state: 0.4 becomes 0.16 * 2.2
        // = 0.352.
        blend = blend * blend * (3 - 2 * blend);
        // Both loops include cells, so a tile has cells + 1 vertices per side and its edge
        // vertices land on the same positions as the neighbouring tile's.
        for (int row = 0; row <= cells; row++) {
            for (int column = 0; column <= cells; column++) {
                // px and py are positions from 0 to 1 across the whole tiling. With cells 4 and
                // columns 2, tile 1 at column 4 gives (4 + 4) / 8 = 1, the right edge.
                float px = (float) (tx * cells + column) / (columns * cells);
                float py = (float) (ty * cells + row) / (rows * cells);
                // Changes the 0 to 1 position into grid coordinates from 0 to 200 for sample.
                float sx = px * (SIZE - 1), sy = py * (SIZE - 1);
                float energy = sample(sx, sy, 0) / 255f, ripple = sample(sx, sy, 1) / 255f;
                float pocket = sample(sx, sy, 2) / 255f;
                // The offsets are in the same 0 to 1 units as px and py, so scale also scales the
                // movement. Each layer's weight turns its wave term off where the byte is zero.
                double primaryX = energy * 0.00068 * (Math.sin(50 * px + 180 * py + angle)
                        + 0.38 * Math.sin(110 * py - 130 * px + angle * 2));
                double primaryY = energy * 0.00034 * (Math.sin(-90 * px + 140 * py + angle)
                        + 0.30 * Math.sin(170 * px + 60 * py - angle * 2));
                primaryX += ripple * 0.00032 * Math.sin(angle + 13 * px + 29 * py);
                primaryY += ripple * 0.00009 * Math.sin(21 * py + angle * 2);
                primaryX += pocket * 0.00010 * Math.sin(120 * py + angle * 2);
                primaryY += pocket * 0.00085 * Math.sin(130 * py - angle * 2);
                // Vertices go in row-major order with cells + 1 per row, and positions holds two
                // floats for each one.
                int corner = row * (cells + 1) + column, output = corner * 2;
                positions[output] = originX + (px + (float) primaryX) * scale;
                positions[output + 1] = originY + (py + (float) primaryY) * scale;
                // Alpha is always opaque. Each channel is linearly blended between the two states,
                // and the shifts 16, 8 and 0 place red, green and blue.
                int color = 0xff000000;
                for (int channel = 0; channel < 3; channel++) {
                    float first = sample(sx, sy, 3 + state * 3 + channel);
                    float second = sample(sx, sy, 3 + nextState * 3 + channel);
                    // Blending two values in 0 to 255 with blend in [0, 1] stays in 0 to 255, so
                    // each channel fills only its own byte.
                    color |= Math.round(first + (second - first) * blend) << (16 - channel * 8);
                }
                colors[corner] = color;
            }
        }
    }

    /**
     * Reads exact grid points tileX + column * stride and tileY + row * stride with no clamping,
     * so the caller must keep tileX + cells * stride and tileY + cells * stride at or below 200.
     * At whole grid coordinates sample returns the stored byte, so this gives the same vertices as
     * meshTile at those points.
     */
    void mesh(int tileX, int tileY, int stride, int cells, float scale, float originX,
            float originY, double time, float[] positions, int[] colors) {
        // Eight-second loop through four colour states
        double loop = ((time % 8.0) + 8.0) % 8.0 / 8.0;
        double angle = Math.PI * 2 * loop;
        double blendSource = loop * 4;
        int state = (int) blendSource;
        int nextState = (state + 1) % 4;
        float blend = (float) (blendSource - state);
        blend = blend * blend * (3 - 2 * blend);
        for (int row = 0; row <= cells; row++) {
            for (int column = 0; column <= cells; column++) {
                int sampleX = tileX + column * stride, sampleY = tileY + row * stride;
                int corner = row * (cells + 1) + column;
                // Byte offset of the grid point, where the layer bytes start.
                int base = (sampleY * SIZE + sampleX) * STRIDE;
                // The normalized position comes from the grid point itself, so these meshes always
                // cover the whole field.
                float px = sampleX / (float) (SIZE - 1), py = sampleY / (float) (SIZE - 1);
                float energy = (data[base] & 255) / 255f, ripple = (data[base + 1] & 255) / 255f;
                float pocket = (data[base + 2] & 255) / 255f;
                double primaryX = energy * 0.00068 * (Math.sin(50 * px + 180 * py + angle)
                        + 0.38 * Math.sin(110 * py - 130 * px + angle * 2));
                double primaryY = energy * 0.00034 * (Math.sin(-90 * px + 140 * py + angle)
                        + 0.30 * Math.sin(170 * px + 60 * py - angle * 2));
                primaryX += ripple * 0.00032 * Math.sin(angle + 13 * px + 29 * py);
                primaryY += ripple * 0.00009 * Math.sin(21 * py + angle * 2);
                primaryX += pocket * 0.00010 * Math.sin(120 * py + angle * 2);
                primaryY += pocket * 0.00085 * Math.sin(130 * py - angle * 2);
                int output = corner * 2;
                positions[output] = originX + (px + (float) primaryX) * scale;
                positions[output + 1] = originY + (py + (float) primaryY) * scale;
                int color = 0xff000000;
                for (int channel = 0; channel < 3; channel++) {
                    int first = data[base + 3 + state * 3 + channel] & 255;
                    int second = data[base + 3 + nextState * 3 + channel] & 255;
                    color |= Math.round(first + (second - first) * blend) << (16 - channel * 8);
                }
                colors[corner] = color;
            }
        }
    }
}
