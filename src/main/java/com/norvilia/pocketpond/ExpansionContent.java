/*
 * Holds the expansion's fixed English text as static string arrays with no behaviour of their own.
 * Each name array has a notes array of equal length that is read at the same index, and visitors
 * also have a hints array in the same order. Stories form a six-by-three grid of chapter texts,
 * with a title grid of identical shape beside it.
 */
package com.norvilia.pocketpond;

/** Display text for the expansion's decorations, visitors, keepsakes and stories, indexed by item. */
public final class ExpansionContent {
    /**
     * Fourteen decoration names. DECORATION_NOTES holds the caption for each at the same index, so
     * adding or reordering an entry means editing both arrays together.
     */
    public static final String[] DECORATIONS = {"Blush lotus", "Daisy float", "Moon-flower",
            "Leaf lantern", "Reed lantern", "Firefly lantern", "Moss cushion", "Pebble stack",
            "Little stone arch", "Whispering reeds", "Pearl shell", "Driftwood perch",
            "Lotus leaf tent", "Fern nook"};
    /**
     * One short caption per decoration, in DECORATIONS order; index 7, for example, is the Pebble
     * stack's note about three pebbles.
     */
    public static final String[] DECORATION_NOTES = {
            "A rosy place for a sunbeam to rest.", "A little raft of sunshine.",
            "Pale petals for quiet evenings.", "A warm light tucked inside a leaf.",
            "A woven welcome beside the water.", "A golden glow with no hurry.",
            "Soft moss on a smooth pond stone.", "Three patient pebbles, one lovely balance.",
            "A tiny doorway for daydreams.", "A rustle at the edge of your pond.",
            "A pearly treasure beside the leaves.", "A weathered branch with a good view.",
            "A soft leaf doorway for a little afternoon rest.", "A quiet nest beneath a curling fern."};
    /**
     * Eight visitors, the same count as the 4-by-2 grid that ExpansionArt.region uses for the
     * visitors category. VISITOR_NOTES and VISITOR_HINTS both follow this order.
     */
    public static final String[] VISITORS = {"Ladybird", "Butterfly", "Pond snail", "Dragonfly",
            "Damselfly", "Water beetle", "Cricket", "Moth"};
    /**
     * Longer descriptions, one per visitor in VISITORS order. Each one names one of the frogs,
     * such as Pip for the ladybird at index 0.
     */
    public static final String[] VISITOR_NOTES = {
            "This little visitor has chosen a leaf with the best view of the morning. Pip calls its spots a pocketful of freckles. It seems quite happy with the name.",
            "A flutter of color pauses beside the clover. Sunny wonders whether it has come to admire the flowers or to show them a new dance. Either way, there is room to watch.",
            "The snail carries a tiny spiral house wherever it goes. Moss leaves the quietest reed path clear for it. Some adventures are lovely at a very small pace.",
            "A bright pair of wings catches the last warm light. Poppy thinks the dragonfly is practicing a grand entrance. The reed makes an excellent stage.",
            "A slender visitor settles where sunset meets the water. Its reflection looks like a second friend waiting below. Pebble sits nearby, careful not to disturb either one.",
            "A polished little beetle arrives beside the marsh stones. Pip is certain it has brought a secret from the far bank. For now, the secret stays between the ripples.",
            "The cricket has found a seat beneath the evening reeds. Luna imagines a whole concert beginning when the pond grows quiet. There is no ticket, only a moment to listen.",
            "Soft wings rest beside a moonlit flower. Moss thinks they look like a folded letter from the night. Nobody opens it; some messages are nicer as mysteries."};
    /**
     * Hints keep the same visitor order and are grouped by place: indices 0-2 point to Morning
     * Meadow, 3-5 to Sunset Marsh and 6-7 to the Moonlit Pond.
     */
    public static final String[] VISITOR_HINTS = {
            "A spotted guest enjoys the dew of Morning Meadow.", "Look for a flutter near the meadow's golden ripples.",
            "A slow friend watches the meadow's petal parade.", "A reed in Sunset Marsh makes a fine lookout.",
            "Two delicate wings rest beside a sunset path.", "A shiny visitor waits by the marsh stones.",
            "Listen in the reeds of the Moonlit Pond.", "A quiet pair of wings has found the moonlight."};
    /**
     * Six keepsakes, the same count as the 3-by-2 keepsakes grid in ExpansionArt.region. Each is
     * the item brought home at the end of the story with the same index, so KEEPSAKES[1], the reed
     * bookmark, closes STORIES[1].
     */
    public static final String[] KEEPSAKES = {"Trail pebble", "Reed bookmark", "Pressed daisy",
            "Petal ribbon", "Patterned stone", "Moon-flower sketch"};
    /**
     * One caption per keepsake, in KEEPSAKES order, so index 2 is the pressed daisy's caption.
     */
    public static final String[] KEEPSAKE_NOTES = {
            "A smooth little reminder that curiosity can lead you somewhere lovely.",
            "A woven marker for the quiet paths you will return to together.",
            "A sun-colored flower, kept between the pages of a happy day.",
            "A ribbon from a celebration where every petal found a place.",
            "A stone whose tiny lines look like all the paths you have shared.",
            "A silver-pale drawing of a flower found by listening to the night."};
    /**
     * Row i holds the three chapter titles of story i, and column j names chapter j. The grid has
     * the same 6-by-3 shape as STORIES, so STORY_TITLES[3][2], The flower party, heads
     * STORIES[3][2].
     */
    public static final String[][] STORY_TITLES = {
            {"The curious trail", "One more clue", "A place to pause"},
            {"Between the reeds", "The quiet way", "A path to share"},
            {"A sleepy daisy", "Hello, sunshine", "Room for everyone"},
            {"Petals on the water", "A playful plan", "The flower party"},
            {"Choosing the way", "A small treasure", "Just the right place"},
            {"An evening invitation", "Following the silver", "The moon-flower"}};
    /**
     * Each row follows one frog through three chapters, in the order Pip, Moss, Sunny, Poppy,
     * Pebble, Luna. The three columns match the 3-by-1 grid that ExpansionArt.region uses for
     * categories starting with story-.
     */
    public static final String[][] STORIES = {
            {"Pip noticed three tiny ripples beyond the usual lily pads. They were already fading, but one bright-eyed frog was certain they meant something. Pip tucked the little leaf tuft neatly into place and went to look.",
                    "The trail led past a leaning reed, then a petal caught on a stone. Each discovery seemed to point a little farther around the pond. Pip paused at every clue, finding that the small things made the adventure feel very big.",
                    "At the end was a quiet leaf sheltered by flowers. There was no grand treasure, only warm light and a smooth pebble waiting at the edge. Pip brought the pebble home to remember a wonderful place to pause."},
            {"Moss knew the reeds made different sounds when the breeze changed. This morning there was a soft rustle from a gap nobody had noticed. The forest-teal frog waited until the water was still, then slipped gently through.",
                    "Beyond the gap, the pads curved around a patch of soft moss. It was a quiet way, with space to stop and watch the light. Moss learned each turn without breaking a single reflection.",
                    "When friends came looking, Moss showed them the path one patient hop at a time. At its entrance lay a fallen reed, perfect for weaving into a bookmark. Now every good story had a little way back to the pond."},
            {"Sunny found a daisy with its petals folded close. The golden frog sat beside it, carrying a cheerful little piece of morning. There was no need to hurry a flower, so Sunny promised to visit again.",
                    "On the next adventure, the daisy had opened toward the light. Sunny's own flower seemed to nod in greeting. For a moment the whole bank looked like a smile, bright enough to take along for the rest of the day.",
                    "Sunny invited the others to the daisy patch and made room for every frog. A fallen bloom became a pressed flower for the collection. Even after the sun slipped away, it kept a little of that warm welcome."},
            {"Poppy discovered a handful of fallen petals drifting beside the pad. Coral, cream and rose floated together in a cheerful jumble. The bold little frog immediately imagined a celebration.",
                    "First the petals became a crooked crown, then a wobbly ring around a leaf. Neither stayed quite where Poppy put it. That only made the arranging more fun; every ripple suggested another idea.",
                    "By afternoon, a ribbon of petals curved around the pond like an invitation. The friends gathered, and Poppy wore the proudest poppy crown of all. A tiny petal ribbon remained to remember a party made from almost nothing."},
            {"Pebble studied two paths across the pond. One was short and bright; the other passed a shaded stone where friends could rest. The steady-hearted frog adjusted the little satchel and chose the way with room for a pause.",
                    "Beside the shaded stone lay a treasure striped with delicate lines. Pebble turned it carefully in the light, then carried it onward. Its pattern looked a little like the paths drawn by ripples after a hop.",
                    "At home, Pebble tried the treasure beside a reed, then near a flower, before finding just the right little nook. Some things were worth placing thoughtfully. The patterned stone became a keepsake of a journey taken with care."},
            {"As evening settled, Luna heard a soft chorus from beyond the reeds. The lavender frog's crescent caught the first moonlight. With a leaf cape gathered close, Luna followed the sound across the quiet water.",
                    "Silver reflections joined the pads like a trail that moved whenever Luna looked away. There was no need to catch them. The dreamy explorer listened, waited, and found the next gentle hop in the light.",
                    "At the far bank, a pale moon-flower rested above the water. Luna stayed until its shape felt as familiar as a friend's face, then brought home a small sketch. The evening chorus seemed to linger between its lines."}};

    /**
     * The private constructor blocks instances; the class only serves its static arrays.
     */
    private ExpansionContent() {}
}
