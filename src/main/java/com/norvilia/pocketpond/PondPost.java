/*
 * Holds the fixed data for eighteen pen-pal letters and derives each letter's friend, pond,
 * episode, reward and difficulty from its index alone. Letters are grouped three per friend and
 * two friends per pond, so the arithmetic in frog, pond and episode replaces stored lookups. HELP,
 * TITLES, LETTERS, REPLIES and ROUTES are parallel arrays indexed by letter. MEMENTOS is indexed
 * by friend, and the two gathering arrays are indexed by pond. PondPostProgress reads ROUTES,
 * HELP, required, level and reward to check and score progress, and task turns a letter's help
 * code into its display text.
 */
package com.norvilia.pocketpond;

/** Pen-pal letters from the pond friends, with their routes, help tasks, rewards and gatherings. */
final class PondPost {
    /**
     * Every per-letter array here has this many entries, and PondPostProgress keeps one bit per
     * letter, so the count must stay within its 18-bit MASK.
     */
    static final int COUNT = 18;
    /**
     * Activity codes start at 1, and HELP holds one per letter. PondPostProgress.help compares the
     * finished game against HELP, so each code must stay distinct.
     */
    static final int PET = 1;
    static final int SNACK = 2;
    static final int PUZZLE = 3;
    static final int DECORATE = 4;
    static final int ECHO = 5;
    static final int PLAY = 6;

    /** The activity each letter asks for. */
    static final int[] HELP = {
            PET, PUZZLE, ECHO,
            SNACK, DECORATE, PET,
            PUZZLE, SNACK, DECORATE,
            PLAY, ECHO, PUZZLE,
            DECORATE, PUZZLE, SNACK,
            PET, ECHO, PLAY
    };

    /** Pond area 0 (0-5), pond 1 (6-11), then pond 2 (12-17) 🌿 */
    static final String[] TITLES = {
            "A ripple with no name", "Pip's pocket atlas", "The way home",
            "A snack for the slow road", "The quiet corner", "An invitation without words",
            "A torn-up sunshine map", "The far-bank picnic", "One more place at the table",
            "Practice for a tiny parade", "A rhythm for rain", "The wonderfully crooked banner",
            "A rest stop for small feet", "The map that bends", "A lighter satchel",
            "The moon's missing reflection", "A lullaby with a gap", "The last little lantern"
    };
    /**
     * Letter bodies are in index order, and each run of three belongs to one friend in the same
     * order as MEMENTOS, so entry i is written by friend frog(i).
     */
    static final String[] LETTERS = {
            "Dear explorer, a ripple keeps arriving at the spring before I do. " +
                    "Could we follow it together? A little reassurance would help. " +
                    "I am excellent at being curious and still practicing being brave. " +
                    "Yours, Pip.",
            "My first map shows only the interesting bits, which is nearly everything. " +
                    "Visit the crossing and bridge with me, then help piece together a picture. " +
                    "Perhaps a map can tell a story instead of knowing all the answers. Pip.",
            "I have drawn the long way home: past the spring, across the stones, back to " +
                    "our island. Will you walk it with me and answer a longer echo? This time " +
                    "I want to notice the journey. Pip.",
            "There is a very slow shadow beside the stones. I think it belongs to a snail. " +
                    "Would you come and see? Bring a little snack for our wait. I have promised " +
                    "not to hurry our guest. Moss.",
            "The bridge sounds busy, but our island has a quiet corner. Could we visit both " +
                    "and arrange somewhere comfortable? A single thoughtful change is enough. " +
                    "I would like a place where nobody has to find something to say. Moss.",
            "I want to invite the others to sit quietly. That sounds difficult to put in a " +
                    "letter. Let us visit the stones and spring, then return home. A gentle " +
                    "pet might help me remember that being quiet is something I can share. Moss.",
            "A breeze shuffled my sunshine map into little pieces. The bridge is still where " +
                    "I left it, luckily. Come look with me, then help with my picture. " +
                    "We can discover where the invitation was meant to go. Sunny.",
            "The invitation points past the falls and the golden stones. I think a picnic " +
                    "belongs somewhere with a good view. Could we explore those places and share " +
                    "a snack? Finding the perfect spot may take a little delicious research. Sunny.",
            "Our picnic needs a welcome for whoever arrives last. Come from the bridge to " +
                    "the stones and back home with me. Then arrange a little space on the island. " +
                    "The empty place will be the most important one. Sunny.",
            "I am planning the smallest parade in the world. First, we should inspect the " +
                    "home clearing. Then could we practice a happy hop? I have promised the " +
                    "flowers that this parade will be very careful with their toes. Poppy.",
            "The falls have a rhythm and the stones have another. Come hear them with me, " +
                    "then answer a short echo song. I thought a parade needed everyone to keep " +
                    "the same beat. Now I am not so sure. Poppy.",
            "Our banner has more corners than I intended. Let's carry its idea from the falls " +
                    "to the bridge and home, then build my larger picture together. Perhaps a " +
                    "wonderfully crooked banner is exactly what this parade needs. Poppy.",
            "The silver crossing is a lovely path, but small feet need somewhere to pause. " +
                    "Would you inspect it with me, then change one thing in our home clearing? " +
                    "I want the journey to feel kind from the very first step. Pebble.",
            "My map takes a careful turn near the bridge and falls. A straight line would be " +
                    "shorter, but it would miss the best resting place. Come explore, then help " +
                    "rebuild my picture. I am learning to leave room for a bend. Pebble.",
            "I packed enough worry for a very long trip. Will you join me from the stones to " +
                    "the bridge and back home, then share a snack? I would like to bring back " +
                    "a lighter satchel and a few good memories. Pebble.",
            "A ripple has carried the moon's reflection toward the falls. I know the moon is " +
                    "safe, but I would still like to see where its little double went. Come with " +
                    "me, then stay for a gentle pet beneath the evening sky. Luna.",
            "My lullaby has a gap in the middle. Perhaps the missing part is waiting near the " +
                    "stones or bridge. Would you listen there with me and answer an echo? A song " +
                    "can hold a silence as carefully as a note. Luna.",
            "One last little light needs a way home. Join me at the falls, the stones, and our " +
                    "island, then share a happy hop. We do not have to keep the night awake. " +
                    "Just bright enough for a friend to find us. Luna."
    };
    /**
     * Closing text for each letter, in the same order as LETTERS and TITLES.
     */
    static final String[] REPLIES = {
            "Pip watches the ripple reach the bank. It has no secret message, only room for a " +
                    "reflection. 'We found something anyway,' Pip says. 'I wasn't nervous when " +
                    "you were beside me.'",
            "Pip marks the map with a crooked bridge and a very round stone. The picture has " +
                    "helped it make sense. 'It won't tell you the quickest way,' Pip says, " +
                    "'but it will tell you what I loved.'",
            "The longer echo travels home with you. Pip folds the atlas around a pressed leaf. " +
                    "'I used to think home was where exploring stopped. Now I think it is where " +
                    "I get to tell someone.'",
            "The slow shadow eventually moves. Moss smiles over the last crumb. 'It didn't " +
                    "know we were waiting. That makes it a present it never had to work for.'",
            "Moss tries the quiet corner. The bridge still makes its busy sounds, but here " +
                    "they feel far away. 'A place can say welcome,' Moss decides, 'without " +
                    "saying very much at all.'",
            "Moss settles beside you and leaves a folded reed on the bank. It is an " +
                    "invitation with no writing. 'You understood,' Moss says. Soon there is " +
                    "room for another quiet friend.",
            "Sunny finds the lost invitation in the finished picture: a bright patch that " +
                    "looks like an open door. 'I knew the map was going somewhere lovely. I " +
                    "didn't know lovely could be a feeling.'",
            "Sunny has crumbs on one cheek and a new opinion. 'The falls have the best sound, " +
                    "and the stones have the best view. But the best picnic is wherever someone " +
                    "shares it with you.'",
            "Sunny saves the new place for a late arrival. A breeze sits there first. Nobody " +
                    "minds. 'The invitation worked,' Sunny laughs. 'Even the wind knew there " +
                    "was room.'",
            "Poppy's practice hop is followed by a falling petal. 'Our first spectator!' " +
                    "Poppy whispers. The parade has barely begun, and already it is smaller " +
                    "and happier than the grand plan.",
            "Poppy leaves a space in the rhythm. A little splash fills it. 'That one can " +
                    "join too,' Poppy says. The parade now has enough different beats for " +
                    "every size of foot.",
            "The picture fits, but Poppy keeps the idea of a crooked banner. 'Perfect corners " +
                    "were never the point.' The parade goes around the clearing once, with a " +
                    "long pause for anyone who wants to join.",
            "Pebble tests the changed clearing after the trip to the stones. 'There,' comes " +
                    "a satisfied murmur. 'A journey is easier when you know there is somewhere " +
                    "soft at the end.'",
            "The finished picture gives Pebble a new route to trace. It bends, pauses, and " +
                    "arrives all the same. 'A map is a promise to help you find your way. It " +
                    "doesn't have to be a ruler.'",
            "Pebble opens the satchel at home. The worries feel smaller after a shared snack. " +
                    "There is room for a smooth stone now. 'I think I packed too little company " +
                    "last time,' Pebble says.",
            "The reflection breaks into a hundred little moons. Luna watches them come " +
                    "together again. 'It wasn't lost. It was trying a different shape.' Your " +
                    "quiet company feels like another safe place to return.",
            "Luna leaves the lullaby's gap open. The stones answer, then the water. 'I " +
                    "thought it was missing something,' Luna says. 'It was listening for " +
                    "someone.'",
            "A happy hop sends a ring of silver toward the bank. Luna watches it fade around " +
                    "the island. 'We brought the little light home,' comes a whisper. 'Now " +
                    "the night can tuck everyone in.'"
    };
    /**
     * One entry per friend, indexed by frog(letter) from 0 to 5, so there are six entries rather
     * than eighteen.
     */
    static final String[] MEMENTOS = {
            "Pip's pocket atlas", "Moss's quiet invitation", "Sunny's open place",
            "Poppy's crooked banner", "Pebble's lighter satchel", "Luna's silver lullaby"
    };
    /**
     * One title per pond, indexed like pond(letter); entry p pairs with GATHERINGS[p].
     */
    static final String[] GATHERING_TITLES = {
            "A morning with nowhere to hurry", "The smallest grand parade",
            "A light left on for friends"
    };
    /**
     * Each gathering brings together the two friends of one pond: entry 0 uses friends 0 and 1,
     * entry 1 uses friends 2 and 3, and entry 2 uses friends 4 and 5, matching frog / 2.
     */
    static final String[] GATHERINGS = {
            "Pip spreads the pocket atlas beside Moss's quiet corner. One friend tells " +
                    "stories about every turning. The other leaves comfortable pauses between " +
                    "them. Visitors find that both kinds of welcome belong on the same island. " +
                    "The morning has no grand destination. Everyone is already somewhere " +
                    "worth being.",
            "Sunny leaves a place open at the picnic. Poppy's tiny parade loops around it " +
                    "with a wonderfully crooked banner. A petal drifts into the empty place, " +
                    "then another. Nobody counts the guests. The celebration is large enough " +
                    "because it keeps making room.",
            "Pebble puts down the lighter satchel. Luna leaves a small silence at the end " +
                    "of the lullaby. Across the water, their friends answer in their own time. " +
                    "The home island holds a resting place, a song, and a light left on. " +
                    "Every journey has somewhere gentle to return."
    };

    /**
     * Three letters per friend: letters 0 to 2 give friend 0, and letter 7 gives 7 / 3 = 2.
     */
    static int frog(int letter) { return letter / 3; }

    /**
     * Two friends per pond, so six letters per pond: letter 7 is friend 2 and therefore pond 1,
     * matching the 6-11 grouping of TITLES.
     */
    static int pond(int letter) { return frog(letter) / 2; }

    /**
     * Position 0, 1 or 2 within a friend's three letters; letter 7 gives 1.
     */
    static int episode(int letter) { return letter % 3; }

    /**
     * The reward grows with the episode: letter 7 is episode 1 and earns 15, and letter 8 earns
     * 25. A small array is allocated on each call.
     */
    static int reward(int letter) { return new int[]{10, 15, 25}[episode(letter)]; }

    /**
     * Only the third letter of each friend asks for level 1. The value is the minimum puzzle or
     * echo level that PondPostProgress.help accepts, and task uses it to index PondEcho.LEVELS.
     */
    static int level(int letter) { return episode(letter) == 2 ? 1 : 0; }

    /** The places each letter's route visits, in order. */
    static final int[][] ROUTES = {
            {0}, {3, 1}, {0, 3, 2},
            {3}, {1, 2}, {3, 0, 2},
            {1}, {0, 3}, {1, 3, 2},
            {2}, {3, 0}, {0, 1, 2},
            {3}, {1, 0}, {3, 1, 2},
            {0}, {3, 1}, {0, 3, 2}
    };

    /** One bit per route stop, plus bit 8 for the finished help activity. */
    static int required(int letter) { return (1 << ROUTES[letter].length) - 1 | 8; }

    /**
     * Builds the task line from the friend's name and the letter's HELP code. The name, the puzzle
     * style and the echo level names are read from ProgressRules, FrogPuzzle and PondEcho, indexed
     * by friend and by level.
     */
    static String task(int letter) {
        String name = ProgressRules.NAMES[frog(letter)];
        switch (HELP[letter]) {
            case PET: return "Finish petting " + name;
            case SNACK: return "Share a snack with " + name;
            // The style index frog % 3 is the same style PondPostProgress.help requires, and the
            // piece text follows level: letter 1 is episode 1 and shows 4+, while letter 11 is
            // episode 2 and shows 9+.
            case PUZZLE:
                return "Finish " + name + "'s " + FrogPuzzle.STYLES[frog(letter) % 3]
                        + " · " + (level(letter) == 0 ? "4+" : "9+") + " pieces";
            case ECHO:
                return "Finish an echo song · " + PondEcho.LEVELS[level(letter)] + " or longer";
            case PLAY: return "Finish a happy hop with " + name;
            // DECORATE shares the default branch, so an unrecognised code also yields the
            // arrangement text instead of failing.
            case DECORATE:
            default: return "Save a changed arrangement in this pond";
        }
    }

    /**
     * Guards every shift and array index on a letter number; the -1 that PondPostProgress uses for
     * "no active letter" fails this check.
     */
    static boolean valid(int letter) {
        return letter >= 0 && letter < COUNT;
    }

}
