package com.syvolin.fly360;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.adapters.MainPagerAdapter;
import com.syvolin.fly360.controls.FlyCameraViewPager;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.syvolin.fly360.data.session.UserSessionRepository;
import com.syvolin.fly360.data.source.UserRepository;
import com.syvolin.fly360.fragments.FlyOnMyPhoneFragment;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the Phone tab tests: starts the program on the Phone tab and finds its lists, with
 * media files made for the test: copies of the camera stand-in's small MP4s (64x64 H.264, 1.534 s
 * and 2 s) and JPEGs in Movies/360fly and Pictures/360fly. Robolectric has no media
 * framework, so what the platform would read from each MP4 (its size, duration and one video
 * track) is handed to Robolectric's MediaMetadataRetriever and MediaExtractor; and since it cannot
 * render a frame either, each video gets the thumbnail a device would have cached for it (the
 * camera's JPEG of that video) in the app's thumbnail folder.
 */
public abstract class PhoneMediaTest extends FlyAppTest {
    private static final long[] DURATIONS_MS = {1534, 2000};
    protected final long now = System.currentTimeMillis();
    protected ActivityController<FlyMainActivity> main;
    protected FlyMainActivity activity;

    /**
     * The external storage folders, the session singletons and the upload marks (which keep the
     * preferences of the first test's application) outlive a test under Robolectric: each test
     * starts with empty folders, and with a session and marks kept in its own application's
     * preferences, as AuthStore and the list read them.
     */
    @Before
    public void emptyMediaFoldersAndSession() throws Exception {
        for (File dir : new File[]{videoDir(), photoDir()}) {
            LibraryCommonUtils.deleteRecursively(dir);
        }
        MediaFileManager.setUploadStatusPrefs(null);
        for (Class<?> type : new Class<?>[]{UserSessionStore.class, UserSessionRepository.class, UserRepository.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public static File videoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly");
    }

    public static File photoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "360fly");
    }


    /** Starts the program and opens the Phone tab, with or without the storage permission. */
    protected void openPhoneTab(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        main = Robolectric.buildActivity(FlyMainActivity.class).setup();
        activity = main.get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
    }

    /** The view of the list fragment of the shown tab, "vid" or "pho". */
    protected View page(String tag) {
        return fragment(tag).getView();
    }

    protected Fragment fragment(String tag) {
        FlyCameraViewPager pager = activity.findViewById(R.id.viewpager);
        FlyOnMyPhoneFragment phone = (FlyOnMyPhoneFragment) ((MainPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        return phone.getChildFragmentManager().findFragmentByTag(tag);
    }

    protected ListView list(String tag) {
        return ((FlyRefreshableListView) page(tag).findViewById(R.id.on_my_phone_video_list)).getListView();
    }

    /** The titles of the rows the list shows, once it shows count of them with their durations. */
    protected List<String> titles(String tag, int count) throws Exception {
        final ListView list = list(tag);
        await(() -> list.getChildCount() == count && (count == 0 || list.getChildAt(count - 1).findViewById(R.id.on_my_phone_video_duration)
                .getVisibility() != View.VISIBLE || text(list.getChildAt(count - 1), R.id.on_my_phone_video_duration).length() > 0));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.on_my_phone_video_title));
        }
        return titles;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row's thumbnail and picks the context menu item with that title. */
    protected void contextMenu(int row, int title) throws Exception {
        list("vid").getChildAt(row).findViewById(R.id.on_my_phone_video_thumbnail).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Copies the camera's video1.mp4 or video2.mp4 (number 1 or 2) as name, last modified at modified. */
    public static File video(String name, int number, long modified) throws IOException {
        File file = copy("video" + number + ".mp4", videoDir(), name);
        file.setLastModified(modified);
        platformReads(file, number);
        copy("video" + number + ".jpg", LibraryCommonUtils.getThumbnailDir(RuntimeEnvironment.getApplication()),
                LibraryCommonUtils.removeExtension(name) + ".png");
        return file;
    }

    /**
     * Hands Robolectric what the platform reads from the camera's video1.mp4 or video2.mp4 (number
     * 1 or 2) stored as file (Robolectric answers by path, so a renamed file needs it again).
     */
    public static void platformReads(File file, int number) {
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATIONS_MS[number - 1]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[64]);
    }

    /** Copies the camera's photo1.jpg or photo2.jpg as name. */
    public static File photo(String name, int number) throws IOException {
        return copy("photo" + number + ".jpg", photoDir(), name);
    }

    private static File copy(String resource, File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (InputStream in = PhoneMediaTest.class.getResourceAsStream("/camera/" + resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Runs the main looper until done holds (background scans and loaders finish), for up to 30 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }
}
