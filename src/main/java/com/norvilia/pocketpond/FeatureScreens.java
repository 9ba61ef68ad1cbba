/*
 * Builds the feature screens reached from the main activity: the journey summary, pond visits,
 * constellation outings and postcards, the discovery journal, frog stories, practice with a
 * landing coach, and two-player duets. Each screen method first calls page(), which clears the
 * previous screen's back handler and reveal, then adds cards, pictures and buttons whose callbacks
 * open other screens in this class or in the activity. Several entry points first flush a pending
 * save and hand persist a callback that re-enters the same method. Progress is read from bit masks
 * in the activity's save, and reading a postcard, visitor note or story clears its unread bit and
 * persists. State shared across screens lives in the fields below, notably the back action, the
 * journal filter and the duet frog choices.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Holds no save data of its own; every progress value is read from or written to activity.save, so
 * screens rebuilt later show whatever that save holds.
 */
final class FeatureScreens {
    private final MainActivity activity;
    /**
     * Handler run by back() on the hardware back gesture; page() clears it and backButton() or
     * myPond() sets it, so it always belongs to the screen built last.
     */
    private Runnable backAction;
    /**
     * The animated illustration on the current postcard or results screen, read by the skip and
     * replay buttons at click time; page() clears it.
     */
    private FeatureIllustration reveal;
    PondWorldScreen worldScreen;
    /**
     * Index of the journal filter tab (0 all, 1 new, 2 to find); as a field it survives leaving
     * and reopening the journal.
     */
    int journalFilter;
    /**
     * Frog index chosen for each duet seat, kept across visits to the duet menu and reset to 0
     * when that frog is not unlocked.
     */
    private final int[] duetPlayers = {0, 0};

    FeatureScreens(MainActivity activity) { this.activity = activity; }

    /**
     * Common start of every screen built here. Clearing backAction and reveal first means a back
     * press or reveal button cannot act on a screen that has been replaced.
     */
    private LinearLayout page(String name, String music, String heading, String subtitle) {
        backAction = null;
        reveal = null;
        LinearLayout layout = activity.page(name, music);
        // Only "moonlit" is passed through as the track; any other name, such as "morning" or
        // "sunset", plays "menu" music.
        activity.audio.music(music.equals("moonlit") ? "moonlit" : "menu");
        layout.addView(activity.title(heading, 32));
        if (subtitle != null) layout.addView(activity.label(subtitle, 14, 0xFFFFF4D8));
        activity.space(layout, 12);
        return layout;
    }

    private LinearLayout card(LinearLayout layout) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        card.setBackground(activity.shape(0xF01B4140, 22));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardParams.bottomMargin = activity.dp(14);
        layout.addView(card, cardParams);
        return card;
    }

    /**
     * Adds one FeatureIllustration to the layout. Postcard and story art keeps its proportions by
     * fitting to the requested height and wrapping content; other kinds are stretched into a
     * fixed-height box of that many dp.
     */
    private FeatureIllustration picture(LinearLayout layout, String kind, int item, int height,
                                        boolean silhouette, boolean animate, String label) {
        FeatureIllustration illustration = new FeatureIllustration(
                activity, activity.save, activity.expansionArt, kind, item, silhouette, animate);
        boolean postcard = kind.startsWith("postcard-") || kind.startsWith("story-");
        if (postcard) illustration.fitHeight(activity.dp(height));
        illustration.setContentDescription(label);
        layout.addView(illustration, new LinearLayout.LayoutParams(
                MATCH_PARENT, postcard ? WRAP_CONTENT : activity.dp(height)));
        return illustration;
    }

    /**
     * Records the action so back() can run the same code as the visible button.
     */
    private void backButton(LinearLayout layout, String label, Runnable action) {
        backAction = action;
        layout.addView(activity.button(label, false, action));
    }

    /**
     * Returns true only when the current screen is one built here (a "feature-" name, the coach
     * feedback or the duet handover) and a back action is set; otherwise the caller keeps handling
     * back.
     */
    boolean back() {
        if ((activity.screen.startsWith("feature-") || activity.screen.equals("coach-feedback")
                || activity.screen.equals("duet-handover")) && backAction != null) {
            backAction.run();
            return true;
        }
        return false;
    }

    /**
     * Progress overview: one card per pond, the next locked frog, the next decoration, then links
     * onward.
     */
    void journey() {
        LinearLayout layout = page("feature-journey", "morning", "Your next discoveries",
                activity.save.totalFlies + " lifetime fireflies · keep everything you earn");
        layout.addView(activity.label("Collect fireflies on adventures and finish postcard chapters to grow your little world. Fireflies are never spent.", 16, 0xFFFFF4D8));
        activity.space(layout, 14);

        // Three pond arrangements: unlocked ones get a visit button, locked ones show their
        // requirement and a link to the chapter map.
        for (int arrangement = 0; arrangement < 3; arrangement++) {
            boolean unlocked = activity.save.pondUnlocked(arrangement);
            LinearLayout section = card(layout);
            section.addView(activity.title(PondHabitat.NAMES[arrangement], 24));
            if (unlocked) {
                section.addView(activity.label("Your pond is open", 14, 0xFFDCEBA6));
                final int pond = arrangement;
                section.addView(activity.button("Visit this pond", false, () -> {
                    // The arrangement is only shown once selectArrangement reports success; on
                    // failure the save-failure prompt is given this screen as the place to return.
                    if (!activity.save.selectArrangement(pond)) {
                        activity.showSaveFailure(this::journey);
                        return;
                    }
                    myPond(false);
                }));
            } else {
                section.addView(activity.label(pondRequirement(arrangement), 15, 0xFFFFF4D8));
                section.addView(activity.button("Explore postcard chapters", false, activity::map));
            }
        }
        // Frog 0 is skipped; the loop shows only the first locked frog from 1 to 5, with its
        // unlock threshold, then stops.
        for (int frog = 1; frog < 6; frog++) {
            if (!ProgressRules.unlocked(frog, activity.save.totalFlies)) {
                layout.addView(activity.title("Your next friend · " + ProgressRules.NAMES[frog], 23));
                layout.addView(activity.label(activity.save.totalFlies + " / "
                                + ProgressRules.UNLOCKS[frog] + " lifetime fireflies",
                        15, 0xFFDCEBA6));
                break;
            }
        }
        int nextDecoration = activity.save.progress.nextDecoration(activity.save.totalFlies);
        // A negative index from nextDecoration means nothing is left to announce, so the shelf
        // section is omitted.
        if (nextDecoration >= 0) {
            layout.addView(activity.title("Next for your shelf", 23));
            layout.addView(activity.label(ExpansionContent.DECORATIONS[nextDecoration] + " · "
                            + activity.save.totalFlies + " / "
                            + FeatureProgress.DECORATION_THRESHOLDS[nextDecoration] + " fireflies",
                    15, 0xFFDCEBA6));
        }
        layout.addView(activity.button("Go on an adventure", true, activity::modes));
        backButton(layout, "Back home", activity::home);
    }

    /**
     * Arrangement 0, or any index outside 1 to 2, reports as the first home. For the others the
     * firefly count is capped at the threshold, so with 700 lifetime fireflies against a threshold
     * of 500 the line reads "500 / 500", followed by the chapter at arrangements index minus one
     * with a tick once bit 0 of that chapter's end stage is set.
     */
    String pondRequirement(int arrangement) {
        if (arrangement <= 0 || arrangement >= 3) return "Your first home";
        boolean chapterDone = (activity.save.stars[PondProgression.CHAPTER_END[arrangement]]
                & 1) != 0;
        return Math.min(activity.save.totalFlies, PondProgression.FLIES[arrangement])
                + " / " + PondProgression.FLIES[arrangement] + " lifetime fireflies\n"
                + (chapterDone ? "✓ Finished " : "Finish ")
                + activity.chapters[arrangement - 1];
    }

    /**
     * Opens the selected pond world, flushing a pending save first. A selection that is no longer
     * unlocked falls back to arrangement 0 in memory only; nothing is persisted here.
     */
    void myPond(boolean animate) {
        if (activity.savePending && !activity.persist(() -> myPond(animate))) return;
        if (!activity.save.pondUnlocked(activity.save.progress.selectedArrangement)) {
            activity.save.progress.selectedArrangement = 0;
        }
        worldScreen = new PondWorldScreen(activity, activity.save.progress.selectedArrangement);
        worldScreen.show(animate);
        // The world screen keeps its own back logic; routing backAction to it lets back() reach
        // it, since no page() call happens here.
        backAction = worldScreen::back;
    }

    /**
     * Lists each constellation route with its postcard state. Bit 0 of stars[7] picks the locked
     * or open subtitle and the first half of the disabled button text.
     */
    void constellations() {
        if (activity.savePending && !activity.persist(this::constellations)) return;
        boolean unlocked = (activity.save.stars[7] & 1) != 0;
        LinearLayout layout = page("feature-constellations", "moonlit",
                "Firefly constellations",
                unlocked ? "Three little journeys. Collect every light to bring home a postcard."
                        : "Finish Morning Meadow to open these evening outings.");
        for (AdventureRoutes.Route route : AdventureRoutes.CONSTELLATIONS) {
            int number = route.index;
            // postcardMask and constellationCompletionMask each hold one bit per route index; a
            // route can be completed without its postcard being earned.
            boolean complete = (activity.save.progress.postcardMask & (1 << number)) != 0;
            LinearLayout section = card(layout);
            // Uncollected postcards are drawn as a silhouette and none animate on this list.
            picture(section, postcard(number), 0, 180, !complete, false,
                    route.name + (complete ? " postcard" : " constellation outline"));
            section.addView(activity.title(route.name, 23));
            section.addView(activity.label(route.hops + " hops · " + route.hops + " lights",
                    14, 0xFFFFF4D8));
            boolean completedRoute = (activity.save.progress.constellationCompletionMask
                    & (1 << number)) != 0;
            section.addView(activity.label(complete ? "Postcard collected"
                            : completedRoute ? "Route complete · bring home all the lights"
                            : "A new sky to discover",
                    13, 0xFFDCEBA6));
            boolean available = activity.save.constellationUnlocked(number);
            // The wording points at the previous route; Math.max keeps route 0 from indexing -1,
            // though route 0 only uses this text once the first check passes.
            String unavailableText = !unlocked ? "Complete Morning Meadow first"
                    : "Finish " + AdventureRoutes.CONSTELLATIONS[Math.max(0, number - 1)].name
                    + " first";
            // A locked route still gets a button, disabled, so its label can explain what opens
            // it.
            Button button = activity.button(available ? "Follow these lights" : unavailableText,
                    true, () -> activity.start(GameEngine.CONSTELLATION, number));
            button.setEnabled(available);
            section.addView(button);
            if (complete) section.addView(activity.button("Open postcard", false,
                    () -> postcard(number, this::constellations)));
        }
        backButton(layout, "Back to adventures", activity::modes);
    }

    /**
     * Maps route index 0, 1 or 2 to its illustration kind; any other index throws.
     */
    private String postcard(int index) {
        return new String[]{"postcard-frog", "postcard-dragonfly",
                "postcard-moonflower"}[index];
    }

    /**
     * Shows a collected postcard full size with its reveal animation. The unread bit is cleared
     * and persisted before the page is built, so list badges are already off when the player
     * returns.
     */
    void postcard(int index, Runnable back) {
        if (activity.savePending && !activity.persist(() -> postcard(index, back))) return;
        AdventureRoutes.Route route = AdventureRoutes.constellation(index);
        activity.save.progress.unreadPostcardMask &= ~(1 << index);
        activity.persist();
        LinearLayout layout = page("feature-postcard", "moonlit", route.name,
                "A little piece of the evening, yours to keep.");
        // Kept in the reveal field so the skip and replay buttons act on this illustration.
        reveal = picture(layout, postcard(index), 0, 300, false, true,
                route.name + " illustrated postcard");
        activity.audio.play("constellation-" + index);
        layout.addView(activity.label(new String[]{
                "A curious frog, drawn in the lights you found together.",
                "Two bright wings carry the last light across the pond.",
                "A pale flower opens where the moon meets the water."}[index],
                16, 0xFFFFF4D8));
        revealControls(layout, index);
        layout.addView(new NarrationControls(activity, "postcard-" + index));
        backButton(layout, "Back", back);
    }

    /**
     * The lambdas read the reveal field when tapped, not when built, and the null check covers the
     * case where page() has since cleared it.
     */
    private void revealControls(LinearLayout layout, int index) {
        layout.addView(activity.button("Skip reveal", false, () -> {
            if (reveal != null) reveal.skip();
            activity.audio.stopEffect("constellation-" + index);
        }));
        layout.addView(activity.button("Replay reveal", false, () -> {
            if (reveal != null) reveal.replay();
            // Replay restarts the moonlit track as well as the sound effect that skip stops.
            activity.audio.music("moonlit");
            activity.audio.play("constellation-" + index);
        }));
    }

    /**
     * Result screen after a constellation run, with three outcomes.
     */
    void constellationResults(GameEngine game) {
        if (activity.savePending && !activity.persist(() -> constellationResults(game))) return;
        // Complete requires both reaching the bank and collecting every light: with 5 target hops,
        // success with 4 flies gives "Almost a constellation", and no success gives "The lights
        // will wait".
        boolean complete = game.success && game.flies == game.targetHops;
        LinearLayout layout = page("feature-constellation-results", "moonlit",
                complete ? "A sky full of light" : game.success
                        ? "Almost a constellation" : "The lights will wait",
                game.flies + " / " + game.targetHops + " lights · "
                        + game.hops + " / " + game.targetHops + " hops");
        // The postcard is a silhouette unless complete, and only a complete run animates the
        // reveal and gets the sound and reveal controls.
        reveal = picture(layout, postcard(game.level), 0, 280, !complete, complete,
                complete ? "Completed constellation postcard"
                        : "Incomplete constellation outline");
        layout.addView(activity.label(complete
                        ? "Every light has found its place. Your postcard is saved."
                        : game.success
                        ? "You reached the far bank. Aim closer to the center of each pad to collect every light in one journey."
                        : "A little splash is part of the adventure. Try the same trail again whenever you like.",
                16, 0xFFFFF4D8));
        if (complete) {
            activity.audio.play("constellation-" + game.level);
            revealControls(layout, game.level);
        }
        // Stories unlocked by hops during this run are offered here as well.
        appendNewStories(layout);
        layout.addView(activity.button("Try this outing again", true,
                () -> activity.start(GameEngine.CONSTELLATION, game.level)));
        backButton(layout, "More constellations", this::constellations);
        layout.addView(activity.button("Back home", false, activity::home));
    }

    /**
     * Discovery journal: the next-clue card, three filter tabs and the grouped entry grid.
     */
    void journal() {
        if (activity.savePending && !activity.persist(this::journal)) return;
        LinearLayout layout = page("feature-journal", "morning", "Discovery journal",
                Integer.bitCount(activity.save.progress.visitorMask)
                        + " / 8 little neighbors discovered");
        layout.addView(activity.label("Find neighbors on postcard adventures. Keep their field notes here.", 14, 0xFFFFF4D8));
        // nextVisitor returns a negative value once no clue is left, which switches to the
        // all-found message.
        int target = activity.save.progress.nextVisitor();
        if (target >= 0) {
            LinearLayout section = card(layout);
            int stage = FeatureProgress.VISITOR_STAGES[target];
            // Stages are grouped eight per chapter, so stage 11 is chapter 1 and is shown as
            // postcard 12.
            section.addView(activity.label(activity.chapters[stage / 8]
                            + " · postcard " + (stage + 1), 14, 0xFFDCEBA6));
            section.addView(activity.button("Follow the next clue", true,
                    () -> visitor(target, false)));
        } else {
            layout.addView(activity.label("Every neighbor has a page. Their stories are always here to revisit.",
                    16, 0xFFDCEBA6));
        }
        // Large font scales stack the filter buttons and show one entry per row
        boolean accessibleText = activity.getResources().getConfiguration().fontScale >= 1.5f;
        LinearLayout filters = new LinearLayout(activity);
        LinearLayout entries = new LinearLayout(activity);
        entries.setOrientation(LinearLayout.VERTICAL);
        filters.setOrientation(accessibleText ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        Button[] filterButtons = new Button[3];
        // Masking with 0xFF keeps the counts to the eight journal neighbors; unread only counts
        // neighbors already discovered.
        int discovered = Integer.bitCount(activity.save.progress.visitorMask & 0xFF);
        int unread = Integer.bitCount(activity.save.progress.unreadVisitorMask
                & activity.save.progress.visitorMask & 0xFF);
        String[] names = {"All (8)", "New (" + unread + ")",
                "To find (" + (8 - discovered) + ")"};
        // Restyles the tabs from journalFilter and rebuilds only the entries container, leaving
        // the rest of the page in place.
        Runnable render = () -> {
            for (int index = 0; index < filterButtons.length; index++) {
                filterButtons[index].setSelected(index == journalFilter);
                activity.buttonAppearance(filterButtons[index], index == journalFilter);
                filterButtons[index].setContentDescription(names[index] + " journal entries"
                        + (index == journalFilter ? ", selected" : ""));
            }
            journalEntries(entries, accessibleText);
        };
        for (int index = 0; index < 3; index++) {
            final int filterIndex = index;
            // The lambda captures a copy of the loop index, since the loop variable itself changes
            // on each pass.
            filterButtons[index] = activity.button(names[index], index == journalFilter,
                    () -> {
                        journalFilter = filterIndex;
                        render.run();
                    });
            filterButtons[index].setTextSize(14);
            filterButtons[index].setMinWidth(0);
            filterButtons[index].setMinimumWidth(0);
            filterButtons[index].setPadding(activity.dp(5), activity.dp(8),
                    activity.dp(5), activity.dp(8));
            // In a row, each tab gets width 0 and weight 1 so all three share the width equally;
            // in the stacked layout each takes full width with no weight.
            LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
                    accessibleText ? MATCH_PARENT : 0, WRAP_CONTENT, accessibleText ? 0 : 1);
            // A right margin separates tabs in a row; the last tab and every stacked tab get none,
            // so the row ends flush with the page edge.
            filterParams.setMargins(0, activity.dp(6), accessibleText || index == filterButtons.length - 1
                    ? 0 : activity.dp(6), activity.dp(10));
            filters.addView(filterButtons[index], filterParams);
        }
        layout.addView(filters);
        layout.addView(entries);
        // Runs once to apply the initial selection and fill the entries before the page shows.
        render.run();
        backButton(layout, "Back home", activity::home);
    }

    /**
     * Clears and refills the entries container for the current filter, one section per chapter
     * that has at least one matching neighbor.
     */
    private void journalEntries(LinearLayout entries, boolean accessibleText) {
        entries.removeAllViews();
        boolean found = false;
        for (int chapter = 0; chapter < 3; chapter++) {
            ArrayList<Integer> visible = new ArrayList<>();
            int discoveredInChapter = 0;
            int total = 0;
            for (int index = 0; index < FeatureProgress.VISITOR_STAGES.length; index++) {
                // A neighbor belongs to chapter stage / 8, the same grouping used by the clue
                // card.
                if (FeatureProgress.VISITOR_STAGES[index] / 8 != chapter) continue;
                total++;
                boolean seen = (activity.save.progress.visitorMask & (1 << index)) != 0;
                if (seen) discoveredInChapter++;
                boolean isNew = seen && (activity.save.progress.unreadVisitorMask
                        & (1 << index)) != 0;
                // Filter 0 passes everyone, 1 only discovered neighbors still marked unread, 2
                // only undiscovered ones.
                boolean pass = journalFilter == 0 || (journalFilter == 1 && isNew)
                        || (journalFilter == 2 && !seen);
                if (pass) visible.add(index);
            }
            if (visible.isEmpty()) continue;
            found = true;
            entries.addView(activity.title(activity.chapters[chapter], 23));
            entries.addView(activity.label(discoveredInChapter + " / " + total
                    + " neighbors discovered", 14, 0xFFDCEBA6));
            // Two columns unless text is enlarged or only one entry matches, where a lone
            // half-width cell would look stranded.
            int columns = accessibleText || visible.size() == 1 ? 1 : 2;
            for (int offset = 0; offset < visible.size(); offset += columns) {
                LinearLayout row = new LinearLayout(activity);
                entries.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                for (int column = 0; column < columns; column++) {
                    // Every column gets a weighted cell even past the end of the list, so with
                    // three entries the second row holds entry 2 and one blank cell and keeps the
                    // same column widths as the first row.
                    LinearLayout cell = new LinearLayout(activity);
                    cell.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                            0, WRAP_CONTENT, 1);
                    cellParams.setMargins(0, activity.dp(8), column == columns - 1
                            ? 0 : activity.dp(8), activity.dp(12));
                    row.addView(cell, cellParams);
                    int entry = offset + column;
                    // The blank trailing cell is added but left without padding, background or
                    // content.
                    if (entry >= visible.size()) continue;
                    int visitor = visible.get(entry);
                    int stage = FeatureProgress.VISITOR_STAGES[visitor];
                    boolean seen = (activity.save.progress.visitorMask & (1 << visitor)) != 0;
                    cell.setPadding(activity.dp(8), activity.dp(10),
                            activity.dp(8), activity.dp(8));
                    cell.setBackground(activity.shape(0xF01B4140, 22));
                    int pictureHeight = accessibleText ? 150 : 122;
                    picture(cell, "visitors", visitor, pictureHeight, !seen, false,
                            seen ? ExpansionContent.VISITORS[visitor] + " illustration"
                                    : "Hidden neighbor in postcard " + (stage + 1));
                    cell.addView(activity.label("Postcard " + (stage + 1), 13, 0xFFDCEBA6));
                    // The New marker and the unread suffix in the content description both test
                    // the unread bit directly, not the seen flag.
                    Button button = activity.button((seen ? ExpansionContent.VISITORS[visitor]
                                    : "A hidden neighbor") + ((activity.save.progress.unreadVisitorMask
                                    & (1 << visitor)) != 0 ? " · New" : ""), false,
                            () -> visitor(visitor, false));
                    button.setContentDescription((seen ? "Read about "
                            + ExpansionContent.VISITORS[visitor]
                            : "Clue for postcard " + (stage + 1))
                            + ((activity.save.progress.unreadVisitorMask & (1 << visitor)) != 0
                            ? ", unread" : ""));
                    cell.addView(button);
                }
            }
        }
        // Reached only when no chapter had a match; the reset button rebuilds the whole journal so
        // the tab labels and counts are recalculated.
        if (!found) {
            entries.addView(activity.title(journalFilter == 1
                    ? "All caught up" : "Every neighbor is here", 23));
            entries.addView(activity.label(journalFilter == 1
                            ? "You have read every new field note. Find another neighbor or revisit a favorite."
                            : "All eight field notes are yours to revisit.", 15, 0xFFFFF4D8));
            entries.addView(activity.button("Show all neighbors", true, () -> {
                journalFilter = 0;
                journal();
            }));
        }
    }

    /**
     * Page for one neighbor, showing its note once discovered or its hint while hidden. An index
     * outside the stage table falls back to the journal.
     */
    void visitor(int index, boolean justDiscovered) {
        if (index < 0 || index >= FeatureProgress.VISITOR_STAGES.length) {
            journal();
            return;
        }
        if (activity.savePending && !activity.persist(() -> visitor(index, justDiscovered))) return;
        boolean seen = (activity.save.progress.visitorMask & (1 << index)) != 0;
        int stage = FeatureProgress.VISITOR_STAGES[index];
        // Only a discovered neighbor with its unread bit set is marked read and persisted; opening
        // a hint leaves state unchanged.
        if (seen && (activity.save.progress.unreadVisitorMask & (1 << index)) != 0) {
            activity.save.progress.unreadVisitorMask &= ~(1 << index);
            activity.persist();
        }
        // Music follows the chapter: stages 0 to 7 morning, 8 to 15 sunset, later moonlit; page()
        // only passes moonlit through.
        String music = stage < 8 ? "morning" : stage < 16 ? "sunset" : "moonlit";
        LinearLayout layout = page("feature-visitor", music,
                seen ? ExpansionContent.VISITORS[index] : "Who could be here?",
                justDiscovered ? "A new page in your journal" : "Little neighbors, lovely discoveries");
        picture(layout, "visitors", index, 240, !seen, justDiscovered,
                seen ? ExpansionContent.VISITORS[index] : "Visitor silhouette");
        layout.addView(activity.label(seen ? ExpansionContent.VISITOR_NOTES[index]
                : ExpansionContent.VISITOR_HINTS[index], 17, 0xFFFFF4D8));
        layout.addView(new NarrationControls(activity,
                (seen ? "visitor-" : "hint-") + index));
        layout.addView(activity.label("Find this visitor in postcard " + (stage + 1)
                + ": " + activity.level(stage).optString("name") + ".", 15, 0xFFDCEBA6));
        layout.addView(activity.label("A fictional field note from the friends of Hopwisp.",
                11, 0xFFBED2BD));
        // visitorRoute gives the postcard the player should play next on the way to this
        // neighbor's stage. For stage 10 with route 7 the message reads "3 earlier postcards
        // remain".
        int route = FeatureProgress.visitorRoute(index, activity.save.stars);
        if (route < stage) {
            layout.addView(activity.label("Your next step is postcard " + (route + 1) + ": "
                            + activity.level(route).optString("name") + ". "
                            + (stage - route) + " earlier "
                            + (stage - route == 1 ? "postcard remains" : "postcards remain")
                            + " before this visit.",
                    15, 0xFFFFF4D8));
        }
        // When the route has reached the neighbor's own stage the button invites a visit;
        // otherwise it points at the route postcard, and both open stageInfo for the route.
        layout.addView(activity.button(route == stage ? "Visit this stage"
                        : "Continue at postcard " + (route + 1),
                true, () -> activity.stageInfo(route)));
        backButton(layout, "Back to journal", this::journal);
    }

    /**
     * Appended to result screens; it adds nothing outside challenge mode.
     */
    void appendDiscoveries(LinearLayout layout, GameEngine game) {
        if (game.mode != GameEngine.CHALLENGE) return;
        int visitor = FeatureProgress.visitorForStage(game.level);
        // A successful run whose stage has a neighbor with its unread bit set is treated as a
        // fresh discovery and opens the visitor page in discovered mode.
        if (game.success && visitor >= 0
                && (activity.save.progress.unreadVisitorMask & (1 << visitor)) != 0) {
            layout.addView(activity.title("A new neighbor!", 24));
            picture(layout, "visitors", visitor, 150, false, true,
                    ExpansionContent.VISITORS[visitor] + " discovered");
            layout.addView(activity.button("Meet the "
                            + ExpansionContent.VISITORS[visitor].toLowerCase(Locale.ROOT),
                    true, () -> visitor(visitor, true)));
        }
        layout.addView(activity.button("Discovery journal", false, this::journal));
    }

    /**
     * Story list for one frog: three story cards with their hop thresholds, then the keepsake or a
     * note that it is still waiting.
     */
    void stories(int frog) {
        if (activity.savePending && !activity.persist(() -> stories(frog))) return;
        LinearLayout layout = page("feature-stories", frog == 5 ? "moonlit" : "morning",
                "Stories with " + ProgressRules.NAMES[frog],
                activity.save.progress.frogHops[frog] + " hops together · "
                        + activity.save.progress.storyCount(frog) + " / 3 story cards");
        layout.addView(activity.label("Successful hops count in Endless, Pond postcards and Constellations, even when a run ends with a splash.",
                13, 0xFFFFF4D8));
        for (int storyNumber = 0; storyNumber < 3; storyNumber++) {
            // storyMasks holds one unlock bit per story; unreadStoryMasks marks unlocked stories
            // not yet opened.
            boolean unlocked = (activity.save.progress.storyMasks[frog] & (1 << storyNumber)) != 0;
            LinearLayout section = card(layout);
            if (unlocked) picture(section, "story-" + ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT),
                    storyNumber, 180, false, false,
                    ExpansionContent.STORY_TITLES[frog][storyNumber] + " illustration");
            else section.addView(activity.new FrogPortrait(ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT), 0, 100));
            section.addView(activity.title(ExpansionContent.STORY_TITLES[frog][storyNumber], 23));
            final int storyIndex = storyNumber;
            // The unlocked flag also picks the button's emphasis; a locked card shows its hop
            // threshold and its button is disabled.
            Button button = activity.button(unlocked ? ((activity.save.progress.unreadStoryMasks[frog]
                            & (1 << storyNumber)) != 0 ? "Read new story" : "Read again")
                    : "Opens at " + FeatureProgress.STORY_THRESHOLDS[storyNumber] + " hops",
                    unlocked, () -> story(frog, storyIndex));
            button.setEnabled(unlocked);
            section.addView(button);
        }
        if (activity.save.progress.hasKeepsake(frog)) {
            LinearLayout keepsake = card(layout);
            picture(keepsake, "keepsakes", frog, 160, false, false,
                    ExpansionContent.KEEPSAKES[frog]);
            keepsake.addView(activity.title(ExpansionContent.KEEPSAKES[frog], 22));
            keepsake.addView(activity.label(ExpansionContent.KEEPSAKE_NOTES[frog],
                    15, 0xFFFFF4D8));
            keepsake.addView(new NarrationControls(activity, "keepsake-" + frog));
            keepsake.addView(activity.label("A keepsake of your friendship", 12, 0xFFDCEBA6));
        } else layout.addView(activity.label("A special keepsake waits at the end of this frog's story.",
                14, 0xFFDCEBA6));
        backButton(layout, "Back to your frogs", activity::collection);
    }

    /**
     * Plays one story and marks it read. A story whose unlock bit is clear returns without
     * changing screen.
     */
    void story(int frog, int storyIndex) {
        if (activity.savePending && !activity.persist(() -> story(frog, storyIndex))) return;
        if ((activity.save.progress.storyMasks[frog] & (1 << storyIndex)) == 0) return;
        // The unread flag is read before readStory clears it, so the unlock sound and haptic play
        // only on the first opening.
        boolean unread = (activity.save.progress.unreadStoryMasks[frog]
                & (1 << storyIndex)) != 0;
        activity.save.progress.readStory(frog, storyIndex);
        activity.persist();
        String music = frog == 5 ? "moonlit" : "morning";
        LinearLayout layout = page("feature-story", music,
                ExpansionContent.STORY_TITLES[frog][storyIndex],
                ProgressRules.NAMES[frog] + " · story " + (storyIndex + 1) + " of 3");
        layout.addView(new StoryPlayer(activity, "story-" + frog + "-" + storyIndex));
        if (unread) {
            activity.audio.play("unlock");
            activity.softHaptic();
        }
        // The third story, index 2, closes with the frog's keepsake.
        if (storyIndex == 2) {
            picture(layout, "keepsakes", frog, 150, false, unread,
                    ExpansionContent.KEEPSAKES[frog] + " friendship keepsake");
            layout.addView(activity.title(ExpansionContent.KEEPSAKES[frog], 23));
            layout.addView(activity.label(ExpansionContent.KEEPSAKE_NOTES[frog],
                    15, 0xFFDCEBA6));
        }
        // Next story appears only when the following story's bit is set, and never after the
        // third.
        if (storyIndex < 2 && (activity.save.progress.storyMasks[frog] & (1 << (storyIndex + 1))) != 0) {
            layout.addView(activity.button("Next story", true,
                    () -> story(frog, storyIndex + 1)));
        }
        backButton(layout, "Back to stories", () -> stories(frog));
    }

    /**
     * For each of the six frogs with any unread story bit, adds the count of unread cards and a
     * link to that frog's story list.
     */
    void appendNewStories(LinearLayout layout) {
        for (int frog = 0; frog < 6; frog++) {
            if (activity.save.progress.unreadStoryMasks[frog] != 0) {
                layout.addView(activity.label(Integer.bitCount(
                        activity.save.progress.unreadStoryMasks[frog])
                        + " new " + ProgressRules.NAMES[frog] + " story card(s)",
                        14, 0xFFDCEBA6));
                int selected = frog;
                layout.addView(activity.button("Read with " + ProgressRules.NAMES[frog],
                        false, () -> stories(selected)));
            }
        }
    }

    /**
     * Practice entry: the coach toggle, resume and fresh-start buttons and the narrated hopping
     * guide.
     */
    void practiceMenu() {
        LinearLayout layout = page("feature-practice", "morning", "A gentle place to learn",
                "Slow aiming, still pads and as many tries as you like.");
        layout.addView(activity.new FrogPortrait(ProgressRules.NAMES[activity.save.selected].toLowerCase(Locale.ROOT), 0, 150));
        Switch assist = new Switch(activity);
        assist.setText("Landing coach");
        assist.setTextColor(0xFFFFF4D8);
        assist.setTextSize(18);
        assist.setMinHeight(activity.dp(56));
        assist.setChecked(activity.save.coachEnabled);
        // The toggle writes to the save and persists on every change, without waiting for the
        // player to leave the screen.
        assist.setOnCheckedChangeListener((toggle, enabled) -> {
            activity.save.coachEnabled = enabled;
            activity.persist();
        });
        layout.addView(assist);
        layout.addView(activity.label("The coach pauses after each jump, marks your landing, and helps you try the same jump again.", 16, 0xFFFFF4D8));
        layout.addView(activity.label("Practice never awards fireflies, stories or other progress.", 13, 0xFFDCEBA6));
        // Resume appears when either a saved coach session or a plain practice checkpoint exists.
        if (activity.save.coach != null || activity.save.practiceCheckpoint != null) {
            layout.addView(activity.button("Continue practice", true, this::resumePractice));
        }
        layout.addView(activity.button("Begin a fresh practice", true,
                () -> activity.start(GameEngine.PRACTICE, 0)));
        backButton(layout, "Back to adventures", activity::modes);
        layout.addView(activity.label(activity.narration.text("hopping"), 16, 0xFFFFF4D8));
        layout.addView(new NarrationControls(activity, "hopping"));
    }

    /**
     * A saved coach session takes priority over a plain checkpoint; with neither saved it returns
     * to the practice menu. Clearing the activity duet keeps a duet from staying active while
     * practice runs.
     */
    void resumePractice() {
        if (activity.save.coach != null) {
            activity.coach = activity.save.coach;
            activity.duet = null;
            activity.game = activity.coach.game;
            // A session saved at its feedback step reopens the feedback screen instead of the
            // game.
            if (activity.coach.feedback) coachFeedback();
            else activity.showGame(activity.coach.game, true);
        } else if (activity.save.practiceCheckpoint != null) {
            activity.showGame(activity.save.practiceCheckpoint, true);
        } else practiceMenu();
    }

    /**
     * Feedback after a coached jump. The session is captured into the save and persisted before
     * the page is built, and a failed persist gets this method back as its retry.
     */
    void coachFeedback() {
        CoachSession session = activity.coach;
        if (session == null) return;
        activity.save.capturePractice(session);
        if (!activity.persist(this::coachFeedback)) return;
        LinearLayout layout = page("coach-feedback", "morning", session.label(), "One jump at a time");
        layout.addView(new CoachDiagram(activity, session), new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(260)));
        layout.addView(activity.label(session.hint(), 18, 0xFFFFF4D8));
        layout.addView(activity.label("○ Landing pad     ◉ Perfect zone     × Your landing",
                13, 0xFFDCEBA6));
        // Retry resets the jump through the session and captures again so the saved practice
        // matches the restarted jump.
        layout.addView(activity.button("Try this jump again", true, () -> {
            session.retry();
            activity.save.capturePractice(session);
            activity.showGame(session.game, false);
        }));
        // No next jump is offered after a splash, and when next() returns false the tap does
        // nothing.
        if (session.outcome != GameEngine.SPLASH) layout.addView(activity.button("Next jump", false, () -> {
            if (session.next()) {
                activity.save.capturePractice(session);
                activity.showGame(session.game, false);
            }
        }));
        backButton(layout, "Save & leave practice", activity::home);
    }

    /**
     * Duet setup: resume button if a duet is saved, a frog picker per player, then one button per
     * duet route.
     */
    void duetMenu() {
        LinearLayout layout = page("feature-duet", "sunset", "A duet across the pond",
                "Two friends. One phone. A little adventure together.");
        layout.addView(activity.label("Take three hops each, then pass the phone. A splash retries only your current turn. Your solo adventure will be waiting at home.", 16, 0xFFFFF4D8));
        if (activity.save.duet != null) layout.addView(activity.button(
                "Continue your duet", true, this::resumeDuet));
        for (int player = 0; player < 2; player++) {
            layout.addView(activity.title("Player " + (player + 1)
                    + (player == 0 ? " · Leaf" : " · Flower"), 22));
            ArrayList<Integer> selectable = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // Only frogs unlocked by lifetime fireflies can be picked; the two lists keep frog
            // indices and names at matching positions.
            for (int frog = 0; frog < 6; frog++) {
                if (ProgressRules.unlocked(frog, activity.save.totalFlies)) {
                    selectable.add(frog);
                    names.add(ProgressRules.NAMES[frog]);
                }
            }
            if (!selectable.contains(duetPlayers[player])) duetPlayers[player] = 0;
            final int seat = player;
            // One-element holder so the click lambda can hand the picker the very button it
            // belongs to, which only exists after the call returns.
            final Button[] frogButton = new Button[1];
            Button choice = activity.button(names.get(selectable.indexOf(duetPlayers[player]))
                            + "  ⌄", false, () -> chooseDuetFrog(
                    seat, selectable, names, frogButton[0]));
            frogButton[0] = choice;
            choice.setContentDescription("Player " + (player + 1) + " frog");
            layout.addView(choice);
        }
        activity.space(layout, 15);
        layout.addView(activity.label("Both players may choose the same frog. Duets award shared memories, with no solo scores or progress rewards.",
                14, 0xFFDCEBA6));
        for (AdventureRoutes.Route route : AdventureRoutes.DUETS) {
            // A route is open by firefly count, or when it is the route of the saved duet so that
            // duet's route stays selectable.
            boolean available = PondProgression.duetOpen(route.index, activity.save.totalFlies)
                    || (activity.save.duet != null && activity.save.duet.game.level == route.index);
            Button option = activity.button(route.name + " · " + route.hops + " hops"
                            + (available ? "" : "\n" + PondProgression.DUET_FLIES[route.index]
                            + " lifetime fireflies"), false,
                    () -> {
                        // Starting a route builds a new session from the current seat choices,
                        // saves it, makes it the only active mode and opens the first handover
                        // with no pass.
                        DuetSession duet = new DuetSession(route.index, duetPlayers[0], duetPlayers[1]);
                        activity.save.captureDuet(duet);
                        activity.persist();
                        activity.duet = duet;
                        activity.coach = null;
                        activity.game = duet.game;
                        duetReady(false);
                    });
            option.setEnabled(available);
            layout.addView(option);
        }
        backButton(layout, "Back to adventures", activity::modes);
    }

    /**
     * Dialog listing the selectable frogs. Choosing one stores it for the seat, updates the menu
     * button's text and closes the dialog; Cancel leaves the seat unchanged.
     */
    private void chooseDuetFrog(int player, ArrayList<Integer> frogs, ArrayList<String> names,
                                Button field) {
        PondDialog picker = new PondDialog(activity, "Player " + (player + 1)
                + (player == 0 ? " · Leaf" : " · Flower")).message("Choose a frog for this player.");
        for (int option = 0; option < frogs.size(); option++) {
            int frog = frogs.get(option);
            String name = names.get(option);
            picker.content(activity.button(name, frog == duetPlayers[player], () -> {
                duetPlayers[player] = frog;
                field.setText(name + "  ⌄");
                picker.dismiss();
            }));
        }
        picker.action("Cancel", false, null).show();
    }

    /**
     * Restores a saved duet and chooses its screen in this order: finished, then missed, then
     * waiting for a handover, otherwise straight back into play. Without a saved duet it shows the
     * duet menu.
     */
    void resumeDuet() {
        if (activity.save.duet == null) {
            duetMenu();
            return;
        }
        activity.duet = activity.save.duet;
        activity.coach = null;
        activity.game = activity.duet.game;
        if (activity.duet.game.success) duetFinish(activity.duet);
        else if (activity.duet.game.ended) duetMiss();
        else if (activity.duet.awaitingHandover) duetReady(true);
        else activity.showGame(activity.duet.game, true);
    }

    /**
     * Handover screen between turns. With pass set the next player is 1 - previous, so player 0
     * passes to 1 and 1 to 0; without it the current player continues.
     */
    void duetReady(boolean pass) {
        DuetSession duet = activity.duet;
        if (duet == null) return;
        activity.save.captureDuet(duet);
        // The duet is captured and persisted before anything is shown; on failure this call is
        // handed back as the retry.
        if (!activity.persist(() -> duetReady(pass))) return;
        int previous = duet.activePlayer;
        int player = pass ? 1 - previous : previous;
        LinearLayout layout = page("duet-handover", "sunset",
                pass ? "Pass to Player " + (player + 1) : "Ready, Player " + (player + 1) + "?",
                player == 0 ? "Leaf team · your three hops" : "Flower team · your three hops");
        layout.addView(activity.new FrogPortrait(ProgressRules.NAMES[duet.players[player]].toLowerCase(Locale.ROOT), 0, 190));
        layout.addView(activity.title(ProgressRules.NAMES[duet.players[player]], 28));
        layout.addView(activity.label(duet.game.hops + " / " + duet.game.targetHops
                + " hops together\nThe pond is paused. Take your time passing the phone.",
                16, 0xFFFFF4D8));
        // The begin button stays disabled until the frog's sprites are loaded; only a pass calls
        // ready() to switch turns, before the state is captured and play resumes.
        Button begin = activity.button("Preparing your frog…", true, () -> {
            if (pass) duet.ready();
            activity.save.captureDuet(duet);
            activity.showGame(duet.game, false);
        });
        begin.setEnabled(false);
        layout.addView(begin);
        backButton(layout, "Save duet & return home", activity::home);

        // Load the active frog's sprites off the UI thread; a newer load supersedes this one
        int generation = ++activity.artLoadGeneration;
        new Thread(() -> {
            try {
                // Locking the art object keeps releasing other frogs and loading this one from
                // running alongside another load, and the generation is checked again inside the
                // lock.
                synchronized (activity.art) {
                    if (activity.artLoadGeneration != generation) return;
                    activity.art.releaseOtherFrogSprites(duet.players[player]);
                    activity.art.frogSprites(duet.players[player]);
                }
                activity.runOnUiThread(() -> {
                    // The button is only enabled if no newer handover began and the activity is
                    // not finishing.
                    if (activity.artLoadGeneration == generation && !activity.isFinishing()) {
                        begin.setText("Ready · let's hop");
                        begin.setEnabled(true);
                    }
                });
            } catch (RuntimeException error) {
                activity.runOnUiThread(() -> {
                    if (activity.artLoadGeneration != generation) return;
                    begin.setText("Try preparing your frog again");
                    begin.setEnabled(true);
                    begin.setOnClickListener(tap -> duetReady(pass));
                    Toast.makeText(activity, "Couldn't prepare the frog. Your duet is saved.",
                            Toast.LENGTH_LONG).show();
                });
            }
        }, "DuetArtwork").start();
    }

    /**
     * Shown after a splash in a duet; the save is captured and persisted first, as in the handover
     * screen, with this method as the retry.
     */
    void duetMiss() {
        DuetSession duet = activity.duet;
        if (duet == null) return;
        activity.save.captureDuet(duet);
        if (!activity.persist(this::duetMiss)) return;
        LinearLayout layout = page("feature-duet-retry", "sunset", "A little splash, together",
                "Player " + (duet.activePlayer + 1) + " can try this turn again.");
        layout.addView(activity.new FrogPortrait(ProgressRules.NAMES[duet.currentFrog()].toLowerCase(Locale.ROOT), 7, 180));
        layout.addView(activity.label("Your friend's completed turns are safe. Retry returns every pad and timer to the start of your three-hop turn.",
                17, 0xFFFFF4D8));
        // Retry resets the current player's turn in the session, captures it and resumes play.
        layout.addView(activity.button("Retry this turn", true, () -> {
            duet.retry();
            activity.save.captureDuet(duet);
            activity.showGame(duet.game, false);
        }));
        backButton(layout, "Save duet & return home", activity::home);
    }

    /**
     * Celebration after a duet reaches the far bank; the saved duet is cleared and persisted here,
     * so resume will not reopen this finished duet.
     */
    void duetFinish(DuetSession duet) {
        LinearLayout layout = page("feature-duet-finish", "sunset", "You made it together!",
                AdventureRoutes.duet(duet.game.level).name);
        LinearLayout friends = new LinearLayout(activity);
        for (int player = 0; player < 2; player++) {
            // Two equal-weight columns place the players' portraits side by side.
            LinearLayout portraitColumn = new LinearLayout(activity); portraitColumn.setOrientation(LinearLayout.VERTICAL);
            friends.addView(portraitColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            portraitColumn.addView(activity.new FrogPortrait(ProgressRules.NAMES[duet.players[player]].toLowerCase(Locale.ROOT), 7, 150));
            portraitColumn.addView(activity.label("Player " + (player + 1) + " · "
                    + ProgressRules.NAMES[duet.players[player]], 14, 0xFFFFF4D8));
        }
        layout.addView(friends);
        layout.addView(activity.title(duet.game.targetHops + " shared hops", 28));
        layout.addView(activity.label("Two friends found the far bank, one patient turn at a time.", 18, 0xFFFFF4D8));
        activity.audio.play("win");
        activity.save.clearDuet();
        activity.persist();
        layout.addView(activity.button("Another duet", true, this::duetMenu));
        backButton(layout, "Back home", activity::home);
    }

    /**
     * Draws the coached jump in pad-centred coordinates: the pad disc and outline, the
     * perfect-zone ring, a centre dot and a cross at the landing point.
     */
    private static final class CoachDiagram extends View {
        private final CoachSession session;
        /**
         * Reused across draws; onDraw sets the style it needs before each shape and ends on FILL,
         * so the next draw starts with a filled pad.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        CoachDiagram(MainActivity activity, CoachSession session) {
            super(activity);
            this.session = session;
            setBackground(activity.shape(0xFFDCEBC5, 22));
            setContentDescription(session.label() + ". Diagram shows the attempted pad, "
                    + "its perfect center and your landing marked with a cross.");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Landing offset from the pad centre in game units; positive values draw to the right
            // and downward.
            double dx = session.landingX - session.targetX;
            double dy = session.landingY - session.targetY;
            // The span keeps both the pad and the landing in view: at least 1.4 pad radii, or the
            // larger offset plus a 0.35-radius margin. With radius 50, dx 120 and dy -30 the span
            // is max(70, 137.5) = 137.5.
            float span = (float) Math.max(session.radius * 1.4,
                    Math.max(Math.abs(dx), Math.abs(dy)) + session.radius * 0.35);
            // The span fills 40 percent of the shorter side; on a 500 by 260 view that is 104 /
            // 137.5, about 0.76 pixels per unit, placing the cross about 91 pixels right of
            // centre.
            float scale = Math.min(getWidth(), getHeight()) * 0.40f / span;
            float cx = getWidth() * 0.5f, cy = getHeight() * 0.5f;
            float radius = (float) session.radius * scale;
            paint.setColor(0xFF95B56B);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xFF214D42);
            // The pad is drawn twice, filled then outlined, since the shared paint holds one style
            // at a time.
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.drawCircle(cx, cy, (float) session.perfectRadius * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, 3, paint);
            float lx = cx + (float) dx * scale;
            float ly = cy + (float) dy * scale;
            paint.setColor(0xFF8E432F);
            paint.setStrokeWidth(4);
            // The cross is drawn as two 12-pixel diagonals centred on the landing point.
            canvas.drawLine(lx - 6, ly - 6, lx + 6, ly + 6, paint);
            canvas.drawLine(lx - 6, ly + 6, lx + 6, ly - 6, paint);
        }
    }
}
