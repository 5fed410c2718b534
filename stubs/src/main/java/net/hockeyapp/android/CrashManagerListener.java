// Stand-in for HockeyApp's CrashManagerListener (not served here): the two hooks the app overrides.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    public boolean shouldAutoUploadCrashes() {
        return false;
    }

    public String getDescription() {
        return null;
    }
}
