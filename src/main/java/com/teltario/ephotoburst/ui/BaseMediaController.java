/*
 * A media-control overlay that subclasses fill with their own layout, whose play-state drives
 * visibility and auto-hiding. Subclasses supply the layout id, wire up the inflated views, and
 * redraw the play/pause button whenever the state changes. While playing, maybeStartHiding posts a
 * delayed fade; when the fade animation ends, the view hides itself. Touches reveal a hidden
 * controller, and pause, completion or a touch-down cancel any pending fade. Listeners hear only
 * real changes between shown and hidden.
 */
package com.teltario.ephotoburst.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.teltario.ephotoburst.R;

public abstract class BaseMediaController extends FrameLayout implements Animation.AnimationListener {
    /**
     * The current playback phase; every setter below calls updatePlayPauseButton so the button
     * follows it.
     */
    protected State mState;
    private OnControllerShownListener mOnControllerShownListener;

    private View mRoot;
    private Context mContext;
    private Handler mHandler;
    private Runnable mStartHidingRunnable;
    private boolean mHidden;
    /**
     * Set by pause() and read by resume(), so a resume only restarts playback that the pause
     * interrupted.
     */
    private boolean mPlayingBeforePause;
    private Animation mHideAnimation;

    protected enum State {
        PLAYING, PAUSED, ENDED, ERROR, LOADING
    }

    public interface OnControllerShownListener {
        void onShown();

        void onHidden();
    }

    public BaseMediaController(Context context) {
        super(context);
        mContext = context;
        initial();
        makeControllerView();
    }

    public BaseMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initial();
        makeControllerView();
    }

    private void initial () {
        // The state starts as LOADING, so maybeStartHiding schedules nothing until play() is
        // called.
        showLoading();
        mHandler = new Handler();

        mStartHidingRunnable = new Runnable() {
            @Override
            public void run() {
                startHiding();
            }
        };

        mHideAnimation = AnimationUtils.loadAnimation(mContext, R.anim.media_controller_hide_animation);
        // Registers this view so that onAnimationEnd can call hide() once the fade finishes.
        mHideAnimation.setAnimationListener(this);
    }

    protected View makeControllerView() {
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(getLayoutResId(), this);
        return mRoot;
    }

    protected abstract int getLayoutResId();

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (mRoot != null) {
            // Subclass wiring runs only after a layout has been inflated into mRoot.
            initControllerView(mRoot);
        }
    }

    protected abstract void initControllerView(View root);

    public void show() {
        boolean last = mHidden;
        mHidden = false;
        setVisibility(View.VISIBLE);

        // Fires only when the hidden flag actually flips; because mHidden starts false, the first
        // show() on a new controller notifies nobody.
        if (mOnControllerShownListener != null && last != mHidden) {
            mOnControllerShownListener.onShown();
        }
    }

    public void hide() {
        boolean last = mHidden;
        mHidden = true;
        setVisibility(View.INVISIBLE);
        if (mOnControllerShownListener != null && last != mHidden) {
            mOnControllerShownListener.onHidden();
        }
    }

    @Override
    public boolean isShown() {
        // Reports the controller's own hidden flag rather than visibility up the view tree.
        return !mHidden;
    }

    private void startHiding() {
        startHideAnimation(this);
    }

    private void startHideAnimation(View view) {
        // Skips the fade when the view is not already visible, so an invisible controller is not
        // hidden a second time.
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(mHideAnimation);
        }
    }

    protected void maybeStartHiding() {
        // Clearing first keeps at most one fade pending, so each call restarts the 2500 ms
        // countdown.
        cancelHiding();
        if (mState == State.PLAYING) {
            mHandler.postDelayed(mStartHidingRunnable, 2500);
        }
    }

    protected void cancelHiding() {
        mHandler.removeCallbacks(mStartHidingRunnable);
        // Detaches any running fade from the view.
        setAnimation(null);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        hide();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void play() {
        mState = State.PLAYING;
        updatePlayPauseButton();
        show();
    }

    public void pause() {
        // Calling pause twice clears the flag, since the second call sees PAUSED, so resume() then
        // does nothing.
        mPlayingBeforePause = mState == State.PLAYING;
        mState = State.PAUSED;
        updatePlayPauseButton();
        cancelHiding();
    }

    /**
     * Plays again when the last pause() stopped playback, e.g. once a seek that paused it ends.
     */
    public void resume() {
        if (mPlayingBeforePause) {
            play();
        }
    }

    public void showLoading() {
        mState = State.LOADING;
        updatePlayPauseButton();
    }

    public void onCompletion() {
        mState = State.ENDED;
        updatePlayPauseButton();
        // Shows the controller but schedules no fade, because the ENDED state fails the PLAYING
        // check in maybeStartHiding.
        show();
    }

    public void setOnControllerShownListener(
            OnControllerShownListener onControllerShownListener) {
        mOnControllerShownListener = onControllerShownListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }
        // A tap on a hidden controller only reveals it and is consumed without further handling.
        if (mHidden) {
            show();
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down stops any pending auto-hide while the user interacts.
                cancelHiding();
                break;
        }
        // Every touch is consumed, so views underneath never receive it.
        return true;
    }

    protected abstract void updatePlayPauseButton();
}
