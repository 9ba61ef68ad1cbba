/*
 * Renders one frame of a splash burst, centred on the burst's position, from its age and heading
 * alone. Timing comes from SplashMotion: radius and crown height set the sizes, and a water factor
 * fades the surface shadow and the crown. The drawing order is shadow, crown band and rim, ripple
 * arcs, then droplets. The player's burst is drawn on the lower half of its ellipse and any other
 * burst on the upper half. One Paint and two Paths are reused across calls, so the paint is reset
 * before the canvas is restored.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

// Draws one splash burst: a surface shadow, a crown of water, expanding
// ripples and scattered droplets. All shapes derive from the burst's age and
// heading, so the same burst always renders the same way.
final class SplashArt {
    /**
     * Shared by every draw call, so each shape sets its own style, colour and alpha before
     * drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused every frame with rewind instead of being reallocated; it holds the filled crown band.
     */
    private final Path crown = new Path();
    /**
     * Holds only the crown's outer edge, which is stroked as a bright rim.
     */
    private final Path lip = new Path();

    void draw(Canvas canvas, PondReactions.Burst burst, boolean player,
              boolean reduced) {
        // A burst that has not started or has run its full duration draws nothing, and the canvas
        // is left untouched.
        if (burst.age < 0 || burst.age >= burst.duration) return;
        // The translate makes every coordinate below relative to the burst centre; the restore at
        // the end undoes it.
        canvas.save();
        canvas.translate((float) burst.x, (float) burst.y);
        // Grows from 13 towards 45 over the first 0.55 seconds, following SplashMotion.radius.
        float radius = (float) SplashMotion.radius(burst.age);
        float crown = reduced ? 0 : (float) SplashMotion.crown(burst.age);
        // Water is 1 minus a smooth step of (age − .28) / .34, so the fade of shadow and crown is
        // timed to ages .28 through .62.
        float water = (float) (1 - PondMotion.smooth(
                (burst.age - .28) / .34));

        // Dark surface shadow under the splash.
        if (!player) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF123F42);
            paint.setAlpha((int) (80 * water));
            // Flattened to .63 of the radius, the same vertical squash the crown uses, so the
            // shadow sits under the crown's base.
            canvas.drawOval(-radius, -radius * .63f, radius, radius * .63f,
                    paint);
        }

        if (crown > 0 && !reduced) {
            this.crown.rewind();
            lip.rewind();
            // The player's splash draws the lower half of the crown, the
            // other splash the upper half.
            double start = player ? 0 : Math.PI;
            // 49 samples from 0 to 48 inclusive cover exactly half the ellipse, so both ends of
            // the arc are included.
            for (int i = 0; i <= 48; i++) {
                double a = start + Math.PI * i / 48;
                float x = (float) Math.cos(a) * radius;
                // Each outer point is lifted upward by crown height times 9 for the player or 16
                // otherwise. The .45 base is topped by two peaked lobes, sin(3a + heading) to the
                // 4th and sin(5a − .7) to the 6th, with negative sines clipped to 0. The heading
                // rotates the tallest peaks, so different bursts get different crowns.
                float y = (float) Math.sin(a) * radius * .63f
                        - crown * (player ? 9 : 16) * (float) (.45
                        + .4 * Math.pow(Math.max(0, Math.sin(
                        3 * a + burst.heading)), 4)
                        + .18 * Math.pow(Math.max(0, Math.sin(
                        5 * a - .7)), 6));
                // The first sample starts both subpaths; lip stays open and only traces the outer
                // edge.
                if (i == 0) {
                    this.crown.moveTo(x, y);
                    lip.moveTo(x, y);
                } else {
                    this.crown.lineTo(x, y);
                    lip.lineTo(x, y);
                }
            }
            // Walks back along an inner ellipse at .79 of the radius, so the closed path becomes a
            // band between the lifted rim and the base.
            for (int i = 48; i >= 0; i--) {
                double a = start + Math.PI * i / 48;
                this.crown.lineTo((float) Math.cos(a) * radius * .79f,
                        (float) Math.sin(a) * radius * .63f * .79f);
            }
            this.crown.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF7BBFBB);
            // Crown is between 0 and 1, so alpha peaks at 95 when the crown is fully risen and the
            // water has not yet faded.
            paint.setAlpha((int) (95 * water * crown));
            canvas.drawPath(this.crown, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.1f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFFDEF5EB);
            paint.setAlpha((int) (145 * water * crown));
            canvas.drawPath(lip, paint);
        }

        // Staggered expanding half-ellipse ripples; only one when reduced.
        for (int i = 0; i < (reduced ? 1 : 3); i++) {
            // Ripple i starts at age .1 + .14i and lasts .92 − .08i seconds. For example, ripple 1
            // starts at .24 and lasts .84 seconds.
            double t = (burst.age - .1 - i * .14) / (.92 - i * .08);
            if (t <= 0 || t >= 1) continue;
            float rx = (float) (18 + 64 * t);
            // Fades in over the first 12% of the ripple's life, then falls off as (1 − t) squared.
            double fade = PondMotion.smooth(t / .12) * (1 - t) * (1 - t);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((float) (1.6 - t));
            paint.setColor(0xFFB6DBD3);
            paint.setAlpha((int) (120 * (float) fade));
            // Android measures angles clockwise from the positive x axis, so 0 to 180 degrees
            // draws the lower half for the player, matching the crown.
            canvas.drawArc(-rx, -rx * .67f, rx, rx * .67f,
                    player ? 0 : 180, 180, false, paint);
        }

        if (!reduced) for (int i = 0; i < 12; i++) {
            // Each droplet follows its own golden-angle heading and timing;
            // after landing it leaves a small expanding ring.
            double heading = burst.heading + i * 2.399963;
            // The headings are spread by the golden angle. A droplet whose sine is non-negative
            // lands below the centre and is kept only for the player's burst; the rest are kept
            // only for other bursts.
            if ((Math.sin(heading) >= 0) != player) continue;
            // Values of local from 0 to 1 are the flight; values from 1 to 1.35 are the landing
            // ring.
            double local = (burst.age - SplashMotion.dropDelay(i))
                    / SplashMotion.dropLife(i);
            if (local <= 0 || local > 1.35) continue;
            // Java's precedence makes this (i * 17) % 27, so the base reach runs from 28 to 54.
            // For i = 2 the base is 35, which gives a reach of 31.5 at local .5.
            float reach = (float) ((28 + i * 17 % 27)
                    * Math.min(1, local) + 14);
            float lateral = (float) Math.cos(heading) * reach;
            // Depth is squashed by .67 for the same perspective as the ripple ellipses.
            float canvasDepth = (float) Math.sin(heading) * reach * .67f;
            if (local < 1) {
                // Subtracting the arc height lifts the droplet above its landing point; the height
                // is 0 at takeoff and at landing.
                float fall = canvasDepth - (float) SplashMotion.dropHeight(
                        burst.age, i);
                // Sizes cycle through 1.6, 2.08 and 2.56 by index.
                float droplet = 1.6f + (i % 3) * .48f;
                // The stretch is 1.45 at launch and landing and 1 at the top of the arc, where
                // local is .5.
                float stretch = (float) (1 + Math.abs(1 - local * 2) * .45);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF8FC9C5);
                paint.setAlpha((int) (200 * (1 - local * .3)));
                canvas.drawOval(lateral - droplet, fall - droplet * stretch,
                        lateral + droplet, fall + droplet * stretch, paint);
                paint.setColor(0xFFEDFCF3);
                paint.setAlpha((int) (210 * (1 - local * .3)));
                canvas.drawCircle(lateral - droplet * .26f,
                        fall - droplet * .35f, droplet * .32f, paint);
            } else {
                // f runs from 0 to 1 across the .35 ring phase, so the ring grows from radius 1 to
                // 8 while it fades out.
                float f = (float) ((local - 1) / .35);
                float rx = 1 + f * 7;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(.8f);
                paint.setColor(0xFFC6E7DF);
                paint.setAlpha((int) (100 * (1 - f)));
                canvas.drawOval(lateral - rx, canvasDepth - rx * .67f,
                        lateral + rx, canvasDepth + rx * .67f, paint);
            }
        }
        // Restores fill style and full opacity so the shared paint starts the next call in a known
        // state.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        canvas.restore();
    }
}
