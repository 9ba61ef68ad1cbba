/*
 * Shows a square preview bitmap above the button text, resized on each measure to fit the
 * available width, up to 180dp.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;

/** Shows a square picture preview above the button text, at most 180dp wide. */
final class PuzzlePictureButton extends Button {
    private final MainActivity activity;
    private final BitmapDrawable painting;

    PuzzlePictureButton(MainActivity activity, Bitmap preview) {
        super(activity);
        this.activity = activity;
        painting = new BitmapDrawable(getResources(), preview);
        setCompoundDrawablePadding(activity.dp(7));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to the 180dp cap. Otherwise horizontal padding is
        // subtracted: 500 px with 20 px on each side gives 460, kept when under the cap.
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? activity.dp(180) : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int size = Math.max(1, Math.min(activity.dp(180), available));
        // Bounds start empty, so the first measure always sets them. After that, the drawable is
        // reset only when its size changes.
        if (painting.getBounds().width() != size) {
            painting.setBounds(0, 0, size, size);
            setCompoundDrawables(null, painting, null, null);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
