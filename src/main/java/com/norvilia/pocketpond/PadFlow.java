/*
 * Per-frame bookkeeping that keeps a ring of the last three pads left behind and animates the next
 * target pad after each hop. update detects hop changes, stores the previous pad in the ring and
 * asks a private lookahead GameEngine for the next target's offset. The targetX, targetY and
 * targetScale methods then ease from a shrunken promoted offset to the live target over SETTLE
 * seconds.
 */
package com.norvilia.pocketpond;

/** Tracks recently left pads and eases the next target into place after each hop. */
public final class PadFlow {
  public static final int HISTORY = 3;
  public static final double SETTLE = 0.28;
  public static final float DISTANCE_SCALE = 0.58f;

  public final double[] x = new double[HISTORY], y = new double[HISTORY];
  public final float[] radius = new float[HISTORY];
  public final boolean[] active = new boolean[HISTORY];

  /**
   * Reused on every hop; previewAfterLanding fills it in place.
   */
  private final GameEngine lookahead = new GameEngine(0, GameEngine.PRACTICE, 0, 0, 0);
  private int cursor, lastHop = -1;
  private double age = SETTLE, promotedX, promotedY, occupiedX, occupiedY, occupiedRadius;

  public boolean initialized;
  public double nextDx, nextDy, nextRadius;

  /** Call once per render frame; returns the history slot filled by the pad just left, or -1. */
  public int update(GameEngine g, double delta) {
    int freed = -1;
    if (g.hops != lastHop) {
      // Only an increase of exactly one counts as a hop. A first call, a reset or a skip clears
      // the history and starts fully settled.
      if (initialized && g.hops == lastHop + 1) {
        // cursor is the ring's write index, so slots fill in the order 0, 1, 2, 0.
        freed = cursor;
        cursor = (cursor + 1) % HISTORY;
        x[freed] = occupiedX;
        y[freed] = occupiedY;
        radius[freed] = (float) occupiedRadius;
        active[freed] = true;
        // The previous hop's preview offset, scaled by DISTANCE_SCALE, becomes the starting point
        // relative to the new pad.
        promotedX = nextDx * DISTANCE_SCALE;
        promotedY = nextDy * DISTANCE_SCALE;
        age = 0;
      } else {
        for (int i = 0; i < HISTORY; i++) active[i] = false;
        age = SETTLE;
      }
      g.previewAfterLanding(lookahead);
      nextDx = lookahead.targetX(0) - lookahead.x;
      nextDy = lookahead.nextY - lookahead.y;
      nextRadius = lookahead.radius;
      lastHop = g.hops;
      initialized = true;
    } else {
      // Negative deltas are ignored, and age stops at SETTLE, where blend is complete.
      age = Math.min(SETTLE, age + Math.max(0, delta));
    }
    /** Remember the current pad so it can enter the history after the next hop. */
    occupiedX = g.x;
    occupiedY = g.y;
    occupiedRadius = LilyMotion.occupiedRadius(g);
    return freed;
  }

  public double blend(boolean instant) {
    return instant ? 1 : PondMotion.smooth(age / SETTLE);
  }

  public float targetScale(boolean instant) {
    // Scale runs from 0.58 at age 0 to 1 once settled; blend 0.5 gives 0.79.
    return (float) (DISTANCE_SCALE + (1 - DISTANCE_SCALE) * blend(instant));
  }

  public double targetX(GameEngine g, double preview, boolean instant) {
    double start = g.x + promotedX;
    return start + (g.targetX(preview) - start) * blend(instant);
  }

  public double targetY(GameEngine g, boolean instant) {
    double start = g.y + promotedY;
    return start + (g.nextY - start) * blend(instant);
  }

  public static int style(GameEngine g, int hops) {
    // Outside mode 1, hops / 4 capped at 8 is the tier. For example, 9 hops gives tier
    // 2, which maps to style 1; practice always returns 0.
    int d = g.mode == GameEngine.CHALLENGE ? g.difficulty : Math.min(8, hops / 4);
    if (g.practice()) return 0;
    return d >= 3 ? 2 : d >= 2 ? 1 : 0;
  }
}
