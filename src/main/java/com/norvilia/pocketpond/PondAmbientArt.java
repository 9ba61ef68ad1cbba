/*
 * Loads one journey's ambient sprite sheet, keeps its fourth row as a four-frame strip, and draws
 * animated sprites from it in world space through the camera. air scatters drifting motes over a
 * 10 by 10 grid. signature decorates a signature point with rising notes for theme 1, or an
 * orbiting swarm otherwise. Each sprite cross-fades between two neighbouring frames by fractional
 * time, and plantDraws counts the sprites that passed the on-screen test.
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

final class PondAmbientArt {
    final Bitmap atlas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    final int theme;
    int plantDraws;

    PondAmbientArt(Context context, String journey, PondWorld.Terrain terrain, int theme) {
        this.theme = theme;
        String folder = "art/worlds/journeys/" + journey + "-";
        try (InputStream input = context.getAssets().open(folder + "ambient.webp")) {
            Bitmap sheet = BitmapFactory.decodeStream(input);
            if (sheet == null) throw new IllegalStateException(journey);
            // The sheet is taken as four square cells wide, and the strip is the row starting
            // three cells down. Any load or decode failure becomes an IllegalStateException.
            int cell = sheet.getWidth() / 4;
            atlas = Bitmap.createBitmap(sheet, 0, cell * 3, cell * 4, cell);
            sheet.recycle();
        } catch (Exception error) { throw new IllegalStateException("Missing ambient effect sprites", error); }
    }

    int bytes() {
        return atlas.getAllocationByteCount();
    }

    private void sprite(Canvas canvas, PondWorld.Camera camera, int plant, double time,
                        float x, float y, float width, float height, int alpha) {
        float left = camera.screenX(x), top = camera.screenY(y);
        float w = width * camera.scale, h = height * camera.scale;
        // Off-screen sprites are skipped, using a full width and height as the margin rather than
        // half.
        if (left + w < 0 || left - w > camera.width || top + h < 0 || top - h > camera.height) return;
        target.set(left - w / 2, top - h / 2, left + w / 2, top + h / 2);
        int cell = atlas.getWidth() / 4;
        // At time 2.25, frame 2 draws at 75% alpha and frame 3 at 25%, so frames blend smoothly;
        // frame 3 blends into frame 0.
        int startFrame = ((int) Math.floor(time)) % 4;
        float mix = (float) (time - Math.floor(time));
        for (int i = 0; i < 2; i++) {
            int frame = (startFrame + i) % 4;
            source.set(frame * cell, 0, frame * cell + cell, cell);
            paint.setAlpha((int) (alpha * (i == 0 ? 1f - mix : mix)));
            canvas.drawBitmap(atlas, source, target, paint);
        }
        // The paint is shared with the note text in signature, so full alpha is restored.
        paint.setAlpha(255);
        plantDraws++;
    }

    void air(Canvas canvas, PondWorld.Camera camera, double time) {
        for (int index = 0; index < 100; index++) {
            // Each mote's x starts at its column and creeps right, wrapping at 1 after about 1430
            // s. y is its row plus a small sine wobble.
            float drift = ((index % 10 + 0.3f) / 10 + (float) time * 0.0007f) % 1;
            // Per-index time offsets keep the motes out of step with each other.
            sprite(canvas, camera, 0, time * 0.8 + index * 0.31, drift,
                    (index / 10 + 0.4f) / 10 + (float) Math.sin(time * 0.3 + index) * 0.007f,
                    0.0035f, 0.0035f, theme == 2 ? 170 : 125);
        }
    }

    void signature(Canvas canvas, PondWorld.Camera camera, PondSignature signature,
                   double time, boolean active, boolean reducedMotion) {
        if (signature == null) return;
        if (theme == 1) {
            if (active) {
                paint.setColor(0xfff5e4b4);
                paint.setTextSize(camera.scale * 0.005f);
                for (int index = 0; index < 3; index++) {
                    // Notes rise and fade over a repeating cycle, from alpha 150 at the bottom to
                    // 0 at the top. Reduced motion freezes them at 0.4, which gives alpha 90.
                    float rise = reducedMotion ? 0.4f : (float) ((time * 0.35 + index * 0.31) % 1);
                    paint.setAlpha((int) (150 * (1 - rise)));
                    canvas.drawText("♪", camera.screenX(signature.x + (index - 1) * 0.01f),
                            camera.screenY(signature.y - 0.005f - rise * 0.018f), paint);
                }
                paint.setAlpha(255);
            }
            return;
        }
        int count = active ? 8 : 3;
        for (int index = 0; index < count; index++) {
            // 2.399 rad spaces the sprites by the golden angle, and the growing distance turns
            // them into a spiral flattened vertically by 0.6. Reduced motion freezes both rotation
            // and frame animation.
            double angle = (reducedMotion ? 0 : time * 0.65) + index * 2.399;
            float distance = 0.007f + index * 0.0016f;
            float x = signature.x + (float) Math.cos(angle) * distance;
            float y = signature.y + (float) Math.sin(angle) * distance * 0.6f;
            sprite(canvas, camera, 0, reducedMotion ? 0 : time * 2 + index, x, y,
                    theme == 0 ? 0.005f : 0.0038f, theme == 0 ? 0.005f : 0.0038f, active ? 220 : 150);
        }
    }
}
