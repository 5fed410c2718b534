/*
 * Drives the Wi-Fi live view fragment inside the camera screen under Robolectric, and after each
 * tap checks what the camera holds: its mode, item count, profile name or tuning value. Every test
 * opens the screen through liveViewController, which waits for one more tuning GET and one more
 * config GET than were answered before, so taps come only after the fragment has read both. The
 * camera's items are reset after each test, and GPS state is put back inside the one test that
 * changes it.
 */
package com.syvolin.fly360.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.dialog.ModeSettingsDialog;
import com.syvolin.fly360.dialog.TuningDialog;
import com.syvolin.fly360.views.RevolverMenu;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The live view the Camera tab opens on the camera's Wi-Fi, against the camera stand-in: recording
 * with its progress shown, a photo and a burst, a mode and profile switch through the revolver
 * menu and its settings dialog, a tuning change, the autopilot, GPS and flip buttons, and the
 * camera's gallery.
 */
public class FlyCameraHTTPLiveViewFragmentTest extends CameraAppTest {

    /** The phone has Bluetooth LE, else the camera screen finishes as it opens. */
    @Before
    public void phoneWithBluetoothLe() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The camera's card as it starts, for the next tests. */
    @After
    public void cameraCardAsItStarts() {
        // Puts the camera back to four items, so the next test starts from the same card whatever
        // was shot here.
        camera.state().resetMedia(4);
    }

    /** The camera screen once the live view has read the camera's tuning and profile. */
    private FlyCameraActivity liveView() throws Exception {
        return liveViewController().get();
    }

    private ActivityController<FlyCameraActivity> liveViewController() throws Exception {
        // Counts taken before the screen opens; the wait below needs both to grow, so answers from
        // earlier tests do not satisfy it.
        int tuning = answered("GET /360fly/camera/tuning -> 200");
        int config = answered("GET /360fly/camera/config -> 200");
        ActivityController<FlyCameraActivity> screen = openCameraScreenController(startMainScreen());
        assertTrue(waitFor(() -> answered("GET /360fly/camera/tuning -> 200") > tuning
                && answered("GET /360fly/camera/config -> 200") > config, 30000));
        // Runs the main-looper tasks queued by then, so the views show the settings read before
        // the test taps them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * The cast throws a ClassCastException once another fragment, such as the gallery, has
     * replaced the live view in the container.
     */
    private static FlyCameraHTTPLiveViewFragment fragment(FlyCameraActivity screen) {
        return (FlyCameraHTTPLiveViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void recordButtonStartsAndStopsRecordingOnTheCamera() throws Exception {
        FlyCameraActivity screen = liveView();
        int videos = camera.state().media().size();
        View progress = screen.findViewById(R.id.fly_progressbar_recording);
        screen.findViewById(R.id.fly_record_button).performClick();
        // The wait needs both the camera's mode and the visible progress bar, so it fails if
        // either the request or the screen update is missing.
        assertTrue(waitFor(() -> camera.state().mode() == 4 && progress.getVisibility() == View.VISIBLE, 30000));

        screen.findViewById(R.id.fly_record_button).performClick();
        assertTrue(waitFor(() -> camera.state().mode() == 3 && progress.getVisibility() != View.VISIBLE, 30000));
        // One new item for one start and stop; for example, 4 items before give 5 after.
        assertEquals(videos + 1, camera.state().media().size());
    }

    @Test
    public void stillModeTakesAPhotoAndTheBurstModeABurst() throws Exception {
        FlyCameraActivity screen = liveView();
        // After this tap the record button takes a photo, as the one-item increase below shows.
        screen.findViewById(R.id.fly_mode_button).performClick();
        int before = camera.state().media().size();
        screen.findViewById(R.id.fly_record_button).performClick();
        assertTrue(waitFor(() -> camera.state().media().size() == before + 1, 30000));

        // Picking burst opens the mode settings dialog; the next shot adds three items, taking the
        // count from before + 1 to before + 4.
        modeItem(screen, "burst").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(fragment(screen).getChildFragmentManager().findFragmentByTag("fragment_settings_dialog") instanceof ModeSettingsDialog);
        screen.findViewById(R.id.fly_record_button).performClick();
        assertTrue(waitFor(() -> camera.state().media().size() == before + 4, 30000));
    }

    @Test
    public void revolverTimeLapseAndItsDialogSwitchTheCameraProfile() throws Exception {
        FlyCameraActivity screen = liveView();
        modeItem(screen, "timelapse").performClick();
        // Picking timelapse changes the profile straight away and leaves the settings dialog open;
        // the dialog is fetched next by its tag.
        assertTrue(waitFor(() -> camera.state().profile().equals("timeLapse_2880sq_2fps"), 30000));
        ModeSettingsDialog dialog = (ModeSettingsDialog) fragment(screen).getChildFragmentManager()
                .findFragmentByTag("fragment_settings_dialog");
        SeekBar rate = dialog.getView().findViewById(R.id.seekbar);
        // setProgress is no touch, so onStopTrackingTouch is called by hand; only after that call
        // is the profile expected to go from 2fps to 10sec at step 4.
        rate.setProgress(4);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertTrue(waitFor(() -> camera.state().profile().equals("timeLapse_2880sq_10sec"), 30000));

        modeItem(screen, "video").performClick();
        assertTrue(waitFor(() -> camera.state().profile().equals("proMode_2880sq_30fps"), 30000));
    }

    @Test
    public void tuningDialogSendsTheNewSettingsToTheCamera() throws Exception {
        TuningDialog dialog = openTuning(liveView());
        SeekBar saturation = dialog.getView().findViewById(R.id.seekbar);
        saturation.setProgress(saturation.getMax());
        shadowOf(saturation).getOnSeekBarChangeListener().onStopTrackingTouch(saturation);
        assertTrue(waitFor(() -> camera.state().tuning().get("saturation").equals(200), 30000));
    }

    @Test
    public void closingTheTuningDialogPutsTheCameraBackAsItWas() throws Exception {
        // Read before the screen opens, so this is the camera's value before any tuning change,
        // and closing the dialog must restore exactly it.
        Object before = camera.state().tuning().get("saturation");
        FlyCameraActivity screen = liveView();
        TuningDialog dialog = openTuning(screen);
        SeekBar saturation = dialog.getView().findViewById(R.id.seekbar);
        saturation.setProgress(0);
        shadowOf(saturation).getOnSeekBarChangeListener().onStopTrackingTouch(saturation);
        assertTrue(waitFor(() -> camera.state().tuning().get("saturation").equals(0), 30000));

        // The dialog may be dropped or merely hidden after the close, hence the
        // null-or-not-showing check.
        dialog.getView().findViewById(R.id.fly_button_close).performClick();
        assertTrue(waitFor(() -> camera.state().tuning().get("saturation").equals(before), 30000));
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void turningThePhoneKeepsTheTuningDialogOpen() throws Exception {
        // Needs the controller, not just the activity, to push a configuration change through the
        // activity's lifecycle.
        ActivityController<FlyCameraActivity> screen = liveViewController();
        TuningDialog dialog = openTuning(screen.get());
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The dialog reference is taken before the change, so the check passes only if that same
        // fragment keeps its dialog showing.
        screen.configurationChange(turned);
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.getDialog().isShowing());
    }

    private static TuningDialog openTuning(FlyCameraActivity screen) {
        // The dialog is a child fragment of the live view, and it exists only once the looper has
        // run the pending transaction.
        screen.findViewById(R.id.fly_tuning_button).performClick();
        ShadowLooper.idleMainLooper();
        return (TuningDialog) fragment(screen).getChildFragmentManager().findFragmentByTag("fragment_tuning_dialog");
    }

    @Test
    public void autopilotGpsAndFlipButtons() throws Exception {
        // The test expects state 2 to show a visible, selected GPS icon; the finally block
        // restores 0 even when an assertion fails.
        camera.state().setGpsState(2);
        try {
            FlyCameraActivity screen = liveView();
            View compass = screen.findViewById(R.id.compass);
            View speed = screen.findViewById(R.id.autopilot_seekbar);
            compass.performClick();
            assertTrue(compass.isSelected());
            assertEquals(View.VISIBLE, speed.getVisibility());
            compass.performClick();
            assertEquals(View.GONE, speed.getVisibility());

            View gps = screen.findViewById(R.id.gpsstatus);
            assertTrue(gps.getVisibility() == View.VISIBLE && gps.isSelected());
            View flip = screen.findViewById(R.id.flip_vertical);
            flip.performClick();
            assertTrue(flip.isSelected());
        } finally {
            camera.state().setGpsState(0);
        }
    }

    @Test
    public void browserButtonOpensTheCameraGallery() throws Exception {
        FlyCameraActivity screen = liveView();
        screen.findViewById(R.id.fly_camera_browser_button).performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(shown instanceof FlyCameraMediaListFragment);
    }

    /** The revolver menu's button of a mode, found by its label. */
    private static View modeItem(FlyCameraActivity screen, String label) {
        // Mode buttons are found by content description, not position, and a missing label fails
        // the test with its name.
        RevolverMenu menu = screen.findViewById(R.id.mode_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (label.contentEquals(menu.getChildAt(i).getContentDescription())) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no mode " + label);
    }

    /**
     * Counts matches in the camera's whole request log, earlier tests included, so callers compare
     * counts before and after rather than with a fixed number.
     */
    private static int answered(String request) {
        return Collections.frequency(camera.state().requests(), request);
    }
}
