/*
 * Marks one special spot per habitat, tracked as bit habitat in a found mask. discover returns the
 * mask with that bit set once any present resident that is not on the deck stands within 0.03 of
 * the spot. visit sends a resident to a walkable cell near the spot and sets that habitat's
 * activity label.
 */
package com.norvilia.pocketpond;

/** A special location in one habitat that residents can discover and visit. */
final class PondSignature {
    final int habitat;
    final String id;
    final String name;
    final float x;
    final float y;

    PondSignature(int habitat, String id, String name, float x, float y) {
        this.habitat = habitat;
        this.id = id;
        this.name = name;
        this.x = x;
        this.y = y;
    }

    boolean found(int mask) { return (mask & (1 << habitat)) != 0; }

    int discover(int mask, PondWorld.Roaming roaming) {
        for (int index = 0; index < 6; index++) {
            // residents is a bitmask over the six frog slots, and absent frogs are skipped.
            if ((roaming.residents & (1 << index)) == 0) continue;
            PondWorld.Resident frog = roaming.frogs[index];
            if (!frog.deck && Math.hypot(frog.x - x, frog.y - y) < 0.03) {
                // The caller must keep the returned mask; an unchanged mask means nobody was close
                // enough.
                return mask | (1 << habitat);
            }
        }
        return mask;
    }

    boolean visit(int id, PondWorld.Roaming roaming, PondWorld.Layout layout) {
        // Habitat 2 tries three spots on an ellipse of 0.020 by 0.012 around the point, at angles
        // −1.8, 0 and 1.8 radians. Other habitats try only the point itself. The nearest cell must
        // lie within 0.05 of the spot, and call must succeed.
        for (int attempt = 0; attempt < (habitat == 2 ? 3 : 1); attempt++) {
            double angle = (attempt - 1) * 1.8;
            float targetX = x + (habitat == 2 ? (float) Math.sin(angle) * 0.020f : 0f);
            float targetY = y + (habitat == 2 ? (float) Math.cos(angle) * 0.012f : 0f);
            int cell = roaming.terrain.nearest(targetX, targetY, layout, false);
            if (cell >= 0
                    && Math.hypot(roaming.terrain.x(cell) - x, roaming.terrain.y(cell) - y) < 0.05
                    && roaming.call(id, roaming.terrain.x(cell), roaming.terrain.y(cell), layout)) {
                roaming.frogs[id].pendingScenery = habitat == 0 ? "Following butterflies"
                        : habitat == 1 ? "Singing with the reeds" : "Watching fireflies together";
                return true;
            }
        }
        return false;
    }
}
