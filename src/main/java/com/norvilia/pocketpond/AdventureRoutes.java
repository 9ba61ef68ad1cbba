/*
 * Holds fixed tables of constellation and duet routes, each with its own seed, target hop count,
 * difficulty and chapter. Lookups by mode and index go through one bounds-checked accessor.
 * matches uses the same lookup to check that a running GameEngine still agrees with the route its
 * mode and level name.
 */
package com.norvilia.pocketpond;

/** Fixed seeded routes for the constellation and duet adventure modes. */
public final class AdventureRoutes {
	public static final int VERSION = 1;

	public static final class Route {
		/**
		 * index is the route's position in its table, and mode is the literal stored in the table.
		 */
		public final int index, mode, hops, difficulty, chapter, version;
		public final String id, name;
		public final long seed;
		private Route(int index, int mode, String id, String name, long seed,
				int hops, int difficulty, int chapter) {
			this.index = index;
			this.mode = mode;
			this.id = id;
			this.name = name;
			this.seed = seed;
			this.hops = hops;
			this.difficulty = difficulty;
			this.chapter = chapter;
			version = VERSION;
		}
		public GameEngine newGame() {
			// The route index is passed as the engine's third argument, and matches later finds
			// the route again from g.level.
			return new GameEngine(seed, mode, index, hops, difficulty);
		}
	}

	public static final Route[] CONSTELLATIONS = {
			new Route(0, 4, "frog", "The Little Frog", 260916401L, 8, 1, 2),
			new Route(1, 4, "dragonfly", "Dragonfly Wings", 260916402L, 10, 2, 2),
			new Route(2, 4, "moon-flower", "The Moon-flower", 260916403L, 12, 3, 2)
	};
	public static final Route[] DUETS = {
			new Route(0, 5, "first-duet", "Our First Duet", 260916501L, 12, 1, 0),
			new Route(1, 5, "clover-company", "Clover Company", 260916502L, 12, 1, 0),
			new Route(2, 5, "reed-relay", "The Reed Relay", 260916503L, 18, 2, 1),
			new Route(3, 5, "sunset-together", "Sunset Together", 260916504L, 18, 2, 1),
			new Route(4, 5, "moonlit-friends", "Moonlit Friends", 260916505L, 24, 3, 2)
	};

	private AdventureRoutes() {}
	public static Route constellation(int index) { return at(CONSTELLATIONS, index); }
	public static Route duet(int index) { return at(DUETS, index); }
	private static Route at(Route[] routes, int index) {
		// Out-of-range indexes throw; for example, duet(5) fails because DUETS holds indexes 0 to
		// 4.
		if (index < 0 || index >= routes.length) {
			throw new IllegalArgumentException("Unknown adventure route");
		}
		return routes[index];
	}

	public static Route lookup(int mode, int index) {
		// Only the two GameEngine adventure constants are accepted, and any other mode throws.
		if (mode == GameEngine.CONSTELLATION) return constellation(index);
		if (mode == GameEngine.DUET) return duet(index);
		throw new IllegalArgumentException("Not an adventure mode");
	}

	public static boolean matches(GameEngine g) {
		// Unknown modes and levels make lookup throw, and the catch turns that into false. The
		// game may still be short of its target: a game at 7 hops on "The Little Frog" (8)
		// matches, but one at 9 does not.
		try {
			Route r = lookup(g.mode, g.level);
			return g.seed == r.seed && g.targetHops == r.hops
					&& g.difficulty == r.difficulty && g.hops <= r.hops;
		} catch (IllegalArgumentException unknown) { return false; }
	}
}
