package com.syvolin.fly360;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the Phone tab tests, with their media files: copies of the camera stand-in's small MP4s (64x64 H.264,
 * 1.534 s and 2 s) and JPEGs in Movies/360fly and Pictures/360fly. Robolectric has no media
 * framework, so what the platform would read from each MP4 (its size, duration and one video
 * track) is handed to Robolectric's MediaMetadataRetriever and MediaExtractor; and since it cannot
 * render a frame either, each video gets the thumbnail a device would have cached for it (the
 * camera's JPEG of that video) in the app's thumbnail folder.
 */
public abstract class PhoneMediaTest extends FlyAppTest {
    private static final long[] DURATIONS_MS = {1534, 2000};

    /** The external storage folders outlive a test under Robolectric: each test starts with them empty. */
    @Before
    public void emptyMediaFolders() {
        for (File dir : new File[]{videoDir(), photoDir()}) {
            LibraryCommonUtils.deleteRecursively(dir);
        }
    }

    public static File videoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly");
    }

    public static File photoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "360fly");
    }

    /** Copies the camera's video1.mp4 or video2.mp4 (number 1 or 2) as name, last modified at modified. */
    public static File video(String name, int number, long modified) throws IOException {
        File file = copy("video" + number + ".mp4", videoDir(), name);
        file.setLastModified(modified);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATIONS_MS[number - 1]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[64]);
        copy("video" + number + ".jpg", LibraryCommonUtils.getThumbnailDir(RuntimeEnvironment.getApplication()),
                LibraryCommonUtils.removeExtension(name) + ".png");
        return file;
    }

    /** Copies the camera's photo1.jpg or photo2.jpg as name. */
    public static File photo(String name, int number) throws IOException {
        return copy("photo" + number + ".jpg", photoDir(), name);
    }

    private static File copy(String resource, File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = PhoneMediaTest.class.getResourceAsStream("/camera/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Runs the main looper until done holds (background scans and loaders finish), for up to 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }
}
