/*
 * Runs the sign-in screen. Users can sign in with a username or email and password, or through the
 * Facebook and Twitter SDKs, and every route builds a User and passes it to UserRepository.login.
 * Each login callback ends in onSignInSuccess or onSignInError. The two validity flags are set by
 * the text watchers and decide whether the sign-in button is enabled. mTextWatchersEnabled lets
 * the error path clear both fields without triggering validation. mIsFirstRun comes from the
 * launch intent and decides where success and Up navigation lead. The Facebook result returns
 * through onActivityResult under its own request code, and every other request code is passed to
 * the Twitter client.
 */
package com.syvolin.fly360.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.banner.FormStatusBanner;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.data.net.exception.NetworkError;
import com.syvolin.fly360.data.net.exception.ServerError;
import com.syvolin.fly360.data.net.exception.UnexpectedError;
import com.syvolin.fly360.data.source.UserDataSource;
import com.syvolin.fly360.data.source.UserRepository;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Collections;

public class FlySignInActivity extends FormStatusBanner {

    private static final String TAG = "FlySignInActivity";
    /**
     * Key for the boolean extra that marks the first-run flow. openSignUp passes the same key on,
     * so the sign-up screen gets the flag too.
     */
    private static final String FIRST_RUN_EXTRA = "FIRST_RUN_EXTRA";
    /**
     * Request code that lets onActivityResult tell the Facebook login result apart from Twitter's.
     */
    private static final int FACEBOOK_AUTH_REQUEST_CODE = 1;

    /**
     * Set only by the username watcher and cleared by onSignInError. The button is enabled only
     * while this flag and mPasswordValid are both true.
     */
    private boolean mUsernameValid = false;
    private boolean mPasswordValid = false;
    /**
     * Turned off while onSignInError clears the fields. Without this, setText("") would run both
     * watchers and show the length-error banners and red icons on top of the login error.
     */
    private boolean mTextWatchersEnabled = true;
    /**
     * Stays false unless the launch intent has the extra. When true, a successful sign-in opens
     * the camera setup screen instead of finishing, and Up navigates to the parent instead of
     * finishing.
     */
    private boolean mIsFirstRun = false;

    /**
     * Set to this in onCreate. It is null before that, so the click handlers and dialogs that use
     * it depend on onCreate having run.
     */
    private Context mContext;
    private ImageView mUsernameCheckIcon;
    private ImageView mPasswordCheckIcon;
    private Button mSignInButton;

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;

    private TwitterAuthClient mTwitterAuthClient;
    private UserSessionStore sessionManager;
    private UserRepository mUserRepository;

    /**
     * The text watchers read the fields through these getters, and signIn reads the fields
     * directly, so replacing a field with a setter changes what both of them use.
     */
    public EditText getPasswordEditText() {
        return mPasswordEditText;
    }

    public void setPasswordEditText(EditText passwordEditText) {
        mPasswordEditText = passwordEditText;
    }

    public EditText getUsernameEditText() {
        return mUsernameEditText;
    }

    public void setUsernameEditText(EditText usernameEditText) {
        mUsernameEditText = usernameEditText;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize Twitter
        mTwitterAuthClient = new TwitterAuthClient();

        setContentView(R.layout.activity_fly_sign_in);

        setContext(this);

        sessionManager = ServiceLocator.getDataStore(this);
        mUserRepository = ServiceLocator.getUserRepository(this);

        final Typeface typeface = FlyApplication.getTypeface(getApplicationContext());

        final LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);

        if (rootView != null) {
            ViewUtils.applyTypeface(rootView, typeface);
        }

        // Get the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_sign_in_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(mContext, R.style.XLargeText);
        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The extra is read only when present, so a launch without extras leaves mIsFirstRun
        // false.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey(FIRST_RUN_EXTRA)) {
                mIsFirstRun = extras.getBoolean(FIRST_RUN_EXTRA);
            }
        }

        TextView noAccount = (TextView) findViewById(R.id.no_account);
        if (noAccount != null) {
            noAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSignUp();
                }
            });
        }

        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        if (forgotPassword != null) {
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, FlyPasswordResetActivity.class);
                    startActivity(intent);
                }
            });
        }

        final Configuration configuration = getResources().getConfiguration();
        String lang = configuration.locale.getLanguage();

        // For a Japanese locale the two link texts are shrunk to 11 scaled pixels.
        if (lang.equals("ja")) {
            noAccount.setTextSize(11);
            forgotPassword.setTextSize(11);
        }

        final TextView socialTitle = (TextView) findViewById(R.id.social_title);
        final RelativeLayout socialButtons = (RelativeLayout) findViewById(R.id.social_buttons);

        if ("base".equalsIgnoreCase("china")) {
            socialButtons.setVisibility(View.GONE);
            socialTitle.setVisibility(View.GONE);
        }

        // Clears any Facebook session left from before, so a Facebook sign-in from this screen
        // starts fresh.
        logOutFacebook();

        mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        // The button starts disabled and dimmed. It becomes usable only through
        // updateSignInButtonState once both fields pass validation.
        mSignInButton.setEnabled(false);
        mSignInButton.setAlpha(0.3f);

        final Button facebookSignInButton = (Button) findViewById(R.id.facebook_overlay_button);
        facebookSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch FlyFacebookLoginActivity
                Log.i(TAG, "Facebook log in button clicked");

                // The cellular flag defaults to false when no active network's capabilities can be
                // read, for example when getNetworkCapabilities returns null.
                final ConnectivityManager connectivityManager =
                        ServiceLocator.getConnectivityManager(FlySignInActivity.this);

                final NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(
                                FlyConnectionUtils.getActiveNetwork());

                boolean hasCellularData = false;
                if (networkCapabilities != null) {
                    hasCellularData = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }

                // Requests only the email permission. The result comes back to onActivityResult
                // under FACEBOOK_AUTH_REQUEST_CODE.
                Intent intent =
                        FlyFacebookLoginActivity.createIntent(FlySignInActivity.this,
                                new ArrayList<>(Collections.singletonList("email")),
                                0, hasCellularData);

                startActivityForResult(intent, FACEBOOK_AUTH_REQUEST_CODE);
            }
        });

        Button twitterSignInButton = (Button) findViewById(R.id.twitter_button);
        twitterSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success the session token and secret go to signInWithTwitter. Every failure,
                // whatever its cause, is shown as the no-internet toast.
                mTwitterAuthClient.authorize(FlySignInActivity.this,
                        new Callback<TwitterSession>() {
                            @Override
                            public void success(Result<TwitterSession> result) {
                                Log.i(TAG, "Twitter log in was successful");

                                TwitterAuthToken authToken = result.data.getAuthToken();
                                String token = authToken.token;
                                String secret = authToken.secret;

                                signInWithTwitter(token, secret);
                            }

                            @Override
                            public void failure(TwitterException e) {
                                showNoInternetToast();
                            }
                        }
                );
            }
        });

        // Configure the check icons
        mUsernameCheckIcon = (ImageView) findViewById(R.id.check_username);
        mPasswordCheckIcon = (ImageView) findViewById(R.id.check_password);

        // Configure username edit text
        EditText usernameEditText =
                (EditText) findViewById(R.id.username_edit_text);
        if (usernameEditText != null) {
            setUsernameEditText(usernameEditText);
            // The username is valid as soon as it has at least one character. When it becomes
            // valid while the password is still short, the password-length banner appears, so
            // typing a username first points the user to the password. Clearing the field to zero
            // characters shows the username-length error instead.
            getUsernameEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mTextWatchersEnabled) {
                        String editTextValue = getUsernameEditText().getText().toString();
                        int valueLength = editTextValue.length();
                        if (valueLength >= 1) {
                            // The old background is cleared before the green check is set. The
                            // same clear-then-set step is used wherever these icons change.
                            mUsernameCheckIcon.setBackgroundResource(0);
                            mUsernameCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                            mUsernameCheckIcon.setVisibility(View.VISIBLE);
                            mUsernameValid = true;
                            if (mPasswordValid) {
                                hideBanner();
                            } else {
                                showPasswordLengthError();
                            }
                            updateSignInButtonState();
                        } else {
                            showUsernameLengthError();
                            mUsernameValid = false;
                            updateSignInButtonState();
                        }
                    }
                }
            });
        }

        // Configure password edit text
        EditText passwordEditText =
                (EditText) findViewById(R.id.password_edit_text);
        if (passwordEditText != null) {
            setPasswordEditText(passwordEditText);
            // The password is valid at eight or more characters. For example, "abc1234" (seven
            // characters) shows the red X and the longer-password banner, and typing an eighth
            // character turns the icon green. If the username is still empty at that point, the
            // banner switches to the username error.
            getPasswordEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mTextWatchersEnabled) {
                        final String editTextValue = getPasswordEditText().getText().toString();
                        final int valueLength = editTextValue.length();
                        if (valueLength >= 8) {
                            mPasswordCheckIcon.setBackgroundResource(0);
                            mPasswordCheckIcon.setBackgroundResource(R.drawable.fly_icon_green_check);
                            mPasswordCheckIcon.setVisibility(View.VISIBLE);
                            mPasswordValid = true;
                            if (mUsernameValid) {
                                hideBanner();
                            } else {
                                showUsernameLengthError();
                            }
                            updateSignInButtonState();
                        } else {
                            showPasswordLengthError();
                            mPasswordValid = false;
                            updateSignInButtonState();
                        }
                    }
                }
            });
        }

        final TextView textView = (TextView) findViewById(R.id.by_signing_in);
        final Resources res = getResources();
        final String termsOfService = res.getString(R.string.terms_of_service);
        final String privacyPolicy = res.getString(R.string.privacy_policy);
        // The terms and privacy labels are formatted into the sentence. Each one is then found by
        // indexOf to place a clickable span over it.
        final String message = res.getString(R.string.by_signing_in,
                termsOfService, privacyPolicy);

        final SpannableString sp = new SpannableString(message);
        // indexOf finds only the first occurrence, and returns -1 if the label is missing. Both
        // labels must therefore appear in the formatted message for the span ranges to be valid.
        final int termsOfServiceStartingIndex = message.indexOf(termsOfService);
        final int termsOfServiceEndingIndex = termsOfServiceStartingIndex + termsOfService.length();

        final int privacyPolicyStartingIndex = message.indexOf(privacyPolicy);
        final int privacyPolicyEndingIndex = privacyPolicyStartingIndex + privacyPolicy.length();

        final int color = res.getColor(R.color.fly_color_green);

        // The span opens the terms page and draws its text in the app typeface and green, with no
        // underline.
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                openTermsOfService();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setTypeface(typeface);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, termsOfServiceStartingIndex, termsOfServiceEndingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setTypeface(typeface);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, privacyPolicyStartingIndex, privacyPolicyEndingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (textView != null) {
            // LinkMovementMethod routes taps to the ClickableSpans. The transparent highlight
            // keeps the link from being tinted while it is pressed.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setText(sp);
        }
    }

    /**
     * These lifecycle overrides only log to TAG and then defer to the superclass.
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Request code 1 is the Facebook screen. Any other code is passed to the Twitter client,
        // which completes its authorize flow and invokes the callback set in onCreate, and then to
        // the superclass.
        if (requestCode == FACEBOOK_AUTH_REQUEST_CODE) {
            // Facebook login
            if (resultCode == Activity.RESULT_OK) {
                if (data.getBooleanExtra("EXTRA_FACEBOOK_LOGIN_SUCCESSFUL",
                        false)) {
                    AccessToken accessToken = data.getParcelableExtra(
                            "EXTRA_FACEBOOK_ACCESS_TOKEN");
                    AccessToken.setCurrentAccessToken(accessToken);

                    String token = accessToken.getToken();
                    signInWithFacebook(token);
                } else {
                    String errorMessageFromResponse =
                            data.getStringExtra(
                                    "EXTRA_FACEBOOK_ERROR_MESSAGE");
                    // A failed Facebook login is reported with the no-internet toast only when an
                    // error message came back. Without a message, nothing is shown.
                    if (errorMessageFromResponse != null) {
                        Toast.makeText(this,
                                getResources().getString(R.string.no_internet_connection),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // Twitter login
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // On first run, Up goes to the parent screen in the same task. Otherwise the
                // screen just finishes. In both cases the soft keyboard is hidden.
                if (mIsFirstRun) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    finish();
                }
                hideKeyboard();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Shows the red X for the password. The banner is shown only when it is hidden or holds
     * different text, so repeated keystrokes do not re-show the same message.
     */
    private void showPasswordLengthError() {
        mPasswordCheckIcon.setBackgroundResource(0);
        mPasswordCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        mPasswordCheckIcon.setVisibility(View.VISIBLE);
        if (getBannerLayout().getVisibility() != View.VISIBLE ||
                !getBannerText().getText().equals(getString(R.string.longer_password_error))) {
            showError(R.string.longer_password_error);
        }
    }

    /**
     * Same as the password version, but for the username icon and the longer-username message.
     */
    private void showUsernameLengthError() {
        mUsernameCheckIcon.setBackgroundResource(0);
        mUsernameCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        mUsernameCheckIcon.setVisibility(View.VISIBLE);
        if (getBannerLayout().getVisibility() != View.VISIBLE ||
                !getBannerText().getText().equals(getString(R.string.longer_username_error))) {
            showError(R.string.longer_username_error);
        }
    }

    /**
     * Sets only the icon, with no banner. onSignInError uses this and showUsernameInvalidIcon so
     * that its own dialog or banner is not replaced by a length error.
     */
    private void showPasswordInvalidIcon() {
        mPasswordCheckIcon.setBackgroundResource(0);
        mPasswordCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        mPasswordCheckIcon.setVisibility(View.VISIBLE);
    }

    private void showUsernameInvalidIcon() {
        mUsernameCheckIcon.setBackgroundResource(0);
        mUsernameCheckIcon.setBackgroundResource(R.drawable.fly_icon_red_x);
        mUsernameCheckIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the enabled state and alpha (1.0 when enabled, 0.3 when disabled), never the
     * label. That is why the label set by the button helpers below is kept.
     */
    private void updateSignInButtonState() {
        if (mUsernameValid && mPasswordValid) {
            mSignInButton.setEnabled(true);
            mSignInButton.setAlpha(1.0f);
        } else {
            mSignInButton.setEnabled(false);
            mSignInButton.setAlpha(0.3f);
        }
    }

    /**
     * Hides the keyboard only when the input method is accepting text and a focused view with a
     * window token exists. Otherwise it does nothing.
     */
    private void hideKeyboard() {
        Log.i(TAG, "Hide keyboard called");
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void signIn() {
        // The button is disabled while login is pending, so only one request can be sent at a
        // time. Every path through onSignInSuccess or onSignInError changes the button again.
        showLoadingState();

        Log.d(TAG, "Attempt to sign in");

        User user = new User();

        String user2Name = mUsernameEditText.getText().toString();

        if (Patterns.EMAIL_ADDRESS.matcher(user2Name).matches()) {
            user.setEmail(mUsernameEditText.getText().toString());
        }

        user.setUsername(user2Name);
        user.setPassword(mPasswordEditText.getText().toString());

        // Both callbacks hand off to the shared result handlers, so success and failure are
        // handled the same way for password, Facebook and Twitter sign-in.
        mUserRepository.login(user, new UserDataSource.UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.d(TAG, "Attempt to sign in was successful");
                onSignInSuccess(user);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Attempt to sign in failed");
                onSignInError(e);
            }
        });
    }

    /**
     * Logs in with the provider name "facebook" and the token string taken from onActivityResult.
     * A null token fails the precondition before the button changes.
     */
    private void signInWithFacebook(String accessToken) {
        Preconditions.requireNonNull(accessToken);

        showLoadingState();

        Log.d(TAG, "Attempt to sign in with facebook");

        User user = new User();
        user.setAccessTokenProvider("facebook");
        user.setAccessToken(accessToken);

        mUserRepository.login(user, new UserDataSource.UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.d(TAG, "Attempt to sign in with facebook was successful");
                onSignInSuccess(user);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Attempt to sign in with facebook failed");
                // On failure the Facebook session is logged out, so the access token set in
                // onActivityResult does not remain current.
                logOutFacebook();
                onSignInError(e);
            }
        });
    }

    /**
     * Same flow as Facebook, but Twitter needs both the token and the secret, and the Facebook
     * session is not touched on failure.
     */
    private void signInWithTwitter(String accessToken, String accessTokenSecret) {
        Preconditions.requireNonNull(accessToken);
        Preconditions.requireNonNull(accessTokenSecret);

        showLoadingState();

        Log.d(TAG, "Attempt to sign in with twitter");

        User user = new User();
        user.setAccessTokenProvider("twitter");
        user.setAccessToken(accessToken);
        user.setAccessTokenSecret(accessTokenSecret);

        mUserRepository.login(user, new UserDataSource.UserCallback() {
            @Override
            public void onUserLoaded(User user) {
                Log.d(TAG, "Attempt to sign in with twitter was successful");
                onSignInSuccess(user);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "Attempt to sign in with twitter failed");
                onSignInError(e);
            }
        });
    }

    /**
     * The button is re-enabled before navigating. On first run the camera setup screen is started
     * on top while this one stays in the back stack. Otherwise the screen finishes.
     */
    private void onSignInSuccess(User user) {
        enableSignInButton();

        if (!mIsFirstRun) {
            finish();
        } else {
            Intent nextActivityIntent = new Intent(this, FlyFirstRunCameraSetUpActivity.class);
            startActivity(nextActivityIntent);
        }
    }

    /**
     * A null exception is treated as a generic server error: the entered values are kept and the
     * button is re-enabled, so the user can retry at once. Any non-null exception clears both
     * fields and resets validation.
     */
    private void onSignInError(Exception exception) {
        if (exception == null) {
            DialogUtils.showMessageDialog(mContext,
                    mContext.getString(R.string.server_error_title),
                    mContext.getString(R.string.server_error_msg));
            enableSignInButton();
        } else {
            mTextWatchersEnabled = false;
            mUsernameEditText.setText("");
            mPasswordEditText.setText("");
            mTextWatchersEnabled = true;

            showPasswordInvalidIcon();
            showUsernameInvalidIcon();

            // NetworkError shows the no-internet dialog, and ServerError or UnexpectedError shows
            // the login-failed dialog. Any other exception type is taken as wrong credentials and
            // shown in the banner instead of a dialog.
            if (exception instanceof NetworkError) {
                DialogUtils.showMessageDialog(mContext,
                        getString(R.string.server_error_title),
                        getString(R.string.no_internet_connection));
            } else if (exception instanceof ServerError || exception instanceof UnexpectedError) {
                final String title = mContext.getString(R.string.acct_login_failed_title);
                final String message = mContext.getString(R.string.acct_login_failed_msg);
                DialogUtils.showMessageDialog(mContext, title, message);
            } else {
                showError(R.string.wrong_credentials_error);
            }

            // Both credentials are invalid at this point
            mUsernameValid = false;
            mPasswordValid = false;

            disableSignInButton();
        }
    }

    /**
     * Unlike updateSignInButtonState, this also restores the sign-in label that showLoadingState
     * replaced.
     */
    private void disableSignInButton() {
        mSignInButton.setText(R.string.sign_in_title);
        mSignInButton.setEnabled(false);
        mSignInButton.setAlpha(0.3f);
    }

    /**
     * Swaps the label to the loading text and disables the button. One of the two helpers around
     * it has to run afterwards to restore the label.
     */
    private void showLoadingState() {
        mSignInButton.setText(R.string.loading);
        mSignInButton.setEnabled(false);
        mSignInButton.setAlpha(0.3f);
    }

    /**
     * Restores the label and fully enables the button. It is used after success and after a
     * null-exception error, even if the validity flags are false.
     */
    private void enableSignInButton() {
        mSignInButton.setText(R.string.sign_in_title);
        mSignInButton.setEnabled(true);
        mSignInButton.setAlpha(1.0f);
    }

    /**
     * Passes the first-run flag on only when it is set, so the sign-up screen follows the same
     * first-run flow.
     */
    private void openSignUp() {
        Intent nextActivityIntent = new Intent(mContext, FlySignUpActivity.class);

        if (mIsFirstRun) {
            nextActivityIntent.putExtra(FIRST_RUN_EXTRA, true);
        }

        startActivity(nextActivityIntent);
    }

    /**
     * Opens the in-app web view with the terms URL and a localized title, passed as the extra_url
     * and extra_title extras.
     */
    private void openTermsOfService() {
        Intent intent = new Intent(mContext, FlyWebViewActivity.class);
        intent.putExtra("extra_url", "https://vendor.example/terms-use-mobile/");
        intent.putExtra("extra_title", getResources().getString(R.string.title_terms_of_service));
        startActivity(intent);
    }
    private void openPrivacyPolicy() {
        Intent intent = new Intent(mContext, FlyWebViewActivity.class);
        intent.putExtra("extra_url", "https://vendor.example/privacy-policy-mobile/");
        intent.putExtra("extra_title", getResources().getString(R.string.title_privacy_policy));
        startActivity(intent);
    }

    /**
     * Calls the Facebook SDK's LoginManager to log out, which clears its current access token. It
     * is called when the screen is created and after a failed Facebook sign-in.
     */
    public void logOutFacebook() {
        Log.i(TAG, "Log out Facebook");
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    /**
     * Shared by Twitter failures. Facebook failures build the same message in onActivityResult
     * from the resource string instead.
     */
    private void showNoInternetToast() {
        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }
}
