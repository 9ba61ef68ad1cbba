/*
 * Draws one frog atlas frame chosen by FrogFrames, either as a plain scaled bitmap or warped
 * through a 17x17 vertex mesh so that leaf dents from FootPressure push parts of the sprite. The
 * mesh path rotates each grid point into the leaf frame, samples bend and pullX there, and rotates
 * the offsets back into sprite space. The mesh array is reused across calls.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/** Atlas pose player plus a reusable 17x17 contact mesh. */
final class FrogAnimation {
    private static final float PIXEL = 0.95703125f;
    private static final float SIZE = FrogFrames.CELL * PIXEL;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final float[] contactMesh = new float[17 * 17 * 2];
    private final Art.FrogSet poses;

    FrogAnimation(Art art, int skin) { poses = art.frogSprites(skin); }

    void draw(Canvas canvas, double cycle, double speed, double flightProgress,
              boolean jumping, double hopTimer, double idleTimer, boolean sleeping) {
        draw(canvas, cycle, speed, flightProgress, jumping, hopTimer, idleTimer, sleeping, null, 0, 1);
    }

    void draw(Canvas canvas, double cycle, double speed, double flightProgress,
              boolean jumping, double hopTimer, double idleTimer, boolean sleeping,
              FootPressure pressure, double angle, float scale) {
        int frame = FrogFrames.frame(cycle, speed, flightProgress, jumping,
                hopTimer, idleTimer, sleeping);
        Rect crop = poses.crops[frame];
        // Crop values are in atlas-cell pixels. Scaling by PIXEL and subtracting half the scaled
        // cell centres the frame on the origin.
        rect.set(crop.left * PIXEL - SIZE / 2, crop.top * PIXEL - SIZE / 2,
                crop.right * PIXEL - SIZE / 2, crop.bottom * PIXEL - SIZE / 2);
        // Sleeping frogs and calls without pressure skip the mesh entirely.
        if (pressure == null || sleeping) {
            canvas.drawBitmap(poses.frames[frame], null, rect, paint);
            return;
        }
        double sin = Math.sin(angle + Math.PI / 2), cos = Math.cos(angle + Math.PI / 2);
        int index = 0;
        for (int y = 0; y <= 16; y++) {
            for (int x = 0; x <= 16; x++) {
                float sourceX = rect.left + rect.width() * x / 16f;
                float sourceY = rect.top + rect.height() * y / 16f;
                // Uses the same rotation (angle plus a quarter turn) that FootPressure.update
                // applies to foot contacts; scale converts sprite units to leaf units.
                float localX = (float) ((cos * sourceX - sin * sourceY) * scale);
                float localY = (float) ((sin * sourceX + cos * sourceY) * scale);
                // Dividing by scale returns the offsets to sprite units. height moves a vertex
                // along the rotated vertical and lateral along the rotated horizontal.
                float height = pressure.bend(localX, localY) / scale;
                float lateral = pressure.pullX(localX, localY) / scale;
                contactMesh[index++] = sourceX + (float) cos * lateral + (float) sin * height;
                contactMesh[index++] = sourceY - (float) sin * lateral + (float) cos * height;
            }
        }
        // 16 by 16 mesh cells need 17 by 17 vertices, which matches the grid filled above.
        canvas.drawBitmapMesh(poses.frames[frame], 16, 16, contactMesh, 0, null, 0, paint);
    }
}
