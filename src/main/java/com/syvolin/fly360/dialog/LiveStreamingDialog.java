/*
 * Collects live-stream options in a dialog fragment, seeding its controls from static fields on
 * FlyCameraActivity and writing them back when the user goes live. After writing them back, it
 * asks the host activity to start the stream for the checked platform. Between onStart and onStop
 * it binds to FacebookApiService, registers a reply Messenger and requests the user's pages; the
 * replies reach ServiceReplyHandler on the main thread, which fills the pages spinner. Choosing
 * any page after the first forces public privacy. The goingLive flag separates a go-live close
 * from an abandoned one, and only the abandoned case makes the activity toggle its recording mode.
 * The host is cast to FlyCameraActivity, so the dialog must be shown from one.
 */
package com.syvolin.fly360.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.adapters.PageAdapter;
import com.syvolin.fly360.livestreaming.LiveStreamingUtils;
import com.syvolin.fly360.services.facebook.FacebookApiService;
import com.syvolin.fly360.services.facebook.Page;
import com.syvolin.fly360.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with the settings for starting a live stream on the supported platforms
 */
public class LiveStreamingDialog extends DialogFragment implements
    View.OnClickListener,
    Spinner.OnItemSelectedListener { //List item listeners

    public static final String TAG = LiveStreamingDialog.class.getSimpleName();
    private EditText titleEdit;
    private EditText descriptionEdit;
    private Spinner resolutionSpinner;
    private Spinner bitrateSpinner;
    private Spinner privacySpinner;
    private Spinner pagesSpinner;
    private Spinner orientationSpinner;
    private RadioGroup platformRadioGroup;
    private RadioButton facebookButton;
    private RadioButton youtubeButton;

    /**
     * Position 0 of this adapter is treated as "no page" both here and in goLive, so real pages
     * start at position 1.
     */
    private PageAdapter pageAdapter;
    /**
     * Set when the service connects and cleared on disconnect; it is null before binding completes
     * and after a disconnect.
     */
    private Messenger serviceMessenger;
    /**
     * Created in onCreate so it already exists when onStart binds. It is sent as replyTo in both
     * the register and unregister messages.
     */
    private Messenger replyMessenger;
    /**
     * True only from onServiceConnected until onStop or onServiceDisconnected; it decides whether
     * onStop sends the unregister message.
     */
    private boolean serviceBound;
    /**
     * Read in onDismiss to skip the recording-mode reset when the dialog closed because the user
     * went live.
     */
    private boolean goingLive = false;

    /**
     * Creates a dialog with no arguments; every initial value comes from the FlyCameraActivity
     * static fields in onCreateView.
     */
    public static LiveStreamingDialog newInstance(final Context context) {
        final LiveStreamingDialog liveStreamingDialog = new LiveStreamingDialog();
        return liveStreamingDialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the fragment builds its Dialog, so the theme takes
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_LiveView_Dialog);
        // A Handler created without a Looper uses the current thread's Looper, which is the main
        // thread here, so service replies update views on the UI thread.
        replyMessenger = new Messenger(new ServiceReplyHandler(this));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_live_streaming_platform_selection, container, false);
        ViewUtils.applyTypeface((ViewGroup) view, FlyApplication.getTypeface(getContext()));
        view.findViewById(R.id.goLiveButton).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        platformRadioGroup = (RadioGroup) view.findViewById(R.id.live_streaming_platform_radio_group);
        facebookButton = (RadioButton) view.findViewById(R.id.radio_button_facebook);
        youtubeButton = (RadioButton) view.findViewById(R.id.radio_button_youtube);

        resolutionSpinner = (Spinner) view.findViewById(R.id.livestreaming_resolution_spinner);
        // Each label list must be in the same order as the array or enum that goLive indexes by
        // spinner position: RESOLUTIONS, BITRATES, Privacy.values() and Orientation.values().
        final ArrayAdapter<String> resolutionAdapter = new ArrayAdapter<String>(getContext(), R.layout.fly_live_view_spinner_item, LiveStreamingUtils.getResolutionLabels());
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(this);
        // The indexOf helpers turn the last-used stored value into a spinner position so the
        // previous choice is preselected.
        resolutionSpinner.setSelection(LiveStreamingUtils.indexOfResolution(FlyCameraActivity.liveStreamResolution));

        bitrateSpinner = (Spinner) view.findViewById(R.id.livestreaming_bitrate_spinner);
        final ArrayAdapter<String> bitrateAdapter = new ArrayAdapter<String>(getContext(), R.layout.fly_live_view_spinner_item, LiveStreamingUtils.getBitrateLabels(getContext()));
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(bitrateAdapter);
        bitrateSpinner.setOnItemSelectedListener(this);
        bitrateSpinner.setSelection(LiveStreamingUtils.indexOfBitrate(FlyCameraActivity.liveStreamBitrate));

        privacySpinner = (Spinner) view.findViewById(R.id.livestreaming_privacy_spinner);
        final ArrayAdapter<String> privacyAdapter = new ArrayAdapter<String>(getContext(), R.layout.fly_live_view_spinner_item, LiveStreamingUtils.getPrivacyLabels(getContext()));
        privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        privacySpinner.setAdapter(privacyAdapter);
        privacySpinner.setOnItemSelectedListener(this);
        privacySpinner.setSelection(LiveStreamingUtils.indexOfPrivacy(FlyCameraActivity.liveStreamPrivacy));

        pagesSpinner = (Spinner) view.findViewById(R.id.pages_spinner);
        pageAdapter = new PageAdapter(getContext());
        pagesSpinner.setAdapter(pageAdapter);
        // Position 0 re-enables the privacy spinner. Any other position selects the index of
        // publicPrivacy and locks the spinner; for example, picking the page at position 2 leaves
        // privacy on public and disabled.
        pagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    privacySpinner.setEnabled(true);
                } else {
                    privacySpinner.setSelection(LiveStreamingUtils.indexOfPrivacy(FlyCameraActivity.publicPrivacy));
                    privacySpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        orientationSpinner = (Spinner) view.findViewById(R.id.livestreaming_orientation_spinner);
        final ArrayAdapter<String> orientationAdapter = new ArrayAdapter<String>(getContext(), R.layout.fly_live_view_spinner_item, LiveStreamingUtils.getOrientationLabels(getContext()));
        orientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orientationSpinner.setAdapter(orientationAdapter);
        orientationSpinner.setOnItemSelectedListener(this);
        orientationSpinner.setSelection(LiveStreamingUtils.indexOfOrientation(FlyCameraActivity.liveStreamOrientation));

        titleEdit = (EditText) view.findViewById(R.id.live_streaming_title);
        titleEdit.setText(FlyCameraActivity.liveStreamTitle);
        descriptionEdit = (EditText) view.findViewById(R.id.live_streaming_description);
        descriptionEdit.setText(FlyCameraActivity.liveStreamDescription);
        // The platform group is hidden, so the user cannot change the platform here. Whichever
        // button the layout leaves checked still decides what goLive starts.
        platformRadioGroup.setVisibility(View.GONE);

        return view;
    }

    /**
     * Copies every control's position into the static fields, starts the stream for the checked
     * platform, or shows an error if there is no host activity, and then always dismisses.
     */
    protected void goLive() {
        // This is set before anything else, so the dismiss at the end does not trigger the
        // recording-mode reset in onDismiss, even on the error path.
        goingLive = true;
        final FlyCameraActivity currentActivity = (FlyCameraActivity) getActivity();
        if (currentActivity != null) {
            //Set User selections
            FlyCameraActivity.liveStreamResolution = LiveStreamingUtils.RESOLUTIONS[resolutionSpinner.getSelectedItemPosition()];
            FlyCameraActivity.liveStreamBitrate = LiveStreamingUtils.BITRATES[bitrateSpinner.getSelectedItemPosition()];
            FlyCameraActivity.liveStreamPrivacy = LiveStreamingUtils.Privacy.values()[privacySpinner.getSelectedItemPosition()];
            FlyCameraActivity.liveStreamOrientation = LiveStreamingUtils.Orientation.values()[orientationSpinner.getSelectedItemPosition()];
            FlyCameraActivity.liveStreamTitle = titleEdit.getText().toString();
            FlyCameraActivity.liveStreamDescription = descriptionEdit.getText().toString();
            // The page id and token are only overwritten when a page is chosen; otherwise the
            // values from an earlier session stay in the static fields.
            if (pagesSpinner.getSelectedItemPosition() != 0) { //0 means no page is selected.
                final Page selectedPage = (Page) pagesSpinner.getSelectedItem();
                FlyCameraActivity.facebookPageId = selectedPage.getId();
                FlyCameraActivity.facebookPageName = selectedPage.getAccessToken();
            }
            Log.d(TAG, "LiveResolution:" + FlyCameraActivity.liveStreamResolution);
            Log.d(TAG, "LiveBitrate:" + FlyCameraActivity.liveStreamBitrate);
            Log.d(TAG, "LivePrivacy:" + FlyCameraActivity.liveStreamPrivacy);
            Log.d(TAG, "LiveOrientation:" + FlyCameraActivity.liveStreamOrientation);
            Log.d(TAG, "LiveTitle:" + FlyCameraActivity.liveStreamTitle);
            Log.d(TAG, "LiveDescription:" + FlyCameraActivity.liveStreamDescription);
            Log.d(TAG, "LiveFbPageId:" + FlyCameraActivity.facebookPageId);
            // The token itself is not logged
            Log.d(TAG, "LiveFbAccessToken:" + (FlyCameraActivity.facebookPageName != null ? "<set>" : null));

            // If neither platform button is checked, nothing is started, yet the dialog still
            // closes with goingLive set.
            if (platformRadioGroup.getCheckedRadioButtonId() == facebookButton.getId()) {
                currentActivity.startFacebookLiveStream();
            } else if (platformRadioGroup.getCheckedRadioButtonId() == youtubeButton.getId()) {
                currentActivity.toggleYoutubeLiveStream();
            }
        } else {
            DialogUtils.showMessageDialog(getContext(), getResources().getString(R.string.live_streaming_error_header), getResources().getString(R.string.live_streaming_error_body));
        }
        dismiss();
    }

    //region - Listeners
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.goLiveButton: {
                goLive();
                break;
            }
            case R.id.cancel_button: {
                // Cancelling leads to onDismiss with goingLive still false, so the activity
                // toggles its recording mode.
                getDialog().cancel();
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // This runs for every way the dialog closes: the cancel button, the back key, and the
        // dismiss in goLive.
        super.onDismiss(dialog);
        //reset ui unless we're going live.
        if (!goingLive) {
            final FlyCameraActivity currentActivity = (FlyCameraActivity) getActivity();
            if (currentActivity != null) {
                Log.d(TAG, "Calling onSetupLiveStreamDismissed()");
                // Reached only when the dialog closed without going live.
                currentActivity.toggleRecordingMode();
            }
        }
    }

    /**
     * Sizes the dialog to 95% of the screen width and centers it
     */
    @Override
    public void onResume() {
        // The window is sized before super.onResume. For example, a display 1080 px wide gives a
        // dialog width of (int)(1080 * 0.95) = 1026 px, with the height wrapping its content.
        Window window = getDialog().getWindow();
        if (window != null) {
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);

            int width = (int) (size.x * 0.95);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
        super.onResume();
        // The back key is consumed here and dismisses the dialog directly; onDismiss still runs
        // with goingLive false. Other keys return false so the default handling still applies.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Spinner positions are read on demand in goLive, so selection callbacks need to do nothing.
     */
    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {

    }
    //endregion

    //region - Facebook service binding
    @Override
    public void onStart() {
        super.onStart();

        // Binding in onStart pairs with unbinding in onStop, so the service link only lives while
        // the dialog is started. BIND_AUTO_CREATE creates the service if it is not running.
        final Intent intent = new Intent(getActivity(), FacebookApiService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbind from the service
        if (serviceBound) {
            // The messenger can be null here if the service disconnected while binding was still
            // marked true.
            if (serviceMessenger != null) {
                try {
                    // 2: unregister this client
                    final Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (final RemoteException e) { // NOPMD
                    // Nothing to do here
                }
            }
            serviceBound = false;
        }
        getActivity().unbindService(serviceConnection);
    }

    /**
     * Replaces the spinner's pages; it is called from ServiceReplyHandler on the main thread.
     */
    private void updatePages(final List<Page> pages) {
        pageAdapter.setPages(pages);
    }

    /**
     * ServiceConnection callbacks are delivered on the main thread.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            serviceMessenger = new Messenger(service);
            // Marked bound before the sends, so onStop still tries to unregister even if one of
            // the sends below fails.
            serviceBound = true;
            try {
                // 1: register this client
                final Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);

                // 3: request the pages
                final Message pagesMsg = Message.obtain(null, 3, 1, 0);
                // The service answers this request with what=3, which ServiceReplyHandler turns
                // into spinner pages.
                serviceMessenger.send(pagesMsg);
            } catch (final RemoteException e) { //NOPMD
                // Nothing to do here
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Both are cleared here, so a later onStop does not send the unregister message.
            serviceBound = false;
            serviceMessenger = null;
        }
    };

    /**
     * Handles replies from the Facebook Api Service
     */
    private static class ServiceReplyHandler extends Handler {

        /**
         * The handler is static and holds the fragment only weakly, so queued replies do not keep
         * a closed dialog in memory.
         */
        WeakReference<LiveStreamingDialog> fragmentRef;

        ServiceReplyHandler(final LiveStreamingDialog dialogFragment) {
            fragmentRef = new WeakReference<>(dialogFragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            // If the fragment has already been collected, the reply is dropped.
            final LiveStreamingDialog dialogFragment = fragmentRef.get();
            if (dialogFragment != null) {
                final Bundle data;
                switch (msg.what) {
                    case 3: // pages received
                        data = msg.getData();
                        // The Bundle needs the app's class loader to unmarshal Page parcelables;
                        // the default loader may not find app classes.
                        data.setClassLoader(Page[].class.getClassLoader());
                        final Parcelable[] parcelables = data.getParcelableArray("pages");
                        if (parcelables != null) {
                            // Convert the parcelables to pages
                            final List<Page> pages = new ArrayList<>();
                            // Elements that are not Pages are skipped. An empty array still
                            // produces an empty list, which clears the spinner's pages.
                            for (final Parcelable p : parcelables) {
                                if (p instanceof Page) {
                                    pages.add((Page) p);
                                }
                            }
                            dialogFragment.updatePages(pages);
                        }
                        break;

                    default:
                        // Unknown message codes fall through to the base Handler.
                        super.handleMessage(msg);
                }
            }
        }
    }
    //endregion
}
