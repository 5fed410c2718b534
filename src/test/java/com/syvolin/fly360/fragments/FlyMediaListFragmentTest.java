/*
 * Tests the Phone tab's media list end to end on top of PhoneMediaTest's shared setup. Each test
 * lays out video or photo files, opens the tab with or without the storage permission, and then
 * drives the list through its rows, touch gestures, context menu and dialogs. It checks the rows
 * shown, side files on disk, the intents started and the events posted. Two static helpers work
 * below the UI: one rewrites a video's MP4 so it carries camera XMP, and the other finds live
 * render threads. Work that finishes on background threads is waited for with await rather than a
 * single looper idle.
 */
package com.syvolin.fly360.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.UUIDConverter;
import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.syvolin.fly360.services.upload.events.CancelUploadEvent;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.AutoPilotCsvStore;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.Mp4MetadataReader;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Phone tab's video and photo lists, from the program's start: listing, thumbnails,
 * durations, upload badges, refresh, play, stop sharing, and the context menu's delete, autopilot
 * and orientation items.
 */
public class FlyMediaListFragmentTest extends PhoneMediaTest {

    /** An XMP packet as a 360fly camera's video carries it: its radial projection, not yet turned. */
    private static final String CAMERA_XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
            + "<rdf:Description rdf:about=\"\"><Projection type=\"radial\" orientation=\"0.000000\"/></rdf:Description></rdf:RDF></x:xmpmeta>";

    /** Puts the camera's XMP metadata box (uuid BE7ACFCB-97A9-42E8-9C71-999491E3AFAC) into the video's moov. */
    private static void withCameraXmp(File video) throws Exception {
        // The rewrite goes to a sibling ".tmp" file because the IsoFile is still reading from the
        // original while the new container is written.
        File rewritten = new File(video.getPath() + ".tmp");
        // Both the reader and the output stream are closed by try-with-resources before the rename
        // below, so the rewritten file is complete when it replaces the original.
        try (IsoFile iso = new IsoFile(video.getPath()); FileOutputStream out = new FileOutputStream(rewritten)) {
            // The box type is the 16-byte form of the UUID string, as UUIDConverter produces it.
            UserBox xmp = new UserBox(UUIDConverter.convert(UUID.fromString("BE7ACFCB-97A9-42E8-9C71-999491E3AFAC")));
            xmp.setData(CAMERA_XMP.getBytes("UTF-8"));
            iso.getMovieBox().addBox(xmp);
            // Adding the box grows moov by xmp.getSize() bytes, which moves any media data written
            // after it by that much. The chunk offsets, which are absolute file positions, are
            // shifted by the same amount before writing so the sample table still points at the
            // samples.
            Mp4MetadataReader.shiftChunkOffsets(iso, xmp.getSize());
            iso.writeContainer(out.getChannel());
        }
        // renameTo reports failure only through its return value; asserting it makes a failed
        // replacement fail the test instead of leaving the untouched video in place.
        assertTrue(rewritten.renameTo(video));
    }

    /** The titles of the items of the context menu of the row. */
    private List<String> menuItems(int row) {
        // A long press on a row's thumbnail opens its context menu; idling the main looper lets
        // the dialog show before it is read.
        list("vid").getChildAt(row).findViewById(R.id.on_my_phone_video_thumbnail).performLongClick();
        ShadowLooper.idleMainLooper();
        // The menu is read as the most recent dialog. Its list adapter's items give the titles in
        // menu order.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // The menu is dismissed so that a later contextMenu call on the same row opens and finds a
        // fresh dialog.
        menu.dismiss();
        return titles;
    }

    /**
     * Thread.getAllStackTraces lists the live threads. Collecting the OffscreenRenderThread
     * instances among them lets a test count started render jobs and wait until none is left
     * running.
     */
    private static List<OffscreenRenderThread> renderThreads() {
        List<OffscreenRenderThread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof OffscreenRenderThread) {
                threads.add((OffscreenRenderThread) thread);
            }
        }
        return threads;
    }

    /**
     * The middle argument of video matches the durations asserted below (1 shows as 0:01, 2 as
     * 0:02), and the last sets the modification time. Hills is a minute newer, so it is row 0 and
     * Beach is row 1.
     */
    @Test
    public void listsVideosNewestFirstWithThumbnailsAndDurationsAndPhotosInTheirTab() throws Exception {
        video("Beach.mp4", 1, now - 60000);
        video("Hills.mp4", 2, now);
        photo("Harbour.jpg", 1);
        openPhoneTab(true);
        assertEquals(List.of("Hills", "Beach"), titles("vid", 2));
        View beach = list("vid").getChildAt(1);
        assertEquals("0:02", text(list("vid").getChildAt(0), R.id.on_my_phone_video_duration));
        assertEquals("0:01", text(beach, R.id.on_my_phone_video_duration));
        ImageView thumbnail = beach.findViewById(R.id.on_my_phone_video_thumbnail);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // Once the thumbnail is in place, the per-row loading indicator is gone.
        assertEquals(View.GONE, beach.findViewById(R.id.thumb_loading).getVisibility());

        ((TabHost) page("vid").getRootView().findViewById(R.id.tabhost)).setCurrentTab(1);
        // Tab 1 holds the photos. The looper is idled so the photo list is built before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Harbour"), titles("pho", 1));
        // Photo rows reuse the video row's duration view and keep it INVISIBLE, which still holds
        // its space, rather than GONE.
        assertEquals(View.INVISIBLE, list("pho").getChildAt(0).findViewById(R.id.on_my_phone_video_duration).getVisibility());
    }

    @Test
    public void withoutTheStoragePermissionTheListAsksForItAndSaysWhenRefused() throws Exception {
        video("Beach.mp4", 1, now);
        openPhoneTab(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The refusal is delivered through the activity with the recorded request code, so the
        // result is routed back as the platform would route it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, page("vid").findViewById(R.id.no_device_access).getVisibility());
        assertEquals(0, list("vid").getCount());
    }

    @Test
    public void thePermissionGrantedWhileTheListQuietlyRescansLeavesNoProgressShowing() throws Exception {
        video("Beach.mp4", 1, now);
        openPhoneTab(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a rescan without progress, as after a file operation, runs when the grant arrives
        EventBus.getDefault().post(new FlyMediaListFragment.RefreshContentEvent());
        // The result goes straight to the fragment, with request code 1 and the grant, after the
        // application shadow already holds the permission.
        fragment("vid").onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("Beach"), titles("vid", 1));
        assertEquals(View.GONE, page("vid").findViewById(R.id.on_my_phone_progress).getVisibility());
    }

    @Test
    public void aVideoThePlatformCannotReadIsLeftOut() throws Exception {
        videoDir().mkdirs();
        File broken = new File(videoDir(), "Broken.mp4");
        // The file has an .mp4 name but holds plain text, so the platform cannot read it as a
        // video.
        Files.write(broken.toPath(), "not a video".getBytes());
        openPhoneTab(true);
        await(() -> page("vid").findViewById(R.id.no_media_found).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_videos_on_phone), text(page("vid"), R.id.no_media_text));
        // The failed check is recorded in the video's property store as content_valid "false", and
        // the tab shows the empty message instead of a row.
        assertEquals("false", PropertyUtils.getProperty(broken.getPath(), "content_valid"));
    }

    @Test
    public void videosTheSignedInUserUploadedShowTheUploadedBadge() throws Exception {
        // The second element returned by newUser is used as the user's token for creating the
        // cloud video.
        String handle = CloudAccounts.uniqueHandle("phone");
        String[] user = CloudAccounts.newUser(handle, "secret360");
        CloudAccounts.newVideo(user[1], "Beach");
        CloudAccounts.signIn(handle, "secret360");
        // listed once before, so the list does not rewrite Beach's properties while the cloud's mark is written
        LibraryCommonUtils.checkContent(RuntimeEnvironment.getApplication(), video("Beach.mp4", 1, now - 60000).getPath());
        video("Hills.mp4", 2, now);
        openPhoneTab(true);
        titles("vid", 2);
        // The badge appears only after the cloud lookup completes, so the test polls rather than
        // reading it at once.
        await(() -> list("vid").getChildAt(1).findViewById(R.id.on_my_phone_video_badge).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list("vid").getChildAt(0).findViewById(R.id.on_my_phone_video_badge).getVisibility());
        CloudAccounts.signOut();
    }

    @Test
    public void pullingTheListDownListsNewFiles() throws Exception {
        video("Beach.mp4", 1, now - 60000);
        openPhoneTab(true);
        assertEquals(List.of("Beach"), titles("vid", 1));
        video("Hills.mp4", 2, now);
        FlyRefreshableListView pull = page("vid").findViewById(R.id.on_my_phone_video_list);
        long t = SystemClock.uptimeMillis();
        // The pull distance is 200 density-independent pixels converted to screen pixels, so the
        // gesture travels the same physical length at any density.
        float distance = 200 * activity.getResources().getDisplayMetrics().density;
        // All four events share downTime t and form one gesture: down at y=10, a move halfway, a
        // move to the full distance, then up, 50 ms apart.
        for (MotionEvent event : new MotionEvent[]{MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0),
                MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0),
                MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + distance, 0)}) {
            pull.dispatchTouchEvent(event);
        }
        // Hills was written after the first listing, so it appears only because the pull triggered
        // a rescan.
        assertEquals(List.of("Hills", "Beach"), titles("vid", 2));
    }

    @Test
    public void tappingAVideoPlaysIt() throws Exception {
        File beach = video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        list("vid").getChildAt(0).findViewById(R.id.on_my_phone_video_thumbnail).performClick();
        // Tapping the thumbnail starts the player for the local file. The low-resolution and
        // full-resolution URLs are both the file's absolute path.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("VIDEO_SRC_LOCAL", play.getStringExtra("video_src"));
        assertEquals(beach.getAbsolutePath(), play.getStringExtra("video_url"));
        assertEquals(beach.getAbsolutePath(), play.getStringExtra("full_res_video_url"));
        assertEquals(FlyMediaPlayerActivity.FlyMediaPlayerState.Normal, play.getSerializableExtra("state_extra"));
        assertTrue(play.getBooleanExtra("THUMBNAIL_SELECT_ENABLED_EXTRA", false));
        assertNotNull(play.getSerializableExtra("proj_list"));
    }

    /** Takes the CancelUploadEvents posted on the default bus. */
    public static class CancelledUploads {
        final List<String> filenames = new ArrayList<>();

        @Subscribe
        public void onCancel(CancelUploadEvent event) {
            filenames.add(event.getFilename());
        }
    }

    @Test
    public void theShareButtonOfAVideoWaitingForUploadStopsTheUpload() throws Exception {
        video("Beach.mp4", 1, now);
        // An entry keyed by the video's filename in the pending uploads preferences marks it as
        // waiting for upload. The value is left empty and only the key is used here.
        RuntimeEnvironment.getApplication().getSharedPreferences("pending_uploads_pref", Context.MODE_PRIVATE)
                .edit().putString("Beach.mp4", "").commit();
        openPhoneTab(true);
        titles("vid", 1);
        View row = list("vid").getChildAt(0);
        // While an upload is pending, the share view's content description is the stop-sharing
        // text instead of the share text.
        assertEquals(activity.getString(R.string.video_stop_share_desc), row.findViewById(R.id.shareView).getContentDescription());
        CancelledUploads cancelled = new CancelledUploads();
        EventBus.getDefault().register(cancelled);
        // The click posts a CancelUploadEvent carrying the file name, which the registered
        // collector records.
        row.findViewById(R.id.share_layout).performClick();
        assertEquals(List.of("Beach.mp4"), cancelled.filenames);
    }

    @Test
    public void contextMenuDeletesTheVideoWithItsSideFiles() throws Exception {
        File beach = video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        // Listing the video writes a properties file beside it and a PNG thumbnail in the
        // thumbnail directory, both named after the video without its extension.
        File properties = new File(videoDir(), "Beach.properties");
        File thumbnail = new File(LibraryCommonUtils.getThumbnailDir(activity), "Beach.png");
        assertTrue(properties.exists() && thumbnail.exists());
        contextMenu(0, R.string.delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> page("vid").findViewById(R.id.no_media_found).getVisibility() == View.VISIBLE);
        // The delete removes the video together with both of its side files.
        assertFalse(beach.exists() || properties.exists() || thumbnail.exists());
    }

    /**
     * Robolectric's codecs hand no decoded frame to the renderer's surface, so the job waits for
     * its first frame until the list is left, which ends it.
     */
    @Test
    public void generateAutopilotStartsTheRenderJobWithItsProgressUntilTheListIsLeft() throws Exception {
        video("Beach.mp4", 1, now);
        openPhoneTab(true);
        titles("vid", 1);
        List<String> items = menuItems(0);
        // A video with no stored coordinates offers Generate and not Delete.
        assertTrue(items.contains(activity.getString(R.string.generate_autopilot_coord)));
        assertFalse(items.contains(activity.getString(R.string.delete_autopilot_coord)));
        contextMenu(0, R.string.generate_autopilot_coord);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.generating_autopilot_coord), shadowOf(progress).getTitle());
        // Exactly one render thread runs while the progress dialog shows.
        assertEquals(1, renderThreads().size());
        // Pausing and stopping the main activity leaves the list, which ends the job. The thread
        // is then expected to exit.
        main.pause().stop();
        await(() -> renderThreads().isEmpty());
    }

    @Test
    public void deleteAutopilotRemovesTheVideosCoordinates() throws Exception {
        File beach = video("Beach.mp4", 1, now);
        AutoPilotCsvStore store = new AutoPilotCsvStore();
        LinkedHashMap<Integer, ArrayList<PointF>> coordinates = new LinkedHashMap<>();
        // One frame, key 0, with a single point at the frame's centre (0.5, 0.5) is enough for the
        // store to write a CSV.
        coordinates.put(0, new ArrayList<>(List.of(new PointF(0.5f, 0.5f))));
        store.setCoordinates(coordinates);
        assertTrue(store.saveCoordinates(RuntimeEnvironment.getApplication(), beach.getPath()));
        // The coordinates are saved in the autopilot directory as a CSV named after the video,
        // Beach.csv for Beach.mp4.
        File csv = new File(LibraryCommonUtils.getAutopilotDir(RuntimeEnvironment.getApplication()), "Beach.csv");
        assertTrue(csv.exists());
        openPhoneTab(true);
        titles("vid", 1);
        List<String> items = menuItems(0);
        // With stored coordinates, the menu offers Regenerate in place of Generate.
        assertTrue(items.contains(activity.getString(R.string.regenerate_autopilot_coord)));
        assertFalse(items.contains(activity.getString(R.string.generate_autopilot_coord)));
        contextMenu(0, R.string.delete_autopilot_coord);
        assertFalse(csv.exists());
    }

    @Test
    public void changeOrientationTurnsAVideoUpwardInItsMetadataAndLeavesOneWithoutAlone() throws Exception {
        File beach = video("Beach.mp4", 1, now - 60000);
        withCameraXmp(beach);
        // Rewriting the file through a rename gives it a fresh modification time. It is set back
        // so Beach stays older and lands in row 1 under Hills.
        beach.setLastModified(now - 60000);
        File hills = video("Hills.mp4", 2, now);
        openPhoneTab(true);
        assertEquals(List.of("Hills", "Beach"), titles("vid", 2));

        // Row 0 is Hills, which has no camera XMP. The change still runs under the same progress
        // dialog.
        contextMenu(0, R.string.change_orientation_to_upward);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.changing_orientation), shadowOf(progress).getTitle());
        await(() -> !progress.isShowing());
        // Hills' byte length is checked against a fixed size after its job ends, so a rewrite of
        // the file would show up as a changed length.
        assertEquals(4741, hills.length());

        contextMenu(1, R.string.change_orientation_to_upward);
        ProgressDialog turning = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> !turning.isShowing());
        // Turning the radial projection upward sets its orientation from 0 to 180 in the XMP
        // packet.
        assertTrue(Mp4MetadataReader.getXmpData(beach.getPath()).contains("<Projection type=\"radial\" orientation=\"180.000000\"/>"));
        // rescanned: the rewritten file is the newest
        await(() -> list("vid").getChildCount() > 0 && text(list("vid").getChildAt(0), R.id.on_my_phone_video_title).equals("Beach"));
        // The rewrite gave Beach a new modification time, so after the rescan it is newest and the
        // order flips to Beach, Hills.
        assertEquals(List.of("Beach", "Hills"), titles("vid", 2));
    }
}
