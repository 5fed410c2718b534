/*
 * Checks the first-run choice screen: its sign-up button opens sign-up, and its sign-in button
 * opens sign-in with the first-run flag set. A sign-in there goes on to the camera set-up screen
 * and from there to pairing. Up from that sign-in leads back to the choice screen. Both cases
 * share one helper that clicks through the choice screen and then builds the sign-in activity from
 * the intent it sent.
 */
package com.syvolin.fly360.activities;

import static com.syvolin.fly360.activities.FlyFirstRunSSSActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** The first-run choice: sign up, or sign in and then set up the camera. */
public class FlyFirstRunSignInSignUpActivityTest extends FlyAppTest {

    /**
     * Clicks sign-up before sign-in, and each search consumes the queue up to its match, so the
     * sign-up intent is taken off before the sign-in intent is searched for.
     */
    private FlySignInActivity signInFromTheChoice() {
        FlyFirstRunSignInSignUpActivity choice = Robolectric.buildActivity(FlyFirstRunSignInSignUpActivity.class).setup().get();
        choice.findViewById(R.id.step_second_button).performClick();
        assertNotNull(started(choice, FlySignUpActivity.class));
        choice.findViewById(R.id.step_button).performClick();
        Intent signIn = started(choice, FlySignInActivity.class);
        // The flag defaults to false here, so the assertion fails both when the extra is absent
        // and when it is false.
        assertTrue(signIn.getBooleanExtra("FIRST_RUN_EXTRA", false));
        return Robolectric.buildActivity(FlySignInActivity.class, signIn).setup().get();
    }

    @Test
    public void signUpOpensItsScreenAndSignInGoesOnToTheCameraSetUp() throws Exception {
        FlySignInActivity signIn = signInFromTheChoice();
        ((EditText) signIn.findViewById(R.id.username_edit_text)).setText("skyler@example.com");
        ((EditText) signIn.findViewById(R.id.password_edit_text)).setText("flying360");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // A one-element array lets the lambda below store the intent it finds, since a lambda can
        // only capture effectively final locals.
        Intent[] setUp = new Intent[1];
        // Sign-in completes asynchronously, so the shadow's queue is polled until an intent for
        // the camera set-up screen appears; each poll consumes any intents ahead of it.
        CloudAccounts.waitFor(() -> (setUp[0] = started(signIn, FlyFirstRunCameraSetUpActivity.class)) != null);
        // After a first-run sign-in the screen stays open and is not finished.
        assertFalse(signIn.isFinishing());

        FlyFirstRunCameraSetUpActivity camera = Robolectric.buildActivity(FlyFirstRunCameraSetUpActivity.class, setUp[0]).setup().get();
        camera.findViewById(R.id.step_button).performClick();
        assertNotNull(started(camera, FlyFirstRunCameraPairActivity.class));
    }

    @Test
    public void upFromTheFirstRunSignInReturnsToTheChoice() {
        FlySignInActivity signIn = signInFromTheChoice();
        // NavUtils needs the manifest's parent; without one it throws
        assertTrue(signIn.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // The parent comes from the manifest entry for the sign-in screen, so a change there
        // changes where Up leads.
        assertEquals(FlyFirstRunSignInSignUpActivity.class.getName(),
                signIn.getParentActivityIntent().getComponent().getClassName());
    }
}
