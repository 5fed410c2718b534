package com.syvolin.library360.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvolin.fly360.PhoneMediaTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The check that decides which files the Phone tab lists, and the result it keeps in .properties. */
public class ContentCheckTest extends PhoneMediaTest {

    @Test
    public void aFileIsCheckedAgainOnlyWhenItChanged() throws Exception {
        File clip = new File(videoDir(), "Clip.mp4");
        videoDir().mkdirs();
        Files.write(clip.toPath(), "still downloading".getBytes());
        assertFalse(LibraryCommonUtils.checkContent(RuntimeEnvironment.getApplication(), clip.getPath()));

        File downloaded = video("Downloaded.mp4", 1, now);
        Files.copy(downloaded.toPath(), clip.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        platformReads(clip, 1);
        assertTrue(LibraryCommonUtils.checkContent(RuntimeEnvironment.getApplication(), clip.getPath()));
        assertEquals("" + clip.length(), PropertyUtils.getProperty(clip.getPath(), "content_size"));
        assertEquals("1.534", PropertyUtils.getProperty(clip.getPath(), "content_duration_in_seconds"));

        // unchanged, the stored result stands even where the platform can no longer read the file
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaExtractor.reset();
        assertTrue(LibraryCommonUtils.checkContent(RuntimeEnvironment.getApplication(), clip.getPath()));
    }
}
