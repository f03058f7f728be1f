/*
 * Holds one slow-motion segment as an inclusive microsecond time range, together with a slow
 * coefficient and a mute flag, and is Serializable.
 */
package net.mivivex.androidtranscoder.data;

import java.io.Serializable;

public class SlowInfo implements Serializable{
    private long mStartSlowTimeInUs;
    private long mEndSlowTimeInUs;
    private long mSlowCoefficient;
    private boolean mIsMute = false;

    public SlowInfo(long startSlowTime,long endSlowTime,long coefficient,boolean mute){
        setStartSlowTime(startSlowTime);
        setEndSlowTime(endSlowTime);
        setSlowCoefficient(coefficient);
        setMute(mute);
    }

    public void setSlowCoefficient(long slowCoefficient){
        mSlowCoefficient = slowCoefficient;
    }
    public void setStartSlowTime(long us){
        // A start of 0 is stored as 1, so isInSlowRange(0) is false even for a segment requested
        // from time 0.
        if(us == 0){
            us = 1;
        }
        mStartSlowTimeInUs = us;
    }

    public void setEndSlowTime(long us){
        mEndSlowTimeInUs = us;
    }

    public void setMute(boolean mute){
        mIsMute = mute;
    }

    public long getSlowCoefficient(){
        return mSlowCoefficient;
    }

    public boolean isInSlowRange(long timeInUs){
        // Both ends are inclusive: with start 1000 and end 2000, the times 1000 and 2000 are both
        // in range.
        return timeInUs >= mStartSlowTimeInUs && timeInUs <= mEndSlowTimeInUs;
    }

    public boolean isMute(){
        return mIsMute;
    }

}
