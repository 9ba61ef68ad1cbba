/*
 * Parses a little-endian binary field of 2D displacement vectors, stored as ten square layers, and
 * produces displaced mesh vertices from it. A PondPhaseClock built from the layer count and stored
 * period picks two layers and a blend factor for a given time. mesh samples both layers bilinearly
 * at each vertex and mixes them.
 */
package com.norvilia.pocketpond;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PondMaterialMotion {
    final int size;
    final int count;
    final PondPhaseClock clock;
    final float[] vectors;

    PondMaterialMotion(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 16 bytes: four tag bytes, then int size, int count and float period. The
        // length test runs first, so these reads cannot underflow.
        if (bytes.length < 16 || buffer.get() != 'P' || buffer.get() != 'M' || buffer.get() != 'V'
                || buffer.get() != '4') {
            throw new IllegalArgumentException("Invalid pond material field");
        }
        size = buffer.getInt();
        count = buffer.getInt();
        float period = buffer.getFloat();
        // The body is size*size*count pairs of 4-byte floats, so size 64 needs exactly 16 +
        // 64*64*10*8 = 327696 bytes.
        if (size < 8 || size > 256 || count != 10 || bytes.length != 16 + size * size * count * 8) {
            throw new IllegalArgumentException("Incomplete pond material field");
        }
        clock = new PondPhaseClock(count, period);
        // Layout is layer-major, then row-major cells, each cell holding an x float then a y
        // float.
        vectors = new float[size * size * count * 2];
        for (int i = 0; i < vectors.length; i++) {
            vectors[i] = buffer.getFloat();
            // Each component must be finite and at most 0.006 in magnitude, measured in u/v units.
            if (!Float.isFinite(vectors[i]) || Math.abs(vectors[i]) > 0.006f) {
                throw new IllegalArgumentException("Unregistered material displacement");
            }
        }
    }

    int bytes() {
        return vectors.length * 4;
    }

    private float value(int layer, float u, float v, int axis) {
        // Texel centers sit at (i+0.5)/size: with size 8, u 0.5 gives x 3.5 and blends cells 3 and
        // 4 equally. Edges clamp, so u 0 uses cell 0 alone.
        float x = Math.max(0f, Math.min(size - 1, u * size - 0.5f));
        float y = Math.max(0f, Math.min(size - 1, v * size - 0.5f));
        int left = (int) x;
        int top = (int) y;
        int right = Math.min(size - 1, left + 1);
        int bottom = Math.min(size - 1, top + 1);
        int offset = layer * size * size * 2;
        float fx = x - left;
        float fy = y - top;
        float upper = vectors[offset + (top * size + left) * 2 + axis]
                + (vectors[offset + (top * size + right) * 2 + axis]
                - vectors[offset + (top * size + left) * 2 + axis]) * fx;
        float lower = vectors[offset + (bottom * size + left) * 2 + axis]
                + (vectors[offset + (bottom * size + right) * 2 + axis]
                - vectors[offset + (bottom * size + left) * 2 + axis]) * fx;
        return upper * (1f - fy) + lower * fy;
    }

    void mesh(int cellX, int cellY, int cellsX, int cellsY, int steps, float width, float renderX,
            float renderY, float aspect, double time, float[] out) {
        int first = clock.first(time);
        int second = clock.next(time);
        float blend = clock.blend(time);
        int index = 0;
        for (int y = 0; y <= steps; y++) {
            for (int x = 0; x <= steps; x++) {
                // u and v run 0..1 across the whole cellsX by cellsY grid: cellsX 4, steps 2,
                // cellX 1 and x 1 give 3/8. out must hold 2*(steps+1)^2 floats, written as x,y
                // pairs row by row.
                float u = (cellX * steps + x) / (float) (cellsX * steps);
                float v = (cellY * steps + y) / (float) (cellsY * steps);
                float dx = value(first, u, v, 0) * (1f - blend) + value(second, u, v, 0) * blend;
                float dy = value(first, u, v, 1) * (1f - blend) + value(second, u, v, 1) * blend;
                out[index++] = renderX + (u + dx) * width;
                // The vertical offset uses width*aspect, so displacements scale with the rendered
                // height.
                out[index++] = renderY + (v + dy) * width * aspect;
            }
        }
    }
}
