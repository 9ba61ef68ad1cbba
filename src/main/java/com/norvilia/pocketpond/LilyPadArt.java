/*
 * Renders one lily pad by warping a leaf painting through a 16-by-16-cell bitmap mesh. Gray
 * per-vertex shading darkens the painting where a foot presses. The class also answers hit tests
 * for PadWater: it rotates a point into bitmap space and reads the painting's alpha. draw
 * overwrites the same mesh and shading arrays on every call, so one instance fills them for one
 * pad at a time.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Draws lily-pad paintings as a shaded, deformable bitmap mesh. */
final class LilyPadArt implements PadWater.Outline {
  private final Art art;
  /**
   * Holds 17 by 17 vertices with two floats each, the corners of the 16 by 16 grid.
   */
  private final float[] mesh = new float[17 * 17 * 2];
  private final int[] shading = new int[17 * 17];
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final WaterBeadArt waterArt = new WaterBeadArt();

  LilyPadArt(Art art) {
    this.art = art;
    // Leaves are prepared at construction because painting and contains index art.leaves and
    // art.leafAlpha directly.
    art.prepareLeaves();
  }

  private android.graphics.Bitmap painting(int frame) { return art.leaves[frame]; }

  @Override public boolean contains(float x, float y, float radius, int frame, float angle) {
    android.graphics.Bitmap b = painting(frame);
    float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
    // The painting's longer side spans 2.12 times the radius, the same scale draw uses, so hit
    // tests match the drawn size.
    float scale = 2.12f * radius / Math.max(b.getWidth(), b.getHeight());
    // Applies the inverse rotation, then divides by scale, to map a pad-centered point into pixel
    // coordinates around the bitmap center.
    float u = (c * x + s * y) / scale + b.getWidth() * .5f,
        v = (-s * x + c * y) / scale + b.getHeight() * .5f;
    int col = Math.round(u), row = Math.round(v);
    // Points outside the bitmap miss. Inside it, only alpha above 180 counts as part of the pad.
    return col >= 0 && row >= 0 && col < b.getWidth() && row < b.getHeight()
        && (art.leafAlpha[frame][row * b.getWidth() + col] & 255) > 180;
  }

  void draw(Canvas canvas, float x, float y, float radius, int style,
      LilyMotion.Surface motion, FootPressure pressure, double time, boolean reduce) {
    draw(canvas, x, y, radius, style, motion, pressure, time, reduce, null);
  }

  void draw(Canvas canvas, float x, float y, float radius, int style,
      LilyMotion.Surface motion, FootPressure pressure, double time, boolean reduce, PadWater water) {
    // Without water the frame is style * 36, so style picks a block of 36 paintings; style 2
    // uses painting 72.
    android.graphics.Bitmap b = painting(water == null ? style * PadWater.VARIANTS : water.frame());
    double rotation = water == null ? 0 : water.angle;
    float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
    float sc = 2.12f * radius / Math.max(b.getWidth(), b.getHeight());
    float w = b.getWidth() * sc, h = b.getHeight() * sc;
    for (int row = 0; row <= 16; row++) {
      for (int col = 0; col <= 16; col++) {
        float u = col / 16f, v = row / 16f;
        // edgeSmooth starts rising at distance 0.55 from the center, so the ripple moves only the
        // rim.
        float edgeSmooth = (float) PondMotion.smooth(((float) Math.min(1,
            Math.hypot((u - .5) * 2, (v - .5) * 2)) - .55) / .45);
        float ripple = reduce ? 0 : (float) (0.65
            * Math.sin(time * 2.1 + Math.atan2(v - .5, u - .5) * 3 + x * .01) * edgeSmooth);
        float py = (u - .5f) * w, pz = (v - .5f) * h;
        float tx = c * py - s * pz;
        float tz = s * py + c * pz;
        float bend = pressure == null ? 0 : pressure.bend(tx, tz);
        int index = row * 17 + col;
        float pull = pressure == null ? 0 : pressure.pullX(tx, tz);
        mesh[index * 2] = tx + pull;
        // Bend pushes vertices down. The ripple shrinks as bend approaches 1, so a pressed area
        // stays still.
        mesh[index * 2 + 1] = ripple * (1 - Math.min(1, bend)) + tz + bend;
        // Central differences over ±2 units estimate the slope. Light is 1 - 0.052·bend +
        // 0.24·vertical slope - 0.14·horizontal slope, clamped to [0.64, 1], so shading can only
        // darken the painting.
        float slope = pressure == null ? 0 : (pressure.bend(tx + 2, tz) - pressure.bend(tx - 2, tz)) / 4;
        int light = Math.round(Math.max(.64f, Math.min(1,
            1 - bend * .052f + (pressure == null ? 0 : (pressure.bend(tx, tz + 2)
                - pressure.bend(tx, tz - 2)) / 4) * .24f - slope * .14f)) * 255);
        shading[index] = Color.rgb(light, light, light);
      }
    }
    // Mesh coordinates are relative to the pad center, so heave, skew and squash act around that
    // center. save and restore keep these transforms off later drawing.
    canvas.save();
    canvas.translate(x, y + motion.heave);
    canvas.skew(0, motion.shear);
    canvas.scale(1, motion.scaleY);
    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawBitmapMesh(b, 16, 16, mesh, 0, shading, 0, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setColor(0x77FFF5B4);
    canvas.drawCircle(0, 0, .25f * radius, paint);
    // Water beads are drawn inside the same transform, so they move with the pad.
    if (water != null) waterArt.draw(canvas, water, pressure, b);
    canvas.restore();
  }
}
