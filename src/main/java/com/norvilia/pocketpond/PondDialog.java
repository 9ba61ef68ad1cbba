/*
 * Builds a styled pop-up dialog made of a heading, a scrolling content column and a stacked column
 * of action buttons, all inside one AlertDialog. The constructor creates the whole view tree and
 * the dialog. The builder-style methods return this so a caller can chain message, content and
 * action calls to fill the columns, and then call show(). show() displays the dialog first and
 * only then styles and sizes its window, skipping that styling when no window is available.
 */
package com.norvilia.pocketpond;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PondDialog {
    private final MainActivity activity;
    private final AlertDialog dialog;
    private final LinearLayout content;
    private final LinearLayout actions;
    private TextView message;

    PondDialog(MainActivity activity, String title) {
        this.activity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(20), activity.dp(19), activity.dp(20), activity.dp(17));
        TextView heading = activity.title(title, 23);
        heading.setGravity(Gravity.START);
        heading.setPadding(0, 0, 0, activity.dp(12));
        root.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Caps the scroll area at 55% of the display height so long content scrolls instead of
        // pushing the actions off screen; on a 2000-px-tall display the cap is 1100, and a parent
        // limit of 900 lowers it to 900, while an UNSPECIFIED parent gets the full 1100, always
        // passed on as AT_MOST.
        ScrollView body = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maximum = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
                int spec = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                        ? maximum : Math.min(maximum, View.MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(spec, View.MeasureSpec.AT_MOST));
            }
        };
        // With fillViewport off, short content keeps its own height rather than being stretched to
        // the scroll view's height.
        body.setFillViewport(false);
        body.addView(content);
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(activity).create();
        // Zero view spacing leaves the root's own padding as the only inset around the layout.
        dialog.setView(root, 0, 0, 0, 0);
    }

    /**
     * Static so it can build the window fill and stroke without an instance; show() applies it to
     * each dialog window.
     */
    static GradientDrawable background(MainActivity activity) {
        GradientDrawable shape = activity.shape(0xFF183C3D, 24);
        shape.setStroke(activity.dp(1), 0xFF719C89);
        return shape;
    }

    /**
     * The first call creates the message label and appends it to content; later calls only replace
     * its text, so there is at most one message and it stays where it was first added, after any
     * views passed to content() before that call.
     */
    PondDialog message(String text) {
        if (message == null) {
            message = activity.label(text, 16, 0xFFFFF4D8);
            message.setGravity(Gravity.START);
            message.setLineSpacing(activity.dp(3), 1);
            message.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            message.setPadding(0, 0, 0, activity.dp(10));
            content.addView(message, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            message.setText(text);
        }
        return this;
    }

    PondDialog content(View view) {
        content.addView(view);
        return this;
    }

    /**
     * Shorthand that always dismisses the dialog before running the callback.
     */
    PondDialog action(String label, boolean primary, Runnable then) {
        return action(label, primary, true, then);
    }

    /**
     * Each call appends one more button below the earlier ones; when dismiss is true the dialog
     * closes before then runs, and when it is false the dialog stays open; then may be null.
     */
    PondDialog action(String label, boolean primary, boolean dismiss, Runnable then) {
        actions.addView(activity.button(label, primary, () -> {
            if (dismiss) dialog.dismiss();
            if (then != null) then.run();
        }));
        return this;
    }

    /**
     * With false, the back key and outside touches no longer close the dialog, so only the actions
     * or dismiss() do.
     */
    PondDialog cancelable(boolean value) {
        dialog.setCancelable(value);
        return this;
    }

    /**
     * Replaces any earlier listener; it fires for every dismissal, including those triggered by
     * action buttons.
     */
    PondDialog onDismiss(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    void dismiss() {
        dialog.dismiss();
    }

    /**
     * Window styling and the width are set after show(); if getWindow() returns null the dialog
     * still shows, just unstyled.
     */
    void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(background(activity));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.52f);
        // The width is the screen width minus dp(32), but never more than dp(420), so wide screens
        // get a fixed-width card and narrow screens keep a margin.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels
                - activity.dp(32), activity.dp(420));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
