/*
 * Simulates a frog hopping between lily pads. The frog's aim turns in place, jump() launches a
 * hop, and step(dt) advances time and reports a landing, a splash or course completion. prepare()
 * lays out each pad from a Random seeded by the engine seed and the hop count, so pad headings,
 * phases and hazard sides depend only on those two. Balance values are static and shared by every
 * engine. snapshot() and restore() turn the state, minus the seed, into a 30-value checkpoint and
 * back.
 */
package com.norvilia.pocketpond;

import java.util.Random;

public final class GameEngine {
    public static double HOP = 240.0;
    public static double FLIGHT = 0.45;
    public static double PERFECT_RATIO = 0.25;
    public static int LAND_POINTS = 10;
    public static int FLY_POINTS = 5;
    public static int MAX_COMBO = 5;
    /**
     * WINDUP is the delay in seconds before the frog leaves the pad. SETTLE is the pause after a
     * landing before the aim turns again. INITIAL_ANGLE is the aim in degrees on the first pad.
     */
    public static final double STEP = 1.0 / 60.0, WINDUP = 0.06, SETTLE = 0.32, INITIAL_ANGLE = -155.0;

    // Results of step()
    public static final int NONE = 0;
    public static final int LAND = 1;
    public static final int SPLASH = 2;
    public static final int COMPLETE = 3;

    // Game modes
    public static final int ENDLESS = 0;
    public static final int CHALLENGE = 1;
    public static final int PRACTICE = 2;
    public static final int TUTORIAL = 3;
    public static final int CONSTELLATION = 4;
    public static final int DUET = 5;

    /**
     * Changes the balance for every engine, including running ones. Out-of-range input throws
     * before any assignment, so all six values stay unchanged.
     */
    public static void configure(double h, double f, double p, int l, int fly, int c) {
        if (h < 200 || h > 280 || f < 0.20 || f > 0.80 || p < 0.10 || p > 0.40 || l < 1 || fly < 0 || c < 1 || c > 10)
            throw new IllegalArgumentException("Invalid balance configuration");
        HOP=h; FLIGHT=f; PERFECT_RATIO=p; LAND_POINTS=l; FLY_POINTS=fly; MAX_COMBO=c;
    }

    public long seed;
    public int mode, level, targetHops, difficulty, hops, score, flies, perfects, combo;
    /**
     * x,y is the current pad and nextX,nextY the next pad's centre before drift. endX,endY is the
     * landing point fixed at jump time. elapsed counts seconds since the pad was prepared, flight
     * time included.
     */
    public double x, y, angle, elapsed, flight, endX, endY, nextX, nextY, radius, drift, phase, hazardX, hazardY, sink, speed;
    public boolean jumping, ended, success, lastPerfect, hasHazard;

    public GameEngine(long seed, int mode, int level, int target, int difficulty) {
        this.seed = seed; this.mode = mode; this.level = level; targetHops = target; this.difficulty = difficulty; x = 0; y = 0;
        prepare();
    }
    public boolean practice() { return mode == PRACTICE || mode == TUTORIAL; }
    public boolean rewardsEligible() { return mode == ENDLESS || mode == CHALLENGE || mode == CONSTELLATION; }
    /**
     * Fixed-difficulty modes use the stored difficulty. The others gain one tier every four hops,
     * capped at 8, so 13 hops give tier 3.
     */
    public int tier() { return (mode == CHALLENGE || mode == CONSTELLATION || mode == DUET) ? difficulty : Math.min(8, hops / 4); }
    public void copyFrom(GameEngine s) { seed=s.seed;mode=s.mode;level=s.level;targetHops=s.targetHops;difficulty=s.difficulty;hops=s.hops;score=s.score;flies=s.flies;perfects=s.perfects;combo=s.combo;x=s.x;y=s.y;angle=s.angle;elapsed=s.elapsed;flight=s.flight;endX=s.endX;endY=s.endY;nextX=s.nextX;nextY=s.nextY;radius=s.radius;drift=s.drift;phase=s.phase;hazardX=s.hazardX;hazardY=s.hazardY;sink=s.sink;speed=s.speed;jumping=s.jumping;ended=s.ended;success=s.success;lastPerfect=s.lastPerfect;hasHazard=s.hasHazard; }
    public int chapter() {
        if (mode == CONSTELLATION) return 2;
        if (mode == DUET) return AdventureRoutes.duet(level).chapter;
        if (mode == CHALLENGE) return level / 8;
        return Math.min(2, hops / 16);
    }

    private void prepare() {
        // Precedence makes this seed ^ ((hops + 1) * constant), so each hop gets its own
        // repeatable stream. The three draws (heading, phase, side) must keep their order, or
        // every course for a seed changes.
        Random r = new Random(seed ^ (hops + 1) * -7046029254386353131L); int tier = tier();
        // Straight up (-90°) give or take 37°, so the next pad lies HOP units away at between
        // -127° and -53°.
        double heading = Math.toRadians(-90 + (r.nextDouble() - 0.5) * 74);
        nextX = x + Math.cos(heading) * HOP; nextY = y + Math.sin(heading) * HOP;
        radius = padRadius(tier);
        drift = practice() || tier < 2 ? 0 : 9;
        phase = r.nextDouble() * Math.PI * 2;
        // Turn speed in degrees per second is 68 plus 8 per tier, reaching the 132 cap at tier 8.
        // Practice modes use a fixed 42.
        speed = practice() ? 42 : Math.min(132, 68 + tier * 8);
        // From tier 3 the pad sinks after this many seconds, 7.6 at tier 3. A value of 0 disables
        // sinking.
        sink = practice() || tier < 3 ? 0 : Math.max(5.5, 8.5 - tier * .30);
        if (hops == 0) angle = INITIAL_ANGLE;
        else { double d = ((Math.toDegrees(heading) - angle) % 360 + 540) % 360 - 180; speed = Math.copySign(speed, d == 0 ? 1 : d); }
        // Hazards need tier 4 outside practice and appear only on every third hop (hops 2, 5,
        // 8...).
        elapsed = 0; flight = 0; jumping = false; hasHazard = !practice() && tier >= 4 && hops % 3 == 2;
        // Places the hazard 60 units to a random side of the hop's midpoint, perpendicular to the
        // heading.
        double side = r.nextBoolean() ? 1 : -1; hazardX = (x + nextX) / 2 - Math.sin(heading) * side * 60; hazardY = (y + nextY) / 2 + Math.cos(heading) * side * 60;
    }
    public double targetX(double t) { return nextX + drift * Math.sin(t * 1.6 + phase); }
    /**
     * Shrinks by 1.25 per tier from 72 to a floor of 62, which is reached at tier 8.
     */
    public static double padRadius(int t) { return Math.max(62, 72.0 - Math.max(0, t) * 1.25); }
    public void previewAfterLanding(GameEngine out) {
        // Fills out with the state after landing now on the drifting pad, then lays out the
        // following pad, leaving this engine untouched. Because out keeps the same seed and hop
        // count, its random draws match a real landing.
        out.copyFrom(this); out.hops++; out.x = targetX(elapsed); out.y = nextY; out.success = false; out.ended = false; out.prepare();
    }
    public double facing(double dt) {
        if (jumping) return Math.toRadians(angle);
        // Turning counts only the part of [elapsed, elapsed+dt] after the settle pause. For
        // example, elapsed 0.30 and dt 0.05 give 0.03 s.
        double start = hops > 0 ? SETTLE : 0; double active = Math.max(0, elapsed + dt - start) - Math.max(0, elapsed - start);
        return Math.toRadians(angle + speed * active);
    }
    public double landingDistance(double dt) {
        // Compares where a hop launched after dt would land with where the drifting pad will be
        // once windup and flight are over.
        double a = facing(dt); return Math.hypot(x + Math.cos(a) * HOP - targetX(elapsed + dt + WINDUP + FLIGHT), y + Math.sin(a) * HOP - nextY);
    }
    public boolean safeAt(double dt) {
        // Mirrors jump(): no moment inside the settle pause counts as safe.
        if (hops > 0 && elapsed + dt < 0.31999999) return false;
        double a = facing(dt), lx = x + Math.cos(a) * HOP, ly = y + Math.sin(a) * HOP;
        return landingDistance(dt) <= radius && (!hasHazard || segmentDistance(x, y, lx, ly, hazardX, hazardY) > 25);
    }
    public static double segmentDistance(double x1, double y1, double x2, double y2, double px, double py) {
        // Clamping t to [0, 1] keeps the nearest point on the segment. A zero-length segment uses
        // its start.
        double dx = x2 - x1, dy = y2 - y1, q = dx * dx + dy * dy, t = q == 0 ? 0 : Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / q));
        return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
    }
    public boolean jump() {
        if (jumping || ended || (hops > 0 && elapsed < 0.31999999)) return false;
        // Flight starts at -WINDUP, so the frog stays put for the first WINDUP seconds of
        // stepping.
        endX = x + Math.cos(facing(0)) * HOP; endY = y + Math.sin(facing(0)) * HOP; jumping = true; flight = -WINDUP; return true;
    }
    // Returns NONE, LAND, SPLASH or COMPLETE.
    public int step(double dt) {
        if (ended) return NONE;
        // While waiting, the aim turns and the sink timer runs. angle may be negative, because
        // Java's % keeps the sign.
        if (!jumping) { double a = facing(dt); elapsed += dt; angle = Math.toDegrees(a) % 360; if (sink > 0 && elapsed >= sink) { ended = true; return SPLASH; } return NONE; }
        // Clamping keeps flight from passing FLIGHT, and oldP stays at 0 during the windup.
        double oldP = Math.max(0, flight / FLIGHT), step = Math.min(dt, FLIGHT - flight); flight += step; elapsed += step;
        if (flight < 0) return NONE;
        double p = flight / FLIGHT;
        // Checks the whole stretch covered this frame, so a large dt cannot carry the frog past
        // the hazard.
        if (hasHazard && segmentDistance(x + (endX - x) * oldP, y + (endY - y) * oldP, x + (endX - x) * p, y + (endY - y) * p, hazardX, hazardY) <= 25) { ended = true; return SPLASH; }
        if (flight < FLIGHT - 1e-8) return NONE;
        // Measures the error against where the pad has drifted to at the moment of landing.
        double err = Math.hypot(endX - targetX(elapsed), endY - nextY);
        if (err > radius) { ended = true; return SPLASH; }
        // A perfect landing raises combo, up to MAX_COMBO, and any other landing resets it. With
        // the defaults a third perfect in a row scores 10 × 3 = 30.
        lastPerfect = err <= radius * PERFECT_RATIO; combo = lastPerfect ? Math.min(MAX_COMBO, combo + 1) : 0; score += LAND_POINTS * Math.max(1, combo);
        if (lastPerfect) perfects++;
        // Because PERFECT_RATIO is at most 0.40, every perfect landing also earns the fly bonus.
        if (err <= radius * 0.72) { flies++; score += FLY_POINTS; }
        // targetHops of 0 means there is no finish. On completion prepare() is skipped, so the
        // last layout stays.
        hops++; x = targetX(elapsed); y = nextY; if (targetHops > 0 && hops >= targetHops) { jumping = false; ended = true; success = true; return COMPLETE; }
        prepare(); return LAND;
    }
    public double frogX() { return jumping ? x + (endX - x) * Math.max(0, Math.min(1, flight / FLIGHT)) : x; }
    public double frogY() { return jumping ? y + (endY - y) * Math.max(0, Math.min(1, flight / FLIGHT)) : y; }

    public double[] snapshot() {
        // The index order is the checkpoint format restore() reads. The seed must be saved
        // separately.
        return new double[]{mode,level,targetHops,difficulty,hops,score,flies,perfects,combo,x,y,angle,elapsed,flight,endX,endY,nextX,nextY,radius,drift,phase,hazardX,hazardY,sink,speed,jumping?1:0,ended?1:0,success?1:0,lastPerfect?1:0,hasHazard?1:0};
    }
    public static GameEngine restore(long seed, double[] v) {
        if (v.length != 30) throw new IllegalArgumentException("Invalid checkpoint");
        for (double d : v) if (!Double.isFinite(d)) throw new IllegalArgumentException("Invalid checkpoint value");
        for (int i = 0; i <= 8; i++) if (v[i] < 0 || v[i] > Integer.MAX_VALUE || v[i] != Math.rint(v[i])) throw new IllegalArgumentException("Invalid checkpoint counter");
        for (int i = 25; i < 30; i++) if (v[i] != 0 && v[i] != 1) throw new IllegalArgumentException("Invalid checkpoint flag");
        // Flight must lie in [-WINDUP, FLIGHT] and may be negative only while jumping. Combo is
        // checked against the current MAX_COMBO.
        if (v[3] > 8 || v[6] > v[4] || v[7] > v[4] || v[8] > MAX_COMBO || v[12] < 0 || v[13] < -WINDUP || (v[13] < 0 && v[25] == 0) || v[13] > FLIGHT || v[19] < 0 || v[23] < 0)
            throw new IllegalArgumentException("Invalid checkpoint state");
        if (v[0] < 0 || v[0] > DUET || v[1] < 0 || v[1] > 23 || v[4] < 0 || v[18] < 20 || v[18] > 100 || Math.abs(v[24]) < 1 || Math.abs(v[24]) > 200)
            throw new IllegalArgumentException("Invalid checkpoint range");
        // The constructor's hop-0 layout is overwritten field by field below.
        GameEngine g = new GameEngine(seed, (int) v[0], (int) v[1], (int) v[2], (int) v[3]);
        // A checkpoint radius below the tier's pad size is raised to it.
        g.hops = (int) v[4]; g.score = (int) v[5]; g.flies = (int) v[6]; g.perfects = (int) v[7]; g.combo = (int) v[8]; g.x=v[9]; g.y=v[10]; g.angle=v[11]; g.elapsed=v[12]; g.flight=v[13]; g.endX=v[14]; g.endY=v[15]; g.nextX=v[16]; g.nextY=v[17]; g.radius=Math.max(v[18], padRadius(g.tier())); g.drift=v[19]; g.phase=v[20]; g.hazardX=v[21]; g.hazardY=v[22]; g.sink=v[23]; g.speed=v[24]; g.jumping=v[25]!=0; g.ended=v[26]!=0; g.success=v[27]!=0; g.lastPerfect=v[28]!=0; g.hasHazard=v[29]!=0;
        if ((g.mode == CONSTELLATION || g.mode == DUET) && !AdventureRoutes.matches(g)) throw new IllegalArgumentException("Incompatible adventure checkpoint");
        return g;
    }
}
