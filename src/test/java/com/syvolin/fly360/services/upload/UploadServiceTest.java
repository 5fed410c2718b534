package com.syvolin.fly360.services.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Cloud upload of a phone video, started from the Phone tab's share button and the chooser's
 * upload row: UploadRequest -> UploadService -> UploadTask (VideoUploader and ThumbnailUploader).
 */
public class UploadServiceTest extends PhoneMediaTest {
    private static final String PASSWORD = "secret360";
    private String token;
    private ServiceController<UploadService> service;

    /** The app keeps its Wi-Fi callback and the networks it heard of for the life of the process. */
    @Before
    @After
    public void forgetNetworks() throws Exception {
        // Clears these static fields through reflection: before a test so none starts with a
        // callback or network from an earlier one, and after so none leaks into the next.
        for (String name : new String[] {"flyNetwork", "wifiNetwork", "mobileNetwork", "wifiCallback"}) {
            Field field = FlyConnectionUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void stopService() {
        // Null when a test never reached startService.
        if (service != null) {
            service.destroy();
        }
        CloudAccounts.signOut();
    }

    private void signIn() throws Exception {
        String handle = CloudAccounts.uniqueHandle("upload");
        // newUser returns an array whose second element is the token later used to read the
        // uploaded video back from the cloud.
        token = CloudAccounts.newUser(handle, PASSWORD)[1];
        CloudAccounts.signIn(handle, PASSWORD);
    }

    /** The home Wi-Fi comes up: the app's Wi-Fi callback hears of it. */
    private void homeWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The id 11 only has to give a Network; every callback the app registered with the shadow
        // ConnectivityManager gets onAvailable with it.
        Network network = ShadowNetwork.newInstance(11);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    /** Taps the row's share button and picks the chooser row whose label starts with label. */
    private void share(int row, String label) {
        list("vid").getChildAt(row).findViewById(R.id.share_layout).performClick();
        // Runs the click's posted work so the chooser dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches the start of the label because chooser rows can carry a suffix such as "
            // (360°)".
            if (items.getAdapter().getItem(i).toString().startsWith(label)) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no chooser row " + label);
    }

    /** Runs the service the share started, as the system would. */
    private UploadService startService() {
        // The share only asks for the service; its intent is taken from the shadow application and
        // run here by hand.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(intent);
        // Replaces service, so stopService destroys only the last service built.
        service = Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void aPhoneVideoUploadsWithItsThumbnail() throws Exception {
        signIn();
        File beach = video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        homeWifi();
        // Set before sharing so the test can check afterwards that the upload leaves this detail
        // untouched.
        PropertyUtils.setProperty(beach.getPath(), "content_desc", "Low tide");
        share(0, "Orbicam");
        startService();
        // The test treats upload_uuid appearing in the file's details as the end of the upload,
        // and uses it as the cloud id.
        await(() -> PropertyUtils.getProperty(beach.getPath(), "upload_uuid") != null);
        String id = PropertyUtils.getProperty(beach.getPath(), "upload_uuid");
        JsonObject video = CloudAccounts.video(token, id);
        // The cloud title is the file name without its extension.
        assertEquals("Beach", video.get("title").getAsString());
        assertEquals(1, video.getAsJsonArray("thumbnails").size());
        // the upload adds its mark to the file's details
        assertEquals("Low tide", PropertyUtils.getProperty(beach.getPath(), "content_desc"));
        // content_size holds the file's byte length as text.
        assertEquals("" + beach.length(), PropertyUtils.getProperty(beach.getPath(), "content_size"));
    }

    /** The dialog the Phone tab shows, as "title: message". */
    private String dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void videosOverTheSizeOrLengthLimitAreRefused() throws Exception {
        signIn();
        File longer = video("Long.mp4", 1, now);
        File bigger = video("Big.mp4", 2, now - 60000);
        openPhoneTab(true);
        titles("vid", 2);
        homeWifi();
        // 300.5 seconds is half a second over five minutes.
        PropertyUtils.setProperty(longer.getPath(), "content_duration_in_seconds", "300.5");
        // 2000 × 1024 × 1024 + 1 = 2,097,152,001 bytes, one byte over 2000 MiB.
        PropertyUtils.setProperty(bigger.getPath(), "content_size", "" + (2000L * 1024 * 1024 + 1));
        String refused = activity.getString(R.string.upload_failed) + ": " + activity.getString(R.string.upload_restrictions);
        for (int row = 0; row < 2; row++) {
            // Drops earlier dialogs so dialog() reads the one raised for this row.
            ShadowDialog.reset();
            share(row, "Orbicam");
            UploadService upload = startService();
            assertEquals(refused, dialog());
            assertTrue(shadowOf(upload).isStoppedBySelf());
            // Destroyed inside the loop because the next startService replaces the field.
            service.destroy();
        }
        // Lets any work the refused services started off the main thread finish and post back
        // before checking that neither file got an upload id.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(PropertyUtils.getProperty(longer.getPath(), "upload_uuid"));
        assertNull(PropertyUtils.getProperty(bigger.getPath(), "upload_uuid"));
    }

    @Test
    public void aVideoWhoseDetailsLackItsLengthIsNotUploaded() throws Exception {
        signIn();
        File beach = video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        homeWifi();
        Properties details = PropertyUtils.loadProperties(beach.getPath());
        // Only the length entry is removed; all other details are stored back unchanged.
        details.remove("content_duration_in_seconds");
        PropertyUtils.storeProperties(beach.getPath(), details);
        share(0, "Orbicam");
        UploadService upload = startService();
        assertTrue(shadowOf(upload).isStoppedBySelf());
        assertNull(PropertyUtils.getProperty(beach.getPath(), "upload_uuid"));
    }

    @Test
    public void anUploadWithoutASignedInUserAsksToSignIn() throws Exception {
        // Makes sure no user is signed in before the share.
        CloudAccounts.signOut();
        File beach = video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        homeWifi();
        share(0, "Orbicam");
        UploadService upload = startService();
        assertEquals(activity.getString(R.string.login_required) + ": " + activity.getString(R.string.login_to_upload), dialog());
        assertTrue(shadowOf(upload).isStoppedBySelf());
        assertNull(PropertyUtils.getProperty(beach.getPath(), "upload_uuid"));
    }

    @Test
    public void theRowsStopButtonCancelsTheUpload() throws Exception {
        signIn();
        File beach = video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        homeWifi();
        // the cloud answers nothing until the stop button is tapped, so the upload is caught in flight
        synchronized (cloudLock()) {
            share(0, "Orbicam");
            startService();
            View row = list("vid").getChildAt(0);
            // While the upload runs, the row's share view describes itself as stop-sharing;
            // tapping share_layout again must switch it back.
            assertEquals(activity.getString(R.string.video_stop_share_desc), row.findViewById(R.id.shareView).getContentDescription());
            row.findViewById(R.id.share_layout).performClick();
            assertEquals(activity.getString(R.string.video_share_desc), row.findViewById(R.id.shareView).getContentDescription());
        }
        // Three seconds of 100 ms sleeps, running the main looper each time after the lock is
        // released, so a late cloud answer would have time to record an upload.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNull(PropertyUtils.getProperty(beach.getPath(), "upload_uuid"));
        // started_uploads_pref must no longer hold the file's name once the upload is cancelled.
        assertFalse(activity.getSharedPreferences("started_uploads_pref", Context.MODE_PRIVATE).contains("Beach.mp4"));
    }
}
