/*
 * Remembers the time, view and layout revision of the last recorded water frame and reports
 * whether a later request matches all of them exactly.
 */
package com.norvilia.pocketpond;

final class PondWaterFrame {
    /**
     * NaN equals no time, so matches fails until record has been called.
     */
    private double time = Double.NaN;
    private float scale;
    private float x, y, pitch;
    private float width, height;
    private long revision = -1;

    boolean matches(double simulationTime, float viewScale, float centerX, float centerY, float viewPitch,
                    float viewWidth, float viewHeight, long layout) {
        // Floats are compared exactly, so any change at all counts as a different frame.
        return time == simulationTime && scale == viewScale && x == centerX && y == centerY
                && pitch == viewPitch && width == viewWidth && height == viewHeight && revision == layout;
    }

    void record(double simulationTime, float viewScale, float centerX, float centerY, float viewPitch,
                float viewWidth, float viewHeight, long layout) {
        time = simulationTime;
        scale = viewScale;
        x = centerX;
        y = centerY;
        pitch = viewPitch;
        width = viewWidth;
        height = viewHeight;
        revision = layout;
    }
}
