package com.teltario.ephotoburst.saf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    }
}
