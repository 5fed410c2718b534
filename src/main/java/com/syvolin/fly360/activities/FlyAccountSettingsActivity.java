/*
 * Shows the app's account and support settings screen. onCreate binds the settings rows, styles
 * the toolbar, and enables the forget-camera row only when the device cache holds a home camera
 * id. onStart fills in the app version and attaches click handlers that open sign-in, linked
 * accounts, web pages, video probing or a feedback e-mail chooser, or that clear the home camera.
 * onResume sets the sign-in/sign-out row from whether the session store has a user, and the
 * sign-out click handler later reads that row's text to choose between opening sign-in and
 * confirming logout. signOut ends any Facebook or Twitter SDK session before clearing the store.
 */
package com.syvolin.fly360.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.UserSessionStore;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.data.User;
import com.syvolin.fly360.utils.FeedbackReportBuilder;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Activity that displays account settings for sign-in/sign-out, terms, etc.
 */
public class FlyAccountSettingsActivity extends CameraStatusBanner {

    /**
     * Tag used for every Log call in this activity.
     */
    public final String logTag = FlyAccountSettingsActivity.class.getSimpleName();

    private RelativeLayout signOutLine = null;
    private ImageView signOutArrow = null;
    private TextView signOutText = null;
    private View linkedAccountsLine = null;
    private View privacyLayout = null;
    private View termsLayout = null;
    private View sendFeedbackLine = null;
    private TextView versionText = null;
    private RelativeLayout onlineSupportLine = null;
    private View probingLayout = null;
    private FlyDeviceManager deviceManager;
    private TextView deviceForgetLine = null;
    /**
     * Session store fetched from ServiceLocator at the end of onCreate; a null getUser() means
     * nobody is signed in, and both onResume and signOut rely on it being set.
     */
    private UserSessionStore accountManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // get the layout
        setContentView(R.layout.activity_fly_account_settings);

        LinearLayout itemLayout = (LinearLayout) findViewById(R.id.account_settings);
        if (itemLayout != null) {
            // Applies the app typeface to the views under the settings layout; this is skipped if
            // the layout is not found.
            ViewUtils.applyTypeface(itemLayout, FlyApplication.getTypeface(this));
        }

        // provide a navigation bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_account_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(this, R.style.XLargeText);
        }
        // Called even when the toolbar lookup returned null, so the action bar setup below checks
        // getSupportActionBar for null.
        setSupportActionBar(toolbar);

        // show the home button as up
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title is hidden, so the toolbar shows only the up arrow.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // send screen view to Google Analytics
        GoogleAnalyticsUtils.sendScreenView(this, "Profile/App Settings");

        versionText = (TextView) findViewById(R.id.version_id);

        // get the UI for the sign-out line
        signOutLine = (RelativeLayout) findViewById(R.id.sign_out_line);
        signOutArrow = (ImageView) findViewById(R.id.sign_out_arrow);
        signOutText = (TextView) findViewById(R.id.sign_out_text);
        linkedAccountsLine = findViewById(R.id.linked_accounts_line);
        termsLayout = findViewById(R.id.account_terms_layout);
        probingLayout = findViewById(R.id.probing_layout);
        privacyLayout = findViewById(R.id.account_privacy_layout);
        onlineSupportLine = (RelativeLayout) findViewById(R.id.online_support_line);
        sendFeedbackLine = findViewById(R.id.send_feedback_line);
        deviceForgetLine = (TextView) findViewById(R.id.device_forget_line);

        //If no camera linked, disable the Forget Camera option in the menu
        deviceManager = FlyApplication.getCache(getApplicationContext());


        // With no home camera id the forget row is disabled and drawn at half opacity, so there is
        // nothing to clear. The forget click handler puts the row back into this same state after
        // it runs.
        if (deviceManager.getHomeCameraId() == null) {
            deviceForgetLine.setEnabled(false);
            deviceForgetLine.setAlpha(0.5f);
        } else {
            deviceForgetLine.setEnabled(true);
            deviceForgetLine.setAlpha(1);
        }

        // Hiding these items when under china flavor
        View separator = findViewById(R.id.account_separator);
        if ("base".equalsIgnoreCase("china")) {
            separator.setVisibility(View.GONE);
            this.linkedAccountsLine.setVisibility(View.GONE);
        }

        // Hiding these items when under whitelabeled flavor
        if ("base".equalsIgnoreCase("whitelabeled")){
            findViewById(R.id.account).setVisibility(View.GONE);
            findViewById(R.id.account_section).setVisibility(View.GONE);
            findViewById(R.id.support).setVisibility(View.GONE);
            findViewById(R.id.support_section).setVisibility(View.GONE);
        }

        // Must be assigned before onResume runs, because onResume calls getUser on it without a
        // null check.
        accountManager = ServiceLocator.getDataStore(this);
    }

    @Override
    public void onStart() {
        Log.i(logTag, "onStart");
        super.onStart();

        // get the version name for the manifest
        PackageManager pm = getPackageManager();
        // Starts empty so that a NameNotFoundException from the lookup leaves the version label
        // blank instead of setting null text.
        String version = "";

        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setText(version);

        // set the listener for the sign-out line
        signOutLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's current label picks the action. When it matches the sign-in string
                // (ignoring case), as set by onResume or after a logout, the tap opens
                // FlySignInActivity; any other label opens a logout confirmation dialog.
                if (String.valueOf(signOutText.getText()).equalsIgnoreCase(getResources().getString(R.string.sign_in))) {
                    Intent intent = new Intent(FlyAccountSettingsActivity.this, FlySignInActivity.class);
                    FlyAccountSettingsActivity.this.startActivity(intent);
                } else {
                    // The dialog is built on a context wrapped with the custom font theme, so its
                    // text uses the app's styling.
                    ContextThemeWrapper context = new ContextThemeWrapper(FlyAccountSettingsActivity.this,
                            R.style.CustomFontTheme);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(context, R.style.Theme_360fly_AlertDialogStyle);
                    builder.setTitle(R.string.log_out);
                    builder.setMessage(R.string.log_out_con_msg).setCancelable(true)
                            .setPositiveButton(R.string.log_out,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Toast.makeText(FlyAccountSettingsActivity.this, R.string.log_out_msg, Toast.LENGTH_SHORT).show();
                                            // The row flips to the sign-in state before signOut
                                            // runs. The label updates at once, and the next tap
                                            // opens sign-in instead of asking to log out again.
                                            signOutText.setText(R.string.sign_in);
                                            signOutArrow.setVisibility(View.GONE);
                                            signOut();
                                        }
                                    }).setNegativeButton(R.string.cancel, null);
                    // The dialog is cancelable, and the cancel button has no listener, so either
                    // path only dismisses it and leaves the session intact.
                    builder.create().show();
                }
            }
        });

        linkedAccountsLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FlyAccountSettingsActivity.this, FlyLinkedAccountsActivity.class);
                FlyAccountSettingsActivity.this.startActivity(intent);
            }
        });

        // Privacy and terms rows get click listeners only inside this check, while every other row
        // below gets its listener unconditionally.
        if(!"base".equalsIgnoreCase("whitelabeled")) {
            privacyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FlyWebViewActivity receives the page through the "extra_url" and
                    // "extra_title" extras; the terms and online-support rows use the same two
                    // keys.
                    Intent intent = new Intent(FlyAccountSettingsActivity.this, FlyWebViewActivity.class);
                    intent.putExtra("extra_url", "https://company.example/privacy-policy-mobile/");
                    intent.putExtra("extra_title", getResources().getString(R.string.title_privacy_policy));
                    FlyAccountSettingsActivity.this.startActivity(intent);
                }
            });

            termsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FlyAccountSettingsActivity.this, FlyWebViewActivity.class);
                    intent.putExtra("extra_url", "https://company.example/terms-use-mobile/");
                    intent.putExtra("extra_title", getResources().getString(R.string.title_terms_of_service));
                    FlyAccountSettingsActivity.this.startActivity(intent);
                }
            });
        }

        probingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlyAccountSettingsActivity.this, FlyVideoProbingActivity.class);
                FlyAccountSettingsActivity.this.startActivity(intent);
            }
        });

        onlineSupportLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlyAccountSettingsActivity.this, FlyWebViewActivity.class);
                intent.putExtra("extra_url", "https://support.company.example/");
                intent.putExtra("extra_title", getResources().getString(R.string.title_online_support));
                FlyAccountSettingsActivity.this.startActivity(intent);
            }
        });

        sendFeedbackLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a bare mailto: URI restricts the targets to e-mail apps, and
                // the chooser lets the user pick one each time. The body is the report built from
                // the clicked view's context.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setData(Uri.parse("mailto:"));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Example Android App");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                sendIntent.putExtra(Intent.EXTRA_TEXT, FeedbackReportBuilder.buildFeedbackReport(view.getContext()));

                FlyAccountSettingsActivity.this.startActivity(Intent.createChooser(sendIntent, "Email via..."));
            }
        });

        deviceForgetLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the device cache afresh from the activity instead of using the field set
                // in onCreate.
                FlyDeviceManager deviceManager = FlyApplication.getCache(FlyAccountSettingsActivity.this);
                FlyDevice device = deviceManager.getHomeDevice();

                // When a home device exists, its Wi-Fi network is disconnected by device name and
                // its stored addresses are cleared. The home camera record is cleared in every
                // case.
                if (device != null) {
                    String deviceName = device.getName();
                    FlyConnectionUtils.disconnectWifiNetwork(getApplicationContext() ,deviceName);
                    deviceManager.clearDeviceAddresses();
                }

                // Forget the camera in the app
                deviceManager.clearHomeCamera();

                // Matches the disabled, half-opacity look onCreate uses when no home camera is
                // set.
                deviceForgetLine.setEnabled(false);
                deviceForgetLine.setAlpha(0.5f);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();

        // check to see if we can sign in
        if (this.accountManager.getUser() == null) {
            Log.i(logTag, "Show Sign In Text");
            signOutText.setText(R.string.sign_in);
            signOutArrow.setVisibility(View.GONE);
        } else {
            signOutText.setText(R.string.sign_out);
            signOutArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs out of the current account or social media account in the app.
     */
    private void signOut() {
        // With no stored user nothing is logged out and the store is left untouched.
        User user = this.accountManager.getUser();
        if (user != null) {
            //logout the social accounts if logged in through them(From the social Sign in)
            if (user.getAccessTokenProvider().equals("facebook")) {
                LoginManager.getInstance().logOut();
            } else if (user.getAccessTokenProvider().equals("twitter")) {
                TwitterSession session = com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession();
                // Twitter cleanup runs only if the SDK still has an active session; the store is
                // cleared either way.
                if (session != null) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // API 22 and later use removeSessionCookies with no callback, while older
                    // versions use the older removeSessionCookie. Both clear session cookies held
                    // by the app's web views.
                    if(Build.VERSION.SDK_INT>=22)
                        cookieManager.removeSessionCookies(null);
                    else
                        cookieManager.removeSessionCookie();
                    com.twitter.sdk.android.Twitter.getSessionManager().clearActiveSession();
                    com.twitter.sdk.android.Twitter.logOut();
                }
            }
            // Cleared for every provider, after any SDK logout has run.
            this.accountManager.clear();
        }
    }

    /**
     * Mediates the clicking of the home button (an up arrow) in the navigation bar.
     *
     * @param item the menu item that was clicked
     * @return true if the home button was clicked, otherwise the result of the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the back button, and the method reports the item as
                // handled.
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
