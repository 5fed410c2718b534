/*
 * Tests the details screen of a video on the phone and the edit screen it opens, each built from
 * the intent the previous screen recorded. openDetails opens the Phone tab and finds Beach's row,
 * optionally waiting for its uploaded badge. It picks Edit from the row's context menu and keeps
 * the ActivityController. openEdit clicks the edit button, checks the for-result request code and
 * stops the details screen before building the edit screen. save types a title and description,
 * clicks save and drains the main looper so the rename, or a confirmation dialog, completes. Tests
 * then inspect renamed files, stored properties and the result handed back, and one restarts the
 * details screen to see it reload.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.library360.utils.AutoPilotCsvStore;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Details of a video on the phone, opened from the Phone tab's Edit item, and their edit screen. */
public class FlyVideoOnPhoneDetailActivityTest extends PhoneMediaTest {

    /**
     * Kept so openEdit can pause and stop the details screen, and so the rename test can restart
     * and resume it after delivering the edit result.
     */
    private ActivityController<FlyVideoOnPhoneDetailActivity> detailsScreen;

    /**
     * Opens Beach.mp4's details from the context menu of the list, once it shows its videos rows
     * (and Beach's uploaded badge, when uploaded: the cloud has answered).
     */
    private FlyVideoOnPhoneDetailActivity openDetails(int videos, boolean uploaded) throws Exception {
        openPhoneTab(true);
        // Beach's position among the titles listed for the given video count, used both for the
        // badge check and for the context menu.
        int row = titles("vid", videos).indexOf("Beach");
        if (uploaded) {
            // The badge turning visible on Beach's row means the cloud's answer has arrived.
            await(() -> list("vid").getChildAt(row).findViewById(R.id.on_my_phone_video_badge).getVisibility() == View.VISIBLE);
        }
        contextMenu(row, R.string.edit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Beach.mp4", intent.getStringExtra("file_name"));
        detailsScreen = Robolectric.buildActivity(FlyVideoOnPhoneDetailActivity.class, intent).setup();
        FlyVideoOnPhoneDetailActivity details = detailsScreen.get();
        // The duration is filled in asynchronously, so a non-empty value means the details have
        // loaded.
        await(() -> text(details.getWindow().getDecorView(), R.id.video_on_phone_duration).length() > 0);
        return details;
    }

    /** Opens the edit screen from the details' edit button. */
    private FlyVideoOnPhoneDetailEditActivity openEdit(FlyVideoOnPhoneDetailActivity details) {
        details.findViewById(R.id.edit_on_phone_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(details).getNextStartedActivityForResult();
        // The edit screen must be started for a result with request code 1.
        assertEquals(1, edit.requestCode);
        // Pausing and stopping the details screen stands for it going to the background, so the
        // later restart and resume run its reload path.
        detailsScreen.pause().stop();
        return Robolectric.buildActivity(FlyVideoOnPhoneDetailEditActivity.class, edit.intent).setup().get();
    }

    private static void save(FlyVideoOnPhoneDetailEditActivity edit, String title, String description) {
        ((EditText) edit.findViewById(R.id.video_on_phone_title)).setText(title);
        ((EditText) edit.findViewById(R.id.video_on_phone_desc)).setText(description);
        edit.findViewById(R.id.save_inf_button).performClick();
        // Saving may post a dialog or finish the screen, and idling the main looper lets either
        // happen before the test checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editRenamesTheVideoAndItsSideFilesAndKeepsTheDescription() throws Exception {
        File beach = video("Beach.mp4", 1, now);
        AutoPilotCsvStore autopilot = new AutoPilotCsvStore();
        // One coordinate (0.5, 0.5) under key 0 gives the store something to save, so Beach's
        // autopilot CSV exists for the rename to move.
        autopilot.setCoordinates(new LinkedHashMap<>(Map.of(0, new ArrayList<>(List.of(new PointF(0.5f, 0.5f))))));
        assertTrue(autopilot.saveCoordinates(RuntimeEnvironment.getApplication(), beach.getPath()));
        FlyVideoOnPhoneDetailActivity details = openDetails(1, false);
        View screen = details.getWindow().getDecorView();
        assertEquals("Beach", text(screen, R.id.video_on_phone_title));
        assertEquals("0:01", text(screen, R.id.video_on_phone_duration));
        assertEquals(details.getString(R.string.video_desc), text(screen, R.id.video_on_phone_desc));

        FlyVideoOnPhoneDetailEditActivity edit = openEdit(details);
        assertEquals("Beach", ((EditText) edit.findViewById(R.id.video_on_phone_title)).getText().toString());
        save(edit, "Sunset", "Evening at the pier");

        File sunset = new File(videoDir(), "Sunset.mp4");
        // Renaming to Sunset moves the video, its png thumbnail and its autopilot CSV. It also
        // drops Beach.properties and stores the new name and description for Sunset.mp4.
        assertTrue(sunset.exists() && !beach.exists());
        File thumbnails = LibraryCommonUtils.getThumbnailDir(details);
        assertTrue(new File(thumbnails, "Sunset.png").exists() && !new File(thumbnails, "Beach.png").exists());
        assertFalse(new File(videoDir(), "Beach.properties").exists());
        File autopilotDir = LibraryCommonUtils.getAutopilotDir(details);
        assertTrue(new File(autopilotDir, "Sunset.csv").exists() && !new File(autopilotDir, "Beach.csv").exists());
        assertEquals("Evening at the pier", PropertyUtils.getProperty(sunset.getPath(), "content_desc"));
        assertEquals("Sunset", PropertyUtils.getProperty(sunset.getPath(), "content_name"));

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        // The result carries the new file name with its suffix, which the details screen uses to
        // reload.
        assertEquals("Sunset.mp4", result.getStringExtra("video_name_with_suffix"));
        platformReads(sunset, 1);
        // The edit result is handed to the details screen as the platform would deliver it. The
        // test then waits for the reloaded thumbnail bitmap and a fully opaque duration before
        // reading the new texts.
        shadowOf(details).receiveResult(shadowOf(details).peekNextStartedActivity(), Activity.RESULT_OK, result);
        detailsScreen.restart().resume();
        await(() -> ((ImageView) details.findViewById(R.id.video_on_phone_thumbnail)).getDrawable() instanceof BitmapDrawable
                && details.findViewById(R.id.video_on_phone_duration).getAlpha() == 1);
        assertEquals("Sunset", text(screen, R.id.video_on_phone_title));
        assertEquals("Evening at the pier", text(screen, R.id.video_on_phone_desc));
    }

    @Test
    public void renamingOntoAnExistingVideoAsksBeforeOverwritingIt() throws Exception {
        File beach = video("Beach.mp4", 1, now - 60000);
        File hills = video("Hills.mp4", 2, now);
        FlyVideoOnPhoneDetailEditActivity edit = openEdit(openDetails(2, false));
        save(edit, "Hills", "");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Renaming onto an existing video asks first, with the file-exists message naming Hills.
        assertEquals(edit.getString(R.string.file_exists_msg, "Hills"), shadowOf(ask).getMessage().toString());
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining keeps both files. Hills keeps its own 4741 bytes and the edit screen stays
        // open.
        assertTrue(beach.exists() && hills.length() == 4741 && !edit.isFinishing());

        save(edit, "Hills", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming overwrites: Beach is gone, Hills now holds 4022 bytes instead of 4741, and
        // the edit screen finishes.
        assertTrue(!beach.exists() && hills.length() == 4022 && edit.isFinishing());
    }

    @Test
    public void aNameDifferingOnlyInCaseKeepsTheFileAndAnEmptyNameCannotBeSaved() throws Exception {
        File beach = video("Beach.mp4", 1, now);
        FlyVideoOnPhoneDetailEditActivity edit = openEdit(openDetails(1, false));
        ((EditText) edit.findViewById(R.id.video_on_phone_title)).setText("");
        // An empty title keeps the save button disabled.
        assertFalse(edit.findViewById(R.id.save_inf_button).isEnabled());
        save(edit, "beach", "Low tide");
        // "beach" differs from Beach only in case. The file keeps its name while the new name and
        // description go into its properties, and the result carries no new file name.
        assertTrue(beach.exists() && edit.isFinishing());
        assertEquals("beach", PropertyUtils.getProperty(beach.getPath(), "content_name"));
        assertEquals("Low tide", PropertyUtils.getProperty(beach.getPath(), "content_desc"));
        assertEquals(null, shadowOf(edit).getResultIntent().getStringExtra("video_name_with_suffix"));
    }

    @Test
    public void detailsShowTheUploadedBadgeOfAVideoTheSignedInUserUploaded() throws Exception {
        String handle = CloudAccounts.uniqueHandle("details");
        String[] user = CloudAccounts.newUser(handle, "secret360");
        // Creates a cloud video titled Beach for the new user, using the token in element 1 of
        // newUser's result.
        CloudAccounts.newVideo(user[1], "Beach");
        CloudAccounts.signIn(handle, "secret360");
        // listed once before, so the list does not rewrite its properties while the cloud's mark is written
        LibraryCommonUtils.checkContent(RuntimeEnvironment.getApplication(), video("Beach.mp4", 1, now).getPath());
        FlyVideoOnPhoneDetailActivity details = openDetails(1, true);
        assertEquals(View.VISIBLE, details.findViewById(R.id.on_my_phone_video_badge).getVisibility());
        // The edit screen shows the same uploaded badge as the details screen.
        assertEquals(View.VISIBLE, openEdit(details).findViewById(R.id.on_my_phone_video_badge).getVisibility());
        CloudAccounts.signOut();
    }
}
