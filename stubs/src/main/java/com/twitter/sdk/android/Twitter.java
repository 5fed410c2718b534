// Stand-in for the Twitter kit (not served here): the kit object handed to Fabric.with. It holds the
// active session that the stand-in auth client creates, and the Twitter user id of the phone's user
// (USER_ID, the same at every login), with which its tokens begin, as Twitter's own do ("id-...").
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {

    private static final SessionManager SESSIONS = new SessionManager();

    /** The Twitter user id of the phone's user. */
    public static final String USER_ID = "2874301";

    /** The consumer key and secret are not used: there is no Twitter service here. */
    public Twitter(TwitterAuthConfig authConfig) {
    }

    public static SessionManager getSessionManager() {
        return SESSIONS;
    }

    /** Forgets the active session. */
    public static void logOut() {
        SESSIONS.clearActiveSession();
    }

    public static final class SessionManager {

        private TwitterSession activeSession;

        private SessionManager() {
        }

        /** The last session a login made, or null. */
        public synchronized TwitterSession getActiveSession() {
            return activeSession;
        }

        public synchronized void clearActiveSession() {
            activeSession = null;
        }

        /** Used by the stand-in auth client after a login. */
        public synchronized void setActiveSession(TwitterSession session) {
            activeSession = session;
        }
    }
}
