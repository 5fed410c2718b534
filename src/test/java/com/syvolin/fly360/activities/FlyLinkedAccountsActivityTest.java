/*
 * Checks linking and unlinking the sharing accounts on the linked accounts screen, which is opened
 * from account settings. Twitter links at once on a tap of its line, while Facebook goes through a
 * login activity started for a result. The test feeds that login a network and hands its result
 * back to the screen by hand. The session store that the screen writes to is read back to check
 * each link and unlink.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Linking and unlinking the Facebook and Twitter accounts used for sharing. */
public class FlyLinkedAccountsActivityTest extends FlyAppTest {

    /**
     * Runs before each test so that both accounts start out unlinked and the first statuses read
     * as not linked.
     */
    @Before
    public void signedOut() {
        CloudAccounts.signOut();
    }

    @Test
    public void accountsAreLinkedThroughTheirLoginsAndUnlinked() throws Exception {
        FlyAccountSettingsActivity settings = Robolectric.buildActivity(FlyAccountSettingsActivity.class).setup().get();
        settings.findViewById(R.id.linked_accounts_line).performClick();
        // The account settings screen starts the linked accounts screen, and the intent it sent is
        // reused so the screen gets the same extras.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        FlyLinkedAccountsActivity screen = Robolectric.buildActivity(FlyLinkedAccountsActivity.class, intent).setup().get();
        UserSessionStore store = ServiceLocator.getDataStore(screen);
        TextView twitter = screen.findViewById(R.id.linked_twitter_status);
        TextView facebook = screen.findViewById(R.id.linked_facebook_status);
        assertEquals(screen.getString(R.string.not_linked), twitter.getText().toString());

        // A Twitter tap needs no other screen: the tokens are in the store and the status changes
        // before performClick returns.
        screen.findViewById(R.id.linked_twitter_line).performClick();
        assertTrue(store.hasTwitterTokens());
        assertEquals(screen.getString(R.string.linked), twitter.getText().toString());

        screen.findViewById(R.id.linked_facebook_line).performClick();
        // The Facebook tap starts its login for a result; its request code is needed later to hand
        // the result back.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        FlyFacebookLoginActivity login = Robolectric.buildActivity(FlyFacebookLoginActivity.class, request.intent).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls every network callback the login registered with the current network, as the
        // platform would once connectivity is up, so that the login can proceed.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // The login finishes on its own thread, so the test polls until it is finishing before
        // reading its result.
        CloudAccounts.waitFor(login::isFinishing);
        // Robolectric does not return a result from one built activity to another, so the test
        // passes the login's result code and intent into the screen itself.
        screen.onActivityResult(request.requestCode, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The token stored for sharing must equal the token the Facebook SDK now holds.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), store.getFacebookToken());
        assertEquals(screen.getString(R.string.linked), facebook.getText().toString());

        // A second tap on a linked line unlinks it; unlinking Facebook also clears the SDK's
        // current access token.
        screen.findViewById(R.id.linked_twitter_line).performClick();
        screen.findViewById(R.id.linked_facebook_line).performClick();
        assertFalse(store.hasTwitterTokens());
        assertFalse(store.hasFacebookToken());
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(screen.getString(R.string.not_linked), facebook.getText().toString());
    }
}
