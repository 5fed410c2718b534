/*
 * Fills the Phone tab with a test photo or video, taps a row's share button, and reads or picks
 * rows in the chooser dialog FlyShareUtils shows. Most export rows start FlyComposeVideoActivity,
 * which the test builds from the started intent and waits on until it shows a toast. For an
 * equirectangular video the Movies row copies the file without a composer. Other apps are offered
 * through ResolveInfo entries registered for ACTION_SEND, so the chooser's order and its 360°
 * marks can be checked against them.
 */
package com.syvolin.fly360.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TabHost;

import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyComposeVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The share chooser of the Phone tab (FlyShareUtils.share) and its export rows. */
public class FlyShareUtilsTest extends PhoneMediaTest {

    /** Taps the share button of the first row of the list ("vid" or "pho"); returns the chooser's rows. */
    private ListView chooser(String tag) {
        list(tag).getChildAt(0).findViewById(R.id.share_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The chooser is the latest dialog; its list view holds one row per target.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<String> labels(ListView items) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Row labels come from each adapter item's toString.
            labels.add(items.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    /** Picks the row, and runs the composer it starts until it is done. */
    private FlyComposeVideoActivity compose(ListView items, String label) throws Exception {
        // indexOf gives -1 when the label is absent.
        int row = labels(items).indexOf(label);
        items.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyComposeVideoActivity.class.getName(), intent.getComponent().getClassName());
        FlyComposeVideoActivity composer = Robolectric.buildActivity(FlyComposeVideoActivity.class, intent).setup().get();
        // The composer signals its end with a toast, and the toast's text tells success from
        // failure.
        await(() -> ShadowToast.getLatestToast() != null);
        return composer;
    }

    /** An app on the phone that takes shared media of that type. */
    private void installSharingApp(String packageName, String label, String type) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        // nonLocalizedLabel is the label the chooser shows for this app.
        info.nonLocalizedLabel = label;
        // Registered only for ACTION_SEND with this type, so the app appears only for a query with
        // that type.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
    }

    @Test
    public void exportToPicturesComposesTheCameraPhotoIntoPictures() throws Exception {
        photo("Ridge.jpg", 1);
        openPhoneTab(true);
        ((TabHost) page("vid").getRootView().findViewById(R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        titles("pho", 1);
        FlyComposeVideoActivity composer = compose(chooser("pho"), activity.getString(R.string.export_to_local_pictures_folder) + " (360°)");
        assertEquals(activity.getString(R.string.picture_composing_complete), ShadowToast.getTextOfLatestToast());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The output name is the source name with _spherical_0 before the extension.
        assertTrue(new File(pictures, "Ridge_spherical_0.jpg").length() > 0);
        assertTrue(composer.isFinishing());
    }

    @Test
    public void theChooserPutsExportAndUploadFirstThenAppsAndMarksThe360Targets() throws Exception {
        video("Beach.mp4", 1, now);
        installSharingApp("com.whatsapp", "WhatsApp", "video/*");
        installSharingApp("com.google.android.youtube", "YouTube", "video/*");
        installSharingApp("org.example.notes", "Notes", "video/*");
        openPhoneTab(true);
        titles("vid", 1);
        // YouTube is registered after WhatsApp yet listed before it and marked 360°, so targets
        // that take 360° video come ahead of the other apps, which keep their registration order.
        assertEquals(List.of(activity.getString(R.string.export_to_local_movies_folder) + " (360°)", "Orbicam (360°)",
                "YouTube (360°)", "WhatsApp", "Notes"), labels(chooser("vid")));
    }

    /** A 2:1 video is equirectangular already, so the Movies export copies it as it is. */
    @Test
    public void anEquirectangularVideoIsCopiedIntoMovies() throws Exception {
        File video = video("Pano.mp4", 1, now);
        // A width of 128 over the test video's height of 64 gives the 2:1 ratio.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "128");
        openPhoneTab(true);
        titles("vid", 1);
        ListView items = chooser("vid");
        int row = labels(items).indexOf(activity.getString(R.string.export_to_local_movies_folder) + " (360°)");
        items.performItemClick(null, row, row);
        // No composer starts here; the copy and its toast happen once the main looper runs.
        ShadowLooper.idleMainLooper();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // An equal length shows the file was copied as it is.
        assertEquals(video.length(), new File(movies, "Pano_spherical_0.mp4").length());
        assertEquals(activity.getString(R.string.video_composing_complete), ShadowToast.getTextOfLatestToast());
    }

    /** The camera's 64x64 test video is below every size a 360° video is exported in. */
    @Test
    public void aVideoTooSmallToExportToMoviesEndsInExportFailed() throws Exception {
        video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        compose(chooser("vid"), activity.getString(R.string.export_to_local_movies_folder) + " (360°)");
        assertEquals(activity.getString(R.string.custom_exporting_failed), ShadowToast.getTextOfLatestToast());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // A failed export leaves no output file behind.
        assertFalse(new File(movies, "Beach_spherical_0.mp4").exists());
    }
}
