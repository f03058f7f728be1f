/*
 * Appends, measures, finds and strips ISO media XML boxes at the end of a file, using the
 * coremedia iso classes. getBoxByteBuffer serializes a box by hand into full-box layout, and
 * addBox writes those bytes after the file's current end. getBoxInLast and getXmlBoxInLast find
 * the trailing top-level XML box of a parsed file. deleteSizesInLast cuts a given number of bytes
 * off the end, so the size from getSizes can remove a trailing box before a new one is appended.
 */
package com.teltario.ephotoburst.util;

import com.teltario.ephotoburst.saf.BurstFile;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.Utf8;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.XmlBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class Mp4XmlBoxWriter {

    public int getSizes(XmlBox box) {
        // 12 covers the 4-byte size, 4-byte type, 1-byte version and 3-byte flags. For example,
        // XML "<a/>" (4 UTF-8 bytes) gives 16.
        return 12 + Utf8.utf8StringLengthInBytes(box.getXml());
    }

    public ByteBuffer getBoxByteBuffer(XmlBox box) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(this.getSizes(box));
        // The size field holds the buffer's full length, header included, as the box format
        // requires.
        IsoTypeWriter.writeUInt32(byteBuffer, byteBuffer.limit());
        byteBuffer.put(IsoFile.fourCCtoBytes(box.getType()));
        IsoTypeWriter.writeUInt8(byteBuffer, box.getVersion());
        IsoTypeWriter.writeUInt24(byteBuffer, box.getFlags());
        byteBuffer.put(Utf8.convert(box.getXml()));
        // Flipped so the write starts at byte 0 and stops at the box size.
        byteBuffer.flip();
        return byteBuffer;
    }

    public void addBox(BurstFile burstFile, XmlBox xmlBox) throws Exception {
        addBox(burstFile, getBoxByteBuffer(xmlBox));
    }

    public void addBox(BurstFile burstFile, ByteBuffer byteBuffer) throws Exception {
        if (burstFile == null || byteBuffer == null) {
            return;
        }
        FileOutputStream os = null;
        FileChannel fileChannel = null;
        try {
            os = burstFile.getFileOutputStream(true);
            fileChannel = os.getChannel();
            // Positioned at the current size so the bytes land after the existing content.
            long lastSize = fileChannel.size();
            fileChannel.position(lastSize);
            fileChannel.write(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after the stack trace is printed; the finally block still
            // closes the channel and the stream.
            throw e;
        } finally {
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {}
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {}
            }
        }
    }

    public void deleteSizesInLast(File mp4File, int needRemovedSize) throws Exception{
        if (mp4File == null) {
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(mp4File, "rw");
        // Truncation is skipped if it would leave zero or fewer bytes. A 1000-byte file with 16
        // removed becomes 984; with 1000 removed it stays unchanged.
        if (mp4File.length() - needRemovedSize > 0)
            raf.setLength(mp4File.length() - needRemovedSize);
        raf.close();
    }

    public Box getBoxInLast(IsoFile iso) {
        if (iso == null || iso.getBoxes().size() == 0) {
            return null;
        }
        List<Box> boxes = iso.getBoxes();
        // Only the last top-level box is returned; nested boxes are not searched.
        return boxes.get(boxes.size() - 1);
    }

    public XmlBox getXmlBoxInLast(IsoFile iso) {
        Box box = getBoxInLast(iso);
        if (box == null || !(box instanceof XmlBox))
            return null;
        return (XmlBox)box;
    }
}
