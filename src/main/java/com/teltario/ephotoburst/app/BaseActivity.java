package com.teltario.ephotoburst.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;

import com.teltario.ephotoburst.util.FrameRateController;

import java.util.HashSet;
import java.util.Set;

/**
 * The editors' base: asks for the user's consent (CTA) before a screen starts its work, sets the
 * display's frame rate for the video and keeps the action bar's state.
 */
public abstract class BaseActivity extends Activity {
    /** Made once the window is attached; null before. */
    protected FrameRateController frameRateController;

    private final ActionBarHelper mActionBarHelper = new ActionBarHelper();
    private Dialog mCtaDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CtaPermission.isGranted(this)) {
            openFile();
        } else {
            mCtaDialog = onCreateCtaDialog();
            if (mCtaDialog != null) {
                mCtaDialog.show();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (frameRateController == null) {
            frameRateController = new FrameRateController(getWindow());
            float frameRate = getPendingFrameRate();
            if (frameRate != -2) {
                frameRateController.setFrameRate(this, frameRate);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(mActionBarHelper.isEnabled());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (mCtaDialog != null && mCtaDialog.isShowing()) {
            mCtaDialog.dismiss();
        }
        super.onDestroy();
    }

    /** The consent dialog (CtaPermission.createDialog), or null when none can be shown yet. */
    protected abstract Dialog onCreateCtaDialog();

    /** The screen's work once the user has agreed in the consent dialog. */
    public abstract void onCtaPermissionGranted();

    /** The frame rate that arrived before frameRateController existed; -2 when there is none. */
    protected float getPendingFrameRate() {
        return -2;
    }

    public boolean isDarkTheme() {
        TypedValue value = new TypedValue();
        return !getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true) || value.data == 0;
    }

    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    void onCtaAccepted() {
        openFile();
        onCtaPermissionGranted();
    }

    /** The file info of the screen's video is read for the listeners of the FileInfoHolder. */
    private void openFile() {
        ((EPhotoApp) getApplication()).getFileInfoHolder().setFile(getIntent().getData());
    }

    /**
     * The action bar's Up button, which any part of the screen may turn off under its own key; it
     * shows while no key has turned it off.
     */
    public class ActionBarHelper {
        private final Set<Integer> mDisabledKeys = new HashSet<>();

        public void setEnabled(int key, boolean enabled) {
            if (enabled ? mDisabledKeys.remove(key) : mDisabledKeys.add(key)) {
                invalidateOptionsMenu();
            }
        }

        boolean isEnabled() {
            return mDisabledKeys.isEmpty();
        }
    }
}
