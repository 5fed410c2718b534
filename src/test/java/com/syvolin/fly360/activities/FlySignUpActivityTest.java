/*
 * Drives the sign-up flow through Robolectric. Each test reaches the sign-up screen the way a user
 * would: it clicks the sign-in screen's no-account link, then builds the activity from the intent
 * that click recorded. fill types the four form fields, and text reads any view back as a string.
 * After pressing the button, the tests poll with CloudAccounts.waitFor until the screen reacts to
 * the server's answer. The @Before sign-out stops a session from an earlier test from carrying
 * over into the final data-store check.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Signing up from the sign-in screen, the server's field errors on the form, then signing in. */
public class FlySignUpActivityTest extends FlyAppTest {

    @Before
    public void signedOut() {
        CloudAccounts.signOut();
    }

    /** The sign-up screen as the sign-in screen's "no account" link opens it. */
    private FlySignUpActivity open() {
        FlySignInActivity signIn = Robolectric.buildActivity(FlySignInActivity.class).setup().get();
        signIn.findViewById(R.id.no_account).performClick();
        // The click only records the intent on the activity's shadow. The sign-up activity is not
        // created until it is built from that intent below, so it receives whatever the sign-in
        // screen put into it.
        Intent intent = shadowOf(signIn).getNextStartedActivity();
        return Robolectric.buildActivity(FlySignUpActivity.class, intent).setup().get();
    }

    private void fill(FlySignUpActivity screen, String username, String email, String password, String retyped) {
        ((EditText) screen.findViewById(R.id.username_edit_text)).setText(username);
        ((EditText) screen.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        ((EditText) screen.findViewById(R.id.retype_password_edit_text)).setText(retyped);
    }

    private String text(FlySignUpActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewUserSignsUpConfirmsAndSignsIn() throws Exception {
        // A unique handle keeps the username, and the email derived from it, from colliding with
        // accounts made by earlier runs against the same server.
        String handle = CloudAccounts.uniqueHandle("newbie");
        FlySignUpActivity screen = open();
        fill(screen, handle, handle + "@example.com", "secret123", "secret123");
        screen.findViewById(R.id.sign_up_button).performClick();
        // Sign-up answers asynchronously, and the screen finishing marks success. The next started
        // intent is read only after that, so the confirm screen's intent is there to be read.
        CloudAccounts.waitFor(screen::isFinishing);

        Intent confirm = shadowOf(screen).getNextStartedActivity();
        FlySignUpConfirmActivity confirmScreen = Robolectric.buildActivity(FlySignUpConfirmActivity.class, confirm).setup().get();
        // The confirm screen's step message must name the address just entered, for example the
        // handle followed by @example.com.
        assertTrue(((TextView) confirmScreen.findViewById(R.id.step_message)).getText().toString().contains(handle + "@example.com"));

        // Signing in with the same password must put the new username into the data store, which
        // shows the account really exists on the server.
        CloudAccounts.signIn(handle, "secret123");
        assertEquals(handle, ServiceLocator.getDataStore(screen).getUser().getUsername());
    }

    @Test
    public void theServersFieldErrorsClearAndMarkTheirFields() throws Exception {
        FlySignUpActivity screen = open();
        fill(screen, CloudAccounts.uniqueHandle("fresh"), "skyler@example.com", "secret123", "secret123");
        screen.findViewById(R.id.sign_up_button).performClick();
        CloudAccounts.waitFor(() -> text(screen, R.id.email_edit_text).isEmpty());
        assertEquals(screen.getString(R.string.email_already_exists_error), text(screen, R.id.fly_status_banner_text));
        assertFalse(text(screen, R.id.username_edit_text).isEmpty());

        // The second attempt reuses skyler as the username. Now the banner shows the username
        // error, and both the username and email fields end up cleared.
        fill(screen, "skyler", "skyler@example.com", "secret123", "secret123");
        screen.findViewById(R.id.sign_up_button).performClick();
        CloudAccounts.waitFor(() -> text(screen, R.id.username_edit_text).isEmpty());
        assertEquals("", text(screen, R.id.email_edit_text));
        assertEquals(screen.getString(R.string.username_invalid_error), text(screen, R.id.fly_status_banner_text));
        // With the fields cleared, the form is incomplete. The button stays disabled and the
        // screen remains open instead of finishing.
        assertFalse(screen.findViewById(R.id.sign_up_button).isEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void mismatchedPasswordsKeepTheButtonOff() {
        FlySignUpActivity screen = open();
        fill(screen, "someone", "someone@example.com", "secret123", "secret124");
        // No click is needed, because the mismatch ("secret123" against "secret124") is reported
        // as soon as the text is set.
        assertEquals(screen.getString(R.string.passwords_dont_match_error), text(screen, R.id.fly_status_banner_text));
        assertFalse(screen.findViewById(R.id.sign_up_button).isEnabled());

        ((EditText) screen.findViewById(R.id.retype_password_edit_text)).setText("secret123");
        // Correcting only the retyped field is enough to re-enable the button.
        assertTrue(screen.findViewById(R.id.sign_up_button).isEnabled());
    }
}
