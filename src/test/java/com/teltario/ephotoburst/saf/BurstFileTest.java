package com.teltario.ephotoburst.saf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class BurstFileTest {
    @Test
    public void copyFileWritesTheSourceIntoAFolderAndClearsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "burst");
        assertTrue(dir.mkdirs());
        File in = new File(dir, "in.jpg");
        byte[] data = {1, 2, 3, 4, 5};
        try (FileOutputStream out = new FileOutputStream(in)) {
            out.write(data);
        }
        File outDir = new File(dir, "out");
        assertTrue(outDir.mkdirs());
        BurstFile dst = new BurstFile(context, new File(outDir, "copy.jpg").getPath());

        assertTrue(SafOperationUtility.copyFile(new BurstFile(context, in.getPath()), dst, true));

        assertTrue(dst.exists());
        assertArrayEquals(data, Files.readAllBytes(new File(dst.getPath()).toPath()));
        assertFalse(in.exists());

        // no folder to copy into: the copy fails and the source stays
        BurstFile nowhere = new BurstFile(context, new File(dir, "gone/copy.jpg").getPath());
        assertFalse(SafOperationUtility.copyFile(new BurstFile(context, dst.getPath()), nowhere, true));
        assertTrue(dst.exists());
    }

    @Test
    public void startSafAsksForTheVolumesDocumentTree() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        StorageVolume primary = new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build();
        SafOperationUtility.startSaf(activity, primary, 1000);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(1000, request.requestCode);
    }
}
