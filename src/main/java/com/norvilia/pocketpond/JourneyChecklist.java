/*
 * Builds a step checklist inside a panel the caller supplies. The constructor writes a heading, a
 * label with the saved count and a thin progress bar. Callers then append finished steps with done
 * and pending steps with action, in display order. The highlighted flag carries over between
 * action calls, so only the first actionable button is emphasized.
 */
package com.norvilia.pocketpond;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class JourneyChecklist {
  final MainActivity a;
  final LinearLayout box;
  private boolean highlighted;

  JourneyChecklist(MainActivity activity, LinearLayout panel, int complete, int total) {
    a = activity;
    box = panel;
    // The heading changes only when complete equals total; for example, 3 of 5 shows "Your next
    // steps".
    panel.addView(a.title(complete == total ? "Ready to continue" : "Your next steps", 23));
    panel.addView(a.label(complete + " / " + total + " steps saved", 14, 0xFFDCEBA6));
    ProgressBar progress =
        new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(total);
    progress.setProgress(complete);
    progress.setProgressTintList(ColorStateList.valueOf(0xFFDCEBA6));
    progress.setProgressBackgroundTintList(
        ColorStateList.valueOf(0x554F7770));
    // The bar is hidden from accessibility because the label above already gives the same count in
    // words.
    progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(6));
    params.setMargins(a.dp(4), a.dp(10), a.dp(4), a.dp(10));
    panel.addView(progress, params);
  }

  /** Adds a step button; only the first enabled step is highlighted. */
  void action(String label, boolean actionable, Runnable run) {
    Button button = a.button(label, actionable && !highlighted, run);
    button.setEnabled(actionable);
    box.addView(button);
    // Disabled steps never take the highlight, so a later enabled step can still get it.
    if (actionable) highlighted = true;
  }

  void done(String label) {
    TextView text = a.label("✓ " + label, 15, 0xFFDCEBA6);
    text.setPadding(a.dp(6), a.dp(7), a.dp(6), a.dp(7));
    text.setContentDescription("Completed: " + label);
    box.addView(text);
  }
}
