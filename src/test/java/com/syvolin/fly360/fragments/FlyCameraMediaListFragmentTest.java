/*
 * Opens the camera's gallery through the main and camera screens, and checks its list, filters,
 * thumbnails, player intents, downloads, deletes and recording notice against what the camera logs
 * and stores. Robolectric only queues started services, so await runs the main looper one task at
 * a time and calls runStartedServices before every check; that method creates, starts and destroys
 * the queued services and tracks them in the services map. Before each test the camera holds four
 * items, the phone's preferences and media folders are empty, and the request log offset is noted.
 * After each test, leftover services are destroyed and the camera's delay, recording and items are
 * reset.
 */
package com.syvolin.fly360.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.adapters.FlyCameraAdapter;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The camera's gallery, opened with the camera screen's gallery button from the program's start,
 * against the camera stand-in (two videos and two photos unless a test shoots others): listing page
 * by page, filters, refresh, thumbnails, playing a video, opening a photo, downloading and
 * cancelling, deleting, and the reload when the camera starts and stops recording. The services
 * the gallery starts run as the system would run them.
 */
public class FlyCameraMediaListFragmentTest extends CameraAppTest {
    /**
     * Keyed by class name, so a second start of a service reuses the instance already created, as
     * the system does; an entry is removed when its service is stopped.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * JUnit makes a new instance for each test, so the first start in each test gets id 1, the
     * next 2, and so on across all services.
     */
    private int startId;
    private FlyCameraActivity screen;
    /**
     * answered counts only log entries from this index on.
     */
    private int firstRequest;

    @Before
    public void cameraWithTwoVideosAndTwoPhotosAndAnEmptyPhone() {
        camera.state().resetMedia(4);
        firstRequest = camera.state().requests().size();
        // The camera screen needs the Bluetooth LE feature reported, and the storage permission
        // lets downloads and opened photos be written.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drops service starts left over from earlier tests, so runStartedServices builds only
        // this test's services.
        shadowOf(app).clearStartedServices();
        // busyFilesPrefs holds downloads under way and downloadFilesPrefs finished ones, as the
        // tests below check; clearing both keeps an earlier download from marking an item.
        for (String prefs : new String[] {"busyFilesPrefs", "downloadFilesPrefs"}) {
            app.getSharedPreferences(prefs, 0).edit().clear().commit();
        }
        // Empties the thumbnail folder and the public and app-private picture, video and download
        // folders, so the file checks see only what this test wrote.
        for (File dir : new File[] {LibraryCommonUtils.getThumbnailDir(app), PhoneMediaTest.videoDir(), PhoneMediaTest.photoDir(),
                app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}) {
            LibraryCommonUtils.deleteRecursively(dir);
        }
    }

    @After
    public void stopServicesAndLeaveTheCameraAsItWas() {
        // Services still running, such as a download cut short by a failed assertion, are
        // destroyed here.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        camera.state().setMediaDelay(0);
        // A camera left recording would make the next test's gallery show its unavailable message.
        if (camera.state().mode() == 4) {
            camera.state().stopRecording();
        }
        camera.state().resetMedia(4);
    }

    @Test
    public void theGalleryListsTheCamerasPhotosAndVideosNewestFirst() throws Exception {
        openGallery(4);
        // Newest first: items are numbered 1 to 4, and in this set the even numbers are photos and
        // the odd ones videos.
        assertEquals(List.of("IMG_0004", "VID_0003", "IMG_0002", "VID_0001"), titles());
        assertEquals("0:02", text(row("VID_0001"), R.id.on_my_camera_video_duration));
        // A photo row hides the duration view but keeps its space: INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row("IMG_0004").findViewById(R.id.on_my_camera_video_duration).getVisibility());
        assertTrue(view(R.id.filters).isShown());
        // All four items fit in one page of twenty, so exactly one list request is made.
        assertEquals(1, answered("GET /360fly/media/file?limit=20&offset=0 -> 200"));
    }

    @Test
    public void pagesOfTwentyAreLoadedUntilTheTotalIsReached() throws Exception {
        // 45 items need three pages at offsets 0, 20 and 40 (20 + 20 + 5); once the total is
        // reached, offset 60 must never be asked for.
        camera.state().resetMedia(45);
        openGallery(45);
        // The adapter holds all 45 items, newest at 0 and oldest at 44, even though only some rows
        // are laid out.
        assertEquals("VID_0045.mp4", adapter().getMedia(0).getFileName());
        assertEquals("VID_0001.mp4", adapter().getMedia(44).getFileName());
        for (int offset : new int[] {0, 20, 40}) {
            assertEquals(1, answered("GET /360fly/media/file?limit=20&offset=" + offset + " -> 200"));
        }
        assertEquals(0, answered("GET /360fly/media/file?limit=20&offset=60 -> 200"));
        assertEquals(View.GONE, view(R.id.list_progress).getVisibility());
    }

    @Test
    public void theFiltersShowOnlyPhotosOrOnlyVideosUntilCancelled() throws Exception {
        openGallery(4);
        // click idles the main looper, so the list is already redrawn when titles reads it.
        click(R.id.photo_filter);
        assertEquals(List.of("IMG_0004", "IMG_0002"), titles());
        assertEquals(View.VISIBLE, view(R.id.cancel_filter).getVisibility());
        click(R.id.video_filter);
        assertEquals(List.of("VID_0003", "VID_0001"), titles());
        click(R.id.cancel_filter);
        assertEquals(List.of("IMG_0004", "VID_0003", "IMG_0002", "VID_0001"), titles());
        assertEquals(View.INVISIBLE, view(R.id.cancel_filter).getVisibility());
    }

    @Test
    public void aFilterWithNothingToShowSaysSoAndKeepsTheFilters() throws Exception {
        // One item leaves only VID_0001, so the photo filter has nothing to show.
        camera.state().resetMedia(1);
        openGallery(1);
        click(R.id.photo_filter);
        assertEquals(app.getString(R.string.no_photos_on_fly), text(gallery().getView(), R.id.no_media_text));
        assertTrue(view(R.id.no_media_view).isShown());
        // The filter bar stays so the empty filter can be cancelled; an empty camera, checked
        // below, hides the bar instead.
        assertTrue(view(R.id.filters).isShown());
        click(R.id.cancel_filter);
        assertEquals(List.of("VID_0001"), titles());
    }

    @Test
    public void anEmptyCameraSaysItHasNoMediaWithoutFilters() throws Exception {
        camera.state().resetMedia(0);
        openGallery(0);
        assertEquals(app.getString(R.string.no_media_on_fly), text(gallery().getView(), R.id.no_media_text));
        assertFalse(view(R.id.filters).isShown());
    }

    @Test
    public void pullingTheListDownShowsWhatTheCameraShotMeanwhile() throws Exception {
        openGallery(4);
        camera.state().resetMedia(6);
        // what the pull gesture calls (Robolectric draws no frames, so the gesture's animation never ends)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.refresh_layout))).onRefresh();
        // After the reset the camera holds six items, and the two new ones, IMG_0006 and VID_0005,
        // must head the list.
        assertTrue(await(() -> adapter().getItemCount() == 6 && titles().get(0).equals("IMG_0006"), 30000));
        assertEquals(List.of("IMG_0006", "VID_0005"), titles().subList(0, 2));
    }

    @Test
    public void theThumbnailServiceFetchesAndRendersEachThumbnailAndTheRowsShowThem() throws Exception {
        List<String> created = new ArrayList<>();
        // Collects the ids the thumbnail service announces by local broadcast as each thumbnail is
        // made.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                created.add(intent.getStringExtra("extra_thumb_created_id"));
            }
        }, new IntentFilter("com.syvolin.action.THUMB_CREATED"));
        openGallery(4);
        // 40 s allows all four thumbnails to be fetched and rendered.
        assertTrue(await(() -> created.containsAll(List.of("IMG_0004", "VID_0003", "IMG_0002", "VID_0001")), 40000));
        for (String id : List.of("IMG_0004", "VID_0003", "IMG_0002", "VID_0001")) {
            assertTrue(answered("GET /360fly/media/thumbnail/" + id + ".jpg -> 200") > 0);
            // While the service runs, each item has both a rendered PNG and the fetched JPEG in
            // the camera's folder.
            assertTrue(new File(thumbnailDir(), "Unwarped_Thumbnail_" + id + ".png").isFile());
            assertTrue(new File(thumbnailDir(), "Unwarped_Thumbnail_" + id + ".jpg").isFile());
            // The row is looked up again on each check, since the list may bind its rows anew
            // while the animations run.
            assertTrue(await(() -> !list().getItemAnimator().isRunning()
                    && ((ImageView) row(id).findViewById(R.id.on_my_camera_thumbnail)).getDrawable() != null, 30000));
            assertEquals(View.GONE, row(id).findViewById(R.id.thumbnail_progress_spinner).getVisibility());
        }
        // leaving the gallery stops the service, which keeps only the rendered thumbnails
        screen.onBackPressed();
        // The map empties only when runStartedServices sees the stop and destroys the service.
        assertTrue(await(() -> services.isEmpty(), 30000));
        // Four files, all PNG: one per item, the JPEGs gone once the service stopped.
        assertEquals(4, thumbnailDir().list().length);
        assertEquals(4, thumbnailDir().list((dir, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void tappingAVideoOpensThePlayerOnTheCamerasProxyAndFile() throws Exception {
        openGallery(4);
        row("VID_0003").performClick();
        Intent player = nextPlayer();
        assertEquals(FlyMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Both URLs use the camera's HTTP address: the proxy path to stream and the file path for
        // full resolution.
        String base = "http://" + camera.host() + ":" + camera.httpPort();
        assertEquals(base + "/360fly/media/proxy/VID_0003.mp4", player.getStringExtra("video_url"));
        assertEquals(base + "/360fly/media/file/VID_0003.mp4", player.getStringExtra("full_res_video_url"));
        assertEquals(home().getMacAddress(), player.getStringExtra("device_id"));
        assertEquals(FlyMediaPlayerActivity.FlyMediaPlayerSource.Fly, player.getSerializableExtra("PLAYER_SOURCE_EXTRA"));
        // Fetches the streaming URL over real HTTP and compares the result with the bytes the
        // camera holds for VID_0003.
        try (InputStream in = new URL(player.getStringExtra("video_url")).openStream()) {
            assertArrayEquals(camera.state().find("VID_0003").data(), in.readAllBytes());
        }
    }

    @Test
    public void tappingAPhotoSavesItAndOpensItInThePlayer() throws Exception {
        openGallery(4);
        row("IMG_0004").performClick();
        List<Intent> players = new ArrayList<>();
        // nextPlayer gives null while the photo is still being saved, and add always returns true,
        // so only the null check decides when the wait ends.
        assertTrue(await(() -> players.add(nextPlayer()) && players.get(players.size() - 1) != null, 30000));
        Intent player = players.get(players.size() - 1);
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_0004.jpg");
        assertEquals(FlyMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // For a photo the player gets the saved file's path under video_url, not a camera URL.
        assertEquals(photo.getAbsolutePath(), player.getStringExtra("video_url"));
        assertArrayEquals(camera.state().find("IMG_0004").data(), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void aPhotoTheCameraNoLongerHasOpensNothing() throws Exception {
        openGallery(4);
        // The camera keeps only items 1 and 2 while the list still shows IMG_0004, so the request
        // for that file answers 404.
        camera.state().resetMedia(2);
        row("IMG_0004").performClick();
        assertTrue(await(() -> answered("GET /360fly/media/file/IMG_0004.jpg -> 404") == 1, 30000));
        // Gives a late player start one second to happen before checking that none did.
        await(() -> false, 1000);
        assertNull(nextPlayer());
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_0004.jpg").exists());
    }

    @Test
    public void theDownloadIconSavesAVideoInMoviesAndAPhotoInPicturesWithTheirProperties() throws Exception {
        // Records every progress value broadcast; 100 marks a finished download.
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("extra_progress", -1));
            }
        }, new IntentFilter("com.syvolin.action.DOWNLOAD_PROGRESS"));
        openGallery(4);
        row("VID_0003").findViewById(R.id.download_controls).performClick();
        row("IMG_0004").findViewById(R.id.download_controls).performClick();
        File video = new File(PhoneMediaTest.videoDir(), "VID_0003.mp4");
        File photo = new File(PhoneMediaTest.photoDir(), "IMG_0004.jpg");
        SharedPreferences downloaded = app.getSharedPreferences("downloadFilesPrefs", 0);
        // The wait ends once both ids are keys in downloadFilesPrefs.
        assertTrue(await(() -> downloaded.contains("VID_0003") && downloaded.contains("IMG_0004"), 30000));
        assertArrayEquals(camera.state().find("VID_0003").data(), Files.readAllBytes(video.toPath()));
        assertArrayEquals(camera.state().find("IMG_0004").data(), Files.readAllBytes(photo.toPath()));
        // Each saved file carries the item's id as content_uuid, read back through PropertyUtils.
        assertEquals("VID_0003", PropertyUtils.loadProperties(video.getPath()).getProperty("content_uuid"));
        assertEquals("IMG_0004", PropertyUtils.loadProperties(photo.getPath()).getProperty("content_uuid"));
        // the progress broadcasts are delivered on the main thread
        assertTrue(await(() -> progress.contains(100), 30000));
        // Alpha 64 is the dimmed icon of a downloaded row; 255, checked in the cancel test, is the
        // undimmed one.
        assertTrue(await(() -> ((ImageView) row("VID_0003").findViewById(R.id.downloadView)).getImageAlpha() == 64, 30000));

        // a downloaded item is not downloaded again
        row("VID_0003").findViewById(R.id.download_controls).performClick();
        await(() -> false, 1000);
        // Still one file request, so the second tap started no download.
        assertEquals(1, answered("GET /360fly/media/file/VID_0003.mp4 -> 200"));
    }

    @Test
    public void aVideoTheCameraNoLongerHasIsNotSavedAsDownloaded() throws Exception {
        openGallery(4);
        // The list still shows VID_0003, but the camera no longer has it, so the download request
        // answers 404.
        camera.state().resetMedia(2);
        row("VID_0003").findViewById(R.id.download_controls).performClick();
        SharedPreferences busy = app.getSharedPreferences("busyFilesPrefs", 0);
        // Waits for both the 404 and the id leaving busyFilesPrefs, so the failure has been
        // handled before the checks below.
        assertTrue(await(() -> answered("GET /360fly/media/file/VID_0003.mp4 -> 404") == 1 && !busy.contains("VID_0003"), 30000));
        await(() -> false, 1000);
        assertFalse(new File(PhoneMediaTest.videoDir(), "VID_0003.mp4").exists());
        assertFalse(app.getSharedPreferences("downloadFilesPrefs", 0).contains("VID_0003"));
    }

    @Test
    public void tappingTheDownloadIconAgainCancelsTheDownload() throws Exception {
        // Each media answer now takes 2 s, which leaves time to tap again while the download is
        // under way.
        camera.state().setMediaDelay(2000);
        openGallery(4);
        row("VID_0003").findViewById(R.id.download_controls).performClick();
        SharedPreferences busy = app.getSharedPreferences("busyFilesPrefs", 0);
        assertTrue(await(() -> busy.contains("VID_0003"), 30000));
        // the list has bound its rows anew meanwhile: the row is looked up again
        row("VID_0003").findViewById(R.id.download_controls).performClick();
        assertTrue(await(() -> !busy.contains("VID_0003"), 30000));
        // an answer already on its way (the camera takes 2 s) is let in, and is not saved
        await(() -> false, 3000);
        assertFalse(new File(PhoneMediaTest.videoDir(), "VID_0003.mp4").exists());
        assertFalse(app.getSharedPreferences("downloadFilesPrefs", 0).contains("VID_0003"));
        assertEquals(255, ((ImageView) row("VID_0003").findViewById(R.id.downloadView)).getImageAlpha());
    }

    @Test
    public void longPressingAnItemDeletesItOnTheCameraOnceConfirmed() throws Exception {
        openGallery(4);
        // Taken before the delete, to show that the delete also removes the item's thumbnail.
        File thumbnail = new File(thumbnailDir(), "Unwarped_Thumbnail_IMG_0004.png");
        // every thumbnail is rendered first, so none is still on its way for the item deleted
        assertTrue(await(() -> Stream.of("IMG_0004", "VID_0003", "IMG_0002", "VID_0001")
                .allMatch(id -> new File(thumbnailDir(), "Unwarped_Thumbnail_" + id + ".png").exists()), 40000));
        AlertDialog confirm = longPressDelete("IMG_0004");
        assertEquals("Delete IMG_0004 from your profile?", text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 204 is the answer the camera logs for this delete; the request names the item's file
        // with its jpg extension.
        assertTrue(await(() -> answered("DELETE /360fly/media/related/IMG_0004.jpg?relation=thumbnail -> 204") == 1, 30000));
        assertTrue(camera.state().media().stream().noneMatch(m -> m.id().equals("IMG_0004")));
        assertTrue(await(() -> titles().equals(List.of("VID_0003", "IMG_0002", "VID_0001")), 30000));
        assertFalse(thumbnail.exists());
    }

    @Test
    public void cancellingTheDeleteKeepsTheItemAndAnItemBeingDownloadedCannotBeDeleted() throws Exception {
        // The 3 s delay keeps the download below under way while the long press is tried.
        camera.state().setMediaDelay(3000);
        openGallery(4);
        longPressDelete("IMG_0004").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives any delete request one second to be sent before checking that none was.
        await(() -> false, 1000);
        assertEquals(0, answered("DELETE /360fly/media/related/IMG_0004.jpg?relation=thumbnail -> 204"));
        assertEquals(4, titles().size());

        row("VID_0003").findViewById(R.id.download_controls).performClick();
        assertTrue(await(() -> app.getSharedPreferences("busyFilesPrefs", 0).contains("VID_0003"), 30000));
        // performLongClick returns false, so no long press is handled for an item in
        // busyFilesPrefs.
        assertFalse(row("VID_0003").performLongClick());
    }

    @Test
    public void whileTheCameraRecordsTheGalleryIsUnavailable() throws Exception {
        openGallery(4);
        // Recording starts on the camera itself, not through the app, so the gallery must notice
        // it without a tap.
        camera.state().startRecording();
        TextView message = (TextView) view(R.id.progress_main_view);
        assertTrue(await(() -> message.isShown() && message.getText().toString().equals(app.getString(R.string.camera_recording_videos_unavailable)), 30000));
        assertFalse(view(R.id.media_view).isShown());
    }

    /** Runs the services the program started, as the system does: each created once, then handed its start intents. */
    private void runStartedServices() throws Exception {
        // Drains the queued starts in order; the first intent for a class builds and creates the
        // service, and every intent then gets its own onStartCommand with the next start id.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // asSubclass throws if the class the intent names is not a Service.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Stops are drained after starts, so a service both started and stopped between two checks
        // is still created, started and destroyed.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /**
     * Runs the main looper one task at a time in real time, and the services started meanwhile
     * right after the task that starts them, until done holds, for up to millis.
     */
    private boolean await(BooleanSupplier done, long millis) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The deadline uses the wall clock, because the answers awaited arrive over real HTTP; the
        // shadow clock only moves so that delayed tasks come due.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs services before every check, so a service started by the last task is already
            // running when the condition is tested.
            runStartedServices();
            if (done.getAsBoolean()) {
                return true;
            } else if (System.currentTimeMillis() > end) {
                return false;
            } else if (main.isIdle()) {
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            } else {
                // Runs one task only, so services and the condition are checked between tasks.
                main.runOneTask();
            }
        }
    }

    /** Opens the camera screen from the program's start and taps its gallery button, once the camera is known. */
    private void openGallery(int items) throws Exception {
        screen = openCameraScreen(startMainScreen());
        // Waits until the home camera has a non-blank serial number and a BLE firmware version
        // before the gallery button is tapped.
        assertTrue(await(() -> screen.findViewById(R.id.fly_camera_browser_button) != null && home() != null
                && !home().getSerialNumber().trim().isEmpty() && !home().getBleFirmwareVersion().isEmpty(), 30000));
        screen.findViewById(R.id.fly_camera_browser_button).performClick();
        // With zero items the wait is for the empty view; otherwise the adapter must hold every
        // item and the list must show at least one row.
        assertTrue(await(() -> gallery() != null && gallery().isResumed()
                && (items == 0 ? view(R.id.no_media_view).isShown() : adapter() != null && adapter().getItemCount() == items
                && list().getChildCount() > 0), 30000));
    }

    private FlyDevice home() {
        return FlyApplication.getCache(app).getHomeDevice();
    }

    private FlyCameraMediaListFragment gallery() {
        return (FlyCameraMediaListFragment) screen.getSupportFragmentManager().findFragmentByTag("FlyCameraMediaListFragment");
    }

    private View view(int id) {
        return gallery().getView().findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.list);
    }

    private FlyCameraAdapter adapter() {
        return (FlyCameraAdapter) list().getAdapter();
    }

    /** The titles of the rows shown. */
    private List<String> titles() {
        // Only laid-out rows are read, so on a long list this gives a prefix, not every item.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.on_my_camera_video_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Rows are found anew on each call because the list may rebind them; a missing title fails
     * with the titles shown.
     */
    private View row(String title) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (((TextView) row.findViewById(R.id.on_my_camera_video_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }

    /** The next player the camera screen started, if any (other activities it started are skipped). */
    private Intent nextPlayer() {
        // Drains the started activities, so a call consumes the player intent it returns, and the
        // next call gives null unless another player was started.
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(FlyMediaPlayerActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** How many times the camera has answered request so since this test began. */
    private int answered(String request) {
        List<String> requests = camera.state().requests();
        // For example, a log of 10 entries at setup and 13 now means only the last 3 are counted.
        return Collections.frequency(requests.subList(firstRequest, requests.size()), request);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks a view of the gallery, then lets the main looper run (the clicks are debounced). */
    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row and picks Delete in its menu; returns the confirmation asked. */
    private AlertDialog longPressDelete(String title) throws Exception {
        // The long press must be handled for the popup menu to appear; an item being downloaded
        // fails here.
        assertTrue(row(title).performLongClick());
        ShadowLooper.idleMainLooper();
        ListView menu = popupList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(app.getString(R.string.delete))) {
                // Passes the adapter's id so the menu's item listener runs as it would on a tap.
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                // The latest dialog is the delete confirmation opened by the menu item.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no Delete in the menu");
    }

    /** The list of the popup window shown last (the windows the app has added). */
    @SuppressWarnings("unchecked")
    private static ListView popupList() throws Exception {
        // The popup is a window of its own, outside the activity's views, so WindowManagerGlobal's
        // private list of root views is read by reflection, and the last root is the newest
        // window.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        if (list == null) {
            throw new AssertionError("no popup menu shown");
        }
        return list;
    }

    /**
     * Depth-first search that returns the first view of the type, the starting view included, or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private File thumbnailDir() {
        // Thumbnails sit in a folder per camera, named by the home camera's MAC address.
        return new File(LibraryCommonUtils.getThumbnailDir(app), home().getMacAddress());
    }
}
