/*
 * Pure functions that turn a splash's age in seconds, and for droplets their index, into the sizes
 * and heights SplashArt draws.
 */
package com.norvilia.pocketpond;

// Pure timing functions for the splash animation.
public final class SplashMotion {
    private SplashMotion() {
    }

    // Rises and falls once over the first 0.46 seconds.
    public static double crown(double age) {
        // Peaks at 1 when age is .23 and returns to 0 at .46.
        return Math.sin(PondMotion.clamp(age / .46) * Math.PI);
    }

    public static double radius(double age) {
        return 13 + 32 * PondMotion.smooth(age / .55);
    }

    public static double dropDelay(int index) {
        // Delays cycle through four values, .045 to .093.
        return .045 + index % 4 * .016;
    }

    public static double dropLife(int index) {
        // Lifetimes cycle through five values, .36 to .50.
        return .36 + index % 5 * .035;
    }

    public static double dropHeight(double age, int index) {
        double fall = (age - dropDelay(index)) / dropLife(index);
        if (!(fall > 0 && fall < 1)) return 0;
        // 4·f·(1−f) peaks at 1 at mid-flight. For index 1 the peak height is 13 + 17 = 30.
        return (index * 13 % 23 + 17) * 4 * fall * (1 - fall);
    }

    public static double dive(double age) {
        return PondMotion.smooth((age - .035) / .43);
    }
}
