package com.teltario.ephotoburst.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.teltario.ephotoburst.R;
import com.teltario.ephotoburst.util.ThemeUtils;

/**
 * A bar with two handles that select a range from 0 to the max value, and an optional seek thumb
 * (the play indicator). The track is inset by one handle width on each side: the left handle sits
 * just left of the range start, the right handle just right of the range end. Value setters are
 * builder style and take effect on apply(); drags keep the handles at least the gap apart.
 */
public class RangeSeekbar extends View {

    public interface RangeSeekbarListener {
        void onRangeChanged(Number minValue, Number maxValue);

        void onRangeTrackingStarted();

        void onRangeTrackingStopped();
    }

    private static final int NONE = 0;
    private static final int MIN_HANDLE = 1;
    private static final int MAX_HANDLE = 2;
    private static final int SEEK_THUMB = 3;

    private float mMaxValue = 100;
    private float mMinSelected = 0;
    private float mMaxSelected = 100;
    private float mGap = 0;
    // Values waiting for apply(); NaN when not set
    private float mPendingMaxValue = Float.NaN;
    private float mPendingMin = Float.NaN;
    private float mPendingMax = Float.NaN;
    private float mPendingGap = Float.NaN;

    private int mSeekProgress = 0;
    private int mSeekThumbVisibility = VISIBLE;
    private boolean mPlayIndicatorEnabled = false;

    private Drawable mLeftIndicator;
    private Drawable mLeftIndicatorPressed;
    private Drawable mRightIndicator;
    private Drawable mRightIndicatorPressed;
    private Drawable mPlayIndicator;
    private Drawable mBarDrawable;
    private Drawable mHighlightDrawable;
    private int mBarColor = Color.LTGRAY;
    private int mHighlightColor;
    private int mBarBackgroundColor = Color.TRANSPARENT;
    private int mGapInRange = 0;
    private int mGapOutRange = 0;

    private final int mThumbWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mTarget = NONE;
    private float mTouchOffset;
    private RangeSeekbarListener mRangeListener;
    private SeekBar.OnSeekBarChangeListener mSeekListener;

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbWidth = context.getResources().getDimensionPixelSize(R.dimen.trimmer_thumb_width);
        mHighlightColor = ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
    }

    //=========================== Builder =========================================//

    public RangeSeekbar setMaxValue(float maxValue) {
        mPendingMaxValue = maxValue;
        return this;
    }

    public RangeSeekbar setMinStartValue(float value) {
        mPendingMin = value;
        return this;
    }

    public RangeSeekbar setMaxStartValue(float value) {
        mPendingMax = value;
        return this;
    }

    /** The least distance, in values, a drag leaves between the two handles. */
    public RangeSeekbar setGap(float gap) {
        mPendingGap = gap;
        return this;
    }

    public RangeSeekbar setLeftIndicator(int resId) {
        mLeftIndicator = getContext().getDrawable(resId);
        return this;
    }

    public RangeSeekbar setLeftIndicatorPressed(int resId) {
        mLeftIndicatorPressed = getContext().getDrawable(resId);
        return this;
    }

    public RangeSeekbar setRightIndicator(int resId) {
        mRightIndicator = getContext().getDrawable(resId);
        return this;
    }

    public RangeSeekbar setRightIndicatorPressed(int resId) {
        mRightIndicatorPressed = getContext().getDrawable(resId);
        return this;
    }

    public RangeSeekbar setPlayIndicator(int resId) {
        mPlayIndicator = getContext().getDrawable(resId);
        return this;
    }

    public RangeSeekbar setPlayIndicatorEnabled(boolean enabled) {
        mPlayIndicatorEnabled = enabled;
        return this;
    }

    public RangeSeekbar setBarColor(int color) {
        mBarColor = color;
        return this;
    }

    public RangeSeekbar setBarDrawable(int resId) {
        mBarDrawable = getContext().getDrawable(resId).mutate();
        return this;
    }

    public RangeSeekbar setHighlightColor(int color) {
        mHighlightColor = color;
        return this;
    }

    public RangeSeekbar setHighlightDrawable(int resId) {
        mHighlightDrawable = getContext().getDrawable(resId).mutate();
        return this;
    }

    /** Fills the whole track behind the bar. */
    public RangeSeekbar setBarBackgroundColor(int color) {
        mBarBackgroundColor = color;
        return this;
    }

    /** Top and bottom inset, in pixels, of the highlighted bar between the handles. */
    public RangeSeekbar setGapInRange(int px) {
        mGapInRange = px;
        return this;
    }

    /** Top and bottom inset, in pixels, of the bar outside the range. */
    public RangeSeekbar setGapOutRange(int px) {
        mGapOutRange = px;
        return this;
    }

    /**
     * Commits the values set since the last apply, keeping the range inside 0..max, redraws and
     * tells the range listener.
     */
    public void apply() {
        if (!Float.isNaN(mPendingMaxValue)) mMaxValue = mPendingMaxValue;
        if (!Float.isNaN(mPendingGap)) mGap = mPendingGap;
        if (!Float.isNaN(mPendingMin)) mMinSelected = mPendingMin;
        if (!Float.isNaN(mPendingMax)) mMaxSelected = mPendingMax;
        mPendingMaxValue = mPendingGap = mPendingMin = mPendingMax = Float.NaN;
        mMinSelected = Math.max(0, Math.min(mMinSelected, mMaxValue));
        mMaxSelected = Math.max(mMinSelected, Math.min(mMaxSelected, mMaxValue));
        invalidate();
        if (mRangeListener != null) {
            mRangeListener.onRangeChanged(mMinSelected, mMaxSelected);
        }
    }

    //=========================== State =========================================//

    public void setOnRangeSeekbarChangeListener(RangeSeekbarListener listener) {
        mRangeListener = listener;
    }

    /** The seek thumb reports to this listener; its SeekBar argument is null. */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekListener = listener;
    }

    public void setSeekProgress(int progress) {
        mSeekProgress = progress;
        invalidate();
    }

    public void setSeekThumbVisibility(int visibility) {
        mSeekThumbVisibility = visibility;
        invalidate();
    }

    public boolean isSeekThumbEnabled() {
        return mPlayIndicatorEnabled;
    }

    public boolean isSeekThumbPressed() {
        return mTarget == SEEK_THUMB;
    }

    public boolean isSeekOutOfRange() {
        return mSeekProgress < mMinSelected || mSeekProgress > mMaxSelected;
    }

    public void release() {
        mRangeListener = null;
        mSeekListener = null;
        mTarget = NONE;
    }

    //=========================== Drawing and touch =========================================//

    private float trackLeft() {
        return getPaddingLeft() + mThumbWidth;
    }

    private float trackWidth() {
        return getWidth() - getPaddingRight() - mThumbWidth - trackLeft();
    }

    private float valueToX(float value) {
        return trackLeft() + value / mMaxValue * trackWidth();
    }

    private int xToValue(float x) {
        float value = (x - trackLeft()) / trackWidth() * mMaxValue;
        return Math.round(Math.max(0, Math.min(value, mMaxValue)));
    }

    private boolean isSeekThumbShown() {
        return mPlayIndicatorEnabled && mSeekThumbVisibility == VISIBLE;
    }

    private void drawPart(Canvas canvas, Drawable drawable, int color, float l, float t, float r, float b) {
        if (drawable != null) {
            drawable.setBounds((int) l, (int) t, (int) r, (int) b);
            drawable.draw(canvas);
        } else {
            mPaint.setColor(color);
            canvas.drawRect(l, t, r, b, mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (trackWidth() <= 0) {
            return;
        }
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float left = trackLeft();
        float right = left + trackWidth();
        float minX = valueToX(mMinSelected);
        float maxX = valueToX(mMaxSelected);

        mPaint.setColor(mBarBackgroundColor);
        canvas.drawRect(left, top, right, bottom, mPaint);
        if (mBarDrawable != null) mBarDrawable.setTint(mBarColor);
        drawPart(canvas, mBarDrawable, mBarColor, left, top + mGapOutRange, right, bottom - mGapOutRange);
        if (mHighlightDrawable != null) mHighlightDrawable.setTint(mHighlightColor);
        drawPart(canvas, mHighlightDrawable, mHighlightColor, minX, top + mGapInRange, maxX, bottom - mGapInRange);

        Drawable leftHandle = mTarget == MIN_HANDLE && mLeftIndicatorPressed != null ? mLeftIndicatorPressed : mLeftIndicator;
        Drawable rightHandle = mTarget == MAX_HANDLE && mRightIndicatorPressed != null ? mRightIndicatorPressed : mRightIndicator;
        drawPart(canvas, leftHandle, mHighlightColor, minX - mThumbWidth, top, minX, bottom);
        drawPart(canvas, rightHandle, mHighlightColor, maxX, top, maxX + mThumbWidth, bottom);

        if (isSeekThumbShown()) {
            float x = valueToX(mSeekProgress);
            float half = (mPlayIndicator != null ? mPlayIndicator.getIntrinsicWidth() : mThumbWidth / 4) / 2f;
            drawPart(canvas, mPlayIndicator, mBarColor, x - half, top, x + half, bottom);
        }
    }

    /** The nearest of the handles and the shown seek thumb within one handle width of x. */
    private int findTarget(float x) {
        float[] distance = {
                Math.abs(x - (valueToX(mMinSelected) - mThumbWidth / 2f)),
                Math.abs(x - (valueToX(mMaxSelected) + mThumbWidth / 2f)),
                isSeekThumbShown() ? Math.abs(x - valueToX(mSeekProgress)) : Float.MAX_VALUE};
        int target = NONE;
        float best = mThumbWidth + 1;
        for (int i = 0; i < distance.length; i++) {
            if (distance[i] < best) {
                best = distance[i];
                target = i + 1;
            }
        }
        return target;
    }

    private void moveTo(float x) {
        int value = xToValue(x);
        if (mTarget == SEEK_THUMB) {
            if (value != mSeekProgress) {
                mSeekProgress = value;
                if (mSeekListener != null) mSeekListener.onProgressChanged(null, value, true);
            }
        } else {
            float min = mMinSelected;
            float max = mMaxSelected;
            if (mTarget == MIN_HANDLE) {
                min = Math.max(0, Math.min(value, mMaxSelected - mGap));
            } else {
                max = Math.min(mMaxValue, Math.max(value, mMinSelected + mGap));
            }
            if (min != mMinSelected || max != mMaxSelected) {
                mMinSelected = min;
                mMaxSelected = max;
                if (mRangeListener != null) mRangeListener.onRangeChanged(min, max);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || trackWidth() <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTarget = findTarget(x);
                if (mTarget == NONE) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mTarget == SEEK_THUMB) {
                    mTouchOffset = x - valueToX(mSeekProgress);
                    if (mSeekListener != null) mSeekListener.onStartTrackingTouch(null);
                } else {
                    mTouchOffset = x - valueToX(mTarget == MIN_HANDLE ? mMinSelected : mMaxSelected);
                    setPressed(true);
                    if (mRangeListener != null) mRangeListener.onRangeTrackingStarted();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTarget != NONE) moveTo(x - mTouchOffset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTarget == NONE) {
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) moveTo(x - mTouchOffset);
                int target = mTarget;
                mTarget = NONE;
                if (target == SEEK_THUMB) {
                    if (mSeekListener != null) mSeekListener.onStopTrackingTouch(null);
                } else {
                    setPressed(false);
                    if (mRangeListener != null) mRangeListener.onRangeTrackingStopped();
                }
                invalidate();
                return true;
        }
        return false;
    }
}
