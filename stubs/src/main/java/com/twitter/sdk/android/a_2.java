// Stand-in for the Twitter kit under its mangled name (not served here): holds the active session
// that the stand-in auth clients create, and the Twitter user id of the phone's user (USER_ID, the
// same at every login), with which their tokens begin, as Twitter's own do ("id-...").
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.p;

public class a_2 {

    private static final SessionManager SESSIONS = new SessionManager();

    /** The Twitter user id of the phone's user. */
    public static final String USER_ID = "2874301";

    private a_2() {
    }

    /** getSessionManager */
    public static SessionManager g() {
        return SESSIONS;
    }

    /** logOut: forgets the active session. */
    public static void f() {
        SESSIONS.c();
    }

    public static final class SessionManager {

        private p activeSession;

        private SessionManager() {
        }

        /** getActiveSession: the last session a login made, or null. */
        public synchronized p b() {
            return activeSession;
        }

        /** clearActiveSession */
        public synchronized void c() {
            activeSession = null;
        }

        /** Used by the stand-in auth clients after a login. */
        public synchronized void setActiveSession(p session) {
            activeSession = session;
        }
    }
}
