/*
 * Creates a video file on the phone, opens the Facebook share screen with its path, types a
 * message and posts while signed out. The screen finishes right after the click while the post
 * goes on, so the test waits for the Facebook share list to grow before checking the shared
 * content, the success toast and the last notification. Signing out before and after keeps a
 * session left by another test from affecting this one.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareVideoContent;
import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Posting a video on the phone to Facebook, with a progress notification, through the Facebook stand-in. */
public class FlyShareFacebookActivityTest extends PhoneMediaTest {

    @After
    public void signOut() {
        CloudAccounts.signOut();
    }

    @Test
    public void aPhoneVideoIsPostedToFacebookWithAProgressNotification() throws Exception {
        CloudAccounts.signOut();
        File beach = video("Beach.mp4", 1, now);
        // Baseline, so get(shared) below picks the item this post adds, whatever earlier tests
        // recorded.
        int shared = ShareApi.shared().size();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FlyShareFacebookActivity.class)
                .putExtra("video_url", beach.getPath());
        FlyShareFacebookActivity screen = Robolectric.buildActivity(FlyShareFacebookActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.share_video_copy)).setText("Low tide");
        screen.findViewById(R.id.share_post_button).performClick();
        // Checked right after the click: the screen closes without waiting for the post to
        // complete.
        assertTrue(screen.isFinishing());
        await(() -> ShareApi.shared().size() > shared);
        ShadowLooper.idleMainLooper();
        assertTrue(ShareApi.shared().get(shared) instanceof ShareVideoContent);
        assertEquals(screen.getString(R.string.share_facebook_success), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the last notification posted is checked, as it carries the text shown once the
        // upload ends.
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(screen.getString(R.string.upload_complete), shadowOf(posted.get(posted.size() - 1)).getContentText().toString());
    }
}
