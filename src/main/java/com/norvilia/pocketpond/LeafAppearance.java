/*
 * Recolors leaf paintings in place and gives a per-leaf radial scale for warping them. harmonize
 * makes two passes. The first averages luma and saturation over mostly opaque pixels. The second
 * maps each pixel's difference from those averages onto a green HSV color, so light and dark areas
 * keep their relative levels while the original hue is dropped. The leaf index seeds small
 * sine-based shifts in hue, value and edge shape.
 */
package com.norvilia.pocketpond;

/** Color and shape adjustments for packaged lily-pad paintings. */
public final class LeafAppearance {
  private LeafAppearance() {}

  /**
   * Recolors one leaf painting to a shared green hue, keeping its form, texture and alpha while
   * turning its own colors into shade and highlight.
   */
  public static void harmonize(int[] pixels, int leaf) {
    double luma = 0, sat = 0, weightSum = 0;
    for (int c : pixels) {
      double alpha = (c >>> 24) / 255.0;
      // Only pixels at least 70% opaque count, so soft edges do not pull the averages.
      if (alpha < 0.7) continue;
      double r = (c >> 16 & 255) / 255.0, g = (c >> 8 & 255) / 255.0, b = (c & 255) / 255.0;
      double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
      luma += (r * .2126 + g * .7152 + b * .0722) * alpha;
      sat += (max == 0 ? 0 : (max - min) / max) * alpha;
      weightSum += alpha;
    }
    // A painting with no such pixels is left unchanged.
    if (weightSum == 0) return;
    luma /= weightSum;
    sat /= weightSum;
    // Integer division groups leaves in blocks of 36. Indexes 36 to 71 add 1.5 to the hue, 72 to
    // 107 subtract 1.5, and all others add nothing.
    double temperature = leaf / PadWater.VARIANTS == 1 ? 1.5 : leaf / PadWater.VARIANTS == 2 ? -1.5 : 0;
    double phase = leaf * 2.399963, hueWave = Math.sin(phase) * 1.2,
        valueWave = Math.cos(leaf * 1.618034) * .01;
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i], a = c >>> 24;
      if (a == 0) {
        pixels[i] = 0;
        continue;
      }
      double r = (c >> 16 & 255) / 255.0, g = (c >> 8 & 255) / 255.0, b = (c & 255) / 255.0;
      double pixelLuma = r * .2126 + g * .7152 + b * .0722;
      double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
      double pixelSaturation = max == 0 ? 0 : (max - min) / max;
      // Value is centered on 0.60 and moves by 1.2 times the pixel's luma offset from the average.
      // For example, a pixel 0.1 brighter than average gets 0.72, before clamping to [0.10, 0.96].
      double value = clamp(valueWave + .60 + (pixelLuma - luma) * 1.2, .10, .96);
      double local = value - .60;
      // Brighter pixels (positive local) get less saturation, kept within [0.20, 0.69].
      double s = clamp(.50 + (pixelSaturation - sat) * .25 - .24 * local, .20, .69), q = value * s,
          p = value - q;
      // The hue always lies between yellow and green, so only that HSV sector is needed.
      double hue = temperature + 86 + hueWave - local * 24;
      // Between 60 and 120 degrees, green equals value and blue equals p. Red falls from value at
      // 60 to p at 120, which the first channel expression computes.
      pixels[i] = (a << 24)
          | (channel(q * (2 - hue / 60) + p) << 16)
          | (channel(value) << 8)
          | channel(p);
    }
  }

  /** Slightly shrinks the outer part of a leaf, with a wavy edge that differs per leaf. */
  public static float radialScale(float x, float y, int leaf) {
    // Maps unit coordinates to [-1, 1] around the center. t rises from 0 at radius 0.25 to 1 at
    // radius 0.9 along a smoothstep curve, so the inner area keeps full size.
    double dx = x * 2 - 1, dy = y * 2 - 1;
    double t = clamp((Math.hypot(dx, dy) - .25) / .65, 0, 1);
    t = t * t * (3 - 2 * t);
    double angle = Math.atan2(dy, dx), phase = leaf * 2.399963;
    // At the rim the scale is 1 - 0.018 plus up to ±0.012 of waviness, which gives about 0.970 to
    // 0.994.
    return (float) (1 + t * (-0.018 + 0.008 * Math.sin(angle * 2 + phase)
        + 0.004 * Math.sin(angle * 3 - phase)));
  }

  private static int channel(double v) { return (int) Math.round(clamp(v, 0, 1) * 255); }
  private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
