/*
 * Turns elapsed seconds into a position among count evenly spaced samples of a loop lasting
 * seconds. It gives the current sample, the next one with wrap-around, and the fraction between
 * them. Two static helpers pick a downsampling factor for detail textures so an estimated texture
 * size fits a budget.
 */
package com.norvilia.pocketpond;

/** Maps time to evenly separated samples in a purely looping material. */
final class PondPhaseClock {
    final int count;
    final double seconds;

    PondPhaseClock(int sampleCount, double loopSeconds) {
        // Accepts 2 to 30 samples and a finite, positive loop length.
        if (sampleCount < 2 || sampleCount > 30 || !Double.isFinite(loopSeconds)
                || loopSeconds <= 0) {
            throw new IllegalArgumentException("Invalid material loop");
        }
        count = sampleCount;
        seconds = loopSeconds;
    }

    double phase(double seconds) {
        // NaN, infinite or negative times all map to the start of the loop.
        if (!Double.isFinite(seconds) || seconds < 0) return 0;
        // With count 4, a 2-second loop and time 5.3, this gives 1.3 / 2 * 4 = 2.6, so first is 2,
        // next is 3 and blend is 0.6.
        return seconds % this.seconds / this.seconds * count;
    }

    /**
     * The min stops rounding from ever giving the index count.
     */
    int first(double seconds) { return Math.min(count - 1, (int) phase(seconds)); }
    /**
     * The last sample is followed by sample 0.
     */
    int next(double seconds) { return (first(seconds) + 1) % count; }

    float blend(double seconds) {
        double value = phase(seconds);
        return (float) (value - Math.floor(value));
    }

    static int canonicalDetailSample(
            PondTileLayout tiles, float renderedPixelsPerSourcePixel,
            int persistentTextureCount, int detailTextureBudget) {
        int sample = tiles.sample(renderedPixelsPerSourcePixel);
        // Doubles sample until count times the downsampled tile area times 2 fits the budget,
        // stopping once sample reaches 8. The product is computed in long so it cannot overflow.
        while (sample < 8 && (long) persistentTextureCount
                * (tiles.width / tiles.columns / sample)
                * (tiles.height / tiles.rows / sample) * 2 > detailTextureBudget) {
            sample *= 2;
        }
        return sample;
    }

    static int detailSample(
            PondTileLayout tiles, float renderedPixelsPerSourcePixel,
            int transientTextureCount, int detailTextureBudget) {
        int sample = tiles.sample(renderedPixelsPerSourcePixel);
        while (sample < 8) {
            // Adds a fixed resident cost to three times the transient tile estimate, and keeps
            // doubling sample until the total fits the budget or sample reaches 8.
            long residentChain = 5308416L;
            long transientChain = transientTextureCount * 3L * (tiles.width / tiles.columns / sample)
                    * (tiles.height / tiles.rows / sample) * 2;
            if (transientChain + residentChain <= detailTextureBudget) break;
            sample *= 2;
        }
        return sample;
    }
}
