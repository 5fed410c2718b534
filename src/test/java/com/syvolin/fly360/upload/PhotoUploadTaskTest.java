package com.syvolin.fly360.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyComposeVideoActivity;
import com.syvolin.fly360.activities.UploadStreetViewPhotoActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending a camera photo with a GPS position to Street View from the Phone tab: the chooser's
 * Street View row, its policy, the 360° export and UploadStreetViewPhotoActivity's PhotoUploadTask
 * against the Street View Publish stand-in (in the cloud stand-in).
 */
public class PhotoUploadTaskTest extends PhoneMediaTest {

    /** Ridge.jpg, taken at 46.5 N 7.25 E, shown in the Phone tab's photo list. */
    private void openRidge() throws Exception {
        File ridge = photo("Ridge.jpg", 1);
        // EXIF keeps GPS as degree, minute, second rationals: 46/1,30/1,0/1 is 46 + 30/60 = 46.5
        // and 7/1,15/1,0/1 is 7 + 15/60 = 7.25, the values the publish test expects.
        ExifInterface exif = new ExifInterface(ridge.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "46/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "7/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Writes the tags into the file before the Phone tab scans it.
        exif.saveAttributes();
        openPhoneTab(true);
        ((TabHost) page("vid").getRootView().findViewById(R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        titles("pho", 1);
    }

    /** Shares the photo to Street View, accepts the policy and runs the export; returns the upload screen. */
    private UploadStreetViewPhotoActivity sendToStreetView() throws Exception {
        list("pho").getChildAt(0).findViewById(R.id.share_layout).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Stays -1 if no row has the label; when several match, the last one wins.
        int row = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(R.string.export_to_google_streetview) + " (360°)")) {
                row = i;
            }
        }
        items.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        FlyComposeVideoActivity composer = Robolectric.buildActivity(FlyComposeVideoActivity.class, compose).setup().get();
        // the app's other starts are passed over
        List<Intent> uploads = new ArrayList<>();
        await(() -> {
            // Drains every start the composer has queued on each poll, keeps only those addressed
            // to UploadStreetViewPhotoActivity, and stops waiting once one is found.
            for (Intent next; (next = shadowOf(composer).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(UploadStreetViewPhotoActivity.class.getName())) {
                    uploads.add(next);
                }
            }
            return !uploads.isEmpty();
        });
        return Robolectric.buildActivity(UploadStreetViewPhotoActivity.class, uploads.get(0)).setup().get();
    }

    /** The photos the Street View stand-in has published, oldest first. */
    private static JsonArray publishedPhotos() throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(FlyAppTest.cloudUrl() + "v1/photos").openConnection();
        c.setRequestProperty("Authorization", "Bearer test");
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body as UTF-8 and returns its "photos" array.
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("photos");
        }
    }

    @Test
    public void aPhotoWithoutAPositionCannotBeSentToStreetView() throws Exception {
        photo("Ridge.jpg", 1);
        openPhoneTab(true);
        ((TabHost) page("vid").getRootView().findViewById(R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        titles("pho", 1);
        list("pho").getChildAt(0).findViewById(R.id.share_layout).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Without GPS tags the chooser offers only the local Pictures export row.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(activity.getString(R.string.export_to_local_pictures_folder) + " (360°)", items.getAdapter().getItem(0).toString());
    }

    @Test
    public void aPhotoWithItsPositionIsPublishedToStreetView() throws Exception {
        // Registers an account of type com.google so the upload screen has one to use.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("skyler@example.com", "com.google"));
        openRidge();
        UploadStreetViewPhotoActivity screen = sendToStreetView();
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.upload_complete), ShadowToast.getTextOfLatestToast());
        JsonArray photos = publishedPhotos();
        // Takes the last published photo, since the list is oldest first.
        JsonObject photo = photos.get(photos.size() - 1).getAsJsonObject();
        JsonObject position = photo.getAsJsonObject("pose").getAsJsonObject("latLngPair");
        // The 1e-6 tolerance allows for rounding in the degree conversion.
        assertEquals(46.5, position.get("latitude").getAsDouble(), 1e-6);
        assertEquals(7.25, position.get("longitude").getAsDouble(), 1e-6);
        assertTrue(photo.get("uploadSize").getAsInt() > 0);
    }
}
