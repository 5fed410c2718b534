/*
 * Checks the intro that the main screen starts on the first launch only. It pages through the
 * intro with a swipe and the forward buttons, and checks that skip and the last forward open the
 * sign-in choice. It also checks that TryIt sends the guide video to the demo player and that the
 * player accepts it. Each case builds the main activity first and then builds the intro from the
 * intent the main screen sent. The started helper consumes the shadow's queue of started intents
 * as it searches, so each expected screen must be looked for once, in order.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The intro from the program's start: shown on the first launch only, its pages, and TryIt's demo video. */
public class FlyFirstRunSSSActivityTest extends FlyAppTest {

    /** The started activity of the given class (its intent), null when none was started. */
    static Intent started(Activity activity, Class<?> screen) {
        // Takes intents off the shadow's queue one at a time and returns the first one whose
        // component class matches; intents without a component, or for other screens, are consumed
        // and dropped, so a later search cannot find them.
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        // Reached once the queue is empty, which includes an empty queue at the start.
        return null;
    }

    /**
     * Runs the main activity through its whole start and idles the main looper so that posted
     * work, such as a delayed start of the intro, has run before the queue is searched.
     */
    private static Intent launch() {
        FlyMainActivity main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return started(main, FlyFirstRunSSSActivity.class);
    }

    /**
     * Depends on this being the first launch in the test; otherwise launch() returns no intent for
     * the intro.
     */
    private static FlyFirstRunSSSActivity intro() {
        return Robolectric.buildActivity(FlyFirstRunSSSActivity.class, launch()).setup().get();
    }

    /**
     * Advances the main looper one second of virtual time so the pager's scroll animation has
     * ended before its current page is read.
     */
    private static int settle(ViewPager pager) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return pager.getCurrentItem();
    }

    @Test
    public void theFirstLaunchShowsTheIntroAndTheNextOneDoesNot() {
        assertNotNull(launch());
        // A second main activity built in the same test starts no intro, because the state the
        // first start left behind still holds.
        assertNull(launch());
    }

    @Test
    public void swipesAndNextMoveThroughThePagesAndSkipAndTheLastNextOpenTheSignInChoice() {
        FlyFirstRunSSSActivity intro = intro();
        ViewPager pager = intro.findViewById(R.id.first_run_pager);
        // Four pages, numbered 0 to 3, with TryIt on page 3.
        assertEquals(4, pager.getAdapter().getCount());
        pager.beginFakeDrag();
        // A negative drag of 60% of the pager's width pulls the content left, which is past half a
        // page, so the pager settles forward on page 1 rather than snapping back to page 0.
        pager.fakeDragBy(-0.6f * pager.getWidth());
        pager.endFakeDrag();
        assertEquals(1, settle(pager));
        intro.findViewById(R.id.swipe_forward).performClick();
        assertEquals(2, settle(pager));
        // Skip on page 2 opens the choice screen; the pager does not move, which is why the share
        // page's forward button below still leads from 2 to 3.
        intro.findViewById(R.id.share_skip).performClick();
        assertNotNull(started(intro, FlyFirstRunSignInSignUpActivity.class));
        intro.findViewById(R.id.share_forward).performClick();
        assertEquals(3, settle(pager));
        intro.findViewById(R.id.share_forward).performClick(); // past the last page: stays
        assertEquals(3, settle(pager));
        // TryIt's forward button is the last way onward and opens the same choice screen as skip.
        intro.findViewById(R.id.try_forward).performClick();
        assertNotNull(started(intro, FlyFirstRunSignInSignUpActivity.class));
    }

    @Test
    public void tryItPlaysTheGuideVideoInTheDemoPlayer() {
        FlyFirstRunSSSActivity intro = intro();
        ((ViewPager) intro.findViewById(R.id.first_run_pager)).setCurrentItem(3);
        // Lets the jump to page 3 settle so that TryIt's play button is laid out and clickable.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        intro.findViewById(R.id.play).performClick();
        Intent play = started(intro, FlyFirstRunPlayerActivity.class);
        Uri video = Uri.parse(play.getStringExtra("video_url"));
        // The video is a raw resource, so its URI is the package name followed by the resource id
        // number, not the file name.
        assertEquals("android.resource://com.syvolin.fly360/raw/" + R.raw.smarthphone_guide, video.toString());
        assertEquals("VIDEO_SRC_WEB", play.getStringExtra("video_src"));
        assertEquals("radial", ((Map<?, ?>) play.getSerializableExtra("proj_list")).get("type"));

        // Registers a duration of 3000 ms and no preparation delay for exactly this URI, so that
        // the shadow player can prepare the data source the player activity sets.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        FlyFirstRunPlayerActivity player = Robolectric.buildActivity(FlyFirstRunPlayerActivity.class, play).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The player is still running after a second of idling, so it accepted the intent and the
        // video.
        assertFalse(player.isFinishing());
    }
}
