/*
 * Drives the password reset screen the way a user reaches it: the sign-in screen's forgot-password
 * click is captured as an intent and replayed into a new reset activity. One test submits a
 * well-formed address and waits for the screen to finish with the sent toast. The other submits
 * text that is not an address and checks that the field error shows, no toast appears and the
 * screen stays open.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The password reset the sign-in screen's link opens. */
public class FlyPasswordResetActivityTest extends FlyAppTest {

    private FlyPasswordResetActivity open() {
        FlySignInActivity signIn = Robolectric.buildActivity(FlySignInActivity.class).setup().get();
        signIn.findViewById(R.id.forgot_password).performClick();
        // Robolectric only records the started activity, so the recorded intent is what builds the
        // reset screen, with whatever extras sign-in put in it.
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        return Robolectric.buildActivity(FlyPasswordResetActivity.class, intent).setup().get();
    }

    @Test
    public void theResetLinkIsSentForAnEmailAddress() throws Exception {
        FlyPasswordResetActivity screen = open();
        ((EditText) screen.findViewById(R.id.step_input)).setText("skyler@example.com");
        screen.findViewById(R.id.step_button).performClick();
        // The request completes off the click, so the test polls until the screen finishes before
        // reading the toast.
        CloudAccounts.waitFor(screen::isFinishing);

        assertEquals(screen.getString(R.string.password_reset_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void somethingElseThanAnEmailAddressIsNotSent() {
        FlyPasswordResetActivity screen = open();
        EditText email = screen.findViewById(R.id.step_input);
        email.setText("skyler");
        screen.findViewById(R.id.step_button).performClick();

        assertEquals(screen.getString(R.string.email_error), email.getError().toString());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(screen.isFinishing());
    }
}
