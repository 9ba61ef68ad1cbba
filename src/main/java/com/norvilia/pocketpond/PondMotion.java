/*
 * Static helpers that turn flight and dive timing into 0..1 motion curves.
 */
package com.norvilia.pocketpond;

public final class PondMotion {
    private PondMotion() {}

    public static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

    public static double smooth(double value) {
        double clamped = clamp(value);
        // Smoothstep: 0.25 gives 0.15625.
        return clamped * clamped * (3 - 2 * clamped);
    }

    public static double airborne(double timeLeft) {
        // An arch that is 0 at both ends of FLIGHT and peaks at 1 halfway through.
        return Math.sin(clamp(timeLeft / GameEngine.FLIGHT) * Math.PI);
    }

    public static double projectedFlight(double timeLeft, double verticalVelocity, boolean grounded) {
        return Math.min(GameEngine.FLIGHT, timeLeft + (grounded ? 0 : Math.max(0, verticalVelocity)));
    }

    public static double submergence(double timeLeft) { return SplashMotion.dive(timeLeft); }
}
