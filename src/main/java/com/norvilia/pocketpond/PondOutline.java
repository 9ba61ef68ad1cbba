/*
 * Draws a coloured outline around a bitmap's shape in an offscreen layer. Eight tinted copies of
 * the mask, each shifted by thickness at 45-degree steps, form a ring. The mask itself is then cut
 * out with DST_OUT, so only the border is left when the layer is merged back. draws counts the
 * calls.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/** Draws a tinted outline from eight shifted copies of a bitmap, then erases the source silhouette. */
final class PondOutline {
    int draws;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF shifted = new RectF();
    private final PorterDuffXfermode erase = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    /**
     * SRC_IN swaps the mask's colour for a solid tint and keeps its alpha, so only the shape's
     * coverage is used.
     */
    private final ColorFilter cream =
            new PorterDuffColorFilter(0xffffefbf, PorterDuff.Mode.SRC_IN);
    private final ColorFilter invalid =
            new PorterDuffColorFilter(0xffff9c91, PorterDuff.Mode.SRC_IN);

    void draw(Canvas canvas, Bitmap mask, Rect source, RectF target, float thickness,
            boolean invalidColor, int alpha) {
        // The layer is padded by thickness plus one pixel so the shifted copies fit. The later
        // erase affects only this layer, not what is already on the canvas.
        int state = canvas.saveLayer(target.left - thickness - 1, target.top - thickness - 1,
                target.right + thickness + 1, target.bottom + thickness + 1, null);
        paint.setColorFilter(invalidColor ? invalid : cream);
        paint.setAlpha(alpha);
        for (int step = 0; step < 8; step++) {
            // The eight angles are 0 to 315 degrees in 45-degree steps. For example, step 2 shifts
            // the copy by (0, thickness), straight down.
            double angle = Math.PI * step / 4;
            shifted.set(target);
            shifted.offset((float) Math.cos(angle) * thickness,
                    (float) Math.sin(angle) * thickness);
            canvas.drawBitmap(mask, source, shifted, paint);
        }
        paint.setColorFilter(null);
        paint.setAlpha(255);
        paint.setXfermode(erase);
        // The cut-out uses full alpha whatever alpha was passed, so the inside is removed
        // completely and only the ring stays.
        canvas.drawBitmap(mask, source, target, paint);
        // The shared paint is reset so the next call starts from a plain state.
        paint.setXfermode(null);
        canvas.restoreToCount(state);
        ++draws;
    }
}
