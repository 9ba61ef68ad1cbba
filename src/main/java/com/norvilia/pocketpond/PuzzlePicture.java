/*
 * Wraps a jigsaw board with a narrated caption and playback controls, both hidden until complete()
 * is called. Once completed and attached, it owns narration.changed and runs a 100 ms tick. While
 * the window is focused and visible, the tick moves the caption to the sentence the audio position
 * has reached. Arrow buttons step through sentences and seek the audio when this clip is playing
 * or paused. Detaching releases narration.changed and stops this clip.
 */
package com.norvilia.pocketpond;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** One authored narrator sequence kept in sync with a completed jigsaw. */
final class PuzzlePicture extends LinearLayout {
    /**
     * narration.clip is compared with this key to tell whether the current narration belongs to
     * this picture.
     */
    static final String CLIP = "puzzle-complete";
    final MainActivity activity;
    final FrogPuzzleView board;
    final StoryScenes scenes;
    final FrameLayout stage;
    final TextView caption;
    final LinearLayout controls;
    final TextView voice;
    final Button previous, listen, replay, next;
    int sentence;
    boolean completed, captionBelow;
    /**
     * While true, the tick lets the audio position choose the sentence. A manual turn that cannot
     * seek clears it, and a new narration generation sets it again.
     */
    private boolean following = true;
    private boolean attached;
    /**
     * Starts at -1, so the first synchronize for this clip resets to sentence 0 unless the
     * narration's generation is also -1.
     */
    private int generation = -1;
    /**
     * Until this uptime, 350 ms after a seek, synchronize does not move the caption from the audio
     * position.
     */
    private long seekUntil;
    /**
     * One fixed instance, because ownership of narration.changed is checked by identity when
     * autoplaying and when detaching.
     */
    private final Runnable refresh = this::refreshControls;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Reposts itself only while all four conditions hold; once one fails the loop ends
            // until clock() restarts it.
            if (attached && completed && hasWindowFocus() && getWindowVisibility() == View.VISIBLE) { synchronize(); postDelayed(this, 100); }
        }
    };

    PuzzlePicture(MainActivity activity, FrogPuzzleView board) {
        super(activity);
        this.activity = activity;
        this.board = board;
        // The narrator saved in settings selects which timed text scenes loads.
        scenes = new StoryScenes(activity, CLIP, activity.save.narrator);
        setOrientation(VERTICAL);
        stage = new FrameLayout(activity);
        stage.addView(board, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        caption = activity.label("", 16, 0xfffff4d8);
        caption.setGravity(Gravity.START);
        caption.setPadding(activity.dp(12), activity.dp(14), activity.dp(12), activity.dp(12));
        GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xda123436, 0xf5123034}); panel.setCornerRadius(activity.dp(10));
        caption.setBackground(panel);
        // Text changes from synchronize are not read out automatically; turn() announces the new
        // sentence itself.
        caption.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        caption.setVisibility(GONE);
        // By default the caption overlays the bottom of the board; onMeasure may move it below.
        FrameLayout.LayoutParams captionLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        captionLayout.setMargins(activity.dp(8), 0, activity.dp(8), activity.dp(8));
        stage.addView(caption, captionLayout);
        addView(stage);

        controls = new LinearLayout(activity);
        controls.setOrientation(VERTICAL);
        controls.setVisibility(GONE);
        voice = activity.label("", 12, 0xffdceba6);
        controls.addView(voice);
        LinearLayout row = new LinearLayout(activity);
        previous = control("‹", "Previous puzzle caption", () -> turn(-1));
        listen = control("Listen", "Listen to puzzle narration", () -> activity.narration.toggle(CLIP));
        replay = control("Replay", "Replay puzzle narration", () -> activity.narration.play(CLIP));
        next = control("›", "Next puzzle caption", () -> turn(1));
        Button[] buttons = {previous, listen, replay, next};
        for (int index = 0; index < buttons.length; index++) {
            // The two arrows take a fixed 48dp, and Listen and Replay split the rest equally
            // through weight 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    index == 0 || index == buttons.length - 1 ? activity.dp(48) : 0, MATCH_PARENT,
                    index == 1 || index == 2 ? 1 : 0);
            // Gaps of 3dp go between buttons only, not at the outer edges.
            params.setMargins(index == 0 ? 0 : activity.dp(3), 0, index == buttons.length - 1 ? 0 : activity.dp(3),
                    activity.dp(5)); row.addView(buttons[index], params);
        }
        controls.addView(row);
        addView(controls);
        show(0);
    }

    private Button control(String text, String description, Runnable action) {
        Button button = activity.button(text, false, action); button.setTextSize(14);
        button.setPadding(activity.dp(6), activity.dp(8), activity.dp(6), activity.dp(10));
        // Both TextView and View minimum widths are zeroed so the 48dp arrows are not widened by a
        // default minimum.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(activity.dp(48));
        button.setMinimumHeight(activity.dp(48)); button.setContentDescription(description);
        return button;
    }

    void complete() {
        // Runs only once; later calls return.
        if (completed) return;
        // This stops whatever narration is current, not only this clip.
        completed = true; activity.narration.stop(); caption.setVisibility(VISIBLE);
        controls.setVisibility(VISIBLE);
        // board.puzzle.frog indexes ProgressRules.NAMES, so it must be 0 to 5.
        board.setContentDescription(ProgressRules.NAMES[board.puzzle.frog] + " · completed puzzle picture");
        board.setClickable(false); board.requestLayout(); requestLayout();
        // When not attached yet, onAttachedToWindow calls activate instead.
        if (attached) activate();
    }

    /**
     * Once completed, the caption is sized to the tallest of all sentences, so the layout stays
     * put as sentences change.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (completed) {
            int boardSize = MeasureSpec.getSize(widthMeasureSpec);
            // max keeps StaticLayout's width positive on very narrow measures.
            int captionWidth = Math.max(1, boardSize - activity.dp(40));
            int captionHeight = 0;
            for (String line : scenes.text) captionHeight = Math.max(captionHeight, StaticLayout.Builder
                    .obtain(line, 0, line.length(), caption.getPaint(), captionWidth).setIncludePad(true)
                    .build().getHeight());
            captionHeight += caption.getPaddingTop() + caption.getPaddingBottom();
            // With a 1000 px board and a 500 px caption, 500 > 430, so the caption moves below.
            // The stage then becomes 1000 + 500 + 8dp tall, and the caption gets a 1000 px top
            // margin.
            captionBelow = getResources().getConfiguration().fontScale >= 1.5f ||
                    captionHeight > boardSize * .43f;
            caption.setMinHeight(captionBelow ? captionHeight : 0);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) caption.getLayoutParams();
            layout.gravity = captionBelow ? Gravity.TOP : Gravity.BOTTOM;
            layout.topMargin = captionBelow ? boardSize : 0;
            // These layout params change before super.onMeasure, so they apply in this same pass.
            stage.getLayoutParams().height = captionBelow ?
                    boardSize + captionHeight + activity.dp(8) : boardSize;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Clamps to the sentence range; with five sentences, show(7) shows sentence 4. scenes.text
     * must not be empty.
     */
    private void show(int index) { sentence = Math.max(0, Math.min(scenes.text.length - 1, index));
        caption.setText(scenes.text[sentence]); refreshControls(); }
    void turn(int direction) {
        int target = Math.max(0, Math.min(scenes.text.length - 1, sentence + direction));
        boolean mine = activity.narration.clip.equals(CLIP);
        // For this clip while playing or paused, seeks to the target sentence's start time and
        // keeps following only if the seek reports success.
        if (mine && (activity.narration.playing() || activity.narration.state.equals("paused"))) {
            following = activity.narration.seek(scenes.starts[target]);
            seekUntil = SystemClock.uptimeMillis() + 350;
        } else {
            following = false;
            // Otherwise following stops, and a load of this clip still in progress is cancelled.
            if (mine && activity.narration.state.equals("loading")) activity.narration.stop();
        }
        show(target); caption.announceForAccessibility(scenes.text[target]);
    }

    private void refreshControls() {
        // Audio controls are enabled only when narration is on and voice volume is above 0.
        boolean audio = activity.save.narration && activity.save.voiceVolume > 0;
        boolean mine = activity.narration.clip.equals(CLIP);
        String action = mine && activity.narration.playing() ? "Pause" :
                mine && activity.narration.state.equals("paused") ? "Resume" : "Listen";
        listen.setText(action); listen.setContentDescription(action + " puzzle narration");
        listen.setEnabled(audio); replay.setEnabled(audio);
        previous.setEnabled(sentence > 0); next.setEnabled(sentence < scenes.text.length - 1);
        String detail = !audio ? "Read at your own pace" :
                mine && activity.narration.state.equals("unavailable") ? "Recording unavailable · try Listen" :
                        PondNarration.NAMES[activity.save.narrator];
        // For example, "Read at your own pace · 2 / 5" when audio is off on the second of five
        // sentences.
        voice.setText(detail + " · " + (sentence + 1) + " / " + scenes.text.length);
    }

    void synchronize() {
        if (!activity.narration.clip.equals(CLIP)) return;
        // A new narration generation restarts the caption at the first sentence and resumes
        // following.
        if (generation != activity.narration.generation) {
            generation = activity.narration.generation; following = true; seekUntil = 0; show(0);
        }
        if (following && SystemClock.uptimeMillis() >= seekUntil) {
            // StoryTimeline.at maps the current position onto scenes.starts to get a sentence
            // index.
            int current = StoryTimeline.at(scenes.starts, activity.narration.position());
            if (current != sentence) show(current);
        }
    }

    private void activate() {
        // Claims narration.changed so narration updates refresh these controls, then starts the
        // tick.
        activity.narration.changed = refresh; refreshControls(); clock();
        // Autoplay waits one loop pass and is skipped if the view has detached or another owner
        // has taken narration.changed.
        post(() -> { if (attached && completed && activity.narration.changed == refresh)
            activity.narration.autoPlay(CLIP); });
    }

    private void clock() {
        // Removing first keeps at most one tick queued.
        removeCallbacks(tick);
        if (attached && completed && hasWindowFocus() && getWindowVisibility() == View.VISIBLE) post(tick);
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true;
        if (completed) activate(); }
    @Override protected void onDetachedFromWindow() { attached = false; removeCallbacks(tick);
        // Releases the hook only if this view still holds it, and stops narration only when it is
        // this clip.
        if (activity.narration.changed == refresh) { activity.narration.changed = null;
            if (activity.narration.clip.equals(CLIP)) activity.narration.stop(); }
        super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); clock(); }
    @Override protected void onWindowVisibilityChanged(int visibility) {
        // Starts or stops the tick loop to match the new visibility.
        super.onWindowVisibilityChanged(visibility); if (tick != null) clock(); }
}
