package com.teltario.ephotoburst.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where trims go under scoped storage, where the app may not write beside the input: the shared
 * Movies folder, named by the time of the trim.
 */
public class TrimOutput {
    /** The folder path, ending with a separator. */
    public static String getFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + File.separator;
    }

    /** The name without extension. */
    public static String getFileName() {
        return "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
