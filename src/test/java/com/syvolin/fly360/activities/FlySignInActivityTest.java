/*
 * Each test starts signed out, builds FlySignInActivity and reads the session back from
 * ServiceLocator's data store to see what a sign-in saved. Password sign-in, the form's
 * validation, a wrong password and an unreachable service are driven through the form. Facebook
 * sign-in goes through FlyFacebookLoginActivity, whose result is handed back to the sign-in screen
 * by hand. Twitter sign-in completes from the sign-in screen's button alone. Tests wait by
 * polling, because the results arrive after the click returns.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.cloud.CloudStandIn;
import com.syvolin.fly360.data.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Signing in: username or email and password, Facebook and Twitter, and what a failure shows. */
public class FlySignInActivityTest extends FlyAppTest {

    @Before
    public void signedOut() {
        CloudAccounts.signOut();
    }

    /**
     * A null intent gives the default launch; the first-run test passes one with FIRST_RUN_EXTRA.
     */
    private FlySignInActivity start(Intent intent) {
        return Robolectric.buildActivity(FlySignInActivity.class, intent).setup().get();
    }

    private void type(Activity screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
    }

    /**
     * Returns null when nobody is signed in, which the failure tests assert.
     */
    private User session(Context context) {
        return ServiceLocator.getDataStore(context).getUser();
    }

    @Test
    public void passwordSignInSavesTheSessionAndReturns() throws Exception {
        FlySignInActivity screen = start(null);
        // An email address is accepted in the username field; the saved user's username and email
        // both come back from the service.
        type(screen, "skyler@example.com", "flying360");
        screen.findViewById(R.id.sign_in_button).performClick();
        CloudAccounts.waitFor(screen::isFinishing);

        User user = session(screen);
        assertEquals("skyler", user.getUsername());
        assertEquals("skyler@example.com", user.getEmail());
        assertTrue(user.getAvatarUrl().endsWith("avatar_skyler.png"));
        // "none" is the provider recorded for a password sign-in, unlike "facebook" or "twitter"
        // for the social sign-ins.
        assertEquals("none", user.getAccessTokenProvider());
        assertFalse(user.getAuthToken().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheCredentialsErrorAndClearsTheForm() throws Exception {
        FlySignInActivity screen = start(null);
        type(screen, "skyler", "not-my-password");
        screen.findViewById(R.id.sign_in_button).performClick();
        TextView banner = screen.findViewById(R.id.fly_status_banner_text);
        // Polls the banner text, which is set once the failed request returns.
        CloudAccounts.waitFor(() -> banner.getText().toString().equals(screen.getString(R.string.wrong_credentials_error)));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.fly_status_banner).getVisibility());
        // A rejected attempt empties both fields. With them empty the button is disabled, as the
        // validation test also shows for an empty username.
        assertEquals("", ((EditText) screen.findViewById(R.id.username_edit_text)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.password_edit_text)).getText().toString());
        assertFalse(screen.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(screen.isFinishing());
        assertNull(session(screen));
    }

    @Test
    public void theButtonWaitsForAUsernameAndAnEightCharacterPassword() {
        FlySignInActivity screen = start(null);
        // Validation runs as the text changes: a five-character password disables the button and
        // shows the longer-password message in the banner.
        type(screen, "skyler", "short");
        assertFalse(screen.findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(screen.getString(R.string.longer_password_error),
                ((TextView) screen.findViewById(R.id.fly_status_banner_text)).getText().toString());

        // An empty username with an 11-character password shows the username message instead, so
        // each rule is checked on its own.
        type(screen, "", "long enough");
        assertFalse(screen.findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(screen.getString(R.string.longer_username_error),
                ((TextView) screen.findViewById(R.id.fly_status_banner_text)).getText().toString());

        type(screen, "skyler", "long enough");
        // With both fields valid, the banner is hidden entirely (GONE), not just emptied.
        assertTrue(screen.findViewById(R.id.sign_in_button).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.fly_status_banner).getVisibility());
    }

    @Test
    public void anUnreachableServiceShowsTheNoConnectionDialog() throws Exception {
        // Starting a CloudStandIn and stopping it at once gives a base URL that no longer answers,
        // so the sign-in request fails to connect.
        CloudStandIn gone = CloudStandIn.start(0);
        gone.stop();
        // The previous URL is put back in finally, so later tests reach the running service even
        // if an assertion here fails.
        String url = System.getProperty("fly360.cloud.url");
        System.setProperty("fly360.cloud.url", gone.baseUrl());
        try {
            FlySignInActivity screen = start(null);
            type(screen, "skyler", "flying360");
            screen.findViewById(R.id.sign_in_button).performClick();
            CloudAccounts.waitFor(() -> ShadowDialog.getLatestDialog() != null);

            assertEquals(screen.getString(R.string.no_internet_connection),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertNull(session(screen));
        } finally {
            System.setProperty("fly360.cloud.url", url);
        }
    }

    /** Signs in with Facebook through its login screen and returns the session saved. */
    private User facebookSignIn() throws Exception {
        FlySignInActivity screen = start(null);
        screen.findViewById(R.id.facebook_overlay_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Robolectric only records the login request, so the login screen is built from the
        // captured intent.
        FlyFacebookLoginActivity facebook = Robolectric.buildActivity(FlyFacebookLoginActivity.class, request.intent).setup().get();
        // The system answers the login screen's network request.
        ConnectivityManager connectivity = (ConnectivityManager) facebook.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each callback registered on the connectivity shadow gets onAvailable with the active
        // network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        CloudAccounts.waitFor(facebook::isFinishing);
        // The login screen's result code and intent are passed straight to the sign-in screen's
        // result handler, since no activity stack delivers them here.
        screen.onActivityResult(request.requestCode, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        CloudAccounts.waitFor(screen::isFinishing);
        return session(screen);
    }

    @Test
    public void facebookSignInRunsThroughTheFacebookLoginScreen() throws Exception {
        User user = facebookSignIn();
        assertEquals("facebook", user.getAccessTokenProvider());
        // The stored access token must equal the Facebook SDK's current token, so the session
        // carries the token that this login produced.
        assertEquals(com.facebook.AccessToken.getCurrentAccessToken().getToken(), user.getAccessToken());
        assertTrue(user.getUsername().startsWith("facebook_user"));
    }

    @Test
    public void twitterSignInOnFirstRunMovesOnToCameraSetUp() throws Exception {
        // With FIRST_RUN_EXTRA, a successful sign-in starts the camera set-up activity instead of
        // finishing the screen.
        Intent firstRun = new Intent().putExtra("FIRST_RUN_EXTRA", true);
        FlySignInActivity screen = start(firstRun);
        screen.findViewById(R.id.twitter_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still read it.
        CloudAccounts.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        assertEquals(FlyFirstRunCameraSetUpActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.isFinishing());
        User user = session(screen);
        assertEquals("twitter", user.getAccessTokenProvider());
        assertTrue(user.getUsername().startsWith("twitter_user"));
        // Twitter sessions carry a non-empty token secret alongside the token.
        assertFalse(user.getAccessTokenSecret().isEmpty());
    }

    @Test
    public void signingInAgainWithTwitterOrFacebookReachesTheSameAccount() throws Exception {
        FlySignInActivity screen = start(null);
        screen.findViewById(R.id.twitter_button).performClick();
        CloudAccounts.waitFor(screen::isFinishing);
        // Account id from the first Twitter sign-in. After signing out, a second Twitter sign-in
        // must reach the same id, so no new account is made; the Facebook sign-ins below are
        // checked the same way.
        String twitterUser = session(screen).getId();
        CloudAccounts.signOut();
        FlySignInActivity again = start(null);
        again.findViewById(R.id.twitter_button).performClick();
        CloudAccounts.waitFor(again::isFinishing);
        assertEquals(twitterUser, session(again).getId());

        CloudAccounts.signOut();
        String facebookUser = facebookSignIn().getId();
        CloudAccounts.signOut();
        assertEquals(facebookUser, facebookSignIn().getId());
    }
}
