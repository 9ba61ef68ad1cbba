/*
 * Gives the loudness of an echo frog's song at a moment, which EchoFrogButton uses to pulse the
 * frog. Each LEVELS row is sampled every STEP_MS, and level blends the two samples around the
 * requested time.
 */
package com.norvilia.pocketpond;

/** Amplitude envelopes of the echo frogs' songs. */
final class EchoVoice {
    /** Song length and the spacing of the listed envelope samples. */
    static final int DURATION_MS = 600, STEP_MS = 12;
    /**
     * Rows are indexed by symbol. Times below DURATION_MS reach index 49 and read index 50, so
     * each row needs at least 51 samples.
     */
    private static final float[][] LEVELS = {
        {0f,.063f,.247f,.304f,.435f,.673f,.574f,.831f,.870f,.870f,.843f,1f,.981f,.998f,1f,
         .864f,1f,.874f,.582f,.206f,.012f,0f,.009f,.183f,.760f,.994f,1f,.943f,1f,.824f,.584f,
         .398f,.185f,.013f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,
         0f,0f,0f,0f,0f,0f,0f},
        {0f,.058f,.222f,.243f,.327f,.656f,.571f,.695f,.685f,.683f,.715f,1f,.913f,1f,1f,
         .621f,1f,.564f,.360f,.028f,.001f,0f,.008f,.393f,.737f,.849f,1f,1f,.924f,.788f,.334f,
         .356f,.033f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,
         0f,0f,0f,0f,0f,0f,0f,0f},
        {0f,.087f,.316f,.327f,.399f,.593f,.858f,.643f,1f,.860f,.809f,.898f,1f,1f,1f,
         .796f,.779f,.659f,.289f,.013f,.001f,0f,.045f,.446f,.860f,1f,1f,.907f,.982f,.736f,.375f,
         .375f,.019f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,
         0f,0f,0f,0f,0f,0f,0f,0f},
        {0f,.066f,.229f,.318f,.354f,.505f,.553f,.711f,.979f,.817f,.807f,.839f,.924f,1f,1f,
         .926f,.888f,.699f,.511f,.191f,.020f,0f,.022f,.408f,1f,1f,1f,.994f,.979f,.854f,.534f,
         .367f,.165f,.016f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,
         0f,0f,0f,0f,0f,0f,0f},
    };

    /** Song amplitude at the given time, interpolated between envelope steps; 0 outside the song. */
    static float level(int symbol, float elapsedMs) {
        // Unknown symbols and times outside [0, DURATION_MS) are silent, which also keeps index +
        // 1 within the row.
        if (symbol < 0 || symbol >= LEVELS.length || elapsedMs < 0 || elapsedMs >= DURATION_MS)
            return 0f;
        // 30 ms gives position 2.5: index 2, interp 0.5, so the result is the mean of samples 2
        // and 3.
        float position = elapsedMs / STEP_MS;
        int index = (int) position;
        float interp = position - index;
        float[] values = LEVELS[symbol];
        return values[index] * (1f - interp) + values[index + 1] * interp;
    }
}
