/*
 * Eases the camera toward a frog and then back to the framing it had before. request picks the
 * frog, begin snapshots the camera and sets a zoomed-in target, and track updates the aim while
 * approaching. step interpolates with smoothstep over 0.4 s; its first unpaused call switches to a
 * return leg toward the snapshot, and reaching it cancels.
 */
package com.norvilia.pocketpond;

/** Eases the camera toward a frog during an interaction and back to its previous framing afterwards. */
final class PondInteractionFocus {
    private static final float DURATION = .4f;
    int frog = -1;
    boolean active;
    boolean returning;
    float oldX, oldY, oldZoom, fromX, fromY, fromZoom, toX, toY, toZoom, age;

    void request(int target) {
        // A return in progress, or an active focus on a different frog, is dropped; the same frog
        // while active is kept.
        if (returning || (active && frog != target)) cancel();
        if (!active) frog = target;
    }

    void begin(PondWorld.Camera camera, float targetX, float targetY,
            PondCameraFraming framing) {
        if (frog < 0 || active) return;
        active = true;
        returning = false;
        age = 0f;
        oldX = fromX = camera.x; oldY = fromY = camera.y; oldZoom = fromZoom = camera.zoom;
        // Zooms in by 15%, at least to 7 and at most MAX_ZOOM; a zoom of 6 gives 6.9, which is
        // raised to 7.
        toZoom = Math.min(PondWorld.MAX_ZOOM, Math.max(7f, camera.zoom * 1.15f));
        track(camera, targetX, targetY, framing);
    }

    void track(PondWorld.Camera camera, float targetX, float targetY,
            PondCameraFraming framing) {
        if (!active || returning) return;
        toX = targetX;
        toY = framing.aimY(camera, targetY, toZoom, true);
    }

    void step(PondWorld.Camera camera, float delta, boolean paused) {
        if (!active || delta <= 0f || !Float.isFinite(delta)) return;
        if (!paused && !returning) {
            returning = true; age = 0f;
            fromX = camera.x; fromY = camera.y; fromZoom = camera.zoom;
            toX = oldX; toY = oldY; toZoom = oldZoom;
        }
        age = Math.min(DURATION, age + delta);
        float progress = age / DURATION;
        // Smoothstep: progress 0.25 gives 0.156, and 0.5 gives 0.5.
        float smooth = progress * progress * (3f - 2f * progress);
        camera.zoom = fromZoom + (toZoom - fromZoom) * smooth;
        camera.focus(fromX + (toX - fromX) * smooth, fromY + (toY - fromY) * smooth);
        if (returning && age >= DURATION) cancel();
    }

    void cancel() {
        frog = -1; returning = false; active = false; age = 0f;
    }
}
