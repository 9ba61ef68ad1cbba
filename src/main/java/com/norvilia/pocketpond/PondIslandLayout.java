/*
 * Decides where island items may stand and moves the ones that cannot. site tests a single point,
 * place tries the target and then searches outward in square rings of cells, and prepare
 * revalidates the layout whenever the terrain revision has advanced. prepare moves failing items,
 * parks those with no spot in unplaced, and when seeding adds items 12 and 13 beside the habitat
 * home.
 */
package com.norvilia.pocketpond;

import java.util.ArrayList;

/** Finds legal sites for decorations and buildings on the island terrain. */
final class PondIslandLayout {
    static boolean site(PondWorld.Terrain terrain, PondWorld.Layout layout,
                        PondWorld.Item item, float x, float y) {
        float radius = PondWorld.radius(item.decoration);
        if (!layout.available(x, y, item.id, item.decoration)
                || !terrain.levelFootprint(x, y, radius)) return false;
        // Decorations below 12 need only free, level ground; 12 and above also need dry,
        // stone-free ground and a clear spot at the door.
        if (item.decoration < 12) return true;
        for (int sample = 0; sample < 9; sample++) {
            // Samples 0..7 lie on the footprint rim at 45° steps, and sample 8 is the center.
            double angle = Math.PI * sample / 4.0;
            float sampleX = sample == 8 ? x : x + (float) Math.cos(angle) * radius;
            float sampleY = sample == 8 ? y : y + (float) Math.sin(angle) * radius;
            if (terrain.water(sampleX, sampleY) || terrain.stone[terrain.cell(sampleX, sampleY)])
                return false;
        }
        double angle = Math.toRadians(item.rotation);
        // The door spot sits past the item's rim by a frog radius plus 1.5 cells. With rotation 0
        // it lies at (x, y + door).
        float door = radius + PondWorld.FROG_RADIUS + 1.5f / terrain.size;
        return terrain.clear(x - (float) Math.sin(angle) * door,
                y + (float) Math.cos(angle) * door, layout);
    }

    static boolean place(PondWorld.Terrain terrain, PondWorld.Layout layout,
                         PondWorld.Item item, float targetX, float targetY) {
        if (site(terrain, layout, item, targetX, targetY)) {
            item.x = targetX; item.y = targetY;
            return true;
        }
        int targetCell = terrain.cell(targetX, targetY);
        int centerX = targetCell % terrain.size;
        int centerY = targetCell / terrain.size;
        // Search outward ring by ring, testing only the cells on each ring's border.
        for (int ring = 1; ring < terrain.size; ring++) {
            for (int y = Math.max(0, centerY - ring);
                    y <= Math.min(terrain.size - 1, centerY + ring); y++) {
                for (int x = Math.max(0, centerX - ring);
                        x <= Math.min(terrain.size - 1, centerX + ring); x++) {
                    // Interior cells of the ring are skipped by jumping x to one before the right
                    // edge, so x++ lands on the edge. With centerX 10 and ring 2, an interior row
                    // tests x = 8 and then 12.
                    if (Math.abs(y - centerY) != ring && Math.abs(x - centerX) != ring) {
                        if (x < Math.min(terrain.size - 1, centerX + ring)) {
                            x = Math.min(terrain.size - 1, centerX + ring) - 1;
                        }
                        continue;
                    }
                    // Cell centers in 0..1 terrain coordinates.
                    float sampleX = (x + .5f) / terrain.size;
                    float sampleY = (y + .5f) / terrain.size;
                    if (site(terrain, layout, item, sampleX, sampleY)) {
                        item.x = sampleX; item.y = sampleY;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean prepare(PondWorld.Layout layout, PondWorld.Terrain terrain,
                           int habitat, boolean seed) {
        // Without seeding, this does nothing once the layout matches the terrain revision.
        if (!seed && layout.mapRevision >= terrain.mapRevision) return false;
        ArrayList<PondWorld.Item> moved = new ArrayList<>();
        for (PondWorld.Item item : layout.items) {
            if (!site(terrain, layout, item, item.x, item.y)) moved.add(item);
        }
        // Every failing item leaves the list before any is re-placed, so placement runs against
        // the list without them.
        layout.items.removeAll(moved);
        for (PondWorld.Item item : moved) {
            (place(terrain, layout, item, item.x, item.y) ? layout.items : layout.unplaced)
                    .add(item);
        }
        if (seed) {
            // Stops early once LIMIT is reached. Item 12 goes .046 left of home and 13 goes .046
            // right, both .035 lower in y, and each is kept only if place finds a site.
            for (int decoration = 12; decoration <= 13 && layout.count() < PondWorld.LIMIT; decoration++) {
                PondWorld.Item item = new PondWorld.Item(layout.nextId++, decoration, 0f, 0f);
                if (place(terrain, layout, item,
                        terrain.homeX(habitat) + (decoration == 12 ? -.046f : .046f),
                        terrain.homeY(habitat) - .035f)) layout.items.add(item);
            }
        }
        // Recording the revision makes later unseeded calls return false until the terrain
        // changes.
        layout.mapRevision = terrain.mapRevision;
        return true;
    }
}
