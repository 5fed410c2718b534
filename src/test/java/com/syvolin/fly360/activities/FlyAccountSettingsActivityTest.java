/*
 * Drives the account settings screen with Robolectric, each test starting signed out. One test
 * signs in through the Twitter button, confirms sign-out, and checks that the stored user, the
 * Twitter session and the line's label are all reset. One clicks each support line and checks the
 * intent it starts. One stores a home camera id and checks that forgetting it empties the cache
 * and disables the line. Started intents are read back through the shadow activity.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.twitter.sdk.android.Twitter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account settings the main screen's menu opens: sign in and out, and the other lines. */
public class FlyAccountSettingsActivityTest extends FlyAppTest {

    /**
     * Signing out before every test keeps a session from another test from showing through.
     */
    @Before
    public void signedOut() {
        CloudAccounts.signOut();
    }

    private FlyAccountSettingsActivity start() {
        return Robolectric.buildActivity(FlyAccountSettingsActivity.class).setup().get();
    }

    /**
     * Clicks the view with this id and returns the next intent the shadow activity recorded.
     * Returns null if nothing was started, so the chained getComponent calls would then throw.
     */
    private Intent opened(FlyAccountSettingsActivity screen, int line) {
        screen.findViewById(line).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void signOutClearsTheSessionAndTheTwitterLogin() throws Exception {
        FlySignInActivity signIn = Robolectric.buildActivity(FlySignInActivity.class).setup().get();
        signIn.findViewById(R.id.twitter_button).performClick();
        // The sign-in screen finishes once Twitter sign-in is done, so waiting on isFinishing
        // means a session exists before settings open.
        CloudAccounts.waitFor(signIn::isFinishing);

        FlyAccountSettingsActivity screen = start();
        TextView line = screen.findViewById(R.id.sign_out_text);
        assertEquals(screen.getString(R.string.sign_out), line.getText().toString());
        screen.findViewById(R.id.sign_out_line).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(ServiceLocator.getDataStore(screen).getUser());
        assertNull(Twitter.getSessionManager().getActiveSession());
        // The same TextView reference is read again, so the label changed in place.
        assertEquals(screen.getString(R.string.sign_in), line.getText().toString());
        // Once signed out, the same line opens FlySignInActivity instead.
        assertEquals(FlySignInActivity.class.getName(), opened(screen, R.id.sign_out_line).getComponent().getClassName());
    }

    @Test
    public void theSupportLinesOpenTheirPagesAndTheFeedbackMail() {
        FlyAccountSettingsActivity screen = start();
        // The privacy, terms and online-support lines share one check: each opens
        // FlyWebViewActivity with an https URL and a non-empty title.
        for (int line : new int[]{R.id.account_privacy_layout, R.id.account_terms_layout, R.id.online_support_line}) {
            Intent page = opened(screen, line);
            assertEquals(FlyWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("extra_url").startsWith("https://"));
            assertFalse(page.getStringExtra("extra_title").isEmpty());
        }
        // The feedback line's started intent carries the mail intent in its EXTRA_INTENT extra.
        // The mail intent is a SENDTO with a bare mailto: address.
        Intent mail = opened(screen, R.id.send_feedback_line).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(FlyVideoProbingActivity.class.getName(), opened(screen, R.id.probing_layout).getComponent().getClassName());
    }

    @Test
    public void forgetCameraForgetsTheHomeCamera() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the screen created next already has a home camera and
        // enables the forget line.
        app.getSharedPreferences("homeCameraPrefs", Context.MODE_PRIVATE).edit().putString("HOME_CAMERA", "00:11:22:33:44:55").commit();
        FlyAccountSettingsActivity screen = start();
        assertTrue(screen.findViewById(R.id.device_forget_line).isEnabled());

        screen.findViewById(R.id.device_forget_line).performClick();

        assertNull(FlyApplication.getCache(screen).getHomeCameraId());
        assertNull(FlyApplication.getCache(screen).getHomeDevice());
        assertFalse(screen.findViewById(R.id.device_forget_line).isEnabled());
    }
}
