/*
 * Animates a PondWorld.Camera to a new focus and zoom over 0.42 seconds. start lets a scratch
 * camera of the same size and pitch run focus on the goal, so the end point is wherever
 * Camera.focus puts it. step then eases the position with smoothstep and the zoom in log space,
 * until finish snaps to the goal. With reduced motion, the camera jumps straight to the end.
 */
package com.norvilia.pocketpond;

final class PondCameraTravel {
    private static final float DURATION = .42f;

    private final PondWorld.Camera target = new PondWorld.Camera();
    boolean active;
    private float age;
    private float fromX, fromY, toX, toY, fromZoom, toZoom;

    void start(PondWorld.Camera camera, float targetX, float targetY, float zoom, boolean reducedMotion) {
        if (!Float.isFinite(targetX) || !Float.isFinite(targetY) || !Float.isFinite(zoom)) return;
        target.pitch = camera.pitch;
        target.resize(camera.width, camera.height);
        target.zoom = zoom;
        target.focus(targetX, targetY);
        fromX = camera.x;
        fromY = camera.y;
        fromZoom = camera.zoom;
        toX = target.x;
        toY = target.y;
        toZoom = target.zoom;
        age = 0f;
        active = true;
        if (reducedMotion) finish(camera);
    }

    void step(PondWorld.Camera camera, float deltaTime, boolean reducedMotion) {
        if (!active) return;
        if (reducedMotion) {
            finish(camera);
            return;
        }
        if (deltaTime <= 0f || !Float.isFinite(deltaTime)) return;
        age = Math.min(DURATION, age + deltaTime);
        float progress = age / DURATION;
        // This is smoothstep: a progress of 0.25 gives 0.156, and 0.5 gives 0.5.
        float t = progress * progress * (3f - 2f * progress);
        // The zoom moves in log space, so going from 1 to 4 gives 2 at the halfway point. Both
        // zooms must be positive.
        camera.zoom = (float) Math.exp(Math.log(fromZoom)
                + (Math.log(toZoom) - Math.log(fromZoom)) * t);
        camera.focus(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t);
        if (age >= DURATION) finish(camera);
    }

    void track(PondWorld.Camera camera, float targetX, float targetY) {
        if (!active || !Float.isFinite(targetX) || !Float.isFinite(targetY)) return;
        target.pitch = camera.pitch;
        target.resize(camera.width, camera.height);
        // Only the target position changes here. toZoom and age stay as they are, so the travel
        // still ends on time.
        target.zoom = toZoom;
        target.focus(targetX, targetY);
        toX = target.x;
        toY = target.y;
    }

    private void finish(PondWorld.Camera camera) {
        camera.zoom = toZoom;
        camera.focus(toX, toY);
        active = false;
    }

    /**
     * The camera stays wherever the last step left it.
     */
    void cancel() { active = false; }
}
