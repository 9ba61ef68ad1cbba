/*
 * Pure functions that turn GameEngine state and animation time into pad deformation for the
 * renderer. They cover footprint weight and press depth around jumps, the radius of the occupied
 * pad, a rebound curve for the pad just left, and surface motion written into a reusable Surface.
 * A game that ended without success removes the frog's influence entirely.
 */
package com.norvilia.pocketpond;

/** Lily-pad motion shared by the renderer. */
public final class LilyMotion {
  public static final float FROG_SCALE = 0.7f;

  private LilyMotion() {}

  public static final class Surface {
    public float heave, shear, bowl, scaleY = 1;
  }

  /** How strongly the frog's footprint shows on the pad. */
  public static double weight(GameEngine g, double p) {
    if (g.ended && !g.success) return 0;
    // While jumping, the footprint fades as p passes through its first 0.075.
    if (g.jumping) return 1 - PondMotion.smooth(p / .075);
    return 1;
  }

  /** How far the frog presses the pad down, including the wobble after landing. */
  public static double pressure(GameEngine g, double p, double dt) {
    if (g.ended && !g.success) return 0;
    // Both jump terms use the same fade factor as weight, so pressure disappears along with the
    // footprint.
    if (g.jumping) return 1.1 * (1 - PondMotion.smooth(p / .075)) + 2.4
        * (1 - PondMotion.smooth(p / .075)) * PondMotion.smooth((p + .06) / .06);
    double age = g.elapsed + dt;
    // Before the first hop the pressure stays at 1.1. After a landing, a sine wobble with
    // amplitude 5.6 decays on top of a base that eases up to 1.1.
    return (g.hops == 0 ? 0 : 5.6 * Math.sin(age * 12) * Math.exp(-age * 5)) + (g.hops == 0 ? 1.1 : 1.1 * PondMotion.smooth(age / .07));
  }

  /** Radius of the pad the frog currently sits on. */
  public static double occupiedRadius(GameEngine g) {
    if (g.hops == 0) return GameEngine.padRadius(0);
    // In mode 1 the fixed difficulty picks the size. Otherwise every four hops step up one size,
    // capped at 8; for example, hop 9 uses index 2.
    return GameEngine.padRadius(g.mode == GameEngine.CHALLENGE ? g.difficulty : Math.min(8, (g.hops - 1) / 4));
  }

  public static void sample(Surface s, double x, double y, double time,
      double releaseLevel, double calmDeform, double approachDeform, double releaseDeform,
      double collapse, boolean reducedMotion) {
    if (reducedMotion) {
      s.heave = 0;
      s.shear = 0;
      s.bowl = 0;
      s.scaleY = 1;
      return;
    }
    double ambientHeave = 0.65 * Math.sin(time * 1.05 + x * .012 + y * .006);
    // The combined level is clamped to [-2, 5.5]. Only positive levels squash scaleY and deepen
    // bowl; for example, level 5 gives scaleY 0.955 and bowl 1.6.
    double level = Math.max(-2.0, Math.min(5.5, calmDeform + approachDeform));
    s.heave = (float) (ambientHeave + level);
    s.scaleY = (float) (1 - Math.max(0, level) * .009);
    s.shear = 0;
    s.bowl = (float) (Math.max(0, level) * .32);
  }

  /** Damped rebound of a pad after the frog leaves it. */
  public static double release(double age) {
    // The rebound lasts 0.65 s, and its 3.4 amplitude shrinks quadratically to zero.
    if (age < 0 || age >= .65) return 0;
    double p = age / .65, d = 1 - p;
    return -3.4 * d * d * Math.sin(age * 12);
  }
}
