/*
 * Holds one immutable scenery piece whose outline is interleaved x,y pairs. The constructor
 * precomputes a bounding box from it. contains uses that box as a quick reject before an even-odd
 * crossing test, hides also requires the point to sit below the anchor y, and overlaps tests only
 * the box widened by a clearance.
 */
package com.norvilia.pocketpond;

/** One piece of pond scenery with its outline and bounding box. */
final class PondScenery {
    final String name;
    final String kind;
    final float[] outline;
    final float x;
    final float y;
    final float radius;
    final float visitX;
    final float visitY;
    final float left;
    final float top;
    final float right;
    final float bottom;

    PondScenery(String name, String kind, float[] outline,
                float x, float y, float radius, float visitX, float visitY) {
        this.name = name;
        this.kind = kind;
        this.outline = outline;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.visitX = visitX;
        this.visitY = visitY;
        // Seeding min at 1 and max at 0 means an empty outline leaves left above right, so
        // contains rejects every point.
        float minX = 1f;
        float minY = 1f;
        float maxX = 0f;
        float maxY = 0f;
        for (int index = 0; index < outline.length; index += 2) {
            minX = Math.min(minX, outline[index]);
            maxX = Math.max(maxX, outline[index]);
            minY = Math.min(minY, outline[index + 1]);
            maxY = Math.max(maxY, outline[index + 1]);
        }
        left = minX;
        top = minY;
        right = maxX;
        bottom = maxY;
    }

    /** Even-odd point-in-polygon test against the outline. */
    boolean contains(float pointX, float pointY) {
        if (pointX < left || pointX > right || pointY < top || pointY > bottom) return false;
        boolean inside = false;
        // previous starts at the last vertex, so the first edge closes the polygon.
        for (int index = 0, previous = outline.length - 2; index < outline.length;
             previous = index, index += 2) {
            float xi = outline[index];
            float yi = outline[index + 1];
            float xj = outline[previous];
            float yj = outline[previous + 1];
            // The edge counts only when it straddles pointY. This also guarantees yi differs from
            // yj, so the division is never by zero.
            if ((yi > pointY) != (yj > pointY)
                    && pointX < (xj - xi) * (pointY - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    boolean hides(float pointX, float pointY) {
        // The point's y must be more than 0.00434 below the anchor y, as well as inside the
        // outline.
        return pointY + 0.00434f < y && contains(pointX, pointY);
    }

    /** Bounding-box test widened by the clearance. */
    boolean overlaps(float pointX, float pointY, float clearance) {
        // Bounds are inclusive, and a clearance of 0 gives a plain box test.
        return pointX + clearance >= left && pointX - clearance <= right
                && pointY + clearance >= top && pointY - clearance <= bottom;
    }
}
