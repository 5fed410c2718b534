/*
 * Checks PropertyUtils, which keeps one .properties file per video or photo in the media folders
 * that the PhoneMediaTest base supplies through videoDir() and photoDir(). The first test covers
 * how a content path is turned into a properties path; the second covers reading and updating
 * single keys.
 */
package com.syvolin.library360.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvolin.fly360.PhoneMediaTest;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/** The .properties file kept beside each video and photo (its name, description, checks, uploads). */
public class PropertyUtilsTest extends PhoneMediaTest {

    @Test
    public void eachContentTypeKeepsItsPropertiesBesideItsFolderAndUnknownTypesHaveNone() {
        // The given folder is ignored: the file goes into the video folder, with .mp4 replaced by
        // .properties.
        assertEquals(new File(videoDir(), "Clip.properties").getPath(), PropertyUtils.resolvePropertyPath("/elsewhere/Clip.mp4", ".properties"));
        // A bare .jpg name resolves into the photo folder.
        assertEquals(new File(photoDir(), "Pier.properties").getPath(), PropertyUtils.resolvePropertyPath("Pier.jpg", ".properties"));
        // A URL resolves into a Web subfolder of the video folder, keeping only the file name.
        assertEquals(new File(videoDir(), "Web/Clip.properties").getPath(),
                PropertyUtils.resolvePropertyPath("http://cloud.example/files/Clip.mp4", ".properties"));

        // .txt is no content type, so the set is dropped, the get returns null and no file appears
        // in either folder.
        PropertyUtils.setProperty("notes.txt", "content_desc", "ignored");
        assertNull(PropertyUtils.getProperty("notes.txt", "content_desc"));
        assertFalse(new File(videoDir(), "notes.properties").exists() || new File(photoDir(), "notes.properties").exists());
    }

    @Test
    public void settingAPropertyKeepsTheOthersAndNullRemovesIt() {
        // Before any set, the loaded Properties is empty.
        assertTrue(PropertyUtils.loadProperties("Clip.mp4").isEmpty());
        PropertyUtils.setProperty("Clip.mp4", "content_name", "Clip");
        PropertyUtils.setProperty("Clip.mp4", "upload_uuid", "VXkke7TDkWZ9dVRLBCDRMA");
        // Setting null removes the key, while content_name, set earlier, is kept.
        PropertyUtils.setProperty("Clip.mp4", "upload_uuid", null);
        Properties properties = PropertyUtils.loadProperties("Clip.mp4");
        assertEquals("Clip", properties.getProperty("content_name"));
        assertFalse(properties.containsKey("upload_uuid"));
    }
}
