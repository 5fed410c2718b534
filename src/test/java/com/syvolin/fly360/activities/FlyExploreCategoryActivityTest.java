/*
 * Starts FlyExploreCategoryActivity with a category name and uuid and checks what it shows.
 * waitUntil polls a condition while idling the main looper, and start builds the activity from the
 * two extras. One test checks a loaded list whose rows share and play their videos. The other
 * points the cloud at a closed port and expects the no-internet view. The tests take the cloud
 * address from the fly360.cloud.url system property; the second test changes it and restores it in
 * finally.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.controls.FlyRefreshableListView;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The older explore screen, started with a category's name and uuid, against the cloud stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyExploreCategoryActivityTest extends FlyAppTest {

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1500 rounds of 50 ms looper time and a 20 ms sleep, about 30 seconds of
        // real time. It returns silently when time runs out, so callers assert after it.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static FlyExploreCategoryActivity start(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyExploreCategoryActivity.class)
                .putExtra("category", "Action Sports")
                .putExtra("category_uuid", uuid);
        return Robolectric.buildActivity(FlyExploreCategoryActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheCategoryVideosWhichPlayAndShareThroughFlyShareActivity() throws Exception {
        FlyExploreCategoryActivity activity = start("VuD9gwY8FhZ2zttXLVNNUC");
        ListView list = ((FlyRefreshableListView) activity.findViewById(R.id.explore_list)).getListView();
        // Waits for three rows and a loaded thumbnail in the first row, because that row's content
        // is checked right after.
        waitUntil(() -> list.getChildCount() == 3
                && ((ImageView) list.getChildAt(0).findViewById(R.id.explore_video_thumbnail)).getDrawable() != null);
        assertEquals("Action Sports", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // Once the list is filled, the progress view is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.explore_activity_progress).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("Downhill run", ((TextView) row.findViewById(R.id.explore_video_title)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.explore_video_thumbnail)).getDrawable());

        row.findViewById(R.id.shareView).performClick();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FlyShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Downhill run", share.getStringExtra("video_title"));
        // The thumbnail URL is the cloud base URL plus the file's path.
        assertEquals(System.getProperty("fly360.cloud.url") + "files/downhill_th600315.jpg", share.getStringExtra("thumnail_url"));

        // An item click on row 0 starts FlyMediaPlayerActivity with that video's stream URL.
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(System.getProperty("fly360.cloud.url") + "files/sample_3s.mp4", play.getStringExtra("video_url"));
    }

    @Test
    public void unreachableCloudShowsNoInternet() throws Exception {
        String cloudUrl = System.getProperty("fly360.cloud.url");
        // Binding port 0 gets a free port from the system; closing the socket when the try ends
        // leaves nothing listening there, so requests to the cloud fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("fly360.cloud.url", "http://localhost:" + socket.getLocalPort() + "/api/");
        }
        try {
            FlyExploreCategoryActivity activity = start("VuD9gwY8FhZ2zttXLVNNUC");
            View noInternet = activity.findViewById(R.id.explore_activity_no_internet);
            waitUntil(() -> noInternet.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, noInternet.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.explore_activity_progress).getVisibility());
        } finally {
            // Restoring the property lets later tests reach the cloud again, even when an
            // assertion above fails.
            System.setProperty("fly360.cloud.url", cloudUrl);
        }
    }
}
