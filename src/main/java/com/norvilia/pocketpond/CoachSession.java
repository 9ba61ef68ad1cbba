/*
 * Wraps a stationary practice GameEngine so that each hop ends in a feedback pause. From that
 * pause the player can retry from the same aim or accept the result as the new starting point. The
 * constructor or restore records an aiming checkpoint, and jump keeps the ground state from just
 * before the engine hop. step copies target and landing geometry in the frame the flight finishes,
 * then enters feedback when the engine reports an outcome. While feedback is set, jump and step do
 * nothing until retry or next clears it. label and hint read the stored geometry.
 */
package com.norvilia.pocketpond;

/**
 * Jump coach for stationary practice. Tap moment, active flight time, prediction, safety,
 * and feedback all come from GameEngine.
 */
public final class CoachSession {
    public final GameEngine game;
    /**
     * aimStart is the state retry rewinds to; takeoff is the state just before the last accepted
     * jump, null until then and after feedback clears.
     */
    private double[] aimStart, takeoff;
    public boolean feedback;
    /**
     * Engine result of the finished hop; NONE while no feedback is pending.
     */
    public int outcome;
    /**
     * Geometry captured as the flight ends, zero outside feedback; impactSnapshot and restore keep
     * this field order.
     */
    public double targetX, targetY, radius, perfectRadius, landingX, landingY;

    /**
     * Every snapshot restore rebuilds is also checked here, not just the live engine.
     */
    private static void requirePractice(GameEngine engine) {
        if (engine.mode != GameEngine.PRACTICE || engine.drift != 0 || engine.hasHazard || engine.sink != 0)
            throw new IllegalArgumentException("Coaching requires stationary practice");
    }

    public CoachSession(GameEngine engine) {
        requirePractice(engine);
        if (engine.jumping || engine.ended)
            throw new IllegalArgumentException("Coaching must start before a jump");
        game = engine; aimStart = engine.snapshot();
    }

    /**
     * Reached only from restore, which validates first; the public constructor would reject an
     * engine that is mid-jump or ended.
     */
    private CoachSession(GameEngine engine, double[] checkpoint) {
        game = engine; aimStart = checkpoint.clone();
    }

    public boolean jump() {
        if (feedback || game.jumping || game.ended) return false;
        // Taken before jumping so takeoff holds the ground state the tap came from; it is kept
        // only if the engine accepts the jump.
        double[] start = game.snapshot();
        if (!game.jump()) return false;
        takeoff = start; return true;
    }

    public int step(double delta) {
        if (feedback || game.ended) return GameEngine.NONE;
        // Detects that this delta finishes the flight, with 1e-8 slack for rounding, so geometry
        // is read before game.step moves past the landing.
        if (game.jumping && game.flight + delta >= GameEngine.FLIGHT - 1e-8) {
            // Only the remaining flight counts: with 0.1 of flight left and delta 0.25, the target
            // is sampled 0.1 ahead.
            double advance = Math.min(delta, GameEngine.FLIGHT - game.flight);
            targetX = game.targetX(game.elapsed + advance); targetY = game.nextY;
            radius = game.radius; perfectRadius = radius * GameEngine.PERFECT_RATIO;
            landingX = game.endX; landingY = game.endY;
        }
        int result = game.step(delta);
        if (result != GameEngine.NONE) { outcome = result; feedback = true; }
        return result;
    }

    public boolean retry() {
        if (!feedback) return false;
        // Rebuilding from seed plus aimStart and copying into the same engine object rewinds the
        // game without replacing the shared reference.
        game.copyFrom(GameEngine.restore(game.seed, aimStart));
        clearFeedback(); return true;
    }

    public boolean next() {
        if (!feedback || outcome == GameEngine.SPLASH || game.ended) return false;
        // The post-landing state becomes the aim checkpoint, so a later retry returns here rather
        // than to the earlier pad.
        aimStart = game.snapshot(); clearFeedback(); return true;
    }

    private void clearFeedback() {
        feedback = false; outcome = GameEngine.NONE; targetX = targetY = radius = perfectRadius = landingX = landingY = 0;
        takeoff = null;
    }

    public String label() {
        if (!feedback) return "Aim, then tap to hop";
        if (outcome == GameEngine.SPLASH) return "Outside the lily pad";
        double distance = Math.hypot(landingX - targetX, landingY - targetY);
        return distance <= perfectRadius ? "Perfect landing" : "Safe landing";
    }

    /** Explain the tapped jump and suggest an earlier or later tap when that would land closer. */
    public String hint() {
        if (!feedback || takeoff == null) return "Watch the dotted landing point, then tap.";
        double miss = Math.hypot(landingX - targetX, landingY - targetY);
        if (miss <= perfectRadius) return "Right in the center. Lovely landing.";
        // Only splashes go on to timing analysis; safe but imperfect landings get the generic
        // advice.
        if (outcome != GameEngine.SPLASH)
            return "Aim a little closer to the center for a perfect landing.";

        GameEngine jumped = GameEngine.restore(game.seed, takeoff);
        // Signed angle in degrees from the takeoff facing to the target, wrapped into [-180, 180);
        // adding 540 keeps Java's remainder non-negative. Heading 350 with angle 10 gives 340,
        // then (340+540)%360-180 = -20.
        double turn = ((Math.toDegrees(Math.atan2(targetY - jumped.y, targetX - jumped.x))
                - jumped.angle) % 360 + 540) % 360 - 180;
        // Turning time at the engine's speed; negative means the tap should have come earlier.
        double early = turn / jumped.speed;
        GameEngine aimed = GameEngine.restore(game.seed, aimStart);
        double rewound = jumped.elapsed + early;
        // A suggested tap cannot precede the aim checkpoint, nor SETTLE once a hop has been made.
        double floor = Math.max(aimed.elapsed, aimed.hops > 0 ? GameEngine.SETTLE : 0);
        // Only turns within a quarter circle, shifts of at least 1/60 and tap times still
        // reachable from the aim are considered.
        if (Math.abs(turn) <= 90 && Math.abs(early) >= 1.0 / 60 && rewound >= floor - 1e-8) {
            double offset = rewound - aimed.elapsed;
            // Advice is given only if the shifted tap is safe and lands at least 1e-6 closer than
            // the actual miss.
            if (aimed.safeAt(offset) && aimed.landingDistance(offset) < miss - 1e-6)
                return early < 0 ? "Try tapping a little earlier." : "Try tapping a little later.";
        }
        return "Wait until the dotted landing point is inside the lily pad.";
    }

    public double[] aimStartSnapshot() { return aimStart.clone(); }
    public double[] takeoffSnapshot() { return takeoff == null ? null : takeoff.clone(); }
    public double[] impactSnapshot() {
        return new double[]{targetX, targetY, radius, perfectRadius, landingX, landingY};
    }

    public static CoachSession restore(GameEngine engine, double[] aim, double[] takeoff,
            boolean feedback, int outcome, double[] impact) {
        requirePractice(engine);
        GameEngine start = GameEngine.restore(engine.seed, aim);
        requirePractice(start);
        if (start.jumping || start.ended)
            throw new IllegalArgumentException("Invalid coach aiming checkpoint");
        // Rejects differing level, goal or difficulty, more than one hop past the aim, a feedback
        // flag that disagrees with the outcome, an out-of-range outcome, or a missing takeoff
        // while jumping or in feedback. Without feedback it also rejects an ended engine, an extra
        // hop, or a takeoff while grounded.
        if (engine.level != start.level || engine.targetHops != start.targetHops
                || engine.difficulty != start.difficulty
                || engine.hops < start.hops || engine.hops > start.hops + 1
                || start.elapsed > engine.elapsed && !feedback || feedback != (outcome != GameEngine.NONE)
                || outcome < 0 || outcome > GameEngine.COMPLETE
                || (engine.jumping || feedback) && takeoff == null
                || !feedback && (engine.ended || engine.hops != start.hops || takeoff != null && !engine.jumping)
                || impact == null || impact.length != 6)
            throw new IllegalArgumentException("Invalid coach checkpoint");
        GameEngine jumped = takeoff == null ? null : GameEngine.restore(engine.seed, takeoff);
        if (jumped != null) requirePractice(jumped);
        // The takeoff must be grounded on the aim's pad and position, no earlier than the aim.
        if (jumped != null && (jumped.jumping || jumped.ended || jumped.hops != start.hops
                || jumped.elapsed < start.elapsed || jumped.level != start.level
                || jumped.nextX != start.nextX || jumped.nextY != start.nextY
                || jumped.x != start.x || jumped.y != start.y))
            throw new IllegalArgumentException("Invalid coach takeoff checkpoint");
        for (double value : impact) if (!Double.isFinite(value))
            throw new IllegalArgumentException("Invalid coach impact");
        // Radii must be positive with the perfect one inside; SPLASH must match an ended
        // unsuccessful engine and COMPLETE a successful one; only non-splash outcomes add a hop.
        if (feedback && (impact[2] <= 0 || impact[3] <= 0 || impact[3] > impact[2]
                || outcome == GameEngine.SPLASH != (engine.ended && !engine.success)
                || (outcome == GameEngine.COMPLETE) != engine.success
                || outcome != GameEngine.SPLASH && engine.hops != start.hops + 1
                || outcome == GameEngine.SPLASH && engine.hops != start.hops))
            throw new IllegalArgumentException("Invalid coach feedback checkpoint");
        // jumped is non-null because feedback required a takeoff; impact must match, within 1e-6,
        // its next pad and radius and a landing one HOP along facing(0).
        if (feedback && (Math.abs(impact[0] - jumped.nextX) > 1e-6 || Math.abs(impact[1] - jumped.nextY) > 1e-6
                || Math.abs(impact[2] - jumped.radius) > 1e-6
                || Math.abs(impact[3] - jumped.radius * GameEngine.PERFECT_RATIO) > 1e-6
                || Math.abs(impact[4] - (jumped.x + Math.cos(jumped.facing(0)) * GameEngine.HOP)) > 1e-6
                || Math.abs(impact[5] - (jumped.y + Math.sin(jumped.facing(0)) * GameEngine.HOP)) > 1e-6))
            throw new IllegalArgumentException("Coach feedback does not match the attempted jump");
        // Snapshots are re-taken from the rebuilt engines instead of keeping the caller's arrays.
        CoachSession coach = new CoachSession(engine, start.snapshot());
        coach.takeoff = jumped == null ? null : jumped.snapshot();
        coach.feedback = feedback; coach.outcome = outcome;
        coach.targetX = impact[0]; coach.targetY = impact[1]; coach.radius = impact[2];
        coach.perfectRadius = impact[3]; coach.landingX = impact[4]; coach.landingY = impact[5];
        return coach;
    }
}
