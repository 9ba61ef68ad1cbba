/*
 * Holds static data for a six-chapter story. TITLES, INTRO, OUTRO, CHOICES, ANSWERS, HELP and
 * LANDMARK are all indexed by chapter, and CHOICES, ANSWERS and HELP also by one of two options.
 * pond maps a chapter to one of three ponds, and help turns a chapter's task code into a line of
 * instruction. END_TITLES and ENDINGS are a separate set of three paired finales. Adding a chapter
 * means extending COUNT and every per-chapter array together.
 */
package com.norvilia.pocketpond;

/** Quest chapters, text and help rules for The Lost Pond Song. */
final class PondTale {
    /**
     * COUNT is the chapter count, and every per-chapter array here has this many entries.
     */
    static final int COUNT = 6;
    static final String NAME = "The Lost Pond Song";
    static final String[] TITLES = {
            "The note in the spring",
            "A space between sounds",
            "The floating invitation",
            "A chorus with room",
            "The stone that kept time",
            "A song to bring home"
    };

    /** Two chapters belong to each pond. */
    static int pond(int chapter) {
        // Integer division pairs the chapters: 0 and 1 map to pond 0, 2 and 3 to pond 1, and 4 and
        // 5 to pond 2. This fits the three ponds that PondProgression.earnedPonds unlocks.
        return chapter / 2;
    }

    /** Destination landmark for each chapter. */
    static final int[] LANDMARK = {0, 3, 1, 2, 3, 0};

    /**
     * These are task codes stored in HELP. help's default branch covers DECORATE and any unknown
     * code.
     */
    static final int PET = 1;
    static final int SNACK = 2;
    static final int PUZZLE = 3;
    static final int DECORATE = 4;
    /**
     * Each chapter has two options, and index 0 or 1 picks one. The code at HELP[c][i] is the task
     * that CHOICES[c][i] names and ANSWERS[c][i] responds to: chapter 1 option 1 is SNACK, "Share
     * a snack with Moss".
     */
    static final int[][] HELP = {
            {PET, PUZZLE}, {DECORATE, SNACK}, {PUZZLE, DECORATE},
            {PET, PUZZLE}, {DECORATE, SNACK}, {PET, DECORATE}
    };

    /**
     * Each entry is a one-paragraph chapter opening, indexed by chapter.
     */
    static final String[] INTRO = {
            "Pip finds a leaf turning in the spring. Six small marks cross its surface, but the water sings only the first. \"Someone left a song unfinished,\" Pip says. A second mark appears whenever a ripple reaches the bank. Before following it, you must decide how to help your curious friend notice what is already here.",
            "Moss studies Pip's leaf beside the stepping stones. \"That empty mark might be a pause,\" Moss says. A cricket answers from the reeds, and then waits. Moss worries that quiet things will disappear inside a grand song. The next clue lies where little waves slip between the stones. Perhaps the silence belongs too.",
            "In Sunset Marsh, Sunny finds petals caught against the bridge. Each petal carries the same curved mark as the leaf. \"They look like invitations,\" Sunny says, \"but nobody wrote where to meet.\" Across the water, an unfamiliar rhythm answers. Sunny wants to welcome its maker without asking them to sound like everyone else.",
            "Poppy has arranged an imaginary concert in the home clearing. It has a splendid opening and a very loud ending. Then a small splash interrupts the rehearsal. \"Was that a mistake?\" Poppy asks. The leaf glows at the interruption. Your next clue suggests that the pond has been joining in all along.",
            "Pebble brings the leaf to the moonlit stones. Their reflections seem to move in the wrong order. \"I could make them march together,\" Pebble says, tightening the satchel strap. But the uneven rhythm leaves room for a tired frog to catch up. There may be more than one good way to keep time.",
            "Luna waits beside the silver falls with the leaf spread open. All six marks are visible now. \"It was never one frog's song,\" Luna says. The others arrive carrying small sounds from their own corners of the water. Only the last phrase is missing. How will you make enough room for everyone to finish it?"
    };
    /**
     * CHOICES[c][i] is the button text for option i of chapter c, in the same order as HELP's
     * codes.
     */
    static final String[][] CHOICES = {
            {"Sit quietly with Pip", "Rebuild Pip's little picture"},
            {"Arrange a resting place", "Share a snack with Moss"},
            {"Piece together Sunny's invitation", "Arrange a welcoming corner"},
            {"Reassure Poppy with a gentle pet", "Build Poppy's picture together"},
            {"Arrange a place to pause", "Share a snack with Pebble"},
            {"Sit beside Luna and listen", "Prepare the clearing for everyone"}
    };
    /**
     * ANSWERS has the same 6×2 shape as CHOICES, and ANSWERS[c][i] replies to CHOICES[c][i].
     */
    static final String[][] ANSWERS = {
            {
                    "Pip settles under your hand. \"I thought a clue had to be far away. This one was waiting for me to slow down.\"",
                    "Pip studies the finished picture. \"Little pieces can know where they belong before I do. Let's try the song that way.\""
            },
            {
                    "Moss tests the new resting place. \"A pause isn't an empty bit. It's somewhere a friend can join you.\"",
                    "Moss accepts the snack, then leaves a companionable silence. The cricket fills it with one clear note."
            },
            {
                    "Sunny recognizes a curve in the picture. \"An invitation doesn't need to be perfect. It only needs to mean you are welcome.\"",
                    "Sunny looks around the corner you arranged. \"We can leave the best place open for whoever arrives next.\""
            },
            {
                    "Poppy relaxes beneath your hand. \"Maybe I don't have to lead every note. I could listen for the splash.\"",
                    "The picture comes together one piece at a time. Poppy grins. \"There! Even the funny-shaped bit was needed.\""
            },
            {
                    "Pebble rests in the place you arranged. \"If everyone can reach the end, the path has kept good time.\"",
                    "Pebble shares the quiet of a snack. \"I was counting steps. I forgot to count the friends beside me.\""
            },
            {
                    "Luna listens with you until even the falls seem softer. \"We can start gently. The others will know when to join.\"",
                    "Luna looks across the prepared clearing. \"We haven't chosen everyone's sound. We've made a place for it.\""
            }
    };
    /**
     * Each entry is a one-paragraph chapter closing, indexed by chapter like INTRO.
     */
    static final String[] OUTRO = {
            "The spring answers your echoed pattern. Pip adds the first mark to the leaf, then notices a gap where a second note ought to be. A trail of small ripples leads toward the stones. \"Let's ask Moss,\" Pip says. The mystery has become something you can carry together.",
            "Your last echo fades between the stones. This time you leave the silence untouched, and a cricket replies from the reeds. Moss traces the second mark: a tiny open circle. Far away, the sunset water carries a warmer sound. The leaf has learned how to leave room.",
            "Your answer travels beneath the bridge. A small splash returns it from the far bank, and Sunny laughs. Nobody needs to find the invitation's owner; the invitation is for every sound that answers. A third mark shines on the leaf. Poppy is already making plans for a gathering.",
            "Poppy tries your pattern and deliberately leaves the ending open. A splash, a wingbeat and a crooked little croak finish it together. The fourth mark appears as a cluster of dots. \"That was better than my grand ending,\" Poppy admits. A slow beat carries the leaf toward the moonlit pond.",
            "The stones answer in an uneven but friendly rhythm. Pebble gives the slowest echo time to arrive. A fifth mark appears: two paths meeting. The satchel feels lighter on the journey to the falls. You have nearly found the song, and nobody has been left behind.",
            "The final echo meets the waterfall and comes back changed. Every frog recognizes a little part of it. Luna turns the leaf over. There is no name on the back, only space for another small mark. The lost song was waiting for friends to make it their own."
    };

    /**
     * chapter must be a valid index into both ProgressRules.NAMES and HELP, and index must be 0 or
     * 1. For example, help(2, 0) reads HELP[2][0], PUZZLE, and returns "Finish any jigsaw with "
     * plus NAMES[2].
     */
    static String help(int chapter, int index) {
        String name = ProgressRules.NAMES[chapter];
        switch (HELP[chapter][index]) {
            case PET: return "Finish petting " + name;
            case SNACK: return "Finish sharing a snack with " + name;
            case PUZZLE: return "Finish any jigsaw with " + name;
            // DECORATE's text does not include the frog's name.
            default: return "Save a changed decoration arrangement";
        }
    }

    /**
     * These three titles pair with ENDINGS by position and are not indexed by chapter.
     */
    static final String[] END_TITLES = {
            "The listening circle",
            "A song for everyone",
            "The open-air celebration"
    };
    /**
     * ENDINGS[i] is the text shown under END_TITLES[i].
     */
    static final String[] ENDINGS = {
            "You helped the frogs make a listening circle. Its song begins with enough quiet for the smallest voice to be heard. Pip keeps the leaf where visitors can find it. Whenever a new friend arrives, the circle leaves another pause.",
            "You helped the frogs make a song for everyone: some listening, some making, and plenty of room to change their minds. The leaf rests in the home clearing. It is a beginning they can return to together.",
            "You helped the frogs turn their discoveries into an open-air celebration. Pictures, resting places and shared treats became invitations. Nobody has to perform to belong. The best part of the song is the space saved for the next arrival."
    };
}
