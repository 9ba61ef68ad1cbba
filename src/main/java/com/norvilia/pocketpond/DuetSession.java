/*
 * Runs a two-player duet on one shared engine, switching the active frog every HOPS_PER_TURN hops.
 * step counts landings, and after the third landing of a turn that did not complete the route it
 * sets awaitingHandover. That flag blocks jump and step until ready swaps players and snapshots
 * the new turn start. After a failed pond, retry rewinds to that snapshot for the same player.
 * restore rebuilds a session and checks the saved turn state against hop counts.
 */
package com.norvilia.pocketpond;

/** A game-owned turn-taking duet around one shared route. */
public final class DuetSession {
    public static final int HOPS_PER_TURN = 3;
    /**
     * players holds two frog indices in [0, 6); activePlayer (0 or 1) indexes it; turnHops counts
     * landings this turn.
     */
    public final GameEngine game; public final int[] players; public int activePlayer, turnHops;
    public boolean awaitingHandover;
    /**
     * Engine state at the start of the current turn; retry rewinds here.
     */
    private double[] turnStart;

    public DuetSession(int route, int firstFrog, int secondFrog) {
        this(AdventureRoutes.duet(route).newGame(), new int[]{firstFrog, secondFrog});
    }

    private DuetSession(GameEngine engine, int[] frogs) {
        if (engine.mode != GameEngine.DUET || !AdventureRoutes.matches(engine))
            throw new IllegalArgumentException("Invalid duet route");
        if (frogs == null || frogs.length != 2 || frogs[0] < 0 || frogs[0] >= 6
                || frogs[1] < 0 || frogs[1] >= 6)
            throw new IllegalArgumentException("Invalid duet frogs");
        game = engine; players = frogs.clone(); turnStart = engine.snapshot();
    }

    public int currentFrog() { return players[activePlayer]; }

    public boolean jump() { return !awaitingHandover && game.jump(); }

    public int step(double delta) {
        if (awaitingHandover || game.ended) return GameEngine.NONE;
        int result = game.step(delta);
        if (result == GameEngine.LAND || result == GameEngine.COMPLETE) {
            turnHops++;
            // A completing hop never starts a handover, even on the third landing.
            awaitingHandover = result != GameEngine.COMPLETE && turnHops == HOPS_PER_TURN;
        }
        return result;
    }

    public boolean ready() {
        if (!awaitingHandover || game.ended) return false;
        // 1 - activePlayer toggles between 0 and 1.
        activePlayer = 1 - activePlayer; turnHops = 0; awaitingHandover = false;
        turnStart = game.snapshot(); return true;
    }

    /** Restart the current pond from where this turn began. */
    public boolean retry() {
        // Only a failed pond can be retried; the same player keeps the turn and its hop count
        // restarts at zero.
        if (!game.ended || game.success) return false;
        game.copyFrom(GameEngine.restore(game.seed, turnStart));
        turnHops = 0; awaitingHandover = false; return true;
    }

    public double[] turnStartSnapshot() { return turnStart.clone(); }

    public static DuetSession restore(GameEngine engine, int[] frogs, int activePlayer,
            int turnHops, boolean awaitingHandover, double[] checkpoint) {
        DuetSession duet = new DuetSession(engine, frogs);
        GameEngine start = GameEngine.restore(engine.seed, checkpoint);
        // Turns start on multiples of HOPS_PER_TURN, so the player follows from the turn number:
        // start.hops 6 is turn 2, player 0; 9 is player 1. The engine must be exactly turnHops
        // past the start. awaitingHandover must equal a full unfinished turn, and a full turn that
        // ended must have succeeded.
        if (start.mode != engine.mode || start.level != engine.level || start.ended || start.jumping
                || (start.hops % HOPS_PER_TURN) != 0
                || activePlayer != (start.hops / HOPS_PER_TURN) % 2
                || turnHops < 0 || turnHops > HOPS_PER_TURN
                || engine.hops != start.hops + turnHops
                || awaitingHandover != (turnHops == HOPS_PER_TURN && !engine.ended)
                || (turnHops == HOPS_PER_TURN && engine.ended && !engine.success))
            throw new IllegalArgumentException("Invalid duet turn checkpoint");
        duet.activePlayer = activePlayer; duet.turnHops = turnHops;
        duet.awaitingHandover = awaitingHandover; duet.turnStart = start.snapshot();
        return duet;
    }
}
