// Stand-in for HockeyApp's CrashManagerListener (not served here): the two hooks the app overrides.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    /** shouldAutoUploadCrashes */
    public boolean a() {
        return false;
    }

    /** getDescription */
    public String b() {
        return null;
    }
}
