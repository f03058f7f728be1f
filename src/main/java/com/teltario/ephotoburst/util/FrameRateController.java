package com.teltario.ephotoburst.util;

import android.app.Activity;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Asks the display for a refresh rate that shows a video's frames evenly: the lowest mode of the
 * current resolution whose rate is a whole multiple of the frame rate. A rate of 0 or less, or
 * no such mode, leaves the choice to the system.
 */
public class FrameRateController {
    private final Window mWindow;

    public FrameRateController(Window window) {
        mWindow = window;
    }

    public void setFrameRate(Activity activity, float frameRate) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int modeId = 0;
        if (display != null && frameRate > 0) {
            Display.Mode current = display.getMode();
            float bestRate = Float.MAX_VALUE;
            for (Display.Mode mode : display.getSupportedModes()) {
                float rate = mode.getRefreshRate();
                float multiple = rate / frameRate;
                if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                        && mode.getPhysicalHeight() == current.getPhysicalHeight()
                        && multiple >= 0.99f && Math.abs(multiple - Math.round(multiple)) < 0.01f
                        && rate < bestRate) {
                    bestRate = rate;
                    modeId = mode.getModeId();
                }
            }
        }
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        if (lp.preferredDisplayModeId != modeId) {
            lp.preferredDisplayModeId = modeId;
            mWindow.setAttributes(lp);
        }
    }
}
