/*
 * Finds a walking route for the frog across the pond grid with an A* search and returns the
 * visited states after the source, ending at the target. When the terrain has bridges, each grid
 * cell has two states, ground and bridge deck, and layout items first mark the states they cover
 * as blocked. Steps go to the eight neighbours at cost 10 straight or 14 diagonal, plus 2 into wet
 * states, and stones add jumps of up to seven cells. An empty array means no route, and it is also
 * the result when source equals target.
 */
package com.norvilia.pocketpond;

import java.util.Arrays;
import java.util.PriorityQueue;

final class PondTopology {
    static int[] route(PondWorld.Terrain terrain, int source, int target, PondWorld.Layout layout) {
        // Either end failing the traversable check ends the search before any work is done.
        if (!terrain.traversable(source) || !terrain.traversable(target)) return new int[0];
        final int limit = terrain.water.length;
        final int size = terrain.size;
        // With bridges, the second half of the states is the bridge deck above each cell.
        boolean[] blocked = new boolean[terrain.hasBridges ? limit * 2 : limit];
        for (PondWorld.Item item : layout.items) {
            // Item positions are in units where 1 spans the whole grid, which is why they are
            // multiplied by size to get columns and rows.
            float cleared = PondWorld.radius(item.decoration) + PondWorld.FROG_RADIUS;
            // The scanned box is the cleared circle's extent padded by one cell and clamped to the
            // grid, so the exact test below sees every cell that could be hit.
            int minimumX = Math.max(0, (int) ((item.x - cleared) * size) - 1);
            int maximumX = Math.min(size - 1, (int) ((item.x + cleared) * size) + 1);
            int minimumY = Math.max(0, (int) ((item.y - cleared) * size) - 1);
            int maximumY = Math.min(size - 1, (int) ((item.y + cleared) * size) + 1);
            for (int row = minimumY; row <= maximumY; row++)
                for (int column = minimumX; column <= maximumX; column++) {
                    int index = column + row * size;
                    // Half a cell is added so that a cell whose position lies just outside the
                    // circle still counts as covered.
                    if (Math.hypot(terrain.x(index) - item.x, terrain.y(index) - item.y) < cleared + 0.5f / size) {
                        // Layer 0 items block only ground states, layer 1 items only deck states,
                        // and any other layer blocks both; without bridges a layer 1 item blocks
                        // nothing.
                        if (item.layer != 1) blocked[index] = true;
                        if (terrain.hasBridges && item.layer != 0) blocked[index + limit] = true;
                    }
                }
        }
        if (blocked[target]) return new int[0];
        int states = blocked.length;
        // before holds each state's predecessor, with -1 for never reached; cost holds the best
        // known cost from source.
        int[] before = new int[states], cost = new int[states];
        Arrays.fill(before, -1);
        Arrays.fill(cost, Integer.MAX_VALUE);
        PriorityQueue<Node> queue = new PriorityQueue<>();
        // The source points to itself so that the reconstruction loops below stop there.
        before[source] = source;
        cost[source] = 0;
        queue.add(new Node(source, 0, 0));
        // base() gives the grid cell of a state, so a deck state and its ground cell share one
        // column and row.
        int finalColumn = terrain.base(target) % size;
        int finalRow = terrain.base(target) / size;
        while (!queue.isEmpty()) {
            Node current = queue.remove();
            int spot = current.at;
            // A state may be queued several times as its cost improves; only the entry matching
            // the current best cost is expanded.
            if (current.cost != cost[spot]) continue;
            // With the straight-line estimate the target's cost is final once it is dequeued, so
            // the search can stop.
            if (spot == target) break;
            // Neighbours are found from the grid cell, so moves from a deck state reach the same
            // neighbours as from the ground below it.
            int anchor = terrain.base(spot), column = anchor % size, row = anchor / size;
            for (int y = -1; y <= 1; y++)
                for (int x = -1; x <= 1; x++) {
                    if (x == 0 && y == 0) continue;
                    int nextX = column + x, nextY = row + y;
                    if (nextX < 0 || nextY < 0 || nextX >= size || nextY >= size) continue;
                    int grounded = nextX + nextY * size;
                    // A neighbour with a bridge offers both its ground state and its deck state.
                    for (int level = 0; level < (terrain.bridge[grounded] ? 2 : 1); level++) {
                        int next = grounded + level * limit;
                        if (blocked[next] || !terrain.slope(spot, next) || !terrain.footing(next) || !PondWorld.inside(terrain.x(next), terrain.y(next), PondWorld.EDGE)) continue;
                        // Diagonal steps may not cut across an impassable corner.
                        if (x != 0 && y != 0
                                && (!corner(terrain, spot, next, nextX + row * size, blocked)
                                || !corner(terrain, spot, next, column + nextY * size, blocked))) continue;
                        // For example, a diagonal step into a wet state from cost 30 gives 30 + 14
                        // + 2 = 46.
                        int movement = current.cost + (x == 0 || y == 0 ? 10 : 14) + (terrain.wet(next) ? 2 : 0);
                        // Only a strictly cheaper arrival replaces the current predecessor.
                        if (movement >= cost[next]) continue;
                        before[next] = spot;
                        cost[next] = movement;
                        int remainingX = Math.abs(nextX - finalColumn), remainingY = Math.abs(nextY - finalRow);
                        // Straight-line estimate: for 5 columns and 2 rows left it gives 53, which
                        // is never more than the step or jump costs.
                        queue.add(new Node(next, movement, movement
                                + (int) (Math.hypot(remainingX, remainingY) * 10)));
                    }
                }
            // Jumps start only from stone cells; anchor is the grid cell, so a deck state over a
            // stone also jumps.
            if (!terrain.stone[anchor]) continue;
            // From a stone, jumps of up to seven cells reach other stones with a clear line.
            for (int y = -7; y <= 7; y++)
                for (int x = -7; x <= 7; x++) {
                    int nextX = column + x, nextY = row + y;
                    // Offsets must lie inside a circle of radius 7 and be at least 2 cells away on
                    // one axis; (7, 0) passes, while (5, 5) is dropped because 50 exceeds 49, and
                    // adjacent cells are left to the step moves.
                    if (nextX < 0 || nextY < 0 || nextX >= size || nextY >= size
                            || x * x + y * y > 49 || Math.max(Math.abs(x), Math.abs(y)) < 2) continue;
                    int next = nextX + nextY * size;
                    // next is a grid index below limit, so jumps always land on ground states.
                    if (!terrain.stone[next] || blocked[next] || !terrain.footing(next)) continue;
                    // Jump cost rounds up ten times the distance: (3, 4) gives 50 and (2, 1) gives
                    // 23.
                    int movement = current.cost + (int) Math.ceil(Math.hypot(x, y) * 10);
                    // The segment test runs only after the cheaper cost check, so it is skipped
                    // for jumps that cannot improve the route.
                    if (movement >= cost[next]
                            || !terrain.segment(terrain.x(spot), terrain.y(spot), terrain.x(next), terrain.y(next),
                            layout, false, false)) continue;
                    before[next] = spot;
                    cost[next] = movement;
                    int remainingX = Math.abs(nextX - finalColumn), remainingY = Math.abs(nextY - finalRow);
                    queue.add(new Node(next, movement, movement
                            + (int) (Math.hypot(remainingX, remainingY) * 10)));
                }
        }
        // A target that was never reached has no predecessor.
        if (before[target] < 0) return new int[0];
        // The first walk back only counts steps; the source itself is not counted.
        int length = 0, step = target;
        while (step != source) {
            length++;
            step = before[step];
        }
        int[] path = new int[length];
        // The path is filled from its end, using target as the walking cursor.
        while (length > 0) {
            path[--length] = target;
            target = before[target];
        }
        return path;
    }

    /**
     * Returns true when the side cell beside a diagonal move, on ground or on a deck, is
     * unblocked, has footing and passes the slope check from the start state and on to the end
     * state.
     */
    private static boolean corner(PondWorld.Terrain terrain, int from, int to,
                                  int anchor, boolean[] blocked) {
        for (int level = 0; level < (terrain.bridge[anchor] ? 2 : 1); level++) {
            int spot = level * terrain.water.length + anchor;
            if (!blocked[spot] && terrain.footing(spot) && terrain.slope(from, spot) && terrain.slope(spot, to))
                return true;
        }
        return false;
    }

    /**
     * Queue entry for one state; several entries for the same state can coexist, and stale ones
     * are skipped when dequeued.
     */
    private static final class Node implements Comparable<Node> {
        final int at;
        final int cost;
        /**
         * Sum of the cost so far and the straight-line estimate to the target, used for ordering.
         */
        final int score;

        Node(int at, int cost, int score) {
            this.at = at;
            this.cost = cost;
            this.score = score;
        }

        @Override
        public int compareTo(Node other) {
            // Lower score comes first, and ties fall to the lower state index so the order does
            // not depend on insertion.
            int result = Integer.compare(score, other.score);
            if (result != 0) return result;
            return Integer.compare(at, other.at);
        }
    }
}
