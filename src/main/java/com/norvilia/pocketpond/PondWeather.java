/*
 * Draws a rain or mist overlay on the pond and eases each effect's strength toward the kind
 * requested on each call. rain and mist persist between calls as strengths from 0 to 1. Rain draws
 * 54 slanted streaks, and sometimes a ripple ring where terrain.water holds. Mist draws four
 * stretched radial-gradient pools.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Two very translucent ambient conditions. Rain is sparse parallax streaks with
 * ripples on water; mist is four drifting pools of light.
 */
final class PondWeather {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Shader haze = new RadialGradient(0f, 0f, 1f, 0x70d9e9e4, 0x00d9e9e4, Shader.TileMode.CLAMP);
    float rain, mist;

    /**
     * Kind 1 starts at full rain, kind 2 at full mist, and any other value at neither.
     */
    PondWeather(int kind) {
        rain = kind == 1 ? 1f : 0f;
        mist = kind == 2 ? 1f : 0f;
    }

    void draw(Canvas canvas, PondWorld.Camera camera, PondWorld.Terrain terrain, int target,
            float dt, double phase, boolean still) {
        // This is the fraction of the remaining gap closed this frame. A dt of 0.25 gives 0.45, so
        // rain rising from 0 reaches 0.45. A dt of about 0.56 or more reaches the target at once.
        float ease = Math.min(1f, dt * 1.8f);
        if (still) {
            rain = target == 1 ? 1f : 0f;
            mist = target == 2 ? 1f : 0f;
        } else {
            rain += ((target == 1 ? 1f : 0f) - rain) * ease;
            mist += ((target == 2 ? 1f : 0f) - mist) * ease;
        }
        float width = camera.width, height = camera.height;
        // Strengths below 0.005 skip the effect entirely.
        if (rain > .005f) {
            paint.setColor(0xffd9eee9);
            paint.setStrokeWidth(Math.max(1f, width / 650f));
            // Full rain gives alpha 52 while moving and 13 when still.
            paint.setAlpha((int) (rain * (still ? 13 : 52)));
            for (int i = 0; i < 54; i++) {
                double seed = i;
                // The % 1 keeps only the fractional part of each index offset, so streaks wrap
                // across the screen as the camera moves.
                float x = (float) ((seed * .61803398875 + camera.x * .31) % 1) * width;
                float y = (float) ((seed * .41421356237 + (still ? 0 : phase * .33) + camera.y * .23) % 1) * height;
                canvas.drawLine(x, y, x - width * .004f, y + height * .012f, paint);
                float ry = (float) ((seed * .754877666 + camera.y * .23) % 1) * height;
                // Only every third streak may ripple, placed at a second height ry and only where
                // the mapped world point is water.
                if (!still && i % 3 == 0 && terrain.water(camera.worldX(x), camera.worldY(ry), true)) {
                    float ring = (float) ((phase * .85 + i * .27) % 1);
                    float radius = width * (.002f + .009f * ring);
                    paint.setStyle(Paint.Style.STROKE);
                    // Rings grow as ring rises toward 1 and fade as they grow. At full rain, ring
                    // 0.5 gives alpha 35.
                    paint.setAlpha((int) (rain * 70 * (1 - ring)));
                    canvas.drawOval(x - radius, ry - radius * .38f, x + radius, ry + radius * .38f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // Restores fill style and the streak alpha for the streaks still to come.
                    paint.setAlpha((int) (rain * 52));
                }
            }
        }
        if (mist > .005f) {
            paint.setShader(haze);
            paint.setAlpha((int) (mist * 45));
            for (int i = 0; i < 4; i++) {
                float x = (-.10f + .36f * i) * width + (still ? 0 : (float) Math.sin(phase * .12 + i) * width * .08f);
                float y = (.23f + .18f * i) * height;
                canvas.save();
                canvas.translate(x, y);
                // Stretches the unit-radius haze gradient and circle into an ellipse spanning 0.75
                // of the width and 0.20 of the height.
                canvas.scale(width * .75f, height * .20f);
                canvas.drawCircle(0, 0, 1, paint);
                canvas.restore();
            }
            paint.setShader(null);
        }
        // The paint is shared across frames, so full alpha is restored for the next call.
        paint.setAlpha(255);
    }
}
