/*
 * Tests the Profile tab of the main screen for a freshly created cloud user who owns one video.
 * The @Before method signs out and creates the user and video. openProfile then signs in, opens
 * tab 2 and waits until the list holds a header row plus the video, which keeps the video at list
 * position 1 where video() reads it. Tests drive the profile editor, the row's play and share
 * actions, and the long-press menu into the detail and edit activities or the delete confirmation.
 * They verify results both in the UI and by querying the cloud with the user's token.
 */
package com.syvolin.fly360.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.activities.FlySignInActivity;
import com.syvolin.fly360.activities.FlyVideoOnProfileDetailActivity;
import com.syvolin.fly360.activities.FlyVideoOnProfileDetailEditActivity;
import com.syvolin.fly360.adapters.MainPagerAdapter;
import com.syvolin.fly360.controls.FlyCameraViewPager;
import com.syvolin.fly360.controls.FlyRefreshableHeaderListView;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.services.upload.events.UploadCompletedEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Profile tab of the main screen, for a new user who holds one video in the cloud: the user's
 * name and info and their editing, and per video play, share, details, edit and delete.
 */
public class ProfileFragmentTest extends FlyAppTest {
    /**
     * The password is shared by every user the tests create, so a renamed user can sign in again
     * with it.
     */
    private static final String PASSWORD = "secret123";
    private String handle;
    private String token;
    private String videoId;
    private FlyMainActivity main;
    private View page;
    private ListView list;

    @Before
    public void newUserWithAVideo() throws Exception {
        // Signing out first keeps a session from an earlier test from leaking into this one.
        // withoutASessionTheTabOffersSignIn relies on this, since it never signs in.
        CloudAccounts.signOut();
        handle = CloudAccounts.uniqueHandle("profile");
        // The second element returned by newUser is the token used to create and read this user's
        // videos.
        token = CloudAccounts.newUser(handle, PASSWORD)[1];
        videoId = CloudAccounts.newVideo(token, "Lake loop");
    }

    /** Signs in, starts the main screen and selects the Profile tab. */
    private void openProfile() throws Exception {
        CloudAccounts.signIn(handle, PASSWORD);
        main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        FlyCameraViewPager pager = main.findViewById(R.id.viewpager);
        // The visible page is taken from the pager adapter's fragment at the current item, so
        // lookups stay within the Profile page.
        page = ((MainPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();
        // The pull-to-refresh wrapper holds the real ListView. Its count includes the profile
        // header at position 0.
        list = ((FlyRefreshableHeaderListView) page.findViewById(R.id.me_profile_video_list)).getListView();
        // A count of 2 means the header and the one cloud video are both listed.
        CloudAccounts.waitFor(() -> list.getCount() == 2);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private UserMedia video() {
        // Position 1 is the first video below the header. Later tests rely on it being the newest
        // video.
        return (UserMedia) list.getItemAtPosition(1);
    }

    /** Long-presses the video and picks a context menu item (0 Edit, 1 Delete). */
    private void contextMenu(int item) {
        // Child 1 is the video row; child 0 is the header, which opens no menu.
        list.getChildAt(1).performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheUserAndTheirVideoAndEditsTheProfile() throws Exception {
        openProfile();
        assertEquals(handle, text(R.id.user_name_text_view));
        assertEquals("Lake loop", video().getTitle());

        // Tapping the profile area first, then the edit button, turns the name and info into edit
        // fields. A second tap on the button saves them.
        page.findViewById(R.id.profile_main_layout).performClick();
        page.findViewById(R.id.profile_edit_button).performClick();
        ((EditText) page.findViewById(R.id.user_name_edit_text)).setText(handle + "_x");
        ((EditText) page.findViewById(R.id.user_info_edit_text)).setText("Loops around lakes.");
        page.findViewById(R.id.profile_edit_button).performClick();
        // The save completes asynchronously; the success toast marks when the cloud has answered.
        CloudAccounts.waitFor(() -> main.getString(R.string.profile_updated_message).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(handle + "_x", text(R.id.user_name_text_view));
        assertEquals("Loops around lakes.", ServiceLocator.getDataStore(main).getUser().getInfo());
        CloudAccounts.signOut();
        // Signing in again under the new name proves the rename was stored in the cloud, and the
        // info read back comes from the new session.
        CloudAccounts.signIn(handle + "_x", PASSWORD);
        assertEquals("Loops around lakes.", ServiceLocator.getDataStore(main).getUser().getInfo());
    }

    @Test
    public void aTakenNameIsRefusedAndTheEditorStaysOpen() throws Exception {
        openProfile();
        page.findViewById(R.id.profile_main_layout).performClick();
        page.findViewById(R.id.profile_edit_button).performClick();
        ((EditText) page.findViewById(R.id.user_name_edit_text)).setText("skyler");
        page.findViewById(R.id.profile_edit_button).performClick();
        CloudAccounts.waitFor(() -> main.getString(R.string.username_taken_error).equals(ShadowToast.getTextOfLatestToast()));

        // After the refusal the editor stays open: the name field is still visible, keeps the
        // typed text, and the button still reads Save.
        assertEquals(View.VISIBLE, page.findViewById(R.id.user_name_edit_text).getVisibility());
        assertEquals("skyler", text(R.id.user_name_edit_text));
        assertEquals(main.getString(R.string.save), text(R.id.profile_edit_button));
    }

    @Test
    public void aVideoIsPlayedSharedAndEditedThroughItsDetails() throws Exception {
        openProfile();
        // Clicking list position 1 with id 1 plays the video from its first asset's URL.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(FlyMediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video().getAssets().get(0).getUrl(), play.getStringExtra("video_url"));

        list.getChildAt(1).findViewById(R.id.profile_video_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(video().getAssets().get(0).getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(0);
        // The detail activity is built from the intent the Edit item started, so it receives the
        // same extras the app passed.
        FlyVideoOnProfileDetailActivity details = Robolectric.buildActivity(FlyVideoOnProfileDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Lake loop", ((TextView) details.findViewById(R.id.video_on_phone_title)).getText().toString());
        details.findViewById(R.id.edit_on_phone_button).performClick();
        FlyVideoOnProfileDetailEditActivity edit = Robolectric.buildActivity(FlyVideoOnProfileDetailEditActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.video_on_phone_title)).setText("Lake loop at noon");
        ((EditText) edit.findViewById(R.id.video_on_phone_desc)).setText("Two laps.");
        edit.findViewById(R.id.save_inf_button).performClick();
        // Saving finishes the edit activity once the cloud update returns, so isFinishing is the
        // signal that the update is done.
        CloudAccounts.waitFor(edit::isFinishing);

        // The new title and description are read back from the cloud by video id, not from the UI.
        assertEquals("Lake loop at noon", CloudAccounts.video(token, videoId).get("title").getAsString());
        assertEquals("Two laps.", CloudAccounts.video(token, videoId).get("description").getAsString());
    }

    @Test
    public void aVideoIsDeletedAfterTheConfirmation() throws Exception {
        openProfile();
        contextMenu(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A count of 1 leaves only the header, and the cloud then returns no video for the id.
        CloudAccounts.waitFor(() -> list.getCount() == 1);

        assertNull(CloudAccounts.video(token, videoId));
    }

    @Test
    public void theListIsReloadedAfterAnUploadAndWhenPulledDown() throws Exception {
        openProfile();
        String second = CloudAccounts.newVideo(token, "Second lap");
        // The upload-completed event with the new video's id makes the list reload, giving the
        // header plus two videos.
        EventBus.getDefault().post(new UploadCompletedEvent(second));
        CloudAccounts.waitFor(() -> list.getCount() == 3);

        // This video is created without any event, so only the pull below can bring it into the
        // list.
        CloudAccounts.newVideo(token, "Third lap");
        View pullable = page.findViewById(R.id.me_profile_video_list);
        long t = SystemClock.uptimeMillis();
        // One gesture shares downTime t: down at y=100, then moves to 200 and 600, then up, a
        // 500-pixel drag that triggers the refresh.
        pullable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pullable.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pullable.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        pullable.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
        CloudAccounts.waitFor(() -> list.getCount() == 4);
        // Newest videos come first, so the one just created sits at position 1.
        assertEquals("Third lap", video().getTitle());
    }

    @Test
    public void withoutASessionTheTabOffersSignIn() {
        main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        FlyCameraViewPager pager = main.findViewById(R.id.viewpager);
        page = ((MainPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem()).getView();

        // With no session, the page shows the sign-in prompt, and its button starts the sign-in
        // activity.
        assertEquals(View.VISIBLE, page.findViewById(R.id.me_profile_no_account).getVisibility());
        page.findViewById(R.id.me_profile_sign_in_sign_up_button).performClick();
        assertEquals(FlySignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLongPressOnTheProfileHeaderOpensNoVideoMenu() throws Exception {
        openProfile();
        // The shown-dialog count is taken before the long press, so an unchanged count after it
        // means no menu opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The long press on the header leaves the video row in place at position 1.
        assertEquals("Lake loop", video().getTitle());
    }
}
