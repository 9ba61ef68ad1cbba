/*
 * Builds the story screens on top of MainActivity: a book listing chapters, a chapter page where
 * the player picks an option and then works through three clue steps, memory pages for finished
 * chapters, the ending and a guide. Progress lives in activity.save.tales. Screen methods re-check
 * that the requested chapter is the current, unlocked one and fall back to book otherwise. Changes
 * go through PondTaleProgress (choose, credit, finish) and are then written with activity.persist.
 * While a save is pending, entry points either retry through persist with a callback or ignore the
 * action.
 */
package com.norvilia.pocketpond;

import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class PondTaleScreen {
    final MainActivity activity;

    PondTaleScreen(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Shared header: builds the page on the pond's background, switches to menu music, then adds
     * the title, the subtitle and a 12-unit space.
     */
    private LinearLayout page(String screen, String title, String subtitle, int pond) {
        LinearLayout page = activity.page(screen, PondHabitat.BACKGROUNDS[pond]);
        activity.audio.music("menu");
        page.addView(activity.title(title, 30));
        page.addView(activity.label(subtitle, 16, 0xFFDCEBA6));
        activity.space(page, 12);
        return page;
    }

    /**
     * A chapter is playable only when its index is in range, its pond is unlocked in the save, and
     * ProgressRules allows it for the lifetime fly total.
     */
    boolean unlocked(int chapter) {
        return chapter >= 0 && chapter < PondTale.COUNT
                && activity.save.pondUnlocked(PondTale.pond(chapter))
                && ProgressRules.unlocked(chapter, activity.save.totalFlies);
    }

    void book() {
        activity.activityNavigation.clear();
        // When an earlier change is still unsaved, persist is tried first with book as the retry,
        // and the page is not built if persist returns false.
        if (activity.savePending && !activity.persist(this::book)) return;
        PondTaleProgress progress = activity.save.tales;
        LinearLayout page = page("tale-book", "The Lost Pond Song", progress.chapter + " / 6 chapters remembered", 0);
        page.addView(activity.label("A shared mystery across three ponds. Your choices change how you help and the song you bring home.", 18, 0xFFFFF4D8));
        // chapter equals COUNT only after the last chapter's finish, so the ending button appears
        // only then.
        if (progress.chapter == PondTale.COUNT) {
            page.addView(activity.button("Your remembered ending", true, this::ending));
        }
        for (int chapter = 0; chapter < PondTale.COUNT; chapter++) {
            final int index = chapter;
            boolean complete = chapter < progress.chapter;
            boolean next = chapter == progress.chapter;
            boolean available = next && unlocked(chapter);
            page.addView(activity.title((chapter + 1) + ". " + PondTale.TITLES[chapter], 23));
            page.addView(activity.label(ProgressRules.NAMES[chapter] + " · "
                    + PondHabitat.NAMES[PondTale.pond(chapter)], 14, 0xFFDCEBA6));
            // Finished chapters offer their memory. The current unlocked chapter begins, or
            // continues with its clue count (steps 0b011 shows "2 / 3 clues"). A locked current
            // chapter points to unlocking, and later chapters wait.
            String action = complete ? "Read your memory"
                    : available ? (progress.active()
                    ? "Continue chapter · " + Integer.bitCount(progress.steps) + " / 3 clues"
                    : "Begin chapter")
                    : next ? "Meet this friend and open their pond" : "Finish the previous chapter";
            Button open = activity.button(action, available,
                    () -> { if (complete) memory(index); else chapter(index); });
            // Locked current and future chapters stay listed but cannot be pressed.
            open.setEnabled(available || complete);
            page.addView(open);
            if (next && !available) {
                page.addView(activity.label("Needs " + ProgressRules.UNLOCKS[chapter]
                        + " lifetime fireflies and " + PondHabitat.NAMES[PondTale.pond(chapter)]
                        + ". Your earlier chapters are safe.", 15, 0xFFFFF4D8));
                page.addView(activity.button("See adventure goals", false, activity.features::journey));
            }
        }
        page.addView(activity.button("Pond echoes", false, activity.echoes::menu));
        page.addView(activity.button("How the story works", false, this::guide));
        page.addView(activity.button("Back home", false, activity::home));
    }

    void chapter(int chapter) {
        chapter(chapter, activity.save.tales.active());
    }

    /**
     * skipOpening hides the opening story only while the chapter already has a choice, so the
     * opening always plays before the player chooses.
     */
    void chapter(int chapter, boolean skipOpening) {
        activity.activityNavigation.clear();
        // Stale buttons for a chapter that is no longer current, or no longer unlocked, land back
        // on the book.
        if (chapter != activity.save.tales.chapter || !unlocked(chapter)) {
            book();
            return;
        }
        if (activity.savePending && !activity.persist(() -> chapter(chapter, skipOpening))) return;
        PondTaleProgress progress = activity.save.tales;
        LinearLayout page = page("tale-chapter", PondTale.TITLES[chapter],
                "Chapter " + (chapter + 1) + " · " + ProgressRules.NAMES[chapter], PondTale.pond(chapter));
        if (!skipOpening || !progress.active()) {
            page.addView(new StoryPlayer(activity, "tale-open-" + chapter));
        }
        if (!progress.active()) {
            page.addView(activity.title("How will you help?", 24));
            LinearLayout options = new LinearLayout(activity);
            int widthDp = activity.getResources().getConfiguration().screenWidthDp;
            boolean largeType = activity.getResources().getConfiguration().fontScale > 1.3f;
            // Options stack vertically on screens narrower than 360 dp or at a font scale above
            // 1.3; otherwise they sit side by side with equal weight.
            boolean stack = widthDp < 360 || largeType;
            options.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            page.addView(options, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (int option = 0; option < 2; option++) {
                final int chosen = option;
                StoryChoice choice = new StoryChoice(activity, chapter, option, () -> {
                    // The choice is ignored while a save is pending. After choose records it, the
                    // page redraws with the opening skipped only when persist returns true, and
                    // persist gets the same redraw as its retry.
                    if (!activity.savePending && progress.choose(chapter, chosen)
                            && activity.persist(() -> chapter(chapter, true))) {
                        chapter(chapter, true);
                    }
                });
                LinearLayout.LayoutParams params = stack
                        ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                // Side-by-side options get a 6 dp gap between them, from a right margin on the
                // first and a left margin on the second.
                params.setMargins(option == 1 && !stack ? activity.dp(6) : 0, activity.dp(10),
                        option == 0 && !stack ? activity.dp(6) : 0, 0);
                options.addView(choice, params);
            }
        } else {
            page.addView(activity.label("You chose: " + PondTale.CHOICES[chapter][progress.choices[chapter]], 16, 0xFFDCEBA6));
            // The checklist counts the set step bits toward a goal of 3.
            JourneyChecklist steps = new JourneyChecklist(activity, page, Integer.bitCount(progress.steps), 3);
            if (progress.ready()) {
                page.addView(activity.button("Remember this chapter", true, () -> finish(chapter)));
            }
            // Unfinished steps are added first as actions, then finished ones as done, each group
            // in bit order 1, 2, 4.
            for (int step = 1; step <= 4; step <<= 1) {
                if ((progress.steps & step) == 0) {
                    final int selected = step;
                    steps.action(stepTitle(chapter, step), true, () -> step(chapter, selected));
                }
            }
            for (int step = 1; step <= 4; step <<= 1) {
                if ((progress.steps & step) != 0) steps.done(stepTitle(chapter, step));
            }
            page.addView(activity.label("Choose any unfinished step. Each completed moment is saved.", 14, 0xFFDCEBA6));
            // While steps remain, a disabled copy of the finish button shows what comes next.
            if (!progress.ready()) {
                Button finish = activity.button("Remember this chapter", false, () -> finish(chapter));
                finish.setEnabled(false);
                page.addView(finish);
            }
        }
        if (skipOpening && progress.active()) {
            page.addView(activity.button("Read the opening again", false, () -> chapter(chapter, false)));
        }
        page.addView(activity.button("Back to pond tales", false, this::book));
    }

    String stepTitle(int chapter, int step) {
        // Step 1 names the chapter's landmark in its pond, step 2 the help that matches the chosen
        // option, and any other step the echo task.
        if (step == 1) return "Follow the clue by " + PondWorldView.LANDMARK_NAMES[PondTale.pond(chapter)][PondTale.LANDMARK[chapter]];
        if (step == 2) return PondTale.help(chapter, activity.save.tales.choices[chapter]);
        return "Finish three phrases in Pond echoes";
    }

    void step(int chapter, int step) {
        // Ignores pending saves, stale or locked chapters, chapters with no choice, and steps
        // already credited.
        if (activity.savePending || chapter != activity.save.tales.chapter
                || !activity.save.tales.active() || !unlocked(chapter)
                || (activity.save.tales.steps & step) != 0) return;
        if (step == 1) {
            visit(chapter);
        } else if (step == 2) {
            help(chapter);
        } else if (step == 4) {
            // The echo step marks navigation as inside this chapter's tale, then starts echoes for
            // the chapter's pond at level 0.
            activity.activityNavigation.tale(chapter);
            activity.echoes.start(PondTale.pond(chapter), 0, true);
        }
    }

    private void illustration(LinearLayout page, int chapter, int scene) {
        FeatureIllustration art = new FeatureIllustration(activity, activity.save, activity.expansionArt,
                "story-" + ProgressRules.NAMES[chapter].toLowerCase(Locale.ROOT), scene, false, false);
        art.fitHeight(activity.dp(220));
        art.setContentDescription(ProgressRules.NAMES[chapter] + " in the pond story");
        page.addView(art, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void visit(int chapter) {
        if (!activity.save.tales.active() || activity.save.tales.chapter != chapter || !unlocked(chapter)) {
            return;
        }
        int pond = PondTale.pond(chapter);
        // Switches the save to the chapter's pond arrangement; on failure it shows the save error
        // with visit as the retry and opens nothing.
        if (!activity.save.selectArrangement(pond)) {
            activity.showSaveFailure(() -> visit(chapter));
            return;
        }
        activity.activityNavigation.tale(chapter);
        activity.features.myPond(false);
        PondWorldView view = activity.features.worldScreen.world;
        view.selectedFrog = chapter;
        // Deferred to the view's message queue, and skipped if the view has left the window by the
        // time it runs.
        view.post(() -> {
            if (view.isAttachedToWindow()) view.followStoryClue(chapter);
        });
    }

    void help(int chapter) {
        if (activity.savePending || chapter != activity.save.tales.chapter
                || !activity.save.tales.active() || !unlocked(chapter)) return;
        activity.activityNavigation.tale(chapter);
        int helpKind = PondTale.HELP[chapter][activity.save.tales.choices[chapter]];
        // Puzzle help goes straight to the puzzle chooser without switching the pond arrangement.
        if (helpKind == PondTale.PUZZLE) {
            activity.puzzles.choose(chapter);
            return;
        }
        if (!activity.save.selectArrangement(PondTale.pond(chapter))) {
            activity.showSaveFailure(() -> help(chapter));
            return;
        }
        // myPond gets true only for decorate help; the frog is selected and the message matches
        // the help kind.
        activity.features.myPond(helpKind == PondTale.DECORATE);
        PondWorldScreen screen = activity.features.worldScreen;
        screen.world.selectedFrog = chapter;
        screen.frog(chapter);
        screen.message(helpKind == PondTale.DECORATE ? "Arrange a piece, then Save to help with the story."
                : helpKind == PondTale.PET ? "Pet " + ProgressRules.NAMES[chapter] + " and let the moment finish."
                : "Give " + ProgressRules.NAMES[chapter] + " a snack and let the moment finish.");
    }

    /**
     * credit checks the step bit, pond, chapter and help kind and refuses steps already done. The
     * sound plays only once credit succeeds, and savedTale runs only when persist also succeeds.
     */
    void record(int chapter, int source, int pond, int forChapter, int helpKind) {
        if (activity.savePending || chapter != activity.save.tales.chapter
                || !activity.save.tales.credit(source, pond, forChapter, helpKind)) return;
        activity.audio.play("puzzle-place");
        if (activity.persist()) activity.activityNavigation.savedTale(chapter);
    }

    /**
     * Progress advances before saving. If persist succeeds, the unlock sound plays and the memory
     * shows; otherwise persist holds memory as its retry.
     */
    private void finish(int chapter) {
        if (activity.savePending || chapter != activity.save.tales.chapter
                || !activity.save.tales.finish()) return;
        if (activity.persist(() -> memory(chapter))) {
            activity.audio.play("unlock");
            memory(chapter);
        }
    }

    void memory(int chapter) {
        // Only finished chapters, those below the current index, have memories; any other index
        // returns to the book.
        if (chapter < 0 || chapter >= activity.save.tales.chapter) {
            book();
            return;
        }
        LinearLayout page = page("tale-memory", PondTale.TITLES[chapter],
                "A memory with " + ProgressRules.NAMES[chapter], PondTale.pond(chapter));
        int choice = activity.save.tales.choices[chapter];
        page.addView(activity.label("You chose: " + PondTale.CHOICES[chapter][choice], 15, 0xFFDCEBA6));
        // The closing clip depends on chapter and choice, so chapter 2 with option 1 plays
        // "tale-end-2-1".
        page.addView(new StoryPlayer(activity, "tale-end-" + chapter + "-" + choice));
        if (activity.save.tales.chapter == PondTale.COUNT) {
            page.addView(activity.button("Hear the whole pond's ending", true, this::ending));
        } else {
            page.addView(activity.button("Continue the lost song", true, this::book));
        }
        page.addView(activity.button("Back to pond tales", false, this::book));
    }

    void ending() {
        if (activity.save.tales.chapter != PondTale.COUNT) {
            book();
            return;
        }
        // The ending index from the courage count picks both the title and the finale clip, shown
        // on pond 2's background.
        int ending = activity.save.tales.ending();
        LinearLayout page = page("tale-ending", PondTale.END_TITLES[ending],
                "All six friends have a place in the song", 2);
        page.addView(new StoryPlayer(activity, "tale-finale-" + ending));
        page.addView(activity.label("Your choices and all six memories remain in this journal. Keep exploring, arranging your home and collecting echo songs.", 16, 0xFFDCEBA6));
        page.addView(activity.button("New adventures in Pond Post", true, activity.post::mailbox));
        page.addView(activity.button("Play more pond echoes", false, activity.echoes::menu));
        page.addView(activity.button("Back to pond tales", false, this::book));
    }

    private void guide() {
        LinearLayout page = page("tale-guide", "The Lost Pond Song", "Small adventures, at your own pace", 0);
        page.addView(activity.label(activity.narration.text("tale-guide"), 18, 0xFFFFF4D8));
        page.addView(new NarrationControls(activity, "tale-guide"));
        page.addView(activity.button("Back to pond tales", false, this::book));
    }

    /**
     * Returns false for screens outside the tale set so the caller can handle them; the book leads
     * home and other tale screens lead to the book.
     */
    boolean back() {
        if (!activity.screen.startsWith("tale-")) return false;
        if (activity.screen.equals("tale-book")) activity.home();
        else book();
        return true;
    }
}
