/*
 * A vertical control block that binds one narration clip id to Listen and Replay buttons and a
 * status caption. Optional previous and next buttons can join the same controls. With navigation
 * buttons, the layout is one row of four or two stacked pairs. Otherwise it is one pair or two
 * full-width buttons. A refresh runnable recomputes labels, enabled state, visibility and caption
 * from a.narration and a.save. While attached, the view installs refresh as the narration change
 * callback and requests autoplay. On detach it removes the callback and stops its own clip.
 */
package com.norvilia.pocketpond;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NarrationControls extends LinearLayout {
  NarrationControls(MainActivity a, String id) { this(a, id, false); }

  NarrationControls(MainActivity a, String id, boolean pairReplay) { this(a, id, pairReplay, null, null); }

  /**
   * Passing both buttons selects the navigation layout, which takes priority over pairReplay.
   */
  NarrationControls(MainActivity a, String id, Button previous, Button next) {
    this(a, id, true, previous, next);
  }

  private NarrationControls(MainActivity a, String id, boolean pairReplay, Button previous,
      Button next) {
    super(a);
    setOrientation(VERTICAL);
    TextView caption = a.label("", 13, 0xFFDCEBA6);
    addView(caption);
    Button listen = a.button("Listen", false, () -> a.narration.toggle(id));
    Button replay = a.button("Replay narration", false, () -> a.narration.play(id));
    boolean navigation = previous != null && next != null;
    if (navigation) {
      /** Large font scales stack the buttons in two rows. */
      boolean stack = a.getResources().getConfiguration().fontScale >= 1.5f;
      /** Keep glyph-bearing controls visually compact while preserving 48dp touch targets. */
      for (Button b : new Button[] {previous, listen, replay, next}) {
        // Shrinks text and padding and drops the minimum width, while the 48dp minimum height
        // keeps the touch target.
        b.setTextSize(14);
        b.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(10));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(a.dp(48));
        b.setMinimumHeight(a.dp(48));
      }
      if (stack) {
        pair(a, previous, next);
        pair(a, listen, replay);
      } else {
        // The single row replaces the caller's button text with arrows; the stacked layout keeps
        // the original text.
        previous.setText("‹");
        next.setText("›");
        LinearLayout row = new LinearLayout(a);
        for (int i = 0; i < 4; i++) {
          Button b = new Button[] {previous, listen, replay, next}[i];
          // The arrow buttons get a fixed 48dp width and no weight. Listen and Replay split the
          // remaining width evenly.
          LayoutParams p = new LayoutParams(i == 0 || i == 3 ? a.dp(48) : 0,
              ViewGroup.LayoutParams.MATCH_PARENT, i == 1 || i == 2 ? 1 : 0);
          // Outer edges get no horizontal margin, so the row lines up with its siblings.
          p.setMargins(i == 0 ? 0 : a.dp(3), a.dp(5), i == 3 ? 0 : a.dp(3), a.dp(5));
          row.addView(b, p);
        }
        addView(row);
      }
    } else if (pairReplay) pair(a, listen, replay);
    else {
      addView(listen);
      addView(replay);
    }
    Runnable refresh = () -> {
      boolean current = a.narration.clip.equals(id), playing = current && a.narration.playing();
      String action = playing ? "Pause narration"
          : current && a.narration.state.equals("paused") ? "Continue narration" : "Listen";
      // With navigation the visible labels are shortened, while the content description keeps the
      // full phrase for screen readers.
      String shortAction = navigation
          ? (playing ? "Pause" : action.startsWith("Continue") ? "Resume" : "Listen") : action;
      listen.setText(shortAction);
      listen.setContentDescription(action);
      if (navigation) {
        replay.setText("Replay");
        replay.setContentDescription("Replay narration");
      }
      // Both buttons are disabled when narration is off or voice volume is zero, and the caption
      // explains which case applies.
      listen.setEnabled(a.save.narration && a.save.voiceVolume > 0);
      replay.setEnabled(a.save.narration && a.save.voiceVolume > 0);
      /** Replay shows beside navigation, or once the current clip has left the idle state. */
      replay.setVisibility(navigation || (current && !a.narration.state.equals("idle"))
          ? View.VISIBLE : View.GONE);
      // The caption checks in priority order: the narration setting, the muted volume, then this
      // clip's loading or unavailable state, and otherwise the narrator name.
      caption.setText(
          !a.save.narration ? "Narration is off in Settings"
              : a.save.voiceVolume == 0 ? "Voice volume is muted in Settings"
              : current && a.narration.state.equals("loading") ? "Opening your story…"
              : current && a.narration.state.equals("unavailable")
              ? "This recording could not play. Tap Listen to try again."
              : PondNarration.NAMES[a.save.narrator] + " · available offline");
    };
    addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {
        // Only one change callback exists, so the most recently attached control owns it and
        // replaces any earlier one.
        a.narration.changed = refresh;
        refresh.run();
        // Autoplay is posted to run after attachment finishes. It is skipped if the view has
        // detached or another control has taken the callback in the meantime.
        post(() -> {
          if (isAttachedToWindow() && a.narration.changed == refresh) a.narration.autoPlay(id);
        });
      }

      @Override public void onViewDetachedFromWindow(View v) {
        // Only the current owner clears the callback and stops playback, so detaching a replaced
        // control leaves the newer one working.
        if (a.narration.changed == refresh) {
          a.narration.changed = null;
          if (a.narration.clip.equals(id)) a.narration.stop();
        }
      }
    });
    // Refreshes once at construction so the labels are correct before the view is attached.
    refresh.run();
  }

  private void pair(MainActivity a, Button first, Button second) {
    LinearLayout row = new LinearLayout(a);
    // Equal weights split the row in half, with 5dp on each side of the center gap.
    LayoutParams f = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    f.setMargins(0, a.dp(5), a.dp(5), a.dp(5));
    row.addView(first, f);
    LayoutParams s = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    s.setMargins(a.dp(5), a.dp(5), 0, a.dp(5));
    row.addView(second, s);
    addView(row);
  }
}
