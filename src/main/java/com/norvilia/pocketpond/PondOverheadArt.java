/*
 * Loads six frog sprite sheets at half size and draws one cell of a four by four grid, rotated to
 * the resident's facing. pose chooses the cell from the resident's swimming, care, hopping and
 * landing state. draw paints that cell, with a water tint when submerged, and contour sends the
 * same cell and rotation to PondOutline. The frame rectangles are measured from the first sheet
 * only, so all six sheets must be the same size.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** Six overhead frog atlases, each split into a four-by-four grid of poses. */
final class PondOverheadArt {
    private final Bitmap[] images = new Bitmap[6];
    /**
     * One rectangle per grid cell, shared by every sheet.
     */
    private final Rect[] frames = new Rect[16];
    private final RectF target = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ColorFilter water =
            new PorterDuffColorFilter(0xff6bafb2, PorterDuff.Mode.MULTIPLY);

    PondOverheadArt(Context context) {
        try {
            for (int index = 0; index < images.length; ++index) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                // Decodes each sheet at half width and height, and inScaled false stops density
                // scaling from changing the size further.
                options.inSampleSize = 2;
                try (InputStream input = context.getAssets()
                        .open("art/" + ProgressRules.NAMES[index].toLowerCase(Locale.ROOT) + "-top.png")) {
                    images[index] = BitmapFactory.decodeStream(input, null, options);
                }
                // decodeStream returns null for data it cannot decode, and that is turned into an
                // error here.
                if (images[index] == null) throw new IllegalStateException("Invalid overhead frog");
            }
        } catch (IOException thrown) {
            throw new IllegalStateException("Missing overhead frog", thrown);
        }
        int width = images[0].getWidth();
        int height = images[0].getHeight();
        for (int index = 0; index < frames.length; ++index) {
            // Cell index i is column i % 4 and row i / 4. On a 512 by 512 sheet, index 13 is
            // column 1, row 3, which is the rectangle 128,384 to 256,512.
            frames[index] = new Rect(index % 4 * width / 4, index / 4 * height / 4,
                    (index % 4 + 1) * width / 4, (index / 4 + 1) * height / 4);
        }
    }

    int pose(PondWorld.Resident resident, boolean submerged) {
        // Swimming steps through poses 6 to 9 as stroke grows. For example, stroke 0.5 gives (int)
        // 2.5 = 2, which is pose 8.
        if (submerged) return 6 + (int) (resident.stroke * 5) % 4;
        if (resident.care.active() && resident.care.kind == 2) {
            // Care kind 2 shows pose 4 for the first fifth of its duration, then 7 until three
            // quarters, then 13.
            double progress = resident.care.age / PondCare.duration(2);
            return progress < 0.2 ? 4 : progress < 0.75 ? 7 : 13;
        }
        // A hop goes through poses 4, 6, 8 and 13 as phase passes 0.17, 0.45 and 0.78.
        if (resident.hopping) return resident.phase < 0.17 ? 4 : resident.phase < 0.45 ? 6
                : resident.phase < 0.78 ? 8 : 13;
        if (resident.landTime > 0.3f) return 13;
        // Chewing switches between poses 0 and 2 each time care.age grows by one ninth.
        if (resident.care.chewing()) return (int) (resident.care.age * 9) % 2 == 0 ? 0 : 2;
        return 0;
    }

    void draw(Canvas canvas, int variant, PondWorld.Resident resident, boolean submerged,
            float centerX, float centerY, float size, int alpha) {
        // The target is a square of side size centred on the given point.
        target.set(centerX - size / 2, centerY - size / 2, centerX + size / 2,
                centerY + size / 2);
        canvas.save();
        // A resident turning in place is drawn facing SOUTH, and each facing step is a 45-degree
        // turn.
        int rotationStep = resident.facing == PondFacing.IN_PLACE ? PondFacing.SOUTH : resident.facing;
        canvas.rotate(rotationStep * 45, centerX, centerY);
        paint.setAlpha(alpha);
        // MULTIPLY darkens the sprite toward the water colour while it is under water.
        paint.setColorFilter(submerged ? water : null);
        canvas.drawBitmap(images[variant], frames[pose(resident, submerged)], target, paint);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restore();
    }

    void contour(Canvas canvas, int variant, PondWorld.Resident resident, boolean submerged,
            float centerX, float centerY, float size, PondOutline outline, float thickness,
            int alpha) {
        target.set(centerX - size / 2, centerY - size / 2, centerX + size / 2,
                centerY + size / 2);
        canvas.save();
        // Uses the same rotation and cell as draw so the outline lines up with the sprite. The
        // false argument picks the cream tint.
        canvas.rotate((resident.facing == PondFacing.IN_PLACE ? PondFacing.SOUTH : resident.facing) * 45, centerX, centerY);
        outline.draw(canvas, images[variant], frames[pose(resident, submerged)], target,
                thickness, false, alpha);
        canvas.restore();
    }
}
