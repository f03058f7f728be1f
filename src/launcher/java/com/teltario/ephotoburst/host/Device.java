/*
 * Prepares the Robolectric device state the launcher needs before a component starts: storage
 * permissions, a primary external volume with a MediaProvider behind the media store authority,
 * StatFs figures taken from the host disk, and video rows. addVideo reads an MP4's boxes through
 * readMp4, inserts a media row and then calls registerVideo. registerVideo feeds the same figures
 * to the shadowed MediaPlayer and MediaMetadataRetriever for each way the app may open the file.
 * installMediaStore must run before addVideo, since the insert goes through the content resolver.
 */
package com.teltario.ephotoburst.host;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device under Robolectric, for the launcher and the tests: the media provider, storage
 * permissions, and what the media player and metadata retriever report for a real MP4 file.
 */
public class Device {
    public static void grantStorage(Application app) {
        // Grants the older read/write storage permissions and the newer media read permissions
        // together, so code that checks either set finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    public static MediaProvider installMediaStore() {
        // the primary volume, which Environment.isExternalStorageManager() looks at
        ShadowEnvironment.addExternalDir("emulated/0");
        // Creates the provider, registers it under the media store authority and returns it so the
        // caller can shut it down at the end.
        return Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The primary storage's size and free space, as the disk under it has them. */
    public static void registerStorage() {
        // The real host folder behind the shadowed external storage is measured, and each byte
        // count is turned into a count of ShadowStatFs blocks.
        File dir = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }

    /** Adds the video to the media provider (installed by the caller) and returns its content URI. */
    public static Uri addVideo(Context context, File file, boolean trashed) throws IOException {
        // info holds the duration in ms, the width, the height and the frame count, in that order.
        long[] info = readMp4(file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // Drops only the last extension: clip.v2.mp4 gives the title clip.v2, and a name without a
        // dot stays whole.
        values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DURATION, info[0]);
        values.put(MediaStore.MediaColumns.WIDTH, info[1]);
        values.put(MediaStore.MediaColumns.HEIGHT, info[2]);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.IS_TRASHED, trashed ? 1 : 0);
        // Inserted into the primary external volume's video collection, so the provider stores
        // external_primary, the URI's first segment, as the volume name.
        Uri uri = context.getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // The returned URI is registered as well, so the app can open the video by the content URI
        // it gets back.
        registerVideo(context, file, uri);
        return uri;
    }

    /** Lets the media player and the metadata retriever open the file by path, file URI and uri. */
    public static void registerVideo(Context context, File file, Uri uri) throws IOException {
        long[] info = readMp4(file);
        DataSource[] sources = {DataSource.toDataSource(file.getPath()),
                DataSource.toDataSource(context, Uri.fromFile(file)),
                uri == null ? null : DataSource.toDataSource(context, uri)};
        for (DataSource source : sources) {
            if (source == null) {
                continue;
            }
            // The media player reports the file's duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) info[0], 0));
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(info[0]));
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(info[1]));
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(info[2]));
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(info[3]));
            // The frame rate is averaged over the whole file: 150 frames in 5000 ms gives 30.0,
            // and a zero duration gives 0 instead of dividing by zero.
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE,
                    String.valueOf(info[0] > 0 ? info[3] * 1000f / info[0] : 0f));
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        }
    }

    /** Duration in ms, width, height and video frame count, read from the file's boxes. */
    static long[] readMp4(File file) throws IOException {
        try (IsoFile iso = new IsoFile(file.getPath())) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            // The movie duration is in timescale units, so 3000 at a timescale of 600 is 5000 ms.
            // Width, height and frame count stay 0 when no track has a width.
            long[] info = {mvhd.getDuration() * 1000 / mvhd.getTimescale(), 0, 0, 0};
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                TrackHeaderBox tkhd = track.getTrackHeaderBox();
                // Only tracks with a width are read, which skips audio tracks; when there are
                // several, the last one read wins.
                if (tkhd.getWidth() > 0) {
                    info[1] = (long) tkhd.getWidth();
                    info[2] = (long) tkhd.getHeight();
                    // The frame count is the number of samples in the track's sample size box.
                    info[3] = track.getSampleTableBox().getSampleSizeBox().getSampleCount();
                }
            }
            return info;
        }
    }
}
