package com.norvilia.pocketpond;

/**
 * Deterministic tidal rise/fall and gradual wind mapping for the pond puzzle.
 */
public final class ShoreMotion {
    private ShoreMotion() {}

    /**
     * Returns the submerged fraction for a shore patch.
     *
     * @param tide global tide level
     * @param depth shore depth control
     */
    public static double submersion(double tide, double depth) {
        // Zero or negative depth never submerges.
        if (depth <= 0) return 0;
        // 0 when the tide reaches 1 - depth, 1 when it reaches 1. With depth .4 and tide .8 this
        // is .5.
        double crossing = (tide - (1 - depth)) / depth;
        return PondMotion.smooth(crossing);
    }

    /**
     * Returns low-frequency lean for reeds/pads from the shared wind phase
     * and local damping.
     */
    public static double bend(double wind, double damping, double phase, int index) {
        double gust = Math.sin(phase * .95 + index * .7 - wind * .45) * 3.8;
        double turbulence = Math.sin(phase * 1.73 + index + wind) * 1.2;
        // Damping is squared. Damping 1 gives no lean, and .5 leaves a quarter of the up-to-5
        // swing.
        return (gust + turbulence) * ((1 - damping) * (1 - damping));
    }
}
