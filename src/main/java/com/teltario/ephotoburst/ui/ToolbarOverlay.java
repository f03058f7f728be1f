/*
 * A FrameLayout overlay holds a Toolbar that it installs as the activity's action bar, slides that
 * toolbar off the top or back down, and pads itself and the toolbar from the window insets
 * according to the mode. init must run before the other methods. The mode constructor inflates and
 * then calls init; the AttributeSet constructor does neither. Changed insets are cached and
 * request a layout, and onLayout uses the cached insets and the mode to set paddings and
 * toolbarOffset, the distance hideToolbar slides. The animator callbacks keep the ActionBar's
 * shown state in step with each slide's start and end.
 */
package com.teltario.ephotoburst.ui;

import android.animation.Animator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import com.teltario.ephotoburst.R;

import com.teltario.ephotoburst.util.ConfigUtil;
import com.teltario.ephotoburst.util.DisplayUtil;

public class ToolbarOverlay extends FrameLayout implements Animator.AnimatorListener {
    private static final String TAG = "ToolbarOverlay";

    public enum ToolbarMode {
        DEFAULT_MODE,
        SEARCH_MODE;
    }

    private Context context;
    private Toolbar        toolbar;
    private ToolbarMode    mode;
    private int            toolbarHeight;
    private int            toolbarOffset      = 0;
    private boolean        useTabletLayout;
    private boolean        visible            = true;
    private boolean        animating          = false;

    /**
     * Added to the system window insets when padding the overlay in search mode.
     */
    private final Rect   extraInsets = new Rect(0, 0, 0, 0);

    public ToolbarOverlay(Context context, ToolbarMode mode) {
        super(context);
        inflate(context, R.layout.toolbar_overlay_layout, this);
        init(context, mode);
    }

    /**
     * The toolbar, context and mode stay null here until init is called, and onLayout returns
     * early while mode is null.
     */
    public ToolbarOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(ToolbarMode mode) {
        Log.d(TAG, "actionbar mode = " + mode);
        // Setting the current mode again does nothing and requests no layout.
        if (mode == this.mode) return;
        this.mode = mode;
        // Search mode stops a running slide and snaps the toolbar back to fully shown, so the
        // cancelled slide's end shows the action bar.
        if (mode == ToolbarMode.SEARCH_MODE && animating) {
            visible = true;
            toolbar.animate().cancel();
            toolbar.setY(0);
        }
        // The new layout pass recomputes padding and toolbarOffset for the new mode.
        requestLayout();
    }

    public ToolbarMode getMode() {
        return mode;
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    public void setToolbarBackgroundColor(int color) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    private WindowInsets onApplyInsets(View v, WindowInsets insets) {
        return applyInsets(insets);
    }

    private WindowInsets lastInsets;
    private WindowInsets applyInsets(WindowInsets insets) {
        // Only insets that differ from the cached ones request a layout, so a repeat of the same
        // insets causes no relayout.
        if (lastInsets == null || !lastInsets.equals(insets)) {
            lastInsets = insets;
            requestLayout();
        }
        return insets;
    }

    /**
     * This needs lastInsets to be set, which the onLayout guard ensures. Below API 30 it returns a
     * zero rect, so the toolbar gets no side padding in default mode.
     */
    private Rect getSystemBarsInsetsIgnoringVisibility() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new Rect(0, 0, 0, 0);
        }
        Insets insets = lastInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
        return new Rect(insets.left, insets.top, insets.right, insets.bottom);
    }

    public void hideToolbar() {
        if (toolbar != null) {
            // Cancelling first stops a running show slide. Setting animating before the slide
            // starts lets setMode snap the toolbar back if search mode begins mid-slide.
            toolbar.animate().cancel();
            animating = true;
            visible = false;
            // For example, with a toolbarHeight of 56 px and a top inset of 24 px in default mode,
            // toolbarOffset is 80, so y moves to -80 and the toolbar's status-bar padding also
            // leaves the screen. The slide takes 350 ms and accelerates, while showing takes 125
            // ms and decelerates.
            toolbar.animate().y(-toolbarOffset).setDuration(350).setInterpolator(new AccelerateInterpolator());
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void showToolbar() {
        if (toolbar != null) {
            toolbar.animate().cancel();
            animating = true;
            visible = true;
            toolbar.animate().y(0).setDuration(125).setInterpolator(new DecelerateInterpolator());
        }
    }

    public View getView() {
        return this;
    }

    public void init(Context context, ToolbarMode mode) {
        this.context = context;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.BLACK);
        // The listener is set once on the toolbar's animator, so it receives the start and end of
        // every later slide.
        toolbar.animate().setListener(this);
        // The Activity casts here and in the listener require the context to be an Activity.
        toolbarHeight = DisplayUtil.getActionBarHeight((Activity)context);
        ((Activity)context).setActionBar(toolbar);
        setBackground(new ColorDrawable(Color.TRANSPARENT));
        this.mode = mode;
        useTabletLayout = ConfigUtil.isTablet(this.context);
        setOnApplyWindowInsetsListener(this::onApplyInsets);
        Log.d(TAG, "actionbar mode = " + mode);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // At the start of a slide, only a show is acted on, and only outside search mode. A hide
        // waits until the end, so the action bar stays shown while the toolbar slides out.
        ActionBar actionBar = ((Activity) context).getActionBar();
        if (actionBar != null) {
            if (visible) {
                if (mode != ToolbarMode.SEARCH_MODE) {
                    actionBar.show();
                }
            }
        } else {
            Log.e(TAG, "onAnimationStart getActionBar null");
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ActionBar actionBar = ((Activity) context).getActionBar();
        if (actionBar != null) {
            if (!visible) {
                actionBar.hide();
            } else if (mode == ToolbarMode.SEARCH_MODE) {
                actionBar.show();
            }
        } else {
            Log.e(TAG, "onAnimationEnd getActionBar null");
        }
        // animating is cleared only when a slide ends.
        animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mode == null || lastInsets == null) return;
        switch (mode) {
            case SEARCH_MODE:
                // In search mode the overlay itself takes the left, top and right system window
                // insets plus the extras. The toolbar gets no padding, so toolbarOffset is just
                // toolbarHeight.
                setPadding(
                        lastInsets.getSystemWindowInsetLeft() + extraInsets.left,
                        lastInsets.getSystemWindowInsetTop() + extraInsets.top,
                        lastInsets.getSystemWindowInsetRight() + extraInsets.right,
                        extraInsets.bottom);
                toolbar.setPadding( 0,
                        0,
                        0,
                        0);
                toolbarOffset = toolbarHeight;
                break;
            case DEFAULT_MODE:
                // In default mode the overlay has no padding. The toolbar itself is padded by the
                // top inset, so toolbarOffset includes that inset.
                Rect sysBarInsets = getSystemBarsInsetsIgnoringVisibility();
                setPadding(0, 0, 0, 0);
                toolbar.setPadding(sysBarInsets.left, lastInsets.getSystemWindowInsetTop(), sysBarInsets.right, 0);
                toolbarOffset = toolbarHeight + lastInsets.getSystemWindowInsetTop();
                break;
        }
    }
}
