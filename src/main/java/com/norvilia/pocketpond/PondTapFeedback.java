/*
 * Shows a short-lived marker where a pond tap landed: spark rays with a check mark for accepted
 * taps, and a cross for rejected ones. show stores the point and restarts the age, step advances
 * the age by frame time up to 2, and draw grows and fades the marker over the first 0.85 of age,
 * using camera-mapped coordinates. Any age from 0.85 up hides it.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class PondTapFeedback {
    float x, y;
    boolean accepted;
    /**
     * Starts hidden so nothing is drawn before the first tap.
     */
    float age = 2f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();

    void show(float newX, float newY, boolean newAccepted, boolean anchored) {
        x = newX; y = newY; accepted = newAccepted;
        // Anchored taps, or points outside the pond, set age to 2 so no marker appears.
        age = !anchored && PondWorld.inside(newX, newY, 0f) ? 0f : 2f;
    }

    void step(float seconds) {
        // Non-positive time steps are ignored, and the cap keeps age from growing without bound.
        if (seconds > 0f) age = Math.min(2f, age + seconds);
    }

    void clear() { age = 2f; }
    boolean visible() { return age < .85f; }

    void draw(Canvas canvas, PondWorld.Camera camera, float scale) {
        if (!visible()) return;
        // fade runs from 0 to 1 over the visible span; age 0.425 gives fade 0.5, radius (8 + 2.5)
        // * scale and alpha 110.
        float fade = age / .85f;
        float screenX = camera.screenX(x), screenY = camera.screenY(y);
        float radius = (8 + 5 * fade) * scale;
        paint.setColor(accepted ? 0xFFFFE8AD : 0xFFFFB7A0);
        paint.setAlpha(Math.round(220 * (1 - fade)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * scale);
        if (accepted) {
            // Accepted taps draw four spark rays and a check mark.
            for (int i = 0; i < 4; i++) {
                // Angles of 0, 90, 180 and 270 degrees put one ray on each side, each running from
                // 65% of the radius out to the full radius.
                double angle = i * Math.PI / 2;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                canvas.drawLine(screenX + cos * radius * .65f, screenY + sin * radius * .65f,
                        screenX + cos * radius, screenY + sin * radius, paint);
            }
            path.reset();
            path.moveTo(screenX - radius * .30f, screenY);
            path.lineTo(screenX - radius * .05f, screenY + radius * .23f);
            path.lineTo(screenX + radius * .35f, screenY - radius * .27f);
            canvas.drawPath(path, paint);
        } else {
            // Rejected taps draw a cross.
            float extent = radius * .36f;
            canvas.drawLine(screenX - extent, screenY - extent, screenX + extent, screenY + extent, paint);
            canvas.drawLine(screenX + extent, screenY - extent, screenX - extent, screenY + extent, paint);
        }
        // Returns the reused paint to full opacity and fill style after each draw.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
    }
}
