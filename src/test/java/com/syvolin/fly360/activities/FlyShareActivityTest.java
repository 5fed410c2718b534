/*
 * Each test signs up and signs in a new cloud account, then opens the share screen from the first
 * row of a cloud category, the way the Explore list does. The sizes of the Twitter and Facebook
 * share lists are read before each test, so assertions count only what that test adds, whatever
 * earlier tests left there. The tests cover one post to all three targets, where the controls sit
 * below the toolbar, and what is needed before the post button is enabled.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.share.ShareApi;
import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a cloud video's link from its Explore row: Break (the cloud's videos/breakshare), then
 * Twitter, then Facebook, through the sign-in and social stand-ins.
 */
public class FlyShareActivityTest extends FlyAppTest {
    private FlyShareActivity screen;
    private int tweets;
    private int facebookShares;

    @Before
    public void signIn() throws Exception {
        CloudAccounts.signOut();
        String handle = CloudAccounts.uniqueHandle("sharer");
        CloudAccounts.newUser(handle, "secret360");
        CloudAccounts.signIn(handle, "secret360");
        // Baselines for the share counts; the first test expects each list to have grown by
        // exactly one from here.
        tweets = TweetComposer.tweets().size();
        facebookShares = ShareApi.shared().size();
    }

    @After
    public void signOut() {
        CloudAccounts.signOut();
    }

    /** Opens the share screen from the first row of the Action Sports category. */
    private void openShareScreen() throws Exception {
        // The category name and uuid extras select which cloud category the Explore screen loads;
        // the video in its first row is the one shared.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlyExploreCategoryActivity.class)
                .putExtra("category", "Action Sports").putExtra("category_uuid", "VuD9gwY8FhZ2zttXLVNNUC");
        FlyExploreCategoryActivity explore = Robolectric.buildActivity(FlyExploreCategoryActivity.class, intent).setup().get();
        ListView list = ((FlyRefreshableListView) explore.findViewById(R.id.explore_list)).getListView();
        // Rows arrive asynchronously from the cloud, so the share click waits until at least one
        // row is laid out.
        CloudAccounts.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.shareView).performClick();
        // The intent is read from the application's shadow, which records the share screen the
        // row's click started.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(FlyShareActivity.class, share).setup().get();
    }

    /**
     * Clicks a control, then drains the main looper so the updates the click posts, such as the
     * enabled state and the counter, are applied before the next assertion.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLinkIsSharedToBreakTwitterAndFacebookOnceEach() throws Exception {
        openShareScreen();
        ((EditText) screen.findViewById(R.id.share_video_copy)).setText("Look at this run");
        click(R.id.share_break);
        click(R.id.share_twitter);
        click(R.id.share_facebook);
        click(R.id.share_post_button);
        // Posting opens a dialog with a list; clicking position 1 picks its second item, after
        // which the post goes ahead.
        ListView ratings = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ratings.performItemClick(null, 1, 1);
        // Waits for the Facebook share to be recorded, then idles the looper so the toasts it
        // posts are shown before counting them.
        CloudAccounts.waitFor(() -> ShareApi.shared().size() > facebookShares);
        ShadowLooper.idleMainLooper();
        List<String> posted = TweetComposer.tweets();
        assertEquals(tweets + 1, posted.size());
        String link = posted.get(posted.size() - 1).substring("Look at this run ".length());
        assertEquals("https://media-host.example/videos/", link.substring(0, link.lastIndexOf('/') + 1));
        assertEquals(facebookShares + 1, ShareApi.shared().size());
        // The recorded Facebook content prints as the row's video title, the message and the same
        // link as the tweet, joined by " | ".
        assertEquals("Downhill run | Look at this run | " + link, ShareApi.shared().get(facebookShares).toString());
        assertEquals(screen.getString(R.string.share_facebook_success), ShadowToast.getTextOfLatestToast());
        // Exactly two toasts were shown: one is the share_breakcom success, and the latest is the
        // Facebook success.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.share_breakcom_success)));
    }

    @Test
    public void theControlsShowBelowTheBar() throws Exception {
        openShareScreen();
        int[] bar = new int[2];
        View toolbar = screen.findViewById(R.id.fly_share_toolbar);
        toolbar.getLocationInWindow(bar);
        // The decor view's height is the bottom of the window. Each control must have a height,
        // start at or below the toolbar's bottom edge and end within the window.
        int screenHeight = screen.getWindow().getDecorView().getHeight();
        for (int id : new int[] {R.id.share_video_copy, R.id.share_break, R.id.share_twitter, R.id.share_facebook, R.id.share_post_button}) {
            View control = screen.findViewById(id);
            int[] at = new int[2];
            control.getLocationInWindow(at);
            assertTrue(control.getHeight() > 0 && at[1] >= bar[1] + toolbar.getHeight() && at[1] + control.getHeight() <= screenHeight);
        }
    }

    @Test
    public void postingNeedsAMessageAndATarget() throws Exception {
        openShareScreen();
        // With the message empty, choosing a target still leaves posting disabled. With "Hi"
        // typed, this second share_break click does not enable it either.
        click(R.id.share_break);
        assertFalse(screen.findViewById(R.id.share_post_button).isEnabled());
        ((EditText) screen.findViewById(R.id.share_video_copy)).setText("Hi");
        click(R.id.share_break);
        assertFalse(screen.findViewById(R.id.share_post_button).isEnabled());
        // text_count stays hidden while only share_break has been clicked and appears once
        // share_twitter is clicked.
        assertEquals(View.GONE, screen.findViewById(R.id.text_count).getVisibility());
        click(R.id.share_twitter);
        assertEquals("114", ((android.widget.TextView) screen.findViewById(R.id.text_count)).getText().toString());
    }
}
