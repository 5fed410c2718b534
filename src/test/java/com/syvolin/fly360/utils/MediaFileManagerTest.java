/*
 * Tests the upload marks MediaFileManager keeps per phone file name. Marking links a file name to
 * an upload uuid, stored as that file's upload_uuid property, and isUploaded answers from the
 * mark. ProfileVideosTask rebuilds the marks from the cloud's video list, which these tests hand
 * it as response bodies.
 */
package com.syvolin.fly360.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.library360.utils.PropertyUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The upload marks behind the Phone tab's badges. */
public class MediaFileManagerTest extends PhoneMediaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Listener with empty callbacks, since these tests drive the manager's task directly and check
     * only the marks, not any progress shown.
     */
    private static final ProgressListener NO_PROGRESS = new ProgressListener() {
        public void showProgress(String title, String message) { }
        public void setProgress(int value) { }
        public void onSuccess() { }
        public void onFailure() { }
        public void onFinished() { }
    };

    @Test
    public void aFileIsUploadedWhileItsUploadIsMarkedAndUnmarkingClearsBoth() {
        MediaFileManager.markFileAsUploaded(context, "Beach.mp4", "VXkke7TDkWZ9dVRLBCDRMA");
        assertEquals("VXkke7TDkWZ9dVRLBCDRMA", PropertyUtils.getProperty("Beach.mp4", "upload_uuid"));
        assertTrue(MediaFileManager.isUploaded(context, "Beach.mp4"));
        // A file name that was never marked reads as not uploaded.
        assertFalse(MediaFileManager.isUploaded(context, "Hills.mp4"));

        // Unmarking takes both the file name and the uuid, and afterwards neither the file nor the
        // uuid reads as marked.
        MediaFileManager.unmarkFileAsUploaded(context, "Beach.mp4", "VXkke7TDkWZ9dVRLBCDRMA");
        assertFalse(MediaFileManager.isUploaded(context, "Beach.mp4"));
        assertFalse(MediaFileManager.isMarkedUploaded(context, "VXkke7TDkWZ9dVRLBCDRMA"));
    }

    @Test
    public void theCloudsListMarksItsVideosByTitleAndAnEmptyAnswerClearsAllMarks() {
        MediaFileManager manager = new MediaFileManager(context, NO_PROGRESS);
        // ProfileVideosTask is an inner class, so it is built through a manager instance;
        // onBodyReceived is then called directly with response bodies instead of a network reply.
        MediaFileManager.ProfileVideosTask task = manager.new ProfileVideosTask(context);
        task.onBodyReceived("{\"total\":1,\"results\":[{\"uuid\":\"VXkke7TDkWZ9dVRLBCDRMA\",\"title\":\"Sunrise over the bay\","
                + "\"description\":\"\",\"tags\":\"\",\"status\":\"published\",\"slug\":\"sunrise\",\"created\":\"2017-03-04T06:12:40.000Z\","
                + "\"modified\":\"2017-03-04T06:12:40.000Z\",\"owner_id\":\"vvgpGQQwAxhRjw5rmcPtSt\",\"formatted_duration\":\"0:08\","
                + "\"upload_state\":5,\"assets\":[],\"thumbnails\":[]}]}");
        // The video's title plus .mp4 is the file name that gets marked, so a phone file named
        // after a cloud title reads as uploaded.
        assertTrue(MediaFileManager.isUploaded(context, "Sunrise over the bay.mp4"));

        // A body without a results list, such as this error reply, leaves the existing marks as
        // they are.
        task.onBodyReceived("{\"detail\":\"Invalid token.\"}");
        assertTrue(MediaFileManager.isUploaded(context, "Sunrise over the bay.mp4"));

        // An empty body is taken as an empty list and clears the marks, so the earlier video no
        // longer reads as uploaded.
        task.onBodyReceived("");
        assertFalse(MediaFileManager.isUploaded(context, "Sunrise over the bay.mp4"));
    }
}
