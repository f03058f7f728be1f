/*
 * RelativeLayout that turns the system window insets it receives into its own padding, adding the
 * status bar height to the top. fitSystemWindows records insets that have changed and requests a
 * layout, and the next onLayout applies the padding once and asks each child to lay out again.
 */
package com.teltario.ephotoburst.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.teltario.ephotoburst.util.DisplayUtil;

public class FitsSystemWindowsWrapper extends RelativeLayout {

    private Rect systemWindowInsets = new Rect(0,0,0,0);
    private boolean needsPadding = false;

    public FitsSystemWindowsWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Only a change in the insets schedules new padding; repeated calls with equal insets add
        // no work.
        if (!systemWindowInsets.equals(insets)) {
            needsPadding = true;
            systemWindowInsets.set(insets);
            this.requestLayout();
        }
        return super.fitSystemWindows(insets);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (needsPadding) {
            // The flag is cleared before setPadding, so the layout pass that the padding triggers
            // does not apply the padding again.
            needsPadding = false;
            // Apply the insets as padding, with the status bar height added on top
            int statusBarHeight = DisplayUtil.getStatusBarHeight((Activity)getContext());
            this.setPadding(
                    systemWindowInsets.left,
                    systemWindowInsets.top + statusBarHeight,
                    systemWindowInsets.right,
                    systemWindowInsets.bottom);
            // Let child views re-layout with the new padding
            for (int i = 0; i < this.getChildCount(); ++i) {
                this.getChildAt(i).requestLayout();
            }
        }
    }
}
