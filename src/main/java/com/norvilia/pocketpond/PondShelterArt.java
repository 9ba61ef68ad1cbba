/*
 * Loads a shelter sheet and an accent sheet from assets at construction. It throws
 * IllegalStateException if either fails to open, decodes to null, or has unexpected dimensions.
 * The 1152×384 shelter sheet is cut into twelve 192-pixel frames, six per row. The 384×256 accent
 * sheet is read as a 3×2 grid of 128-pixel tiles, one tile per owner. A single Paint, Rect and
 * RectF are reused, so drawing an accent allocates nothing.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;

final class PondShelterArt {
    final Bitmap image;
    final Bitmap accents;
    final Rect[] frames = new Rect[12];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();

    PondShelterArt(Context context, String background) {
        try (InputStream stream = context.getAssets().open(
                "art/worlds/shelters/" + background + ".webp")) {
            image = BitmapFactory.decodeStream(stream);
        } catch (IOException exception) {
            throw new IllegalStateException("Missing leaf shelters", exception);
        }
        if (image == null || image.getWidth() != 1152 || image.getHeight() != 384) {
            throw new IllegalStateException("Incomplete leaf shelters");
        }
        try (InputStream stream = context.getAssets().open(
                "art/worlds/shelters/accents.webp")) {
            accents = BitmapFactory.decodeStream(stream);
        } catch (IOException exception) {
            throw new IllegalStateException("Missing personal home accents", exception);
        }
        if (accents == null || accents.getWidth() != 384 || accents.getHeight() != 256) {
            throw new IllegalStateException("Incomplete home accents");
        }
        for (int index = 0; index < 12; index++) {
            int column = index % 6;
            int row = index / 6;
            // For example, index 7 falls in column 1, row 1, covering (192,192) to (384,384).
            frames[index] = new Rect(column * 192, row * 192,
                    (column + 1) * 192, (row + 1) * 192);
        }
    }

    Rect frame(int decoration, int pose) {
        // Decoration 12 maps to row 0 and 13 to row 1, and pose is clamped to 0–5. Any other
        // decoration indexes outside the twelve frames.
        return frames[(decoration - 12) * 6 + Math.max(0, Math.min(5, pose))];
    }

    void accent(Canvas canvas, int owner, float frogX, float frogY,
                float frogSize, int alpha) {
        // Owners outside 0–5 draw nothing.
        if (owner < 0 || owner > 5) return;
        int column = owner % 3;
        int row = owner / 3;
        // For example, owner 4 falls in column 1, row 1, covering source (128,128) to (256,256).
        source.set(column * 128, row * 128, (column + 1) * 128, (row + 1) * 128);
        float size = frogSize * 0.12f;
        float centerX = frogX + frogSize * 0.21f;
        float centerY = frogY - frogSize * 0.13f;
        // The target is a square 0.24 × frogSize wide, centered right of and above the frog
        // position. The alpha stays set on the shared paint afterwards.
        target.set(centerX - size, centerY - size, centerX + size, centerY + size);
        paint.setAlpha(alpha);
        canvas.drawBitmap(accents, source, target, paint);
    }
}
