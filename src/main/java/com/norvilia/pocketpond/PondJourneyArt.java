/*
 * Loads two 4x4 sprite sheets from the app's assets and draws single cells of them onto a Canvas,
 * centered on a point, scaled to a given size and faded by an alpha. effect draws a rotated water
 * cell whose column follows a 0..1 progress value. care reads a PondCare's kind, age and hand
 * presence and layers hand, drop and icon sprites around the frog. Both share one Rect, RectF and
 * Paint, and count their calls in effectDraws and handDraws.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

final class PondJourneyArt {
    /**
     * care uses row 0 of this sheet for kind-1 hands, row 1 for hands of other kinds, row 2 for
     * the drop and row 3 for three small sprites above the frog.
     */
    final Bitmap hands;
    final Bitmap water;
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * effectDraws rises once per effect call; handDraws counts only hand sprites, not drops or
     * row-3 sprites.
     */
    int effectDraws;
    int handDraws;

    PondJourneyArt(Context c) {
        hands = load(c, "care-hands");
        water = load(c, "water-journey");
    }

    private static Bitmap load(Context c, String name) {
        try (InputStream stream = c.getAssets().open("art/worlds/journeys/" + name + ".webp")) {
            Bitmap b = BitmapFactory.decodeStream(stream);
            // A null decode throws inside the try, so the catch below rewraps it with the asset
            // name like any open or read failure, and the constructor fails rather than holding a
            // null sheet.
            if (b == null) {
                throw new IllegalStateException(name);
            }
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("Missing pond journey artwork: " + name, e);
        }
    }

    int bytes() {
        return hands.getAllocationByteCount() + water.getAllocationByteCount();
    }

    private void draw(Canvas c, Bitmap b, int columns, int rows, int column, int row,
            float x, float y, float w, float h, int alpha) {
        // Integer division drops remainder pixels: a 1026-pixel-wide sheet gives 256-pixel cells,
        // and its last two pixel columns are never sampled.
        int cellW = b.getWidth() / columns;
        int cellH = b.getHeight() / rows;
        // source and target are reused, so no objects are allocated per draw.
        source.set(column * cellW, row * cellH, (column + 1) * cellW, (row + 1) * cellH);
        target.set(x - w / 2f, y - h / 2f, x + w / 2f, y + h / 2f);
        paint.setAlpha(alpha);
        c.drawBitmap(b, source, target, paint);
        // Alpha is reset so the next draw through the shared Paint starts opaque.
        paint.setAlpha(255);
    }

    void effect(Canvas c, int row, double progress, float x, float y, float width, float turn,
            int alpha) {
        c.save();
        c.rotate(turn, x, y);
        // progress 0.6 gives column 2; progress 1.0 gives 4, clamped to the last column 3;
        // negative progress stays at column 0.
        draw(c, water, 4, 4, Math.min(3, Math.max(0, (int) (progress * 4))), row, x, y, width,
                width, alpha);
        c.restore();
        effectDraws++;
    }

    void care(Canvas c, PondCare care, float frogX, float frogY, float scale, boolean present) {
        // Nothing is drawn with no care, or for an inactive care unless present is set. present
        // draws the final pose, with the full duration as age and presence 0, so no hand appears.
        if (care.kind == 0 || !care.active() && !present) {
            return;
        }
        float age = present ? PondCare.duration(care.kind) : care.age;
        // Kind 2 draws nothing here.
        if (care.kind == 2) {
            return;
        }
        float presence = present ? 0f : care.handPresence();
        if (care.kind == 1) {
            // The wave stays 0 until age 0.45, then swings the hand by up to 0.10 scales sideways
            // and 0.045 vertically.
            float wave = (float) Math.sin(Math.max(0f, age - 0.45f) * 6f);
            // Presence 1 puts the hand 0.47 scales right of the frog; presence 0 puts it at 1.22,
            // so it slides in.
            float x = frogX + scale * (0.47f + 0.75f * (1f - presence) + 0.10f * wave);
            float y = frogY + scale * (-0.38f + 0.045f * wave);
            if (presence > 0f) {
                // The frame advances every third of an age unit and wraps: age 1.2 gives 3, age
                // 1.4 gives 4 % 4 = 0.
                draw(c, hands, 4, 4, Math.min(3, (int) (age * 3) % 4), 0, x, y, scale * 1.3f,
                        scale * 1.3f, (int) (255 * presence));
                handDraws++;
            }
        } else {
            float x = frogX + scale * (0.47f + 0.75f * (1f - presence));
            float y = frogY + scale * 0.05f;
            int frame = age < 0.70 ? 0 : age < 1.05 ? 1 : age < 1.35 ? 2 : 3;
            if (presence > 0f && age < 2.2f) {
                // The hand fades out over the last 0.5 before age 2.2: at age 1.95 it shows at
                // half the presence.
                float visible = presence * Math.min(1f, (2.2f - age) / 0.5f);
                draw(c, hands, 4, 4, frame, 1, x, y, scale * 1.3f, scale * 1.3f,
                        (int) (255 * visible));
                handDraws++;
            }
            if (age >= 1.35f && age < 2.75f) {
                // The drop frame steps every 0.35 from age 1.35: age 2.0 gives 1, age 2.7 gives 3.
                int drop = Math.min(3, (int) ((age - 1.35f) / 0.35f));
                draw(c, hands, 4, 4, drop, 2, frogX, frogY + scale * 0.12f, scale * 0.27f,
                        scale * 0.27f, 255);
            }
        }
        if (age > 0.8f) {
            // fade grows from 0 at age 0.8 to 1 at 2.8, lifting the three sprites from 0.6 to 1.0
            // scales above the frog; present fixes it at 0.4. The sprites sit 0.25 scales apart,
            // each 0.05 scales lower than the one before.
            float fade = present ? 0.4f : Math.min(1f, (age - 0.8f) / 2f);
            for (int i = 0; i < 3; i++) {
                draw(c, hands, 4, 4, i, 3, frogX + (i - 1) * scale * 0.25f,
                        frogY - scale * (0.6f + 0.4f * fade) + i * scale * 0.05f,
                        scale * 0.22f, scale * 0.22f, 210);
            }
        }
    }
}
