/*
 * Tests the screen that asks for a title before a saved clip is shared. openShareScreen first
 * seeds Beach.mp4 on the phone and announces a network to every registered ConnectivityManager
 * callback. It then builds the screen from the extras the editor would give it. The share button
 * opens a chooser dialog whose upload row starts UploadService. The test drives that service by
 * hand through a ServiceController and polls the clip's properties for the upload id.
 * FlyConnectionUtils keeps its networks and Wi-Fi callback in static fields, so those fields are
 * cleared by reflection before and after each test. After each test the service is destroyed and
 * the user is signed out.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.services.upload.UploadService;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

/**
 * The title-before-sharing screen a saved clip opens (with the extras FlyEditClipSaveActivity
 * gives it), and its share through the chooser's upload row.
 */
public class FlyUploadShareEditClipActivityTest extends PhoneMediaTest {
    /**
     * Set only by the upload test; null tells stopService that there is nothing to destroy.
     */
    private ServiceController<UploadService> service;

    /** The app keeps its Wi-Fi callback and the networks it heard of for the life of the process. */
    @Before
    @After
    public void forgetNetworks() throws Exception {
        // The names must match FlyConnectionUtils' declared fields exactly. Otherwise
        // getDeclaredField throws NoSuchFieldException and setup fails.
        for (String name : new String[] {"flyNetwork", "wifiNetwork", "mobileNetwork", "wifiCallback"}) {
            Field field = FlyConnectionUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver works because the fields are static, and clearing them makes the
            // next test rebuild its network state.
            field.set(null, null);
        }
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        CloudAccounts.signOut();
    }

    /** The Beach clip saved from the editor, the program started with the home Wi-Fi up; its share screen. */
    private FlyUploadShareEditClipActivity openShareScreen(String title) throws Exception {
        return openShareScreen(title, "Beach.png", null);
    }

    private FlyUploadShareEditClipActivity openShareScreen(String title, String thumbnail, String thumbnailUrl) throws Exception {
        video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network id 12 is announced through onAvailable on each callback the app registered, so
        // the app treats the home network as up before the screen opens.
        Network home = ShadowNetwork.newInstance(12);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(home);
        }
        // The thumbnail path always points into the thumbnail directory. Passing a name that is
        // absent there lets a test open a clip whose thumbnail file is gone.
        Intent intent = new Intent(activity, FlyUploadShareEditClipActivity.class)
                .putExtra("video_title", title).putExtra("video_desc", "Morning swim")
                .putExtra("upload_filename", "Beach.mp4")
                .putExtra("thumbnail_path", new File(LibraryCommonUtils.getThumbnailDir(activity), thumbnail).getPath())
                .putExtra("thumbnail_url", thumbnailUrl);
        return Robolectric.buildActivity(FlyUploadShareEditClipActivity.class, intent).setup().get();
    }

    @Test
    public void sharingTheSavedClipToTheCloudUploadsItWithItsDescription() throws Exception {
        String handle = CloudAccounts.uniqueHandle("clip");
        // Element 1 of newUser's result is the token later given to CloudAccounts.video to read
        // the uploaded video back.
        String token = CloudAccounts.newUser(handle, "secret360")[1];
        CloudAccounts.signIn(handle, "secret360");
        FlyUploadShareEditClipActivity screen = openShareScreen("Beach");
        assertEquals("Beach", ((TextView) screen.findViewById(R.id.share_video_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.share_post_button).isEnabled());
        screen.findViewById(R.id.share_post_button).performClick();
        // The chooser dialog is shown through the main looper, so the looper is idled before the
        // dialog is read.
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 1 is the upload row, and its label is checked before it is clicked so a reordered
        // chooser fails here instead of later.
        int upload = 1;
        assertEquals("Orbicam (360°)", items.getAdapter().getItem(upload).toString());
        items.performItemClick(null, upload, upload);
        // Choosing the upload row finishes the share screen and starts UploadService.
        assertTrue(screen.isFinishing());

        // Robolectric does not run started services itself. The test builds one from the recorded
        // intent, creates it and delivers a start command with flags 0 and start id 1.
        service = Robolectric.buildService(UploadService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        File beach = new File(videoDir(), "Beach.mp4");
        // The upload writes upload_uuid into the clip's properties. Polling for that entry, then
        // fetching the cloud video with the user's token, shows that "Morning swim" travelled with
        // the upload.
        await(() -> PropertyUtils.getProperty(beach.getPath(), "upload_uuid") != null);
        String id = PropertyUtils.getProperty(beach.getPath(), "upload_uuid");
        assertEquals("Morning swim", CloudAccounts.video(token, id).get("description").getAsString());
    }

    @Test
    public void noTitleOrNoNetworkLeavesTheClipUnshared() throws Exception {
        FlyUploadShareEditClipActivity screen = openShareScreen("Beach");
        ((TextView) screen.findViewById(R.id.share_video_title)).setText("");
        // An empty title keeps the share button disabled.
        assertFalse(screen.findViewById(R.id.share_post_button).isEnabled());

        ((TextView) screen.findViewById(R.id.share_video_title)).setText("Beach");
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. Sharing then shows the no-internet toast,
        // opens no chooser and leaves the screen open.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clearing recorded dialogs stops an earlier dialog from satisfying the null check below.
        ShadowDialog.reset();
        screen.findViewById(R.id.share_post_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aClipWhoseThumbnailFileIsGoneCanStillBeShared() throws Exception {
        // Beach Edit.png is not created in the thumbnail directory, and the video's own path is
        // given as thumbnail_url. The share button must still become enabled.
        FlyUploadShareEditClipActivity screen = openShareScreen("Beach", "Beach Edit.png", new File(videoDir(), "Beach.mp4").getPath());
        await(() -> screen.findViewById(R.id.share_post_button).isEnabled());
    }
}
