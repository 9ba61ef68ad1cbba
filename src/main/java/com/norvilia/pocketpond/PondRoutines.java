/*
 * Decides whether an idle resident starts something, trying stages in a fixed order, each only if
 * every earlier one failed: a toy the resident owns (one chance in eight), the habitat signature
 * (one in five), nearby scenery for ids 1, 2 and 4, other residents' items or friends for id 3,
 * and finally a short random walk. All draws share roaming.random, so the draws an early stage
 * makes shift the later outcomes. On success the routine label always comes from NAMES by id,
 * whichever stage started it.
 */
package com.norvilia.pocketpond;

/** Picks an idle routine for a roaming resident that is not otherwise busy. */
final class PondRoutines {
    final PondScenery[] scenery;
    final PondSignature signature;

    static final String[] NAMES = {
            "Exploring", "Finding shade", "Watching flowers",
            "Visiting friends", "Exploring low stones", "Watching quiet water"
    };

    PondRoutines(PondScenery[] scenery, PondSignature signature) {
        this.scenery = scenery;
        this.signature = signature;
    }

    boolean choose(int id, PondWorld.Roaming roaming, PondWorld.Layout layout) {
        PondWorld.Resident resident = roaming.frogs[id];
        // Busy residents return here, before any random draw is made.
        if (resident.commanded || resident.hopping || resident.care.active()
                || resident.shelter.active() || resident.attention > 0f
                || resident.rest > 0f) return false;
        boolean started = false;
        if (roaming.random.nextInt(8) == 0) {
            for (PondWorld.Item toy : layout.items) {
                // Only the first owned item with decoration 12 or above is tried; the loop breaks
                // even if interact fails.
                if (toy.decoration >= 12 && toy.owner == id) {
                    started = roaming.interact(id, toy.id, layout);
                    break;
                }
            }
        }
        if (!started && signature != null && roaming.random.nextInt(5) == 0) {
            started = signature.visit(id, roaming, layout);
        }
        if (!started && (id == 1 || id == 2 || id == 4)) {
            String family = id == 1 ? "tree" : id == 2 ? "bush" : "rock";
            // The scan starts at a random piece and wraps around. Math.max keeps nextInt from
            // receiving 0 when there is no scenery.
            int offset = roaming.random.nextInt(Math.max(1, scenery.length));
            int attempts = 0;
            for (int index = 0; index < scenery.length && attempts < 3 && !started; index++) {
                PondScenery candidate = scenery[(offset + index) % scenery.length];
                if (!candidate.kind.equals(family)
                        || !(Math.hypot(candidate.x - resident.x, candidate.y - resident.y) < 0.22))
                    continue;
                // At most three matching pieces within 0.22 of the resident are tried, even if
                // more lie close by.
                attempts++;
                started = roaming.interactScenery(id, candidate, layout);
            }
        }
        if (!started && id == 3) {
            for (PondWorld.Item item : layout.items) {
                // id 3 visits items of decoration 12 or above that another resident owns, within
                // 0.20.
                if (item.decoration < 12 || item.owner < 0 || item.owner == id
                        || !(Math.hypot(item.x - resident.x, item.y - resident.y) < 0.20)) continue;
                started = roaming.interact(id, item.id, layout);
                if (started) break;
            }
            if (!started) for (int offset = 1; offset < 6; offset++) {
                // For id 3 this checks ids 4, 5, 0, 1, 2 in that order, skipping absent, commanded
                // or hopping friends. It aims at a point just beside the friend rather than at the
                // friend itself.
                int other = (id + offset) % 6;
                if ((roaming.residents & (1 << other)) == 0) continue;
                PondWorld.Resident friend = roaming.frogs[other];
                if (friend.commanded || friend.hopping) continue;
                started = roaming.call(id,
                        friend.x + 0.025f, friend.y + 0.018f, layout);
                if (started) break;
            }
        }
        if (!started) {
            for (int attempt = 0; !started && attempt < 16; attempt++) {
                // id 0 wanders up to ±0.10 on each axis and the others ±0.055. There are up to 16
                // samples, each of which must lie inside with a 0.015 margin and be traversable,
                // with extra terrain rules: id 2 needs shallow, id 5 water, id 4 stone or shallow.
                float range = id == 0 ? 0.20f : 0.11f;
                float x = resident.x + (roaming.random.nextFloat() - 0.5f) * range;
                float y = resident.y + (roaming.random.nextFloat() - 0.5f) * range;
                int cell = roaming.terrain.cell(x, y);
                if (PondWorld.inside(x, y, 0.015f)
                        && roaming.terrain.traversable(cell)
                        && (id != 2 || roaming.terrain.shallow(cell))
                        && (id != 5 || roaming.terrain.water[cell])
                        && (id != 4 || roaming.terrain.stone[cell] || roaming.terrain.shallow(cell))) {
                    started = roaming.call(id, x, y, layout);
                }
            }
            // pendingScenery is set only for the random walk. A signature visit keeps the label
            // that visit itself wrote.
            if (started) resident.pendingScenery = NAMES[id];
        }
        if (started) {
            resident.manualCommand = false;
            resident.routine = NAMES[id];
        }
        return started;
    }
}
