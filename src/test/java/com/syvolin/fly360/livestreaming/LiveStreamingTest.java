/*
 * Drives live streaming two ways: the Facebook service over a Messenger, and the camera screen
 * flow from the live button through the platform dialog to streaming and stopping on Facebook or
 * YouTube. openPlatformDialog sets up the account, token, URL properties and Robolectric binder
 * registrations, then opens the screen and returns its dialog. Tests press go-live and poll with
 * waitFor, announcing a mobile network on each poll, until StreamerService reports an active
 * client. Results are then read back over HTTP from cloudUrl().
 */
package com.syvolin.fly360.livestreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvolin.fly360.CameraAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.dialog.LiveStreamingDialog;
import com.syvolin.fly360.fragments.FlyCameraHTTPLiveViewFragment;
import com.syvolin.fly360.services.facebook.FacebookApiService;
import com.syvolin.fly360.services.facebook.Page;
import com.syvolin.library360.liveStreaming.StreamInfoParcel;
import com.syvolin.library360.liveStreaming.StreamerService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Live streaming from the camera screen's live button, signed in to Facebook and with a Google
 * account on the phone. Facebook (the platform dialog's default): the Graph stand-in (under the
 * cloud stand-in, through the Facebook stand-in's fly360.facebook.graph.url setting) gets a live
 * video on the user's timeline, ended by the stop button, or on a page of the user's that the
 * dialog lists. YouTube: the YouTube stand-in (through the fly360.youtube.url setting) gets a
 * broadcast and a stream, bound, set live and completed (here by the app itself, once the stream
 * fails). Either way the streamer service is handed the ingestion URL.
 * Robolectric starts no bound service and brings up no mobile network by itself: the test hands
 * each bind the service's own binder and announces a mobile network to the callbacks that ask for
 * one, as the platform does (and, as the platform, tells a connection nothing when it unbinds).
 */
public class LiveStreamingTest extends CameraAppTest {

    /**
     * The Google account added to the AccountManager and also saved as the live-streaming account
     * name.
     */
    private static final String ACCOUNT = "pilot@example.com";
    /** The Facebook user the cloud stand-in seeds with pages, and the second of them. */
    private static final String FACEBOOK_USER = "100004242";
    private static final String PAGE = "200000012";

    /**
     * The same instance whose binder the app receives, so polling isClientActive() on it sees the
     * app's streaming client.
     */
    private StreamerService streamer;
    /** Held as the platform holds a bound service: its handler keeps only a weak reference. */
    private FacebookApiService facebookApi;

    @After
    public void forgetYoutubeAndFacebook() {
        System.clearProperty("fly360.youtube.url");
        System.clearProperty("fly360.facebook.graph.url");
        AccessToken.setCurrentAccessToken(null);
        FlyCameraActivity.facebookPageId = null;
        FlyCameraActivity.facebookPageName = null;
    }

    private static final String TITLE = "Sunrise over the bay";

    /** The stand-in's newest broadcast with this title, read as any client of the API reads it. */
    private JsonObject broadcast() throws Exception {
        JsonObject found = null;
        // Asks for broadcasts of every status, with a bearer header as any API client would send.
        HttpURLConnection c = (HttpURLConnection) new URL(cloudUrl() + "youtube/v3/liveBroadcasts?part=status&broadcastStatus=all").openConnection();
        c.setRequestProperty("Authorization", "Bearer test");
        try (InputStream in = c.getInputStream()) {
            for (JsonElement item : new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("items")) {
                // Later matches overwrite earlier ones, so the last broadcast with TITLE in the
                // listed order is kept. With no match, null is returned.
                if (item.getAsJsonObject().getAsJsonObject("snippet").get("title").getAsString().equals(TITLE)) {
                    found = item.getAsJsonObject();
                }
            }
        }
        return found;
    }

    /** A mobile network (with its capabilities) comes up for every callback registered so far that has not heard of it. */
    private final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();

    private void announceMobileNetwork() {
        // A Robolectric network with id 7. Capabilities are set on it before any callback hears of
        // it.
        Network mobile = ShadowNetwork.newInstance(7);
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkCapabilities(mobile, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            // Set.add returns false for callbacks already told. Repeated calls from waitFor loops
            // therefore reach each callback only once, while callbacks registered since the last
            // call are told now.
            if (told.add(callback)) {
                callback.onAvailable(mobile);
            }
        }
    }

    /** The camera screen's live view with the platform dialog its live button opens. */
    private LiveStreamingDialog openPlatformDialog(FlyCameraActivity[] screenOut) throws Exception {
        // Points both the YouTube client and the Graph client at cloudUrl() before any service
        // starts.
        System.setProperty("fly360.youtube.url", cloudUrl());
        System.setProperty("fly360.facebook.graph.url", cloudUrl() + "graph/");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // A Google account, both permissions granted and the account name saved, so the flow finds
        // an account to stream with.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO);
        LiveStreamingUtils.saveAccountName(app, ACCOUNT);
        // The stream title, which broadcast() later searches for.
        FlyCameraActivity.liveStreamTitle = TITLE;
        signInToFacebook();
        // the platform tells a connection nothing when its own client unbinds it
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each service is created by Robolectric and its onBind binder is registered with bind(),
        // so the app's bindService calls reach these exact instances.
        streamer = Robolectric.buildService(StreamerService.class).create().get();
        bind(YoutubeLiveStreamingService.class, Robolectric.buildService(YoutubeLiveStreamingService.class).create().get().onBind(new Intent()));
        bind(FacebookLiveStreamingService.class, Robolectric.buildService(FacebookLiveStreamingService.class).create().get().onBind(new Intent()));
        facebookApi = Robolectric.buildService(FacebookApiService.class).create().get();
        bind(FacebookApiService.class, facebookApi.onBind(new Intent()));
        bind(StreamerService.class, streamer.onBind(new Intent()));

        // Counts camera requests now, so the wait below needs at least one new request from the
        // camera screen rather than ones from earlier setup.
        int requests = camera.state().requests().size();
        FlyCameraActivity screen = openCameraScreen(startMainScreen());
        // Waits until the live-view fragment fills the container and the screen has talked to the
        // camera.
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FlyCameraHTTPLiveViewFragment
                && camera.state().requests().size() > requests, 30000));
        // Runs the main-thread tasks queued so far, here and after the click. This makes sure the
        // dialog's fragment transaction has happened before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        FlyCameraHTTPLiveViewFragment liveView = (FlyCameraHTTPLiveViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        screen.findViewById(R.id.fly_livestreaming_button).performClick();
        ShadowLooper.idleMainLooper();
        // The screen goes out through the one-element array, since the return value is the dialog.
        screenOut[0] = screen;
        // The dialog is a child fragment of the live view, found by its tag. This is null if the
        // click did not show it.
        return (LiveStreamingDialog) liveView.getChildFragmentManager().findFragmentByTag(LiveStreamingDialog.TAG);
    }

    private static void signInToFacebook() {
        // The token expires one hour from now, longer than any wait here. It carries the
        // publish_actions, manage_pages and publish_pages permissions.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app", FACEBOOK_USER, Arrays.asList("publish_actions", "manage_pages", "publish_pages"),
                null, null, new java.util.Date(System.currentTimeMillis() + 3600000), new java.util.Date()));
    }

    /** The Facebook service as its client talks to it, over Wi-Fi: registered, its replies kept in order. */
    private Messenger facebookService(List<Integer> replies) throws Exception {
        System.setProperty("fly360.facebook.graph.url", cloudUrl() + "graph/");
        // The bind intent carries USE_CELLULAR as the string FALSE. The tests that use this helper
        // never announce a mobile network.
        Messenger service = new Messenger(Robolectric.buildService(FacebookLiveStreamingService.class).create().get()
                .onBind(new Intent().putExtra("USE_CELLULAR", "FALSE")));
        Message register = Message.obtain(null, 561);
        // Replies are delivered through the main looper, so the handler records a what code only
        // when that looper runs.
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // Message 561 carries replyTo, the messenger the service sends its replies to.
        service.send(register);
        return service;
    }

    private static Message createLiveVideo() {
        Message create = Message.obtain(null, 564);
        // Packs the StreamInfoParcel under the key StreamInfo in the message's data bundle.
        create.getData().putParcelable("StreamInfo", new StreamInfoParcel(1080, 4000, null, null, "EVERYONE", "UP", "equirectangular", null, null));
        return create;
    }

    @Test
    public void aFacebookSignInThatComesAMomentAfterTheGoLiveStillGetsTheLiveVideo() throws Exception {
        List<Integer> replies = new ArrayList<>();
        Messenger service = facebookService(replies);
        int before = facebookLiveVideos(FACEBOOK_USER).size();
        // The create request goes out before this test signs in, and @After cleared any earlier
        // token.
        service.send(createLiveVideo());
        // Lets the service take the create while signed out. Only then does the sign-in follow.
        ShadowLooper.idleMainLooper();
        signInToFacebook();
        // Waits for reply 563, then expects exactly one new live video for the user.
        assertTrue(waitFor(() -> replies.contains(563), 30000));
        assertEquals(before + 1, facebookLiveVideos(FACEBOOK_USER).size());
    }

    @Test
    public void aClientThatLeavesWhileItsLiveVideoIsBeingCreatedGetsNoReply() throws Exception {
        signInToFacebook();
        List<Integer> replies = new ArrayList<>();
        Messenger service = facebookService(replies);
        int before = facebookLiveVideos(FACEBOOK_USER).size();
        service.send(createLiveVideo());
        // Message 562 goes out right after the create, before the create can finish.
        service.send(Message.obtain(null, 562));
        // Waits until the server holds the new video, which shows the create finished its request.
        assertTrue(waitFor(() -> {
            try {
                return facebookLiveVideos(FACEBOOK_USER).size() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000));
        // Runs main-looper work for a second, so any reply already sent would be recorded before
        // the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(replies.contains(563));
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        // Ties an explicit intent for the service class to its component name and binder, so
        // bindService with that intent connects to the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** The Graph stand-in's live videos of the user or page. */
    private JsonArray facebookLiveVideos(String owner) throws Exception {
        // Lists the owner's live videos, returned from the response's data array.
        URL url = new URL(cloudUrl() + "graph/" + owner + "/live_videos?access_token=test");
        try (InputStream in = url.openStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("data");
        }
    }

    @Test
    public void goingLiveOnFacebookCreatesALiveVideoOnTheTimelineAndEndsIt() throws Exception {
        FlyCameraActivity[] screen = new FlyCameraActivity[1];
        int before = facebookLiveVideos(FACEBOOK_USER).size();
        openPlatformDialog(screen).getView().findViewById(R.id.goLiveButton).performClick();
        assertTrue(waitFor(() -> {
            // Announced on every poll because network callbacks register while go-live proceeds.
            announceMobileNetwork();
            return streamer.isClientActive();
        }, 30000));
        JsonArray videos = facebookLiveVideos(FACEBOOK_USER);
        assertEquals(before + 1, videos.size());
        // The last entry is taken as the one just created.
        JsonObject video = videos.get(videos.size() - 1).getAsJsonObject();
        assertEquals("LIVE", video.get("status").getAsString());
        assertEquals(TITLE, video.get("title").getAsString());
        // is_spherical comes back as the string true, not a JSON boolean.
        assertEquals("true", video.get("is_spherical").getAsString());

        // Lets the UI catch up after streaming starts, before its views are checked.
        ShadowLooper.idleMainLooper();
        View stop = screen[0].findViewById(R.id.fly_stop_livestreaming_button);
        assertTrue(stop.isShown());
        assertTrue(screen[0].findViewById(R.id.fly_live_streaming_navigation_bar).isShown());
        // Waits until the live timer shows text.
        assertTrue(waitFor(() -> ((TextView) screen[0].findViewById(R.id.live_streaming_time_textview)).getText().length() > 0, 30000));
        stop.performClick();
        // Stopping is confirmed by the user's last live video turning to VOD.
        assertTrue(waitFor(() -> "VOD".equals(lastFacebookStatus()), 30000));
        ShadowLooper.idleMainLooper();
        // After stopping, the stop button hides and the live and record buttons show again.
        assertFalse(stop.isShown());
        assertTrue(screen[0].findViewById(R.id.fly_livestreaming_button).isShown());
        assertTrue(screen[0].findViewById(R.id.fly_record_button).isShown());
    }

    @Test
    public void goingLiveOnAFacebookPageChosenInTheDialogCreatesTheLiveVideoOnThePage() throws Exception {
        LiveStreamingDialog dialog = openPlatformDialog(new FlyCameraActivity[1]);
        Spinner pages = dialog.getView().findViewById(R.id.pages_spinner);
        assertTrue(waitFor(() -> {
            announceMobileNetwork();
            // Waits, announcing the network on each poll, until the pages spinner holds three
            // entries.
            return pages.getCount() == 3;
        }, 30000));
        assertEquals("Ridge Runners", ((Page) pages.getItemAtPosition(2)).getName());
        int before = facebookLiveVideos(PAGE).size();
        // Position 2 is the entry the test expects to be Ridge Runners, whose videos are counted
        // under PAGE.
        pages.setSelection(2);
        dialog.getView().findViewById(R.id.goLiveButton).performClick();
        assertTrue(waitFor(() -> {
            announceMobileNetwork();
            return streamer.isClientActive();
        }, 30000));
        // The new live video lands under the page, not the user.
        assertEquals(before + 1, facebookLiveVideos(PAGE).size());
    }

    private String lastFacebookStatus() {
        // Exceptions are wrapped in AssertionError, so this can be called inside waitFor lambdas
        // that cannot throw checked exceptions.
        try {
            JsonArray videos = facebookLiveVideos(FACEBOOK_USER);
            return videos.get(videos.size() - 1).getAsJsonObject().get("status").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String status() {
        try {
            // Any failure, including broadcast() finding no match and returning null, becomes an
            // AssertionError.
            return broadcast().getAsJsonObject("status").get("lifeCycleStatus").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void goingLiveOnYoutubeCreatesBindsStartsAndCompletesABroadcast() throws Exception {
        FlyCameraActivity[] screen = new FlyCameraActivity[1];
        LiveStreamingDialog dialog = openPlatformDialog(screen);
        ((RadioButton) dialog.getView().findViewById(R.id.radio_button_youtube)).setChecked(true);
        // With the YouTube radio checked just above, go-live starts the YouTube flow.
        dialog.getView().findViewById(R.id.goLiveButton).performClick();

        assertTrue(waitFor(() -> {
            announceMobileNetwork();
            return streamer.isClientActive();
        }, 30000));
        // A bound stream id shows the broadcast and the stream were bound before going live.
        assertTrue(broadcast().getAsJsonObject("contentDetails").has("boundStreamId"));
        // the service waits ten seconds before it sets the broadcast live
        assertTrue(waitFor(() -> {
            announceMobileNetwork();
            return "live".equals(status()) && screen[0].findViewById(R.id.fly_stop_livestreaming_button).isShown();
        }, 45000));
        // Stop is pressed, then the test polls until lifeCycleStatus reads complete.
        screen[0].findViewById(R.id.fly_stop_livestreaming_button).performClick();
        assertTrue(waitFor(() -> {
            announceMobileNetwork();
            return "complete".equals(status());
        }, 30000));
        JsonObject snippet = broadcast().getAsJsonObject("snippet");
        // The finished broadcast must have both its actual start and end times set.
        assertTrue(snippet.has("actualStartTime") && snippet.has("actualEndTime"));
    }
}
