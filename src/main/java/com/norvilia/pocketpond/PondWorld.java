/*
 * Models a small pond world: decoration layouts with placement rules, a square terrain grid of
 * water, ground, bridges, stones and heights, a camera that maps the unit world square to the
 * screen, and six frog residents that wander, follow commands and use homes. Layout keeps placed
 * and stored items under a shared LIMIT with unique positive ids, and its spacing rules use the
 * same radii that Terrain uses for frog clearance. Terrain answers cell, clearance, slope and
 * straight-line questions in world coordinates from 0 to 1. It addresses each cell as a lower node
 * and, over bridges, a second deck node. Roaming.step must run every frame with the
 * unlocked-residents mask and the current layout. It advances timers, hops frogs along routes from
 * Terrain.path and picks new goals, while call, interact and interactScenery set up commands that
 * later steps carry out.
 */
package com.norvilia.pocketpond;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Holds only static members and nested types; every position here is a fraction of the pond in the
 * range 0 to 1 on both axes.
 */
final class PondWorld {
    static final int GRID = 200;
    /**
     * Minimum distance from the world border for item centres, frog centres and frog footprint
     * sample points.
     */
    static final float EDGE = .006F;
    static final float FROG_SIZE = .0124F;
    /**
     * Clearance radius of a frog body, used for footing, item spacing and nearest-clear-cell
     * searches.
     */
    static final float FROG_RADIUS = .0045F;
    static final int TILES = 5;
    /**
     * Cap on items: add and sanitize count placed plus stored items, while restore checks only the
     * placed list.
     */
    static final int LIMIT = 240;
    static final float MAX_ZOOM = 12F;
    /**
     * Fallback home centres indexed by tile, used when the terrain gives none and as anchors for
     * migrated layouts.
     */
    static final float[][] HOMES = {{.49F, .45F}, {.49F, .45F}, {.50F, .45F}};
    /**
     * Indexed by decoration type, so its length of 14 bounds the valid types; types 12 and above
     * are treated as homes by the ownership and shelter code.
     */
    static final float[] ITEM_SIZES = {.0104F, .0104F, .0114F, .0120F, .0140F, .0130F, .0170F, .0130F, .0220F, .0170F, .0100F, .0220F, .0310F, .0340F};

    /**
     * Clamps the type into the table instead of failing, so type -1 reads .0104 and type 20 reads
     * .0340.
     */
    static float itemSize(int type) {return ITEM_SIZES[Math.max(0, Math.min(ITEM_SIZES.length - 1, type))];}
    /**
     * Collision radius is 45% of the drawn size, e.g. type 13 gives .0340 * .45 = .0153.
     */
    static float radius(int type) {return itemSize(type) * .45F;}

    /**
     * NaN or infinite coordinates fail the finiteness test, so corrupted positions are rejected
     * rather than compared.
     */
    static boolean inside(float x, float y, float margin) {
        return Float.isFinite(x) && Float.isFinite(y) && x >= margin && y >= margin && x <= 1F - margin && y <= 1F - margin;
    }

    /**
     * Builds a new layout from six legacy slots; a slot outside types 0 to 11 is skipped without
     * consuming an id, so ids stay consecutive from 1 over the kept slots. Each kept item is
     * placed at the tile home shifted by -.035 plus PondHabitat's per-slot value scaled by .07.
     */
    static Layout migrate(int tile, int[] legacy, int legacyUnlocks) {
        var out = new Layout();
        for (int i = 0; i < 6; ++i) {
            if (legacy[i] < 0 || legacy[i] >= 12) continue;
            var item = new Item(out.nextId++, legacy[i],
                HOMES[tile][0] - .035F + PondHabitat.decorationX(tile, i) * .07F,
                HOMES[tile][1] - .035F + PondHabitat.decorationY(tile, i) * .07F);
            // Slot i is lit only when bit i of the legacy unlock mask is set, e.g. mask 5 lights
            // slots 0 and 2.
            item.lit = (legacyUnlocks & 1 << i) != 0;
            out.items.add(item);
        }
        return out;
    }

    /**
     * Maps world coordinates to screen pixels with a centre point, a zoom and a vertical squash
     * factor, and re-clamps after every change so the view never shows past the world edge.
     */
    static final class Camera {
        static final float STORYBOOK_PITCH = .68F;
        /**
         * scale is pixels per world unit, recomputed by clamp; pitch below 1 squashes the vertical
         * axis for the tilted view.
         */
        float x = .5F, y = .5F, zoom = 6F, width = 1F, height = 1F, scale = 1F, pitch = 1F;
        private boolean paintedTilt;

        /**
         * Reports overhead only when the tilt has not been painted in and pitch is flat.
         */
        boolean overhead() {return !paintedTilt && pitch == 1F;}

        void overhead(boolean enabled) {
            // Once paintedTilt is set the pitch stays 1 whatever is requested; otherwise disabling
            // overhead selects the storybook pitch.
            pitch = paintedTilt || enabled ? 1F : STORYBOOK_PITCH;
            clamp();
        }

        /**
         * Nothing in this class clears paintedTilt, so after this call the overhead setter can no
         * longer change pitch.
         */
        void paintedTilt() {paintedTilt = true; pitch = 1F; clamp();}

        void resize(float newWidth, float newHeight) {
            // Sizes are kept at least one pixel, so scale stays positive and the margin divisions
            // in clamp never divide by zero.
            width = Math.max(1F, newWidth); height = Math.max(1F, newHeight); clamp();
        }

        /**
         * The margin is half the visible world span, capped at .5. Example: 800 by 600 pixels at
         * zoom 6 gives scale 3600 and marginX .111, so x stays in .111 to .889; at zoom 1 scale is
         * 600, marginX caps at .5 and x is pinned to the centre.
         */
        void clamp() {
            zoom = Math.max(1F, Math.min(MAX_ZOOM, zoom));
            scale = Math.min(width, height) * zoom;
            var marginX = Math.min(.5F, width / (scale * 2F));
            // Vertical span divides by pitch, so a squashed view shows more world rows and gets a
            // larger vertical margin.
            var marginY = Math.min(.5F, height / (scale * 2F * pitch));
            x = Math.max(marginX, Math.min(1F - marginX, x));
            y = Math.max(marginY, Math.min(1F - marginY, y));
        }

        /**
         * worldX/worldY and screenX/screenY are exact inverses for the same camera state.
         */
        float worldX(float screenX) {return x + (screenX - width / 2F) / scale;}
        float worldY(float screenY) {return y + (screenY - height / 2F) / (scale * pitch);}
        float screenX(float worldX) {return width / 2F + (worldX - x) * scale;}
        float screenY(float worldY) {return height / 2F + (worldY - y) * scale * pitch;}

        void pan(float dx, float dy) {
            // Subtracting moves the view opposite to the drag, so content follows the pointer; the
            // vertical delta is undone by pitch as well.
            x -= dx / scale; y -= dy / (scale * pitch); clamp();
        }

        void focus(float worldX, float worldY) {x = worldX; y = worldY; clamp();}

        /**
         * Keeps the world point under the anchor fixed: it records that point, zooms and clamps,
         * then shifts the centre so the point maps back under the anchor. Anchoring at the screen
         * centre leaves x and y unchanged.
         */
        void zoom(float factor, float anchorX, float anchorY) {
            var worldX = worldX(anchorX); var worldY = worldY(anchorY);
            zoom *= factor; clamp();
            // The second clamp is needed because the correction shift can push the centre back
            // past a margin.
            x += worldX - worldX(anchorX); y += worldY - worldY(anchorY); clamp();
        }

        /**
         * Zoom 1 with the centre at .5 shows the whole world, since the margins then cap at .5.
         */
        void overview() {zoom = 1F; x = y = .5F; clamp();}
    }

    /**
     * A placed or stored decoration; rotation is in degrees and lit defaults to true for new
     * items.
     */
    static final class Item {
        int id, decoration, rotation; float x, y; boolean lit = true;
        /**
         * Layer -1 blocks frogs on both the lower level and the bridge deck; 0 or 1 blocks only
         * that level (see Terrain.clear).
         */
        int layer = -1;
        /**
         * Index of the resident that owns this home, or -1 when unowned.
         */
        int owner = -1;
        Item(int id, int decoration, float x, float y) {this.id = id; this.decoration = decoration; this.x = x; this.y = y;}
        /**
         * Copies every field, so edits to the copy never reach the layout the original belongs to.
         */
        Item copy() {var out = new Item(id, decoration, x, y); out.rotation = rotation; out.lit = lit; out.layer = layer; out.owner = owner; return out;}
    }

    /**
     * items are placed in the world and collide; unplaced are stored and take no space but still
     * count toward LIMIT and keep their ids reserved.
     */
    static final class Layout {
        final ArrayList<Item> items = new ArrayList<>(), unplaced = new ArrayList<>();
        int nextId = 1, mapRevision = 3, weather, discoveries;

        /**
         * A deep copy: each item is duplicated, so the result can be edited without touching this
         * layout.
         */
        Layout copy() {
            var out = new Layout();
            out.nextId = nextId; out.mapRevision = mapRevision; out.weather = weather; out.discoveries = discoveries;
            for (var item : items) out.items.add(item.copy());
            for (var item : unplaced) out.unplaced.add(item.copy());
            return out;
        }

        /**
         * Linear search over placed items only; stored items need stored.
         */
        Item find(int id) {for (var item : items) if (item.id == id) return item; return null;}

        Item stored(int id) {for (var item : unplaced) if (item.id == id) return item; return null;}

        int count() {return items.size() + unplaced.size();}

        /**
         * Sets or clears the owner of a placed home (decoration 12 or more). A non-negative owner
         * needs bit owner of ownedItems set and must be 0 to 5; -1 just clears this home.
         */
        boolean assignHome(int id, int owner, int ownedItems) {
            var item = find(id);
            if (item == null || item.decoration < 12 || owner < -1 || owner > 5
                || owner >= 0 && (ownedItems & 1 << owner) == 0) return false;
            if (owner >= 0) {
                // Clears the owner's previous home in both lists first, so each resident owns at
                // most one home.
                for (var other : items) if (other.owner == owner) other.owner = -1;
                for (var other : unplaced) if (other.owner == owner) other.owner = -1;
            }
            item.owner = owner;
            return true;
        }

        /**
         * Moves a stored item into the world only if placed items are below LIMIT and the spot
         * fits its own decoration's radius; the id is kept.
         */
        Item restore(int id, float x, float y) {
            var item = stored(id);
            if (item == null || items.size() >= LIMIT || !available(x, y, id, item.decoration)) return null;
            unplaced.remove(item); item.x = x; item.y = y; items.add(item); return item;
        }

        /**
         * Uses the size of the item being moved, or type 0 when the id is not placed.
         */
        boolean available(float x, float y, int ignore) {
            var current = find(ignore);
            return available(x, y, ignore, current == null ? 0 : current.decoration);
        }

        /**
         * The item must sit its own radius (at least EDGE) inside the border and keep a .002 gap
         * from every other placed item. Two type-0 items at distance .0113 are refused, since
         * .00468 + .00468 + .002 = .01136.
         */
        boolean available(float x, float y, int ignore, int decoration) {
            float radius = PondWorld.radius(decoration);
            if (!inside(x, y, Math.max(EDGE, radius))) return false;
            for (var existing : items) if (existing.id != ignore
                && Math.hypot(existing.x - x, existing.y - y) < PondWorld.radius(existing.decoration) + radius + .002F) return false;
            return true;
        }

        /**
         * Rejects when the total count is at LIMIT, the type is out of range, bit decoration of
         * ownedItems is clear, or the spot is taken; null signals refusal.
         */
        Item add(int decoration, float x, float y, int ownedItems) {
            if (count() >= LIMIT || decoration < 0 || decoration >= ITEM_SIZES.length
                || (ownedItems & 1 << decoration) == 0 || !available(x, y, -1, decoration)) return null;
            // Wraps an invalid or exhausted counter back to 1, then skips ids already held by
            // placed or stored items so a new id is never a duplicate.
            if (nextId < 1 || nextId == Integer.MAX_VALUE) nextId = 1;
            while (find(nextId) != null || stored(nextId) != null) nextId++;
            var item = new Item(nextId++, decoration, x, y);
            items.add(item); return item;
        }

        boolean move(int id, float x, float y) {
            var item = find(id);
            if (item == null || !available(x, y, id, item.decoration)) return false;
            item.x = x; item.y = y; return true;
        }

        /**
         * Removes only from the placed list; returns false when the id is not placed.
         */
        boolean remove(int id) {return items.removeIf(item -> item.id == id);}

        /**
         * Repairs a loaded layout in place: drops bad items, trims to LIMIT, recomputes nextId,
         * normalises rotations and owners, and bounds weather and discoveries.
         */
        void sanitize(int ownedItems) {
            var identities = new HashSet<Integer>(); var residentHomes = new HashSet<Integer>();
            // An item is dropped when null, its id is below 1 or already seen, its type is unknown
            // or not in ownedItems, or its position lies within EDGE of the border. The id set is
            // shared across both lists and placed items are scanned first, so a stored duplicate
            // of a placed id is dropped.
            Predicate<Item> invalid = item -> item == null || item.id < 1
                || !identities.add(item.id)
                || item.decoration < 0 || item.decoration >= ITEM_SIZES.length
                || (ownedItems & 1 << item.decoration) == 0
                || !inside(item.x, item.y, EDGE);
            items.removeIf(invalid);
            unplaced.removeIf(invalid);
            while (items.size() > LIMIT) items.remove(items.size() - 1);
            while (count() > LIMIT) unplaced.remove(unplaced.size() - 1);
            // Trimming removes placed items from the end until at most LIMIT are placed, then
            // stored items until the total fits.
            nextId = 1;
            // Iterates placed then stored items in one combined list so both get the same repairs.
            for (var item : new ArrayList<>(items) {{addAll(unplaced);}}) {
                // floorMod keeps rotation in 0 to 359, e.g. -90 becomes 270 and 450 becomes 90.
                item.rotation = Math.floorMod(item.rotation, 360);
                // nextId ends as the largest id plus one, e.g. ids 3 and 7 give 8; an id of
                // Integer.MAX_VALUE is skipped so the increment cannot overflow.
                if (item.id < Integer.MAX_VALUE) nextId = Math.max(nextId, item.id + 1);
                // Only homes keep owners 0 to 5, and the first home seen for each owner wins;
                // later claims revert to -1.
                if (item.decoration < 12 || item.owner < 0 || item.owner > 5
                    || !residentHomes.add(item.owner)) item.owner = -1;
            }
            // Weather outside 0 to 2 resets to 0, and discoveries keeps only its low three bits,
            // e.g. 13 becomes 5.
            if (weather < 0 || weather > 2) weather = 0;
            discoveries &= 7;
        }
    }

    /**
     * A square grid of cells over the world, indexed row-major. Node numbers below the cell count
     * are the lower level; a node plus the cell count is the deck over a bridge cell.
     */
    static final class Terrain {
        final int size;
        /**
         * Water includes bridge cells, so the level under a bridge is wet.
         */
        final boolean[] water;
        final boolean[] ground;
        final boolean[] bridge;
        final boolean[] stone;
        final boolean hasBridges;
        /**
         * Per-cell heights 0 to 15; null when no elevation was given, which makes every height 0.
         */
        byte[] heights;
        /**
         * Per-cell depth 1 for shallow and 2 for deep, 0 for dry; null until waterDepth succeeds,
         * and then all water counts as deep.
         */
        byte[] depth;
        /**
         * Precomputed footing for lower-level nodes; null without elevation, in which case footing
         * reports true.
         */
        boolean[] footing;
        float homeX = Float.NaN, homeY = Float.NaN;
        int mapRevision = 3;

        /**
         * Whitespace is stripped so the map may be laid out in rows; the length must be a perfect
         * square of at least 4 cells.
         */
        Terrain(String map) {
            var normalized = map.replaceAll("\\s", "");
            size = (int) Math.sqrt(normalized.length());
            if (size < 2 || size * size != normalized.length()) throw new IllegalArgumentException("Incomplete world navigation");
            water = new boolean[normalized.length()]; ground = new boolean[normalized.length()];
            bridge = new boolean[normalized.length()]; stone = new boolean[normalized.length()];
            var anyBridge = false;
            for (int i = 0; i < normalized.length(); i++) {
                var c = normalized.charAt(i);
                // '1', 'w' and 'b' are water, 'g' and 's' ground, 'b' also bridge and 's' also
                // stone; '0' and 'x' are neither, so they are never traversable.
                water[i] = c == '1' || c == 'w' || c == 'b';
                ground[i] = c == 'g' || c == 's';
                bridge[i] = c == 'b'; stone[i] = c == 's'; anyBridge |= bridge[i];
                // Flags are set before this check, but any other character throws, so a
                // half-filled grid never escapes the constructor.
                if ("10wgxbs".indexOf(c) < 0) throw new IllegalArgumentException("Unknown terrain");
            }
            hasBridges = anyBridge;
            // With waterOnly set, nearest returns -1 only when the map holds no water cell at all.
            if (nearest(.5F, .5F) < 0) throw new IllegalArgumentException("World has no navigable water");
        }

        /**
         * Heights must be assigned before footing is built, because solidFree samples the ring of
         * points only when heights is non-null.
         */
        Terrain(String map, String elevation) {
            this(map);
            var digits = elevation.replaceAll("\\s", "");
            if (digits.length() != water.length) throw new IllegalArgumentException("Incomplete world elevation");
            heights = new byte[digits.length()]; footing = new boolean[digits.length()];
            for (int i = 0; i < digits.length(); ++i) {
                // Each cell is one hexadecimal digit, so heights range 0 to 15; any other
                // character throws.
                var height = Character.digit(digits.charAt(i), 16);
                if (height < 0) throw new IllegalArgumentException("Invalid elevation");
                heights[i] = (byte) height;
            }
            // Footing per cell is the frog radius test at the cell centre.
            for (int i = 0; i < footing.length; i++) footing[i] = solidFree(x(i), y(i), FROG_RADIUS);
        }

        /**
         * NaN, the initial value, means no home was set, so the tile's fixed home applies.
         */
        float homeX(int tile) {return Float.isFinite(homeX) ? homeX : HOMES[tile][0];}
        float homeY(int tile) {return Float.isFinite(homeY) ? homeY : HOMES[tile][1];}

        /**
         * Parses into a fresh array and assigns it only at the end, so a failed parse keeps the
         * previous depth.
         */
        void waterDepth(String values) {
            var digits = values.replaceAll("\\s", "");
            if (digits.length() != water.length) throw new IllegalArgumentException("Incomplete water depth");
            var parsed = new byte[digits.length()];
            for (int i = 0; i < parsed.length; ++i) {
                var c = digits.charAt(i);
                // Reads as ('0') differs from (not water): a digit must be '0' exactly on dry
                // cells and 1 or 2 on water cells, and any digit above '2' throws.
                if (c < '0' || c > '2' || c == '0' != !water[i])
                    throw new IllegalArgumentException("Depth must agree with the painted water mask");
                parsed[i] = (byte) (c - '0');
            }
            depth = parsed;
        }
        /**
         * Deck nodes are never wet, so they are never shallow.
         */
        boolean shallow(int node) {return wet(node) && depth != null && depth[base(node)] == 1;}
        int surface(int node) {return !wet(node) ? 0 : shallow(node) ? 1 : 2;}
        /**
         * base maps a deck node back to its cell; deck is true for nodes at or beyond the cell
         * count.
         */
        int base(int node) {return node % water.length;} boolean deck(int node) {return node >= water.length;}
        /**
         * Adds the cell count only when a bridge exists under the point and the caller prefers it.
         */
        int node(float x, float y, boolean preferBridge) {int i = cell(x, y); return i + (preferBridge && bridge[i] ? water.length : 0);}
        int preferred(float x, float y) {return node(x, y, true);}
        boolean wet(int node) {return !deck(node) && water[base(node)];}
        boolean water(float x, float y) {return inside(x, y, 0) && water[cell(x, y)];}
        boolean water(float x, float y, boolean preferBridge) {return inside(x, y, 0) && wet(node(x, y, preferBridge));}
        /**
         * A bridge cell is height 2 on the deck and 0 below it, overriding the painted elevation;
         * other cells use heights or 0.
         */
        int height(int node) {return bridge[base(node)] ? (deck(node) ? 2 : 0) : heights == null ? 0 : heights[base(node)];}
        /**
         * Deck nodes are tested live with the deck variant of solidFree; lower nodes read the
         * table, or true without elevation.
         */
        boolean footing(int node) {
            if (deck(node)) return solidFree(x(node), y(node), FROG_RADIUS, true);
            return footing == null || footing[node];
        }
        /**
         * Allows a step when both nodes exist on walkable terrain and heights differ by at most
         * one level.
         */
        boolean slope(int from, int to) {
            if (!traversable(from) || !traversable(to)) return false;
            // A frog in water under a bridge cannot climb straight onto the deck.
            if (deck(to) && !deck(from) && wet(from)) return false;
            // Dropping from the deck into water is always allowed, even though the deck is two
            // levels above.
            if (deck(from) && wet(to)) return true;
            return Math.abs(height(from) - height(to)) <= 1;
        }
        /**
         * Checks the centre, and with elevation also eight points around it at 45-degree steps,
         * for being inside the EDGE border and on water or ground; without elevation only the
         * centre counts.
         */
        boolean solidFree(float x, float y, float radius) {
            if (!inside(x, y, EDGE) || !traversable(cell(x, y))) return false;
            if (heights == null) return true;
            for (int i = 0; i < 8; ++i) {
                var angle = i * Math.PI / 4F;
                var px = x + (float) Math.cos(angle) * radius;
                var py = y + (float) Math.sin(angle) * radius;
                if (!inside(px, py, EDGE) || !traversable(cell(px, py))) return false;
            }
            return true;
        }
        /**
         * Deck variant for bridge cells: the ring is sampled even without elevation, and sample
         * points may fall on water, ground or bridge cells below.
         */
        boolean solidFree(float x, float y, float radius, boolean deck) {
            if (!deck || !bridge[cell(x, y)]) return solidFree(x, y, radius);
            if (!inside(x, y, EDGE)) return false;
            for (int i = 0; i < 8; ++i) {
                var angle = i * Math.PI / 4F;
                var px = x + (float) Math.cos(angle) * radius;
                var py = y + (float) Math.sin(angle) * radius;
                if (!inside(px, py, EDGE)) return false;
                if (!traversable(cell(px, py))) return false;
            }
            return true;
        }
        /**
         * Requires solid footing away from bridges and every ring point's cell within one height
         * level of the centre cell.
         */
        boolean levelFootprint(float x, float y, float radius) {
            if (!solidFree(x, y, radius) || bridge[cell(x, y)]) return false;
            var current = cell(x, y);
            for (int i = 0; i < 8; ++i) {
                var angle = i * Math.PI / 4F;
                var neighbor = cell(x + (float) Math.cos(angle) * radius, y + (float) Math.sin(angle) * radius);
                if (Math.abs(height(current) - height(neighbor)) > 1) return false;
            }
            return true;
        }
        /**
         * Returns a display label; blocked cells read as rock, and banks are cells higher than 2.
         */
        String surface(float x, float y) {
            var cell = cell(x, y);
            if (!traversable(cell)) return "Rock face";
            return bridge[cell] ? "Raised bridge / water below"
                : stone[cell] ? "Low stepping stone" : water[cell] ? shallow(cell) ? "Shallow water" : "Deep water"
                : height(cell) > 2 ? "Raised bank" : "Shore";
        }
        /**
         * Coordinates are clamped into the grid, so points outside 0 to 1 read the edge cells.
         * With size 40, x .5 and y .25 give row 10, column 20, cell 420.
         */
        int cell(float x, float y) {
            return Math.max(0, Math.min(size - 1, (int) (y * size))) * size
                + Math.max(0, Math.min(size - 1, (int) (x * size)));
        }
        /**
         * Returns the cell centre; deck nodes share the centre of the cell below.
         */
        float x(int i) {return (base(i) % size + .5F) / size;}
        float y(int i) {return (base(i) / size + .5F) / size;}
        /**
         * Deck nodes count only over bridges, lower nodes only on water or ground, and anything
         * outside 0 to twice the cell count is rejected.
         */
        boolean traversable(int node) {return node >= 0 && node < water.length * 2
            && (deck(node) ? bridge[base(node)] : water[node] || ground[node]);}
        boolean clear(float x, float y, Layout level) {return clear(x, y, level, false);}
        /**
         * A spot is clear when the frog has footing and no placed item on the same layer, or on
         * layer -1, overlaps the item radius plus the frog radius.
         */
        boolean clear(float x, float y, Layout level, boolean onBridge) {
            if (!solidFree(x, y, FROG_RADIUS, onBridge)) return false;
            for (var item : level.items) {
                if (item.layer >= 0 && item.layer != (onBridge ? 1 : 0)) continue;
                if (Math.hypot(x - item.x, y - item.y) < radius(item.decoration) + FROG_RADIUS) return false;
            }
            return true;
        }
        /**
         * Walks a straight line from a start node toward a target, tracking whether the frog is on
         * the deck as it crosses bridge cells.
         */
        boolean segment(float fromX, float fromY, float toX, float toY, Layout level,
                        boolean fromBridge, boolean preferBridge) {
            var dx = toX - fromX; var dy = toY - fromY;
            // About three samples per cell width; with size 40 a distance of .05 gives ceil(6) = 6
            // samples.
            var steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) * size * 3));
            var from = node(fromX, fromY, fromBridge);
            var onDeck = deck(from);
            for (int step = 1; step <= steps; step++) {
                var amount = step / (float) steps;
                var x = fromX + dx * amount; var y = fromY + dy * amount;
                var cell = cell(x, y);
                // Leaving a bridge cell drops the frog to the lower level; it climbs on only from
                // a dry node when the deck is preferred, so swimmers stay under bridges.
                if (!bridge[cell]) onDeck = false;
                else if (!onDeck && !wet(from) && preferBridge) onDeck = true;
                var to = node(x, y, onDeck);
                // Every sample must be clear on its current layer and a legal slope from the
                // previous sample's node.
                if (!clear(x, y, level, onDeck) || !slope(from, to)) return false;
                from = to;
            }
            // The line counts only if it ends on the level asked for: on the deck exactly when the
            // deck is preferred and the end cell is a bridge.
            return deck(from) == (preferBridge && bridge[cell(toX, toY)]);
        }
        /**
         * Lower-level-only version that steps cell to cell without deck tracking.
         */
        boolean segment(float fromX, float fromY, float toX, float toY, Layout level) {
            var dx = toX - fromX; var dy = toY - fromY;
            var steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) * size * 3));
            var from = cell(fromX, fromY);
            for (int i = 1; i <= steps; ++i) {
                var amount = i / (float) steps;
                var x = fromX + dx * amount; var y = fromY + dy * amount;
                var to = cell(x, y);
                if (!clear(x, y, level) || !slope(from, to)) return false;
                from = to;
            }
            return true;
        }
        int nearest(float x, float y) {return nearest(x, y, null, true);}
        /**
         * Returns the eligible cell whose centre is closest to the point, preferring the point's
         * own cell; waterOnly limits eligible cells to water, and a layout adds the frog clearance
         * test.
         */
        int nearest(float x, float y, Layout level, boolean waterOnly) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) return -1;
            var exact = cell(x, y);
            if ((waterOnly ? water[exact] : traversable(exact)) && (level == null || clear(x(exact), y(exact), level))) return exact;
            var best = -1; var bestScore = Double.MAX_VALUE;
            // Full scan by squared distance; strict less-than keeps the lowest index on ties, and
            // -1 is returned when no cell qualifies.
            for (int i = 0; i < water.length; ++i) {
                if (!(waterOnly ? water[i] : traversable(i)) || level != null && !clear(x(i), y(i), level)) continue;
                double dx = x(i) - x; double dy = y(i) - y;
                var score = dx * dx + dy * dy;
                if (score < bestScore) {best = i; bestScore = score;}
            }
            return best;
        }
        int[] path(int from, int to, Layout level) {return PondTopology.route(this, from, to, level);}
    }

    /**
     * Per-frog movement and activity state; motion holds one of the constants below and drives the
     * hop timing chosen in Roaming.hop.
     */
    static final class Resident {
        static final int IDLE = 0, HOP = 1, DIVE = 2, SWIM = 3, EMERGE = 4, WADE = 5;
        final PondCare care = new PondCare();
        final PondShelter shelter = new PondShelter();
        /**
         * from/to are the current hop's ends, goal is a commanded destination, and pad is where
         * the last dive started.
         */
        float x, y, toX, toY, fromX, fromY, goalX, goalY, padX, padY;
        boolean deck, toDeck, fromDeck, padDeck, goalDeck, finalLeg;
        /**
         * phase runs from 0 to 1 over duration; rest, padTime and landTime count down by the step
         * delta.
         */
        float phase, duration, rest, padTime, stroke;
        float landTime;
        int motion, step, facing = PondFacing.SOUTH;
        int[] path = new int[0];
        int targetItem = -1;
        int activityItem = -1;
        float activityTime;
        float sceneryTime;
        boolean hopping, manualCommand, commanded, submerged, wading, swam;
        String routine, sceneryActivity, pendingScenery;
        float attention;
        Resident(float x, float y, float rest) {this.x = x; this.y = y; this.rest = rest;}

        /**
         * Also ends any shelter stay, unlike settleRoute.
         */
        void settle() {
            shelter.clear();
            settleRoute();
        }

        /**
         * Drops route, command, motion and activity state while keeping position, deck and facing;
         * rest restarts at 8.
         */
        void settleRoute() {
            manualCommand = false; wading = false; swam = false; submerged = false;
            finalLeg = false; commanded = false; hopping = false; routine = null; motion = IDLE;
            care.clear();
            path = new int[0]; step = 0; phase = 0; rest = 8; activityItem = -1; targetItem = -1;
            sceneryTime = 0F; activityTime = 0F; sceneryActivity = null; pendingScenery = null;
        }
    }

    /**
     * Drives six residents over one terrain; random is seeded from the tile, so the same tile
     * replays the same wandering.
     */
    static final class Roaming {
        final Resident[] frogs = new Resident[6];
        final Random random;
        final Terrain terrain;
        PondRoutines routines;
        /**
         * Bit i marks resident i as active; 63 sets all six bits. step overwrites it with its
         * unlocked argument.
         */
        int residents = 63;
        int completedHops;

        Roaming(Terrain map, int tile, int offset) {
            terrain = map;
            // Tile 2, for example, seeds 2 * 193 + 4700 = 5086.
            random = new Random(tile * 193 + 4700);
            var empty = new Layout();
            for (int i = 0; i < 6; ++i) {
                // Spreads frogs 60 degrees apart on a small ellipse around the home, rotated by
                // offset, and snaps each to the nearest walkable cell clear of the frog radius.
                var angle = (i + offset) * Math.PI / 3D;
                var start = map.nearest(map.homeX(tile) + (float) Math.cos(angle) * .022F,
                    map.homeY(tile) + (float) Math.sin(angle) * .019F, empty, false);
                // Staggered rest, .8 for frog 0 up to 4.05 for frog 5, keeps the frogs from all
                // starting to move at once.
                frogs[i] = new Resident(map.x(start), map.y(start), .8F + i * .65F);
            }
        }

        /**
         * Unlike Terrain.segment this also samples the start point, and accepts any water cell,
         * including water under bridges.
         */
        private boolean waterSegment(float fromX, float fromY, float toX, float toY) {
            var dx = toX - fromX; var dy = toY - fromY;
            var steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) * terrain.size * 3));
            for (int i = 0; i <= steps; ++i) {
                var x = fromX + dx * i / steps; var y = fromY + dy * i / steps;
                if (!terrain.water(x, y)) return false;
            }
            return true;
        }

        /**
         * Asks for the deck only on the final leg toward a deck goal.
         */
        private void hop(Resident resident, float toX, float toY) {
            hop(resident, toX, toY, resident.finalLeg && resident.goalDeck);
        }

        /**
         * Starts one hop: picks the motion from the target's surface, remembers where a dive
         * began, turns the frog and sets the hop's duration.
         */
        private void hop(Resident resident, float toX, float toY, boolean preferBridge) {
            var target = terrain.node(toX, toY, preferBridge);
            var targetSurface = terrain.surface(target);
            var targetWater = targetSurface > 0;
            // Submerged frogs swim to deep targets reachable by a straight water line and
            // otherwise emerge; surfaced frogs wade into shallow water, dive into deep water and
            // hop onto land or a deck.
            var motion = resident.submerged
                ? targetSurface == 2 && waterSegment(resident.x, resident.y, toX, toY) ? Resident.SWIM : Resident.EMERGE
                : targetSurface == 1 ? Resident.WADE : targetWater ? Resident.DIVE : Resident.HOP;
            // The final leg of a submerged frog is always an emerge, even into deep water.
            if (resident.finalLeg && resident.submerged) motion = Resident.EMERGE;
            // A dive records its launch point and level, with a 2.2 pad timer unless the frog was
            // already wading.
            if (motion == Resident.DIVE) {
                resident.swam = false;
                resident.padX = resident.x; resident.padY = resident.y; resident.padDeck = resident.deck;
                resident.padTime = resident.wading ? 0 : 2.2F;
            }
            resident.motion = motion;
            resident.fromX = resident.x; resident.fromY = resident.y;
            resident.toX = toX; resident.toY = toY; resident.phase = 0;
            resident.hopping = true;
            resident.fromDeck = resident.deck; resident.toDeck = preferBridge;
            var direction = PondFacing.direction(toX - resident.x, toY - resident.y);
            if (direction != PondFacing.IN_PLACE) resident.facing = direction;
            var distance = (float) Math.hypot(toX - resident.x, toY - resident.y);
            // Wading and swimming scale with distance and have minimum times, e.g. a .011 wade
            // lasts .5; dive, emerge and hop are fixed.
            resident.duration = motion == Resident.WADE ? Math.max(.24F, distance / .022F)
                : motion == Resident.SWIM ? Math.max(.10F, distance / .032F)
                : motion == Resident.DIVE ? .62F : motion == Resident.EMERGE ? .64F : .30F;
        }

        /**
         * Rejects a spot within .014508 of where any other active frog is or is landing, or of a
         * commanded frog's goal, on the same level.
         */
        private boolean landingFree(int self, float x, float y, boolean deck) {
            for (int i = 0; i < 6; ++i) {
                if (i == self || (residents & 1 << i) == 0) continue;
                var other = frogs[i];
                var landedX = other.hopping ? other.toX : other.x;
                var landedY = other.hopping ? other.toY : other.y;
                var landedDeck = other.hopping ? other.toDeck : other.deck;
                if (landedDeck == deck
                    && Math.hypot(x - landedX, y - landedY) < .014508F) return false;
                if (other.commanded && other.goalDeck == deck && Math.hypot(x - other.goalX, y - other.goalY) < .014508F) return false;
            }
            return true;
        }

        /**
         * Builds a planning layout sharing the base layout's Item objects plus a type-8 blocker at
         * each other active frog's landing spot, and one at each commanded goal. Negative ids keep
         * them apart from ids that add issues.
         */
        private Layout withResidents(int self, Layout base) {
            var out = new Layout();
            out.items.addAll(base.items);
            for (int i = 0; i < 6; ++i) {
                if (i == self || (residents & 1 << i) == 0) continue;
                var other = frogs[i];
                var frog = new Item(-100 - i, 8, other.hopping ? other.toX : other.x, other.hopping ? other.toY : other.y);
                frog.layer = other.hopping ? other.toDeck ? 1 : 0 : other.deck ? 1 : 0;
                out.items.add(frog);
                if (other.commanded) {
                    var destination = new Item(-200 - i, 8, other.goalX, other.goalY);
                    destination.layer = other.goalDeck ? 1 : 0;
                    out.items.add(destination);
                }
            }
            return out;
        }

        /**
         * Ends a command at the current spot; a reserved target item becomes the activity for 7
         * and a pending scenery label becomes the scenery activity for 8.
         */
        private void arrive(Resident resident) {
            resident.commanded = false; resident.finalLeg = false; resident.submerged = false; resident.hopping = false;
            // Landing in shallow water starts wading and skips the .7 landing pause.
            resident.wading = terrain.shallow(terrain.node(resident.x, resident.y, resident.deck));
            resident.motion = Resident.IDLE; resident.landTime = resident.wading ? 0F : .7F; resident.path = new int[0]; resident.step = 0; resident.rest = 10;
            resident.care.arrived();
            if (resident.targetItem >= 0) {
                resident.activityItem = resident.targetItem; resident.targetItem = -1; resident.activityTime = 7;
            }
            if (resident.pendingScenery != null) {
                resident.sceneryActivity = resident.pendingScenery; resident.pendingScenery = null; resident.sceneryTime = 8;
            }
        }

        /**
         * Advances every unlocked frog by one frame. Each frog gets at most one action per frame;
         * the first active state in order shelter, care, scenery, activity, attention, hop, rest,
         * route, new plan consumes the frame via continue.
         */
        void step(float delta, int unlocked, Layout level) {
            residents = unlocked;
            // Frames longer than .10 are shortened, so a long pause cannot fling a frog through
            // several hops; zero or negative delta does nothing.
            delta = Math.max(0, Math.min(.10F, delta));
            if (delta == 0) return;
            for (int i = 0; i < 6; ++i) {
                if ((unlocked & 1 << i) == 0) continue;
                var resident = frogs[i];
                resident.stroke += delta;
                resident.padTime = Math.max(0, resident.padTime - delta);
                resident.landTime = Math.max(0, resident.landTime - delta);
                // A sheltered frog does nothing else; if its home vanished, the shelter and
                // activity are dropped and the frame continues normally.
                if (resident.shelter.active()) {
                    if (level.find(resident.shelter.item) == null) {resident.shelter.clear(); resident.activityItem = -1;}
                    else {if (resident.shelter.advance(delta)) {
                        resident.activityItem = -1; resident.activityTime = 0;
                        resident.care.arrived();
                    } continue;}
                }
                // Pending care on an idle, surfaced frog cancels its wander route before care
                // runs.
                if (resident.care.pending > 0 && !resident.commanded && !resident.hopping && !resident.submerged) {
                    resident.path = new int[0]; resident.step = 0; resident.rest = 10; resident.care.arrived();
                }
                // Whether care was active is read before advancing, so care that finishes this
                // frame still consumes it.
                var caring = resident.care.active();
                resident.care.advance(delta);
                if (caring) continue;
                // When the scenery timer reaches zero the label is cleared and the frog carries on
                // in the same frame.
                if (resident.sceneryTime > 0) {
                    resident.sceneryTime = Math.max(0, resident.sceneryTime - delta);
                    if (resident.sceneryTime != 0) continue;
                    resident.sceneryActivity = null;
                }
                // A target that is not a home this frog may use counts down as a plain activity;
                // an eligible home starts the shelter stay instead.
                if (resident.activityTime > 0) {
                    var activity = level.find(resident.activityItem);
                    if (activity == null || activity.decoration < 12
                        || activity.owner >= 0 && activity.owner != i) {
                        resident.activityTime = Math.max(0, resident.activityTime - delta);
                        if (level.find(resident.activityItem) != null && resident.activityTime != 0) continue;
                        resident.activityItem = -1;
                    } else {
                        resident.shelter.start(activity.id); continue;
                    }
                }
                if (resident.attention > 0) {resident.attention = Math.max(0, resident.attention - delta); continue;}
                // Re-checks the current hop against the live layout every frame; if something now
                // blocks it, the frog settles where it is.
                if (resident.hopping) {
                    if (!terrain.segment(resident.x, resident.y, resident.toX, resident.toY, level, resident.deck, resident.toDeck)) {
                        resident.settle(); continue;
                    }
                    resident.phase += delta / resident.duration;
                    var amount = Math.min(1, resident.phase);
                    resident.x = resident.fromX + (resident.toX - resident.fromX) * amount;
                    resident.y = resident.fromY + (resident.toY - resident.fromY) * amount;
                    // The frog is on the deck only while over a bridge cell on a hop that starts
                    // or ends on the deck.
                    resident.deck = terrain.bridge[terrain.cell(resident.x, resident.y)]
                        && (resident.fromDeck || resident.toDeck);
                    if (amount >= 1) {
                        resident.hopping = false;
                        // Dives and swims leave the frog underwater; in water the next move comes
                        // without rest, on land after .08.
                        resident.submerged = resident.motion == Resident.DIVE || resident.motion == Resident.SWIM;
                        resident.swam |= resident.motion == Resident.SWIM;
                        resident.wading = !resident.submerged && terrain.shallow(terrain.node(resident.x, resident.y, resident.deck));
                        resident.rest = resident.submerged || resident.wading ? 0 : .08F;
                        ++completedHops;
                        if (resident.finalLeg) {
                            // A frog that dived straight onto its final leg first swims in place
                            // for .35 before emerging, so every surfacing follows at least one
                            // swim.
                            if (resident.submerged) {
                                if (!resident.swam) {
                                    resident.fromX = resident.toX = resident.x;
                                    resident.fromY = resident.toY = resident.y;
                                    resident.motion = Resident.SWIM; resident.phase = 0;
                                    resident.duration = .35F; resident.hopping = true;
                                } else hop(resident, resident.goalX, resident.goalY);
                            } else arrive(resident);
                        } else if (!resident.submerged) {
                            // Landing on land or shallow water mid-route resets to idle, with a .7
                            // pause on land.
                            resident.motion = Resident.IDLE; resident.landTime = resident.wading ? 0F : .7F;
                        }
                    }
                    continue;
                }
                resident.rest -= delta;
                if (resident.rest > 0) continue;

                // Looks ahead up to four nodes for one longer move, cutting where the surface type
                // or level changes, or after a stone when the next node is over 1.5 cells away.
                // Diagonal neighbours, about 1.41 cells apart, pass; a two-cell jump off a stone
                // ends the move on the stone.
                if (resident.step < resident.path.length) {
                    var end = Math.min(resident.path.length - 1, resident.step + 4);
                    var surface = terrain.surface(resident.path[resident.step]);
                    var onDeck = terrain.deck(resident.path[resident.step]);
                    for (int k = resident.step + 1; k <= end; ++k) {
                        var next = resident.path[k];
                        if (terrain.surface(next) != surface || terrain.deck(next) != onDeck
                            || terrain.stone[terrain.base(resident.path[k - 1])]
                                && Math.hypot(terrain.x(resident.path[k]) - terrain.x(resident.path[k - 1]),
                                terrain.y(resident.path[k]) - terrain.y(resident.path[k - 1])) > 1.5F / terrain.size) {
                            end = k - 1; break;
                        }
                    }
                    // A surfaced frog entering deep water moves one node, so that move becomes a
                    // single dive.
                    if (!resident.submerged && surface == 2) end = Math.min(end, resident.step + 1);
                    // Underwater moves shrink until the straight line stays entirely in water.
                    while (end > resident.step && resident.submerged && surface == 2
                        && !waterSegment(resident.x, resident.y, terrain.x(resident.path[end]), terrain.y(resident.path[end]))) --end;
                    // On the last route stretch, a commanded swimmer with a deep goal it can reach
                    // in straight water lines goes to the goal directly instead of through node
                    // centres.
                    if (resident.submerged && resident.commanded && end == resident.path.length - 1
                        && terrain.surface(terrain.node(resident.goalX, resident.goalY, resident.goalDeck)) == 2
                        && terrain.segment(resident.x, resident.y, resident.goalX, resident.goalY, level, resident.deck, resident.goalDeck)
                        && waterSegment(resident.x, resident.y, resident.goalX, resident.goalY)) {
                        if (!landingFree(i, resident.goalX, resident.goalY, resident.goalDeck)) {resident.rest = .35F; continue;}
                        // If it has not swum yet, it first swims halfway, lasting at least .35, so
                        // the final leg follows a swim.
                        if (!resident.swam) {hop(resident,
                            (resident.x + resident.goalX) * .5F,
                            (resident.y + resident.goalY) * .5F);
                            resident.duration = Math.max(.35F, resident.duration); continue;}
                        resident.step = resident.path.length; resident.finalLeg = true;
                        hop(resident, resident.goalX, resident.goalY); continue;
                    }
                    // Shortens the look-ahead until the straight line is walkable; if even the
                    // next node fails, the route is abandoned.
                    while (end > resident.step && !terrain.segment(resident.x, resident.y, terrain.x(resident.path[end]), terrain.y(resident.path[end]),
                        level, resident.deck, terrain.deck(resident.path[end]))) --end;
                    var targetNode = resident.path[end];
                    if (!terrain.segment(resident.x, resident.y, terrain.x(targetNode), terrain.y(targetNode),
                        level, resident.deck, terrain.deck(targetNode))) {resident.settle(); continue;}
                    // When the landing is taken the frog waits .35; a wandering frog also drops
                    // its route so it plans a new one.
                    if (!landingFree(i, terrain.x(targetNode), terrain.y(targetNode), terrain.deck(targetNode))) {
                        resident.rest = .35F;
                        if (!resident.commanded) {resident.path = new int[0]; resident.step = 0;}
                        continue;
                    }
                    resident.step = end + 1;
                    hop(resident, terrain.x(targetNode), terrain.y(targetNode), terrain.deck(targetNode));
                    continue;
                }

                // Idle wandering: routines get first choice, then a one-in-three chance to visit a
                // random item within .075, then a short random walk.
                if (!resident.commanded && !resident.submerged) {
                    if (routines != null && routines.choose(i, this, level)) continue;
                    if (!level.items.isEmpty() && random.nextInt(3) == 0) {
                        var item = level.items.get(random.nextInt(level.items.size()));
                        if (Math.hypot(item.x - resident.x, item.y - resident.y) < .075
                            && interact(i, item.id, level)) continue;
                    }
                    // Other frogs become obstacles, so planned destinations and routes avoid their
                    // landing spots and goals.
                    var space = withResidents(i, level);
                    var currentNode = terrain.node(resident.x, resident.y, resident.deck);
                    var destination = currentNode;
                    // Tries up to 24 spots within .045 on each axis; if none is clear and free the
                    // destination stays the current node.
                    for (int attempt = 0; attempt < 24; ++attempt) {
                        var desiredX = resident.x + (random.nextFloat() - .5F) * .09F;
                        var desiredY = resident.y + (random.nextFloat() - .5F) * .09F;
                        var candidate = terrain.preferred(desiredX, desiredY);
                        if (terrain.clear(terrain.x(candidate), terrain.y(candidate), space, terrain.deck(candidate))
                            && landingFree(i, terrain.x(candidate), terrain.y(candidate), terrain.deck(candidate))) {destination = candidate; break;}
                    }
                    resident.path = terrain.path(currentNode, destination, space);
                    // The frog then rests between 1.2 and 4.7 before following the new route.
                    resident.step = 0; resident.rest = 1.2F + random.nextFloat() * 3.5F;
                } else {
                    // With the route used up, a frog that dived but never swam swims in place
                    // before it may surface.
                    if (resident.submerged && !resident.swam) {hop(resident, resident.x, resident.y);
                        resident.duration = Math.max(.35F, resident.duration); continue;}
                    // A wandering swimmer surfaces where it is, on the lower level.
                    if (!resident.commanded) {resident.goalX = resident.x; resident.goalY = resident.y; resident.goalDeck = false;}
                    if (!landingFree(i, resident.goalX, resident.goalY, resident.goalDeck)) {resident.rest = .35F; continue;}
                    // Finishes with one direct hop to the goal when the line allows it, otherwise
                    // gives up and settles.
                    if (terrain.segment(resident.x, resident.y, resident.goalX, resident.goalY, level, resident.deck, resident.goalDeck)) {
                        resident.finalLeg = true;
                        hop(resident, resident.goalX, resident.goalY);
                    } else resident.settle();
                }
            }
        }

        /**
         * Commands a frog to an exact point: the target must be clear and free on the level of its
         * cell, a route must exist unless the frog is already in that cell, and the straight lines
         * at both ends must be walkable.
         */
        boolean call(int index, float targetX, float targetY, Layout level) {
            if (index < 0 || index >= 6 || !terrain.clear(targetX, targetY, level, terrain.deck(terrain.preferred(targetX, targetY)))
                || !landingFree(index, targetX, targetY, terrain.deck(terrain.preferred(targetX, targetY)))) return false;
            var space = withResidents(index, level);
            var resident = frogs[index];
            var from = terrain.node(resident.x, resident.y, resident.deck);
            var destination = terrain.preferred(targetX, targetY);
            var route = terrain.path(from, destination, space);
            // An empty route means no path unless start and destination are the same node.
            if (from != destination && route.length == 0) return false;
            // Checks the last stretch from the destination cell's centre to the exact point on
            // that cell's level.
            if (!terrain.segment(terrain.x(destination), terrain.y(destination), targetX, targetY,
                level, terrain.deck(destination), terrain.deck(destination))) return false;
            if (route.length > 0
                && !terrain.segment(resident.x, resident.y, terrain.x(route[0]), terrain.y(route[0]), level, resident.deck,
                    terrain.deck(route[0]))) return false;
            if (route.length == 0 && !terrain.segment(resident.x, resident.y, targetX, targetY, level,
                resident.deck, terrain.deck(destination))) return false;
            // Computed before settleRoute clears submerged: the frog stays underwater if it is
            // submerged, swimming, or more than 65% through a dive, and only while still over
            // water.
            var dive = resident.submerged || resident.motion == Resident.SWIM
                || resident.motion == Resident.DIVE && resident.phase > .65F;
            resident.shelter.leave(); resident.settleRoute(); resident.submerged = dive && terrain.water(resident.x, resident.y, resident.deck);
            resident.wading = !resident.submerged && terrain.shallow(from); resident.attention = 0;
            resident.path = route;
            // Rest 0 lets the next step start moving at once.
            resident.goalX = targetX; resident.goalY = targetY; resident.goalDeck = terrain.deck(destination); resident.manualCommand = true; resident.commanded = true; resident.rest = 0;
            return true;
        }

        /**
         * Sends a frog to an item; returns false when no approach point can be commanded.
         */
        boolean interact(int resident, int targetItem, Layout level) {
            var item = level.find(targetItem);
            if (item == null || resident < 0 || resident >= 6) return false;
            // Ordinary items are approached from any side: 16 points 22.5 degrees apart, starting
            // on the frog's side. With size 40, type 0 uses .00468 + .0045 + .0375 = .04668.
            if (item.decoration < 12) {
                float distance = radius(item.decoration) + FROG_RADIUS + 1.5F / terrain.size;
                double direction = Math.atan2(frogs[resident].y - item.y, frogs[resident].x - item.x);
                for (int k = 0; k < 16; ++k) {
                    var angle = direction + k * Math.PI / 8D;
                    if (call(resident, item.x + (float) Math.cos(angle) * distance,
                        item.y + (float) Math.sin(angle) * distance, level)) {
                        frogs[resident].targetItem = targetItem;
                        return true;
                    }
                }
                return false;
            }
            // A home owned by another frog is contested; the frog may only come near, not reserve
            // it.
            var contested = item.owner >= 0 && item.owner != resident;
            // Every frog is checked, including this one. An unowned home already targeted, used or
            // sheltered by any frog is refused, and an owned home is refused when its owner is the
            // frog there.
            if (!contested) for (var other : frogs) {
                if ((other.targetItem == targetItem || other.activityItem == targetItem
                    || other.shelter.item == targetItem)
                    && (item.owner < 0 || other == frogs[item.owner])) return false;
            }
            float distance = radius(item.decoration) + FROG_RADIUS + 1.5F / terrain.size;
            // Homes are entered from the front given by their rotation: at 0 degrees the point
            // lies directly below (+y), at 90 degrees to the left (-x).
            double direction = Math.toRadians(item.rotation);
            for (int attempt = 0; attempt < (contested ? 4 : 1); ++attempt) {
                // Contested visits try four points turned +.8, -.8, +1.25 and -1.25 radians, .015
                // farther out.
                var offset = contested ? (attempt % 2 == 0 ? 1 : -1) * (attempt < 2 ? .8 : 1.25) : 0;
                var angle = direction + offset;
                var targetX = item.x - (float) Math.sin(angle) * (distance + (contested ? .015F : 0));
                var targetY = item.y + (float) Math.cos(angle) * (distance + (contested ? .015F : 0));
                // The approach point must be dry.
                if (!terrain.water(targetX, targetY) && call(resident, targetX, targetY, level)) {
                    frogs[resident].targetItem = targetItem;
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries the scenery's own visit point, then a ring of 16 points around it; on success the
         * label is held as pending until the frog arrives.
         */
        boolean interactScenery(int resident, PondScenery piece, Layout level) {
            boolean moving = call(resident, piece.visitX, piece.visitY, level);
            if (!moving) {
                float distance = piece.radius + FROG_RADIUS + 1.5F / terrain.size;
                double direction = Math.atan2(frogs[resident].y - piece.y, frogs[resident].x - piece.x);
                for (int k = 0; k < 16 && !moving; ++k) {
                    var angle = direction + k * Math.PI / 8D;
                    moving = call(resident, piece.x + (float) Math.cos(angle) * distance,
                        piece.y + (float) Math.sin(angle) * distance, level);
                }
            }
            // Kinds other than tree, bush or reeds get the rock label.
            if (moving) frogs[resident].pendingScenery = piece.kind.equals("tree") ? "Resting in the shade"
                : piece.kind.equals("bush") ? "Watching the flowers"
                : piece.kind.equals("reeds") ? "Listening to the reeds" : "Exploring the rock";
            return moving;
        }

        /**
         * Only commanded frogs jump; a wandering frog is left as it is.
         */
        void finishInstantly(int index) {
            var resident = frogs[index];
            if (!resident.commanded) return;
            resident.shelter.clear();
            resident.x = resident.goalX; resident.y = resident.goalY; resident.deck = resident.goalDeck; resident.hopping = false;
            arrive(resident);
        }

        /**
         * Keeps the frog in place for 60, wading if it stands in shallow water.
         */
        void stay(int index) {
            var resident = frogs[index];
            resident.settle();
            resident.wading = terrain.shallow(terrain.node(resident.x, resident.y, resident.deck));
            resident.rest = 60;
        }

        /**
         * Frees every frog bound to the item as target, activity or shelter, making each rest 16
         * before wandering again.
         */
        void releaseHome(int item) {
            for (var resident : frogs) if (resident.targetItem == item || resident.activityItem == item || resident.shelter.item == item) {
                resident.settle(); resident.rest = 16;
                resident.wading = terrain.shallow(terrain.node(resident.x, resident.y, resident.deck));
            }
        }
    }
}
