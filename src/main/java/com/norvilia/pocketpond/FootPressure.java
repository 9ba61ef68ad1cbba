/*
 * Turns the frog's per-frame foot contact data into a ring of up to twelve leaf dents, and samples
 * those dents to deform the leaf. Each update call resets every dent's target depth from the feet
 * that carry load in this frame, then eases each depth toward its target. bend, pullX and lean
 * read the resulting depths. A change in leaf position, or the clear flag, wipes all dents.
 */
package com.norvilia.pocketpond;

/**
 * Tracks up to twelve dents pressed into the leaf by the frog's four feet.
 */
public final class FootPressure {
    private static final int CAPACITY = 12;
    private static final float MODEL_SCALE = 30.625002f;

    public static final class Dent {
        public float x, y, depth, target;
    }

    public final Dent[] dents = new Dent[CAPACITY];
    private final float[] contacts;
    private final int[] planted = {-1, -1, -1, -1};
    private int next;
    private double leafX = Double.NaN, leafY;
    private boolean initial = true;

    public FootPressure(float[] footContacts) {
        // Each frame holds x, y and lift for four feet, so entries are indexed as (frame * 4 +
        // foot) * 3.
        if (footContacts.length != FrogFrames.COUNT * 3 * 4) throw new IllegalArgumentException("Foot contacts");
        contacts = footContacts;
        for (int i = 0; i < CAPACITY; i++) dents[i] = new Dent();
    }

    public void update(int frame, double bodyAngle, double grounding, double speed, double dt,
                       double leafCenterX, double leafTop, boolean clear) {
        // NaN equals nothing, so the first call always enters here. Only that cold start keeps
        // initial set so depths snap to their targets; later leaf moves grow dents from zero.
        if (leafCenterX != leafX || leafTop != leafY) {
            boolean wasColdStart = Double.isNaN(leafX);
            for (Dent d : dents) { d.target = 0; d.depth = 0; }
            for (int f = 0; f < 4; f++) planted[f] = -1;
            leafX = leafCenterX; leafY = leafTop; initial = wasColdStart;
        }
        if (clear) {
            for (Dent d : dents) { d.target = 0; d.depth = 0; }
            return;
        }
        for (Dent d : dents) d.target = 0;
        double sin = Math.sin(bodyAngle + Math.PI / 2), cos = Math.cos(bodyAngle + Math.PI / 2);
        for (int f = 0; f < 4; f++) {
            int base = (frame * 4 + f) * 3;
            double lift = contacts[base + 2];
            double load = grounding * (1.0 - PondMotion.smooth((lift - 0.081) / 0.012));
            // A foot carrying almost no weight releases its slot, and that dent then relaxes
            // toward zero because its target stays 0.
            if (load <= 0.015) { planted[f] = -1; continue; }
            // A newly planted foot claims the next ring slot, which reuses the oldest dent once
            // all twelve are taken.
            if (planted[f] < 0) {
                planted[f] = next;
                next = (next + 1) % CAPACITY;
                dents[planted[f]].depth = 0;
            }
            Dent d = dents[planted[f]];
            double lx = contacts[base] * MODEL_SCALE;
            double ly = -contacts[base + 1] * MODEL_SCALE;
            d.x = (float) (cos * lx - sin * ly);
            d.y = (float) (sin * lx + cos * ly);
            // Feet 0 and 1 press 3.0 per unit of speed and the others 3.7, capped at 5.8. For
            // example, speed 1 at full load gives a target of 3.7 for foot 2.
            d.target = (float) (load * Math.min(5.8, (f < 2 ? 3.0 : 3.7) * speed));
        }
        for (Dent d : dents) {
            // The easing is exponential in dt, with rate 38 when deepening and 21 when relaxing,
            // so dents press in faster than they recover.
            double rate = 1.0 - Math.exp(-Math.max(0, dt) * (d.target > d.depth ? 38 : 21));
            d.depth = initial ? d.target : (float) (d.depth + (d.target - d.depth) * rate);
        }
        initial = false;
    }

    public float bend(float x, float y) {
        float total = 0;
        for (Dent d : dents) {
            if (d.depth < 0.005f) continue;
            float dx = x - d.x, dy = y - d.y;
            float distanceSquared = dx * dx + dy * dy;
            // 676 is 26 squared, so a dent reaches 26 units and its influence fades smoothly to
            // zero at that edge.
            float falloff = 1f - distanceSquared / 676f;
            if (falloff > 0) total += d.depth * falloff * falloff * falloff;
        }
        return Math.min(8.5f, total);
    }

    public float pullX(float x, float y) {
        float total = 0;
        for (Dent d : dents) {
            if (d.depth < 0.005f) continue;
            float dx = x - d.x, dy = y - d.y;
            float falloff = 1f - (dx * dx + dy * dy) / 676f;
            if (falloff > 0) total -= dx * d.depth * 0.024f * falloff * falloff;
        }
        return Math.max(-2f, Math.min(2f, total));
    }

    public float lean() {
        float load = 0, moment = 0;
        for (Dent d : dents) { load += d.depth; moment += d.x * d.depth; }
        if (load < 0.01f) return 0;
        // Returns the load-weighted mean dent x, scaled down and clamped to plus or minus 0.035.
        return Math.max(-0.035f, Math.min(0.035f, moment / load * 0.0008f));
    }
}
