/*
 * Common contract for the two file back ends, covering creation, existence, renaming, deletion,
 * path lookup and opening a stream for writing.
 */
package com.teltario.ephotoburst.saf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public interface BurstFileBase {
    String getPath();

    boolean createNewFile() throws IOException;

    boolean exists();

    boolean renameTo(File dst);

    boolean delete();

    FileOutputStream getFileOutputStream(boolean append) throws FileNotFoundException;
}
