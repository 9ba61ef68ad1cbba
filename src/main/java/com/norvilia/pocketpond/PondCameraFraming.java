/*
 * Maps a vertical band of the view, given in view pixels, onto camera pixels. It then uses that
 * band to aim and follow a target. The band applies only after bounds runs with a positive height;
 * until then it covers the whole camera. follow eases the camera toward the target with a dead
 * zone.
 */
package com.norvilia.pocketpond;

final class PondCameraFraming {
    private float top, bottom, measuredHeight;

    void bounds(float requestedTop, float requestedBottom, float height) {
        if (!Float.isFinite(requestedTop) || !Float.isFinite(requestedBottom) || !Float.isFinite(height)
                || height <= 0f) return;
        // Example with a height of 1000: a top of -20 becomes 0, and a bottom of 1200 becomes
        // 1000. The bottom never sits above the top.
        top = Math.max(0f, Math.min(height, requestedTop));
        bottom = Math.max(top, Math.min(height, requestedBottom));
        measuredHeight = height;
    }

    float top(PondWorld.Camera camera) {
        // The value is scaled by the camera height over the measured height. With a measured
        // height of 1000 and a camera height of 2000, a top of 100 becomes 200.
        return measuredHeight > 0f ? top * camera.height / measuredHeight : 0f;
    }

    float bottom(PondWorld.Camera camera) {
        return measuredHeight > 0f ? bottom * camera.height / measuredHeight : camera.height;
    }

    float anchorY(PondWorld.Camera camera, boolean panelRequested) {
        float start = top(camera);
        float end = bottom(camera);
        // A band from 100 to 900 gives an anchor of 500, or 548 with the panel requested.
        return start + (end - start) * (panelRequested ? .56f : .5f);
    }

    float aimY(PondWorld.Camera camera, float targetY, float zoom, boolean panelRequested) {
        float size = Math.min(camera.width, camera.height) * Math.max(1f, Math.min(PondWorld.MAX_ZOOM, zoom));
        // Divides the gap between the screen centre and the anchor by size times pitch to turn it
        // into a world-space shift of the focus.
        return targetY + (camera.height / 2f - anchorY(camera, panelRequested)) / (size * camera.pitch);
    }

    void follow(PondWorld.Camera camera, float targetX, float targetY, float deltaTime, boolean instant) {
        if (!Float.isFinite(targetX) || !Float.isFinite(targetY) || !Float.isFinite(deltaTime)
                || (deltaTime <= 0f && !instant)) return;
        float focusY = aimY(camera, targetY, camera.zoom, false);
        if (instant) {
            camera.focus(targetX, focusY);
            return;
        }
        float deltaX = targetX - camera.x, deltaY = focusY - camera.y;
        // The dead zone is 3.5% of the width, or of the band height, converted to world units.
        // Only the distance beyond it moves the camera.
        float deadZoneX = camera.width * .035f / camera.scale;
        float deadZoneY = (bottom(camera) - top(camera)) * .035f / (camera.scale * camera.pitch);
        float travelX = Math.copySign(Math.max(0f, Math.abs(deltaX) - deadZoneX), deltaX);
        float travelY = Math.copySign(Math.max(0f, Math.abs(deltaY) - deadZoneY), deltaY);
        // t = 1 − e^(−7·dt), with dt capped at 0.1. A frame of 1/60 s gives about 0.11, and a long
        // frame gives about 0.50.
        float t = (float) -Math.expm1(Math.min(.1f, deltaTime) * -7f);
        camera.focus(camera.x + travelX * t, camera.y + travelY * t);
    }
}
