/*
 * Tests the Explore tab of the main screen against the cloud service named by the fly360.cloud.url
 * system property. Each test builds the main activity, selects tab 3 and polls with waitUntil
 * while the category list loads. It then checks category titles and cover-flow thumbnails, opens a
 * category into its video list, plays and shares a video, and navigates back. Two tests cover the
 * no-internet state: a cloud URL with nothing listening, and a posted loss of connectivity.
 */
package com.syvolin.fly360.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.library360.utils.FlyConnectivityEvent;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Explore tab (ParentFragment) against the cloud stand-in: the categories with their cover-flow
 * thumbnails, a category's videos, play, share and back; its no-internet state.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentFragmentTest extends FlyAppTest {

    /** Runs the main looper and lets the clock go on (Picasso batches its results on a delay). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper while advancing its clock by 50 ms and sleeps 20 ms of
        // real time for background threads. At most 1500 rounds means roughly 30 s of real time
        // and 75 s of looper time before the assertion reports "timed out".
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String closedCloudUrl() throws Exception {
        // Binding port 0 gets a free local port, and try-with-resources closes it on return. The
        // returned URL therefore names a port with nothing listening, at least right after the
        // call.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/api/";
        }
    }

    private static FlyMainActivity openExplore() {
        FlyMainActivity activity = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean thumbnailsShown(ViewGroup coverFlow) {
        for (int i = 0; i < coverFlow.getChildCount(); i++) {
            // Any cover-flow item whose image still has no drawable means thumbnails are not all
            // loaded yet.
            if (((ImageView) coverFlow.getChildAt(i).findViewById(R.id.list_image)).getDrawable() == null) {
                return false;
            }
        }
        // An empty cover flow counts as not shown, so waiting on it cannot pass before items
        // exist.
        return coverFlow.getChildCount() > 0;
    }

    @Test
    public void categoriesOpenToTheirVideosWhichPlayAndShareAndBackReturns() throws Exception {
        FlyMainActivity activity = openExplore();
        // The list view is looked up again each round, since it may not exist until the categories
        // arrive. At least three rows are needed for the reads of rows 0 and 2 below.
        waitUntil(() -> activity.findViewById(R.id.videos_list) != null
                && ((ListView) activity.findViewById(R.id.videos_list)).getChildCount() >= 3);
        ListView list = activity.findViewById(R.id.videos_list);
        assertEquals("Featured", text(list.getChildAt(0), R.id.explore_category_title));
        assertEquals("Travel", text(list.getChildAt(2), R.id.explore_category_title));
        Gallery coverFlow = list.getChildAt(0).findViewById(R.id.explore_category_videos);
        assertEquals("Sunrise over the bay", text(coverFlow.getSelectedView(), R.id.explore_list_row_title));
        waitUntil(() -> thumbnailsShown(coverFlow));

        // Clicking the title of category row 1 opens that category's videos in a RecyclerView and
        // titles the toolbar with the category's name.
        list.getChildAt(1).findViewById(R.id.explore_category_title).performClick();
        waitUntil(() -> activity.findViewById(R.id.flymedia_list) != null
                && ((RecyclerView) activity.findViewById(R.id.flymedia_list)).getChildCount() == 3);
        assertEquals("Action Sports", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
        View row = ((RecyclerView) activity.findViewById(R.id.flymedia_list)).getChildAt(0);
        assertEquals("Downhill run", text(row, R.id.on_my_phone_video_title));
        assertEquals("trailrunner", text(row, R.id.on_my_phone_video_owner));

        row.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The played URL is built from the configured cloud base URL plus the asset's relative
        // path, so the check follows whatever URL the run uses.
        assertEquals(System.getProperty("fly360.cloud.url") + "files/sample_3s.mp4", play.getStringExtra("video_url"));
        assertEquals("VIDEO_SRC_WEB", play.getStringExtra("video_src"));
        assertNotNull(play.getSerializableExtra("proj_list"));

        row.findViewById(R.id.shareView).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Downhill run", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share intent carries the video's title as the subject and the same asset URL as the
        // text.
        assertEquals(System.getProperty("fly360.cloud.url") + "files/sample_3s.mp4", share.getStringExtra(Intent.EXTRA_TEXT));

        // The navigation icon goes back from the category view to the category list, restoring the
        // Explore title.
        activity.findViewById(R.id.navigation_icon).performClick();
        waitUntil(() -> activity.findViewById(R.id.videos_list) != null
                && ((ListView) activity.findViewById(R.id.videos_list)).getChildCount() >= 3);
        assertEquals(activity.getString(R.string.explore), text(activity.getWindow().getDecorView(), R.id.toolbar_title));
    }

    @Test
    public void unreachableCloudShowsNoInternet() throws Exception {
        String cloudUrl = System.getProperty("fly360.cloud.url");
        // The cloud URL is swapped for the closed port before the activity is built, so the first
        // load fails.
        System.setProperty("fly360.cloud.url", closedCloudUrl());
        try {
            FlyMainActivity activity = openExplore();
            waitUntil(() -> activity.findViewById(R.id.explore_no_internet) != null
                    && activity.findViewById(R.id.explore_no_internet).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.videos_list).getVisibility());
            assertEquals(activity.getString(R.string.wifi_ap_has_no_access),
                    text(activity.getWindow().getDecorView(), R.id.explore_no_internet_text));
        } finally {
            // The original URL is restored in finally so later tests reach the working service
            // even when an assertion fails.
            System.setProperty("fly360.cloud.url", cloudUrl);
        }
    }

    @Test
    public void lostInternetWithNoNetworkLeftClearsTheList() throws Exception {
        FlyMainActivity activity = openExplore();
        waitUntil(() -> activity.findViewById(R.id.videos_list) != null
                && ((ListView) activity.findViewById(R.id.videos_list)).getChildCount() >= 3);
        // The connectivity event is posted on the default bus after a successful load. The list is
        // hidden in favour of the no-internet view without any network request.
        EventBus.getDefault().post(new FlyConnectivityEvent(FlyConnectivityEvent.Type.INTERNET_UNAVAILABLE_STATUS));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.explore_no_internet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videos_list).getVisibility());
    }
}
