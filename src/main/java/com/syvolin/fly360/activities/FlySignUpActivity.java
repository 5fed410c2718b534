/*
 * Runs a sign-up form with four fields (username, email, password, password retype), each checked
 * as the user types by its own TextWatcher. The watchers share four validity flags. Each edit
 * updates its own field's check icon, shows the banner error for the first field that is still
 * invalid, and calls updateSignUpButton, which enables the button only when all four flags are
 * true. Pressing the button sends a User to the repository through signUp. Success opens the
 * confirmation screen. Failures either show a dialog or clear and flag the rejected fields. While
 * the screen is resumed, network-status events from EventBus also switch the button on and off.
 */
package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.banner.FormStatusBanner;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.net.exception.ClientError;
import com.syvolin.fly360.data.net.exception.NetworkError;
import com.syvolin.fly360.data.net.exception.ServerError;
import com.syvolin.fly360.data.net.exception.UnexpectedError;
import com.syvolin.fly360.data.source.UserDataSource;
import com.syvolin.fly360.data.source.UserRepository;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.services.NetworkManagerService;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends FormStatusBanner, whose showError, hideBanner, getBannerLayout and getBannerText drive
 * the single error banner at the top of the form.
 */
public class FlySignUpActivity extends FormStatusBanner {
    private static final String TAG = "FlySignUpActivity";

    /**
     * Set to this activity in onCreate and used as the Context for the toolbar text appearance and
     * for the web-view intents.
     */
    private Context context;
    private EditText usernameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText retypePasswordEditText;
    private ImageView usernameCheckIcon;
    private ImageView emailCheckIcon;
    private ImageView passwordCheckIcon;
    private ImageView retypePasswordCheckIcon;
    /**
     * Obtained from ServiceLocator in onCreate; signUp sends the new profile through it.
     */
    private UserRepository userService;
    private Button signUpButton;

    private CheckBox optInCheckBox;

    /**
     * These four flags are read by updateSignUpButton and by every watcher to decide which error,
     * if any, the banner should show. All start false, so the button starts disabled.
     */
    private boolean usernameValid = false;
    private boolean emailValid = false;
    private boolean passwordValid = false;
    private boolean retypePasswordValid = false;
    /**
     * Cleared only around programmatic setText calls in the sign-up error handler, so the watchers
     * ignore that change and the handler can set icons and flags itself.
     */
    private boolean validationEnabled = true;

    /**
     * The watchers below read the fields through these accessors rather than the local variables
     * found in onCreate.
     */
    public EditText getEmailEditText() {
        return emailEditText;
    }

    public void setEmailEditText(EditText emailEditText) {
        this.emailEditText = emailEditText;
    }

    public EditText getRetypePasswordEditText() {
        return retypePasswordEditText;
    }

    public void setRetypePasswordEditText(EditText retypePasswordEditText) {
        this.retypePasswordEditText = retypePasswordEditText;
    }

    public EditText getPasswordEditText() {
        return passwordEditText;
    }

    public void setPasswordEditText(EditText passwordEditText) {
        this.passwordEditText = passwordEditText;
    }

    public EditText getUsernameEditText() {
        return usernameEditText;
    }

    public void setUsernameEditText(EditText usernameEditText) {
        this.usernameEditText = usernameEditText;
    }

    /**
     * Must run before the toolbar and span code in onCreate, because both read this.context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_sign_up);
        setContext(this);

        // Applies the app typeface to every view under the root, but only when the layout has a
        // root_view.
        LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
        if (rootView != null) {
            ViewUtils.applyTypeface(rootView, FlyApplication.getTypeface(getApplicationContext()));
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.fly_sign_up_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(this.context, R.style.XLargeText);
        }
        // The toolbar is installed as the action bar first, then set to show the up arrow and hide
        // the default title.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        userService = ServiceLocator.getUserRepository(this);
        signUpButton = (Button) findViewById(R.id.sign_up_button);
        // On click, the button shows the loading text and is disabled and dimmed before the call
        // starts, so a second tap cannot submit again while the request is pending. The handler in
        // signUp restores the button.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpButton.setText(R.string.loading);
                signUpButton.setEnabled(false);
                signUpButton.setAlpha(0.3f);
                signUp(usernameEditText.getText().toString(), emailEditText.getText().toString(),
                        passwordEditText.getText().toString(), optInCheckBox.isChecked());
            }
        });
        // The button starts disabled and stays that way until updateSignUpButton sees all four
        // flags true.
        signUpButton.setEnabled(false);
        signUpButton.setAlpha(0.3f);

        usernameCheckIcon = (ImageView) findViewById(R.id.check_username);
        emailCheckIcon = (ImageView) findViewById(R.id.check_email);
        passwordCheckIcon = (ImageView) findViewById(R.id.check_password);
        retypePasswordCheckIcon = (ImageView) findViewById(R.id.check_retype_password);

        optInCheckBox = (CheckBox) findViewById(R.id.opt_in_check);

        EditText usernameEdit = (EditText) findViewById(R.id.username_edit_text);
        if (usernameEdit != null) {
            setUsernameEditText(usernameEdit);
            getUsernameEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A username counts as valid with at least one character, so "a" passes and an
                    // empty field fails.
                    if (validationEnabled) {
                        String text = getUsernameEditText().getText().toString();
                        if (text.length() >= 1) {
                            // Clearing the background first drops any previous red or green
                            // drawable before the new one is set. Every icon update in this class
                            // follows the same two steps.
                            usernameCheckIcon.setBackgroundResource(0);
                            usernameCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                            usernameCheckIcon.setVisibility(View.VISIBLE);
                            usernameValid = true;
                            // With the username valid, the banner reports the first other problem
                            // in the order email, password, retype. This can be a field the user
                            // has not touched yet, since its flag starts false.
                            if (emailValid) {
                                if (passwordValid) {
                                    if (retypePasswordValid) {
                                        // The banner is hidden only when all four fields are
                                        // valid.
                                        FlySignUpActivity.this.hideBanner();
                                    } else {
                                        // The retype length decides which message appears. Eight
                                        // or more characters means the entries don't match
                                        // (false). Fewer means too short (true). For example, a
                                        // retype of "pass" (4 characters) gives the too-short
                                        // message.
                                        String retypeText = getRetypePasswordEditText().getText().toString();
                                        if (retypeText.length() >= 8) {
                                            showRetypePasswordError(false);
                                        } else {
                                            showRetypePasswordError(true);
                                        }
                                    }
                                } else {
                                    showPasswordError();
                                }
                            } else {
                                showEmailError();
                            }
                            FlySignUpActivity.this.updateSignUpButton();
                        } else {
                            // Emptying the username marks it invalid and disables the button,
                            // whatever the other fields hold.
                            showUsernameError();
                            usernameValid = false;
                            FlySignUpActivity.this.updateSignUpButton();
                        }
                    }
                }

            });
        }

        EditText emailEdit = (EditText) findViewById(R.id.email_edit_text);
        if (emailEdit != null) {
            setEmailEditText(emailEdit);
            getEmailEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (validationEnabled) {
                        String text = getEmailEditText().getText().toString();
                        if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                            emailCheckIcon.setBackgroundResource(0);
                            emailCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                            emailCheckIcon.setVisibility(View.VISIBLE);
                            emailValid = true;
                            // The order mirrors the username watcher: username, then password,
                            // then retype, reporting only the first invalid one.
                            if (usernameValid) {
                                if (passwordValid) {
                                    if (retypePasswordValid) {
                                        FlySignUpActivity.this.hideBanner();
                                    } else {
                                        String retypeText = getRetypePasswordEditText().getText().toString();
                                        if (retypeText.length() >= 8) {
                                            showRetypePasswordError(false);
                                        } else {
                                            showRetypePasswordError(true);
                                        }
                                    }
                                } else {
                                    showPasswordError();
                                }
                            } else {
                                showUsernameError();
                            }
                            FlySignUpActivity.this.updateSignUpButton();
                        } else {
                            // An address that does not match marks email invalid and disables the
                            // button.
                            showEmailError();
                            emailValid = false;
                            FlySignUpActivity.this.updateSignUpButton();
                        }
                    }
                }
            });
        }

        EditText passwordEdit = (EditText) findViewById(R.id.password_edit_text);
        if (passwordEdit != null) {
            setPasswordEditText(passwordEdit);
            getPasswordEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (validationEnabled) {
                        String text = getPasswordEditText().getText().toString();
                        // Passwords need at least 8 characters. "abcdefg" (7) fails and "abcdefgh"
                        // (8) passes.
                        if (text.length() >= 8) {
                            passwordCheckIcon.setBackgroundResource(0);
                            passwordCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                            passwordCheckIcon.setVisibility(View.VISIBLE);
                            passwordValid = true;
                            // A valid password also re-checks the retype field, because editing
                            // the password can make an earlier retype match or stop matching. The
                            // retype must be non-empty and exactly equal to the password.
                            if (getRetypePasswordEditText().getText() != null && !getRetypePasswordEditText().getText().toString().isEmpty() && getPasswordEditText().getText().toString().equals(getRetypePasswordEditText().getText().toString())) {
                                retypePasswordCheckIcon.setBackgroundResource(0);
                                retypePasswordCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                                retypePasswordCheckIcon.setVisibility(View.VISIBLE);
                                retypePasswordValid = true;
                                // With both password fields good, the banner shows the username
                                // error, then the email error, or is hidden if both are valid.
                                if (usernameValid) {
                                    if (emailValid) {
                                        FlySignUpActivity.this.hideBanner();
                                    } else {
                                        FlySignUpActivity.this.showEmailError();
                                    }
                                } else {
                                    FlySignUpActivity.this.showUsernameError();
                                }
                                FlySignUpActivity.this.updateSignUpButton();
                            } else {
                                // An empty or differing retype gets the mismatch message (not the
                                // too-short one), and its flag is cleared even though the password
                                // itself is valid.
                                showRetypePasswordError(false);
                                retypePasswordValid = false;
                                FlySignUpActivity.this.updateSignUpButton();
                            }
                        } else {
                            // A short password clears only passwordValid. retypePasswordValid
                            // keeps its old value, but the button stays disabled because of
                            // passwordValid.
                            showPasswordError();
                            passwordValid = false;
                            FlySignUpActivity.this.updateSignUpButton();
                        }

                    }
                }
            });
        }

        EditText retypePasswordEdit = (EditText) findViewById(R.id.retype_password_edit_text);
        if (retypePasswordEdit != null) {
            setRetypePasswordEditText(retypePasswordEdit);
            getRetypePasswordEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (validationEnabled) {
                        String text = getRetypePasswordEditText().getText().toString();
                        // The retype must first reach 8 characters; only then is it compared with
                        // the password.
                        if (text.length() >= 8) {
                            // The comparison is an exact, case-sensitive String.equals on the full
                            // texts. For example, "Abcdefgh" and "abcdefgh" count as a mismatch.
                            if (getPasswordEditText().getText() != null && getPasswordEditText().getText().toString().equals(getRetypePasswordEditText().getText().toString())) {
                                retypePasswordCheckIcon.setBackgroundResource(0);
                                retypePasswordCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                                retypePasswordCheckIcon.setVisibility(View.VISIBLE);
                                retypePasswordValid = true;
                                // Once the retype matches, the banner reports the first invalid
                                // field in the order username, email, password, or is hidden if
                                // none is invalid.
                                if (usernameValid) {
                                    if (emailValid) {
                                        if (passwordValid) {
                                            FlySignUpActivity.this.hideBanner();
                                        } else {
                                            showPasswordError();
                                        }
                                    } else {
                                        FlySignUpActivity.this.showEmailError();
                                    }
                                } else {
                                    FlySignUpActivity.this.showUsernameError();
                                }
                                FlySignUpActivity.this.updateSignUpButton();
                            } else {
                                showRetypePasswordError(false);
                                retypePasswordValid = false;
                                FlySignUpActivity.this.updateSignUpButton();
                            }
                        } else {
                            // Under 8 characters, the retype is marked invalid with the too-short
                            // message, whether or not it matches so far.
                            showRetypePasswordError(true);
                            retypePasswordValid = false;
                            FlySignUpActivity.this.updateSignUpButton();
                        }
                    }
                }
            });
        }

        TextView bySigningUp = (TextView) findViewById(R.id.by_signing_up);
        Resources resources = getResources();
        String tos = resources.getString(R.string.terms_of_service);
        String pp = resources.getString(R.string.privacy_policy);
        // The two link labels are formatted into the sentence, and their positions are found
        // afterwards with indexOf. Each span therefore covers the first place its label appears in
        // the formatted text.
        final String s = resources.getString(R.string.by_signing_up, tos, pp);
        SpannableString ss = new SpannableString(s);
        int startIndexTos = s.indexOf(tos);
        // End offsets are exclusive. For example, a label of length 16 found at index 30 gives a
        // span over 30 to 46.
        int endIndexTos = startIndexTos + tos.length();
        int startIndexPp = s.indexOf(pp);
        int endIndexPp = startIndexPp + pp.length();
        final int color = resources.getColor(R.color.fly_color_green);
        final Typeface typeface = FlyApplication.getTypeface(getApplicationContext());
        // Tapping the terms text opens FlyWebViewActivity with a fixed URL and a localized title
        // passed as extras.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FlySignUpActivity.this.context, FlyWebViewActivity.class);
                intent.putExtra("extra_url", "https://vendor.example/terms-use-mobile/");
                intent.putExtra("extra_title", FlySignUpActivity.this.getResources().getString(R.string.title_terms_of_service));
                FlySignUpActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the default link styling. The three calls after it then override
                // it with the app typeface, the green color and no underline.
                super.updateDrawState(ds);
                ds.setTypeface(typeface);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, startIndexTos, endIndexTos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same as the terms span, but for the privacy-policy label and its own URL and title.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(FlySignUpActivity.this.context, FlyWebViewActivity.class);
                intent.putExtra("extra_url", "https://vendor.example/privacy-policy-mobile/");
                intent.putExtra("extra_title", FlySignUpActivity.this.getResources().getString(R.string.title_privacy_policy));
                FlySignUpActivity.this.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setTypeface(typeface);
                ds.setColor((color));
                ds.setUnderlineText(false);
            }
        }, startIndexPp, endIndexPp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bySigningUp != null) {
            // Without LinkMovementMethod the ClickableSpans would not receive taps. A transparent
            // highlight color removes the colored flash on tap.
            bySigningUp.setMovementMethod(LinkMovementMethod.getInstance());
            bySigningUp.setHighlightColor(Color.TRANSPARENT);
            bySigningUp.setText(ss);
        }
    }

    /**
     * Builds a User from the form values and the opt-in flag, then passes it to
     * userService.fetchProfile. The callback methods decide where the screen goes next.
     */
    private void signUp(String username, String email, String password, boolean optInFlag) {
        Preconditions.requireNonNull(username, "username cannot be null!");
        Preconditions.requireNonNull(email, "password cannot be null!");
        Preconditions.requireNonNull(password, "password cannot be null!");
        final User profile = new User();
        profile.setUsername(username);
        profile.setEmail(email);
        profile.setPassword(password);
        profile.setOptions(optInFlag);
        // Both callback branches update views such as the button and dialogs.
        userService.fetchProfile(profile, new UserDataSource.UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.d(TAG, "New user was created successfully");
                signUpButton.setText(R.string.sign_up_title);
                signUpButton.setEnabled(true);
                signUpButton.setAlpha(1f);
                // The confirmation intent is built from the locally assembled profile, not from
                // the user the callback receives.
                Intent intent = FlySignUpConfirmActivity.createIntent(FlySignUpActivity.this, profile);
                startActivity(intent);
                // finish removes the form, so going back from the confirmation screen does not
                // return to it.
                finish();
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Attempt to create a new user failed");
                // Exceptions are matched in order: NetworkError, then ServerError or
                // UnexpectedError, then ClientError. Any other type only logs and resets the
                // button.
                if (e instanceof NetworkError) {
                    DialogUtils.showMessageDialog(FlySignUpActivity.this, getString(R.string.server_error_title), getString(R.string.no_internet_connection));
                } else if (e instanceof ServerError || e instanceof UnexpectedError) {
                    DialogUtils.showMessageDialog(FlySignUpActivity.this, getString(R.string.server_error_title), getString(R.string.server_error_msg));
                } else if (e instanceof ClientError) {
                    ClientError clientError = (ClientError) e;
                    // A ClientError's map is checked for the keys "email" and "handle". Both can
                    // be present, in which case email is handled first and then the username.
                    Map<String, String> errors = clientError.getErrors();
                    if (!errors.isEmpty()) {
                        if (errors.containsKey("email")) {
                            // Clear the rejected field without triggering the text watchers
                            validationEnabled = false;
                            emailEditText.setText("");
                            validationEnabled = true;
                            emailCheckIcon.setBackgroundResource(0);
                            emailCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
                            emailCheckIcon.setVisibility(View.VISIBLE);
                            // The email message is shown unless the banner is already visible with
                            // the username-taken text.
                            if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.username_taken_error))))) {
                                showError(R.string.email_already_exists_error);
                            }
                            // The flag is set by hand because the watcher skipped the cleared
                            // text, so the user has to re-enter the email before the button can
                            // enable.
                            emailValid = false;
                        }
                        if (errors.containsKey("handle")) {
                            // Same suppression as for email. The username field is cleared, marked
                            // with a red cross and flagged invalid without running its watcher.
                            validationEnabled = false;
                            usernameEditText.setText("");
                            validationEnabled = true;
                            usernameCheckIcon.setBackgroundResource(0);
                            usernameCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
                            usernameCheckIcon.setVisibility(View.VISIBLE);
                            if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.username_taken_error))))) {
                                showError(R.string.username_invalid_error);
                            }
                            usernameValid = false;
                        }
                    }
                }
                // After any failure the button shows its normal title but stays disabled. It only
                // re-enables through updateSignUpButton once a watcher or a network event finds
                // all four flags true.
                signUpButton.setText(R.string.sign_up_title);
                signUpButton.setEnabled(false);
                signUpButton.setAlpha(0.3f);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // When FlyConnectionUtils reports no active network (null), the button is disabled on
        // return to the screen, even if the form is complete.
        if (FlyConnectionUtils.getActiveNetwork() == null) {
            signUpButton.setText(R.string.sign_up_title);
            signUpButton.setEnabled(false);
            signUpButton.setAlpha(0.3f);
        }

        // Registration here and unregistration in onPause must stay paired, since EventBus rejects
        // registering the same subscriber twice. Network events therefore arrive only while the
        // screen is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the button views can be changed directly here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInternetAccessEvent(NetworkManagerService.NetworkStatus event) {
        int status = event.getStatus();
        // 0: connection available, -1: no connection
        switch (status) {
            // When the connection returns, the button is not simply enabled. updateSignUpButton
            // re-applies the four validity flags.
            case 0:
                FlySignUpActivity.this.signUpButton.setText(R.string.sign_up_title);
                updateSignUpButton();
                break;
            case -1:
                FlySignUpActivity.this.signUpButton.setText(R.string.sign_up_title);
                FlySignUpActivity.this.signUpButton.setEnabled(false);
                FlySignUpActivity.this.signUpButton.setAlpha(0.3f);
                break;
            // Status values other than 0 and -1 leave the button unchanged.
            default:
        }
    }

    /**
     * Marks the retype icon with a red cross. The tooShort argument picks the length message
     * (true) or the mismatch message (false). In both cases showError is skipped when the banner
     * is already visible with that exact text.
     */
    private void showRetypePasswordError(boolean tooShort) {
        FlySignUpActivity.this.retypePasswordCheckIcon.setBackgroundResource(0);
        FlySignUpActivity.this.retypePasswordCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        FlySignUpActivity.this.retypePasswordCheckIcon.setVisibility(View.VISIBLE);
        if (tooShort) {
            if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.longer_password_error))))) {
                FlySignUpActivity.this.showError(R.string.longer_password_error);
            }
        } else {
            if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.passwords_dont_match_error))))) {
                FlySignUpActivity.this.showError(R.string.passwords_dont_match_error);
            }
        }
    }

    /**
     * Shows the red cross on the email icon and the email message, skipping showError when the
     * banner already shows that text.
     */
    private void showEmailError() {
        FlySignUpActivity.this.emailCheckIcon.setBackgroundResource(0);
        FlySignUpActivity.this.emailCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        FlySignUpActivity.this.emailCheckIcon.setVisibility(View.VISIBLE);
        if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.email_error))))) {
            FlySignUpActivity.this.showError(R.string.email_error);
        }
    }

    /**
     * Uses the same longer-password message as the too-short retype case, so one banner text
     * covers both fields.
     */
    private void showPasswordError() {
        FlySignUpActivity.this.passwordCheckIcon.setBackgroundResource(0);
        FlySignUpActivity.this.passwordCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        FlySignUpActivity.this.passwordCheckIcon.setVisibility(View.VISIBLE);
        if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.longer_password_error))))) {
            FlySignUpActivity.this.showError(R.string.longer_password_error);
        }
    }

    /**
     * Shows the username red cross and the longer-username message, with the same duplicate check
     * as the other helpers.
     */
    private void showUsernameError() {
        FlySignUpActivity.this.usernameCheckIcon.setBackgroundResource(0);
        FlySignUpActivity.this.usernameCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        FlySignUpActivity.this.usernameCheckIcon.setVisibility(View.VISIBLE);
        if (!((getBannerLayout().getVisibility() == View.VISIBLE) && (getBannerText().getText().equals(getString(R.string.longer_username_error))))) {
            FlySignUpActivity.this.showError(R.string.longer_username_error);
        }
    }

    /**
     * The button is the only gate before signUp, and it is enabled only when all four flags are
     * true. The 0.3 alpha is the dimmed look used for every disabled state in this class.
     */
    private void updateSignUpButton() {
        if (usernameValid && emailValid && passwordValid && retypePasswordValid) {
            signUpButton.setEnabled(true);
            signUpButton.setAlpha(1f);
        } else {
            signUpButton.setEnabled(false);
            signUpButton.setAlpha(0.3f);
        }
    }
}
