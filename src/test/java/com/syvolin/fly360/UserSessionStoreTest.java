/*
 * The session store fetched from ServiceLocator outlives a test, so each test clears it first. It
 * then saves a user with a Twitter login and checks what getUser and getTwitterToken return.
 */
package com.syvolin.fly360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvolin.fly360.data.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What the session store gives back of a saved session, and when it gives none. */
public class UserSessionStoreTest extends FlyAppTest {
    private UserSessionStore store;

    @Before
    public void emptyStore() {
        store = ServiceLocator.getDataStore(RuntimeEnvironment.getApplication());
        // Without this, a session saved by an earlier test would be returned.
        store.clear();
    }

    private User twitterUser() {
        User user = new User();
        user.setAuthToken("token");
        user.setId("id1");
        user.setUsername("runner");
        user.setInfo("Hills.");
        user.setAccessTokenProvider("twitter");
        user.setAccessToken("tw");
        user.setAccessTokenSecret("tw-secret");
        return user;
    }

    @Test
    public void aSavedSessionComesBackWithItsSocialLoginAndFacebookWins() {
        store.saveUser(twitterUser());
        User user = store.getUser();
        assertEquals("runner", user.getUsername());
        assertEquals("Hills.", user.getInfo());
        // The email was never set, so it comes back as null.
        assertNull(user.getEmail());
        assertEquals("twitter", user.getAccessTokenProvider());
        assertEquals("tw-secret", user.getAccessTokenSecret());

        // Set after the Twitter login was saved; the provider and token then read as Facebook's.
        store.setFacebookToken("fb");
        assertEquals("facebook", store.getUser().getAccessTokenProvider());
        assertEquals("fb", store.getUser().getAccessToken());
    }

    @Test
    public void clearingOrABlankIdEndsTheSessionAndWipesTheSocialLogin() {
        store.saveUser(twitterUser());
        store.clear();
        assertNull(store.getUser());

        User blankId = twitterUser();
        // An id of only spaces counts as blank: nothing is returned, and the Twitter token is
        // wiped with it.
        blankId.setId("  ");
        store.saveUser(blankId);
        assertNull(store.getUser());
        assertNull(store.getTwitterToken());
    }
}
