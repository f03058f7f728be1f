package com.teltario.ephotoburst.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.teltario.ephotoburst.common.LogUtil;
import com.teltario.ephotoburst.util.EPhotoUtils;

/**
 * Asks for the storage permission for a screen that cannot start without it. Once granted, the
 * screen is started again with the intent it was given: the one sent here, when it names the
 * screen in KEY_BACK_TO_SPECIFIC_ACTIVITY, or else the one kept by EPhotoAppImpl.setIntent.
 * Refused, this closes.
 */
public class PermissionSettingActivity extends Activity {
    private static final String TAG = "PermissionSettingActivity";
    private static final String KEY_BACK_TO_SPECIFIC_ACTIVITY = "KEY_BACK_TO_SPECIFIC_ACTIVITY";
    private static final int REQUEST_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (EPhotoUtils.hasStoragePermission(this)) {
            backToActivity();
        } else if (savedInstanceState == null) {
            requestPermissions(EPhotoUtils.getStoragePermissions(), REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        LogUtil.info(TAG, "storage permission granted=" + granted);
        if (granted) {
            backToActivity();
        } else {
            finish();
        }
    }

    private void backToActivity() {
        EPhotoAppImpl app = (EPhotoAppImpl) getApplication();
        String className = getIntent().getStringExtra(KEY_BACK_TO_SPECIFIC_ACTIVITY);
        Intent intent = className != null ? new Intent(getIntent()).setClassName(this, className) : app.getIntent();
        app.setIntent(null);
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
