/*
 * Maps the frog's motion state to one of 336 atlas frames laid out in blocks: running 0..127,
 * windup 128..191, early flight 192..255, landing 256..279, settle 280..319 and idle 320..335.
 * Most blocks hold two halves, and the second half is chosen when speed is negative. phase
 * converts game time into the loop position that frame consumes.
 */
package com.norvilia.pocketpond;

/** Frame lookup for the 16-column frog atlas. */
public final class FrogFrames {
    public static final int COLUMNS = 16, COUNT = 336;
    public static final int CELL = 192;
    public static final double TURN_DEGREES = 40;
    public static final double REST_PHASE = 0.21;

    private FrogFrames() {}

    public static double cycle(double value) { return value - Math.floor(value); }

    public static double phase(GameEngine g, double landingPhaseInSeconds) {
        // While jumping, local time is measured from takeoff; otherwise it is elapsed plus the
        // landing offset. Settle time is subtracted once any hop has happened, and the result is
        // clamped at zero before being scaled by speed.
        double local = Math.max(0, (g.jumping
                ? g.elapsed - (g.flight + GameEngine.WINDUP)
                : g.elapsed + Math.max(0, landingPhaseInSeconds))
                - (g.hops > 0 ? GameEngine.SETTLE : 0));
        return cycle(REST_PHASE + local * Math.abs(g.speed) / 40.0);
    }

    public static int frame(double cycle, double speed, double flightProgress,
                            boolean jumping, double hopTimer, double idleTimer, boolean sleeping) {
        // copySign treats -0.0 as negative, so a stopped frog with negative zero speed still uses
        // the second half of each block.
        int right = Math.copySign(1, speed) < 0 ? 1 : 0;
        // Rounding gives 8 for a cycle near 1, and % 8 wraps that to slot 0.
        int slot = (int) Math.round(cycle(cycle) * 8) % 8;
        int index;
        if (jumping) {
            if (flightProgress < 0) {                               // crouch and launch
                int phase = (int) Math.round(PondMotion.clamp(flightProgress / GameEngine.WINDUP + 1) * 3);
                index = 128 + right * 32 + slot * 4 + phase;
            } else {                                                // airborne
                int phase = (int) Math.round(PondMotion.clamp(flightProgress / GameEngine.FLIGHT) * 27);
                if (phase < 4) index = 192 + right * 32 + slot * 4 + phase;
                else index = 256 + (phase - 4);                     // land and recover
            }
        } else if (hopTimer > 0) {
            int phase = (int) Math.round(PondMotion.clamp(1 - hopTimer / GameEngine.SETTLE) * 19);
            index = 280 + right * 20 + phase;
        } else if (speed == 0) {                                    // idle
            index = 320 + right * 8 + (sleeping ? 0 : (int) (cycle(idleTimer / 3.2) * 8));
        } else {                                                    // running loop
            index = right * 64 + (int) Math.round(cycle(cycle) * 64) % 64;
        }
        return index;
    }
}
