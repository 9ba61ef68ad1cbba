/*
 * Builds the Pond Post screens: the mailbox with pond tabs and friend cards, each friend's list of
 * three letters, a single letter with its mission checklist, the reply memory, the album of
 * keepsakes and gatherings, and a guide. Letter slots are numbered friend * 3 + local letter, and
 * each pond holds two friends, so there are 18 slots across six friends and three ponds. Screens
 * that read saved progress first flush a pending save through activity.persist, passing themselves
 * as the retry. Actions that change progress do nothing while a save is pending and persist before
 * redrawing. back() switches on the "post-" screen ids that page() passes to the activity, and
 * viewedFriend and mailboxPond tell it and mailbox() where to return.
 */
package com.norvilia.pocketpond;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Illustrated quest letters and permanent memories. */
final class PondPostScreen {
    final MainActivity activity;
    /**
     * Friend index of the last friend, letter or memory screen shown; back() from a letter or
     * memory returns to this friend's list. It starts at 0.
     */
    int viewedFriend;
    /**
     * Selected pond tab on the mailbox. -1 means none has been chosen yet, so mailbox() derives
     * one from progress on first open. friend() and letter() overwrite it, so the mailbox reopens
     * on the pond last visited.
     */
    int mailboxPond = -1;

    PondPostScreen(MainActivity activity) { this.activity = activity; }

    /**
     * Shared page frame: the pond index (0 to 2) picks the background, menu music starts, and the
     * title and subtitle sit above a 12-unit gap that every Pond Post screen reuses.
     */
    private LinearLayout page(String screen, String title, String subtitle, int pond) {
        LinearLayout root = activity.page(screen, PondHabitat.BACKGROUNDS[pond]);
        activity.audio.music("menu");
        root.addView(activity.title(title, 30));
        root.addView(activity.label(subtitle, 16, 0xffdceba6));
        activity.space(root, 12);
        return root;
    }

    /**
     * A slot is open only when its index is valid, its friend's firefly threshold is met by
     * lifetime totalFlies, and its pond is unlocked. Callers that check a friend rather than a
     * letter pass that friend's first slot.
     */
    boolean unlocked(int index) {
        return PondPost.valid(index) && ProgressRules.unlocked(PondPost.frog(index), activity.save.totalFlies)
                && activity.save.pondUnlocked(PondPost.pond(index));
    }

    /**
     * The illustration key is "story-" plus the friend's lower-cased name. step selects the frame,
     * and the height is fitted to 190dp.
     */
    private void picture(LinearLayout root, int friend, int step) {
        FeatureIllustration image = new FeatureIllustration(activity, activity.save, activity.expansionArt,
                "story-" + ProgressRules.NAMES[friend].toLowerCase(Locale.ROOT), step, false, false);
        image.fitHeight(activity.dp(190));
        image.setContentDescription("A letter from " + ProgressRules.NAMES[friend]);
        root.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    void mailbox() {
        // Leaving for the mailbox drops any letter that navigation was tracking.
        activity.activityNavigation.clear();
        // If an earlier save is still pending, it is retried with this method as the continuation.
        // When persist reports failure, drawing stops here instead of showing stale progress.
        if (activity.savePending && !activity.persist(this::mailbox)) { return; }
        PondPostProgress progress = activity.save.post;
        LinearLayout root = page("post-mailbox", "Pond Post",
                progress.count() + " / 18 letters answered · six friendships to grow", 0);
        root.addView(activity.label("Little requests from your friends. Follow their paths, help in your own time, and keep the letters they send back.",
                18, 0xfffff4d8));
        // A pinned letter gets a shortcut at the top, labelled by whether its steps are complete.
        if (progress.active >= 0) {
            int active = progress.active;
            root.addView(activity.button((progress.ready(active) ? "Ready to reply · " : "Pinned letter · ")
                    + PondPost.TITLES[active], true, () -> letter(active)));
        }
        // Pond choice on first open: the pinned letter's pond, otherwise the pond of the first
        // started but unfinished letter, otherwise pond 0. For example, with nothing pinned and
        // only slot 7 started, the tab opens on PondPost.pond(7).
        if (mailboxPond < 0) {
            mailboxPond = progress.active >= 0 ? PondPost.pond(progress.active) : 0;
            if (progress.active < 0) {
                for (int index = 0; index < PondPost.COUNT; index++) {
                    if (progress.started(index) && !progress.done(index)) { mailboxPond = PondPost.pond(index); break; }
                }
            }
        }
        LinearLayout navigation = new LinearLayout(activity);
        LinearLayout cards = new LinearLayout(activity);
        cards.setOrientation(LinearLayout.VERTICAL);
        // Large font scales (1.5 and above) stack the tabs vertically at full width so the labels
        // are not squeezed.
        boolean stacked = activity.getResources().getConfiguration().fontScale >= 1.5f;
        navigation.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        Button[] ponds = new Button[3];
        String[] names = {"Morning", "Sunset", "Moonlit"};
        // Redraws the selection state of all three tabs and rebuilds the cards for mailboxPond
        // only. Pond p shows friends 2p and 2p+1, so pond 1 lists friends 2 and 3.
        Runnable refresh = () -> {
            for (int pond = 0; pond < 3; pond++) {
                ponds[pond].setSelected(pond == mailboxPond);
                activity.buttonAppearance(ponds[pond], pond == mailboxPond);
                ponds[pond].setContentDescription(PondHabitat.NAMES[pond] + " letters"
                        + (pond == mailboxPond ? ", selected" : ""));
            }
            cards.removeAllViews();
            cards.addView(activity.label(PondHabitat.NAMES[mailboxPond] + " · "
                    + progress.pondCount(mailboxPond) + " / 6 replies", 15, 0xffdceba6));
            for (int friend = mailboxPond * 2; friend < mailboxPond * 2 + 2; friend++) {
                friendCard(cards, friend);
            }
        };
        for (int pond = 0; pond < 3; pond++) {
            // Copied into a final local because the click lambda cannot capture the loop variable.
            int choice = pond;
            ponds[pond] = activity.button(names[pond], pond == mailboxPond,
                    () -> { mailboxPond = choice; refresh.run(); });
            ponds[pond].setTextSize(14);
            // Both the TextView and the View minimum widths are cleared so three weighted tabs can
            // shrink on narrow screens.
            ponds[pond].setMinWidth(0);
            ponds[pond].setMinimumWidth(0);
            ponds[pond].setPadding(activity.dp(5), activity.dp(8), activity.dp(5), activity.dp(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    stacked ? MATCH_PARENT : 0, WRAP_CONTENT, stacked ? 0 : 1);
            // A right gap separates tabs in a row. The last tab and stacked tabs get none.
            params.setMargins(0, activity.dp(6), stacked || pond == 2 ? 0 : activity.dp(6), activity.dp(6));
            navigation.addView(ponds[pond], params);
        }
        root.addView(navigation);
        root.addView(cards);
        // Runs only after the loop has filled ponds[], because refresh dereferences each tab.
        refresh.run();
        root.addView(activity.button("Keepsakes & gatherings", false, this::album));
        root.addView(activity.button("How Pond Post works", false, this::guide));
        root.addView(activity.button("Back home", false, activity::home));
    }

    /**
     * Draws one friend's card. The whole friend is treated as locked or unlocked by their first
     * letter. nextLetter picks the letter to offer, and a negative result on an unlocked friend
     * means all three are answered.
     */
    private void friendCard(LinearLayout root, int friend) {
        PondPostProgress progress = activity.save.post;
        int answered = progress.friendCount(friend);
        int slot = progress.nextLetter(friend);
        boolean unlocked = unlocked(friend * 3);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(10));
        card.setBackground(activity.shape(0xf01b4140, 22));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = activity.dp(14);
        root.addView(card, params);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        MainActivity.FrogPortrait frog = activity.new FrogPortrait(
                ProgressRules.NAMES[friend].toLowerCase(Locale.ROOT), 0, 72);
        // Locked friends are dimmed, and the portrait is hidden from accessibility because the
        // name title follows it.
        frog.setAlpha(unlocked ? 1f : 0.45f);
        frog.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(frog, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(72)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(activity.dp(8), 0, 0, 0);
        text.addView(activity.title(ProgressRules.NAMES[friend], 24));
        text.addView(activity.label(answered + " / 3 letters", 14, 0xffdceba6));
        top.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(top);
        progress(card, answered, 3);
        // Three cases: an open letter to act on, every letter answered (keepsake message), or a
        // locked friend with the firefly goal and a link to adventure goals.
        if (unlocked && slot >= 0) {
            card.addView(activity.label(letterStatus(slot), 14, 0xffdceba6));
            card.addView(activity.title(PondPost.TITLES[slot], 21));
            // The button label follows the letter's state: ready to send, started, or new.
            card.addView(activity.button(progress.ready(slot) ? "Send a reply"
                    : progress.started(slot) ? "Continue letter" : "Open letter", true, () -> letter(slot)));
        } else if (unlocked) {
            card.addView(activity.label("Your friendship keepsake is waiting in the album.", 15, 0xffdceba6));
        } else {
            card.addView(activity.label("Meet this friend at " + ProgressRules.UNLOCKS[friend]
                    + " lifetime fireflies and open their pond.", 15, 0xfffff4d8));
            card.addView(activity.button("See adventure goals", false, activity.features::journey));
        }
        if (unlocked) {
            card.addView(activity.button("Letters from " + ProgressRules.NAMES[friend], false, () -> friend(friend)));
        }
    }

    /**
     * Checks in this order: ready beats not started, which beats the in-progress count. Progress
     * counts set bits, so steps of 5 (binary 101) against a required mask with four bits set reads
     * "2 / 4 steps saved".
     */
    private String letterStatus(int slot) {
        PondPostProgress progress = activity.save.post;
        if (progress.ready(slot)) { return "Ready to reply"; }
        if (!progress.started(slot)) { return "New letter · " + PondPost.ROUTES[slot].length + " places to explore"; }
        return (progress.tracking(slot) ? "Pinned" : "Paused") + " · "
                + Integer.bitCount(progress.steps[slot]) + " / " + Integer.bitCount(PondPost.required(slot)) + " steps saved";
    }

    /**
     * Thin horizontal bar of count out of goal. It is hidden from accessibility because each
     * caller places a text label with the same numbers beside it.
     */
    private void progress(LinearLayout root, int count, int goal) {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(goal);
        bar.setProgress(count);
        bar.setProgressTintList(ColorStateList.valueOf(0xffdceba6));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x554f7770));
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(6));
        params.setMargins(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(10));
        root.addView(bar, params);
    }

    void friend(int friend) {
        // An index outside the six friends falls back to the mailbox.
        if (friend < 0 || friend >= 6) { mailbox(); return; }
        viewedFriend = friend;
        // Two friends share each pond, so friend 5 selects pond 2. The tab is set before any early
        // return so a retried render keeps it.
        mailboxPond = friend / 2;
        if (activity.savePending && !activity.persist(() -> friend(friend))) { return; }
        LinearLayout root = page("post-friend", "Letters from " + ProgressRules.NAMES[friend],
                "Three small adventures, one lasting friendship", mailboxPond);
        picture(root, friend, 0);
        for (int local = 0; local < 3; local++) {
            int slot = friend * 3 + local;
            boolean mine = activity.save.post.done(slot);
            // A letter is actionable only when its friend and pond are unlocked and progress
            // allows it. The disabled label below implies earlier letters must be answered first.
            boolean available = unlocked(slot) && activity.save.post.available(slot);
            root.addView(activity.title((local + 1) + ". " + PondPost.TITLES[slot], 23));
            root.addView(activity.label(mine ? "Reply kept in your album"
                    : PondPost.ROUTES[slot].length + " places to visit · " + PondPost.reward(slot)
                    + " fireflies on completion", 15, 0xffdceba6));
            if (available && !mine) {
                root.addView(activity.label(letterStatus(slot), 14, 0xffdceba6));
            }
            // Answered letters reopen their reply. Otherwise the label reflects whether the letter
            // has been started or is still blocked.
            Button button = activity.button(mine ? "Read the reply" : available
                    ? (activity.save.post.started(slot) ? "Continue this letter" : "Open this letter")
                    : "Answer the earlier letter first", available, () -> {
                if (mine) { memory(slot); } else { letter(slot); }
            });
            // Keeps blocked letters visible but untappable.
            button.setEnabled(mine || available);
            root.addView(button);
        }
        root.addView(activity.button("Back to Pond Post", false, this::mailbox));
    }

    /**
     * A letter already started reopens straight into its missions instead of replaying the opening
     * story.
     */
    void letter(int slot) { letter(slot, activity.save.post.started(slot)); }

    /** Opens the selected letter, optionally straight into its live missions. */
    void letter(int slot, boolean missions) {
        // Opening a letter by hand clears any navigation target. visit() and help() set it again
        // when used.
        activity.activityNavigation.clear();
        // Locked or unavailable slots fall back to the mailbox, and answered ones show their
        // memory instead.
        if (!unlocked(slot) || !activity.save.post.available(slot)) { mailbox(); return; }
        if (activity.save.post.done(slot)) { memory(slot); return; }
        if (activity.savePending && !activity.persist(() -> letter(slot, missions))) { return; }
        viewedFriend = PondPost.frog(slot);
        mailboxPond = PondPost.pond(slot);
        PondPostProgress progress = activity.save.post;
        LinearLayout root = page("post-letter", PondPost.TITLES[slot],
                "From " + ProgressRules.NAMES[viewedFriend] + " · letter " + ((slot % 3) + 1) + " of 3",
                PondPost.pond(slot));
        // The opening story plays for new letters or when explicitly rereading, and is skipped
        // when jumping straight to missions.
        if (!missions || !progress.started(slot)) {
            root.addView(new StoryPlayer(activity, "post-open-" + slot));
        }
        if (!progress.tracking(slot)) {
            root.addView(activity.button(progress.started(slot) ? "Pin this letter again" : "Accept & pin this letter",
                    true, () -> {
                // Pinning is ignored during a pending save. The screen redraws in mission mode
                // only after pin reports a change and the save succeeds. On failure persist is
                // handed the same redraw to retry.
                if (!activity.savePending && progress.pin(slot) && activity.persist(() -> letter(slot, true))) {
                    letter(slot, true);
                }
            }));
        }
        if (progress.started(slot)) {
            JourneyChecklist missionList = new JourneyChecklist(activity, root,
                    Integer.bitCount(progress.steps[slot]), Integer.bitCount(PondPost.required(slot)));
            if (progress.ready(slot)) {
                root.addView(activity.button("Send your reply · " + PondPost.reward(slot) + " fireflies",
                        true, () -> finish(slot)));
            }
            // nextStop indexes into this letter's route. A negative value means no stop is left to
            // visit, so no visit action is added.
            int nextStop = progress.nextStop(slot);
            if (nextStop >= 0) {
                int pond = PondPost.pond(slot);
                int landmark = PondPost.ROUTES[slot][nextStop];
                missionList.action("Visit " + PondWorldView.LANDMARK_NAMES[pond][landmark],
                        progress.tracking(slot), () -> visit(slot));
            }
            // Bit value 8 in steps marks the helper task as done. Route stops use bit 1 << index,
            // so stop 0 is 1 and stop 2 is 4.
            if ((progress.steps[slot] & 8) == 0) {
                missionList.action(PondPost.task(slot), progress.tracking(slot), () -> help(slot));
            }
            // Visited stops are ticked. Stops after the next one are listed as plain text, since
            // only the next stop gets an action.
            for (int index = 0; index < PondPost.ROUTES[slot].length; index++) {
                int pond = PondPost.pond(slot);
                int landmark = PondPost.ROUTES[slot][index];
                String name = PondWorldView.LANDMARK_NAMES[pond][landmark];
                if ((progress.steps[slot] & 1 << index) != 0) { missionList.done(name); }
                else if (index > nextStop) {
                    root.addView(activity.label("Then visit " + name, 15, 0xffdceba6));
                }
            }
            if ((progress.steps[slot] & 8) != 0) { missionList.done(PondPost.task(slot)); }
            root.addView(activity.label(progress.tracking(slot)
                    ? "Explore the places in order. You can help your friend at any time."
                    : "This letter is paused. Pin it again to keep exploring.", 14, 0xffdceba6));
            // The reply button is still shown while not ready, disabled, so the reward stays
            // visible.
            if (!progress.ready(slot)) {
                Button locked = activity.button("Send your reply · " + PondPost.reward(slot)
                        + " fireflies", false, () -> finish(slot));
                locked.setEnabled(false);
                root.addView(locked);
            }
            // Pausing follows the same guard-save-redraw order as pinning.
            if (progress.tracking(slot)) {
                root.addView(activity.button("Pause this letter", false, () -> {
                    if (!activity.savePending && progress.pause(slot)
                            && activity.persist(() -> letter(slot, true))) {
                        letter(slot, true);
                    }
                }));
            }
        }
        // Only in mission mode is there a link back to the story view.
        if (missions && progress.started(slot)) {
            root.addView(activity.button("Read the letter again", false, () -> letter(slot, false)));
        }
        root.addView(activity.button("Back to these letters", false, () -> friend(PondPost.frog(slot))));
        root.addView(activity.button("Back to Pond Post", false, this::mailbox));
    }

    /**
     * Travels to the letter's next stop. It needs no pending save, an unlocked and pinned letter,
     * and a stop still left.
     */
    void visit(int slot) {
        if (activity.savePending || !unlocked(slot) || !activity.save.post.tracking(slot)
                || activity.save.post.nextStop(slot) < 0) { return; }
        // The pond's arrangement must be selected before the world opens. If that save fails, the
        // visit is offered as a retry.
        if (!activity.save.selectArrangement(PondPost.pond(slot))) { activity.showSaveFailure(() -> visit(slot)); return; }
        activity.activityNavigation.letter(slot);
        activity.features.myPond(false);
        PondWorldView world = activity.features.worldScreen.world;
        world.selectedFrog = PondPost.frog(slot);
        // The clue is followed on a later frame, and only if the world view is still attached by
        // then.
        world.post(() -> { if (world.isAttachedToWindow()) { world.followPostClue(slot); } });
    }

    /**
     * Routes the letter's helper task to the matching activity: a friend puzzle, a pond echo, or
     * the home pond for the remaining kinds.
     */
    void help(int slot) {
        if (activity.savePending || !unlocked(slot) || !activity.save.post.tracking(slot)) { return; }
        activity.activityNavigation.letter(slot);
        int kind = PondPost.HELP[slot];
        int friend = PondPost.frog(slot);
        if (kind == PondPost.PUZZLE) {
            // Puzzle difficulty comes from the friend index mod 3, so friend 4 plays difficulty 1.
            // If that level is not open yet, the friend's puzzle chooser is shown instead.
            int difficulty = friend % 3;
            int level = PondPost.level(slot);
            if (FrogPuzzle.open(friend, difficulty, level,
                    activity.save.totalFlies, activity.save.puzzleMedals[friend])) {
                activity.puzzles.start(friend, difficulty, level);
            } else {
                activity.puzzles.choose(friend);
            }
            return;
        }
        if (kind == PondPost.ECHO) {
            int pond = PondPost.pond(slot);
            int level = PondPost.level(slot);
            // If that echo level is closed, the echo menu opens instead.
            if (activity.save.tales.echoOpen(pond, level)) {
                activity.echoes.start(pond, level, false);
            } else {
                activity.echoes.menu();
            }
            return;
        }
        if (activity.save.selectArrangement(PondPost.pond(slot))) {
            // Decorate tasks open the pond in decorating mode. Other tasks focus the friend and
            // show the task with a reminder.
            activity.features.myPond(kind == PondPost.DECORATE);
            activity.features.worldScreen.frog(friend);
            activity.features.worldScreen.message(PondPost.task(slot) + ". Your letter stays a tap away below.");
        } else {
            activity.showSaveFailure(() -> help(slot));
        }
    }

    /**
     * Progress decides whether this pond, frog and landmark count as the letter's next stop. Only
     * a reported change is saved.
     */
    void arrival(int slot, int pond, int frog, int landmark) {
        if (!activity.savePending && activity.save.post.arrival(slot, pond, frog, landmark)) { savedStep(); }
    }

    void care(int slot, int pond, int frog, int activityIndex) {
        // Maps the care activity to help bits: 1 gives 1, 3 gives 2, 2 gives 6 (bits 2 and 4
        // together), and anything else 0, which sets no bits.
        int mask = activityIndex == 1 ? 1 : activityIndex == 3 ? 2 : activityIndex == 2 ? 6 : 0;
        if (!activity.savePending && activity.save.post.help(slot, pond, frog, mask, 0, 0)) { savedStep(); }
    }

    /**
     * The sound and the navigation update happen only after the step is saved, and navigation is
     * pointed at whichever letter is now active.
     */
    private void savedStep() {
        if (activity.persist()) {
            activity.audio.play("puzzle-place");
            activity.activityNavigation.savedLetter(activity.save.post.active);
        }
    }

    /** Claims the reward and saves it before showing the memory. */
    void finish(int slot) {
        // claim returns the letter's reward, or 0 when nothing was claimed, and then no fireflies
        // are added.
        if (activity.savePending || !unlocked(slot)) { return; }
        int reward = activity.save.post.claim(slot);
        if (reward == 0) { return; }
        // A saturating add keeps the lifetime total from overflowing at the integer limit.
        activity.save.totalFlies = FeatureProgress.saturatingAdd(activity.save.totalFlies, reward);
        // The memory is shown only after the reward is saved. If saving fails, it is passed as the
        // retry.
        if (activity.persist(() -> memory(slot))) { activity.audio.play("unlock"); memory(slot); }
    }

    void memory(int slot) {
        if (activity.savePending && !activity.persist(() -> memory(slot))) { return; }
        // Unanswered letters have no memory and send the player back to the mailbox.
        if (!activity.save.post.done(slot)) { mailbox(); return; }
        viewedFriend = PondPost.frog(slot);
        LinearLayout root = page("post-memory", PondPost.TITLES[slot],
                "A reply to keep · " + PondPost.reward(slot) + " fireflies already received", PondPost.pond(slot));
        root.addView(new StoryPlayer(activity, "post-reply-" + slot));
        // Local letter 2 is each friend's last letter and carries the friendship keepsake.
        int local = slot % 3;
        if (local == 2) {
            root.addView(activity.label("Friendship keepsake: " + PondPost.MEMENTOS[viewedFriend],
                    18, 0xffdceba6));
        }
        // Completing all six letters of a pond offers its gathering. That takes precedence over
        // the next-letter button, which otherwise appears for local letters 0 and 1.
        if (activity.save.post.pondCount(PondPost.pond(slot)) == 6) {
            root.addView(activity.button("Your pond gathering", true, () -> gathering(PondPost.pond(slot))));
        } else if (local < 2) {
            root.addView(activity.button("Open the next letter", true, () -> letter(slot + 1)));
        }
        root.addView(activity.button("Keepsakes & gatherings", false, this::album));
        root.addView(activity.button("Back to Pond Post", false, this::mailbox));
    }

    void album() {
        if (activity.savePending && !activity.persist(this::album)) { return; }
        LinearLayout root = page("post-album", "A little life together",
                activity.save.post.count() + " letters kept · memories stay yours", 0);
        // Each friend's keepsake is their third letter, slot friend * 3 + 2, so friend 4's is slot
        // 14.
        for (int friend = 0; friend < 6; friend++) {
            int answered = activity.save.post.friendCount(friend);
            int keepsake = friend * 3 + 2;
            boolean kept = activity.save.post.done(keepsake);
            root.addView(activity.title(PondPost.MEMENTOS[friend], 23));
            root.addView(activity.label(ProgressRules.NAMES[friend] + " · " + answered
                    + " / 3 replies" + (kept ? " · Kept" : ""), 15, 0xffdceba6));
            progress(root, answered, 3);
            if (kept) {
                root.addView(activity.button("Read " + ProgressRules.NAMES[friend] + "'s keepsake",
                        false, () -> memory(keepsake)));
            } else {
                friendShortcut(root, friend);
            }
        }
        for (int pond = 0; pond < 3; pond++) {
            int count = activity.save.post.pondCount(pond);
            root.addView(activity.title(PondPost.GATHERING_TITLES[pond], 23));
            root.addView(activity.label(PondHabitat.NAMES[pond] + " · " + count + " / 6 letters", 15, 0xffdceba6));
            progress(root, count, 6);
            if (count == 6) {
                int chosen = pond;
                root.addView(activity.button("Open this gathering", false, () -> gathering(chosen)));
            } else {
                root.addView(activity.label("Answer both friends' letters to bring everyone home.",
                        15, 0xfffff4d8));
                // Picks a friend to link for an unfinished pond. The pond's first friend is used
                // unless they have no letter left, then the second. A pinned letter in this pond
                // overrides both. For example, in pond 1 with friend 2 finished, friend 3 is
                // linked.
                int waiting = pond * 2;
                if (activity.save.post.nextLetter(waiting) < 0) { waiting++; }
                if (activity.save.post.active >= 0
                        && PondPost.pond(activity.save.post.active) == pond) {
                    waiting = PondPost.frog(activity.save.post.active);
                }
                friendShortcut(root, waiting);
            }
        }
        root.addView(activity.button("Back to Pond Post", false, this::mailbox));
    }

    /**
     * Links to the friend's next letter when it is unlocked. Otherwise it points to adventure
     * goals, which also covers friends with no letter left.
     */
    private void friendShortcut(LinearLayout root, int friend) {
        int slot = activity.save.post.nextLetter(friend);
        if (slot >= 0 && unlocked(slot)) {
            root.addView(activity.button("Continue " + ProgressRules.NAMES[friend] + "'s letters",
                    false, () -> letter(slot)));
        } else {
            root.addView(activity.button("Meet " + ProgressRules.NAMES[friend]
                    + " · adventure goals", false, activity.features::journey));
        }
    }

    void gathering(int pond) {
        // A pond index outside 0 to 2, or a pond with fewer than six replies, returns to the
        // album.
        if (pond < 0 || pond > 2 || activity.save.post.pondCount(pond) != 6) { album(); return; }
        LinearLayout root = page("post-gathering", PondPost.GATHERING_TITLES[pond],
                "A gathering in " + PondHabitat.NAMES[pond], pond);
        root.addView(new StoryPlayer(activity, "post-gathering-" + pond));
        root.addView(activity.button("Gather friends at home", true, () -> {
            // The pond's arrangement is saved before leaving. A failed save offers this gathering
            // screen again as the retry.
            if (activity.savePending) { return; }
            if (!activity.save.selectArrangement(pond)) { activity.showSaveFailure(() -> gathering(pond)); return; }
            activity.activityNavigation.clear();
            activity.features.myPond(false);
            PondWorldView home = activity.features.worldScreen.world;
            // Friends gather on a later frame, and only if the home view is still attached.
            home.post(() -> { if (home.isAttachedToWindow()) { home.gatherFriends(); } });
        }));
        root.addView(activity.button("Back to your album", false, this::album));
    }

    private void guide() {
        LinearLayout root = page("post-guide", "Letters from your pond",
                "No deadlines, no lost progress", 0);
        // The guide text comes from narration, with controls bound to the same "post-guide" key.
        root.addView(activity.label(activity.narration.text("post-guide"), 18, 0xfffff4d8));
        root.addView(new NarrationControls(activity, "post-guide"));
        root.addView(activity.button("Back to Pond Post", false, this::mailbox));
    }

    /** Handles Back but leaves unrelated screens to the caller. */
    boolean back() {
        // Screens outside Pond Post return false so the caller handles Back.
        if (!activity.screen.startsWith("post-")) { return false; }
        // Letters and memories go up to the friend's list, gatherings to the album, and the
        // mailbox to home. The friend list, album and guide fall to the default and go to the
        // mailbox.
        switch (activity.screen) {
            case "post-letter":
            case "post-memory":
                friend(viewedFriend);
                break;
            case "post-gathering":
                album();
                break;
            case "post-mailbox":
                activity.home();
                break;
            default:
                mailbox();
                break;
        }
        return true;
    }
}
