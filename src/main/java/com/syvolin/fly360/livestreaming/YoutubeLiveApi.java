package com.syvolin.fly360.livestreaming;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.syvolin.library360.liveStreaming.EventDataParcel;
import com.google.api.a.a.a.h;
import com.google.api.a.a.a.l;
import com.google.api.a.a.a.p;
import com.google.api.a.a.a.q;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for binding the streaming service and for creating, listing, starting and
 * completing live broadcasts. setEventLive sleeps ten seconds, so these calls do not belong on the
 * main thread.
 */
public class YoutubeLiveApi {
    private static final String TAG = "YouTubeApi";

    /**
     * Uses the same USE_CELLULAR convention as the streamer bind. The result is bindService's:
     * false means no connection callback will follow.
     */
    public static boolean bindYoutubeService(Context context, ServiceConnection serviceConnection, boolean allowCellular) {
        Intent intent = new Intent(context, YoutubeLiveStreamingService.class);
        if(!allowCellular)
            intent.putExtra("USE_CELLULAR", "FALSE");
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends message 8 with the event data only when the session has both a service messenger and
     * an event id. Unbinds in either case.
     */
    public static void sendEventDataAndUnbind(Context context, StreamerSessionConnection streamerSessionConnection) {
        if (streamerSessionConnection.getServiceMessenger() != null && streamerSessionConnection.getEventId() != null) {
            try {
                Message msg = Message.obtain();
                msg.what = 8;
                Bundle bundle = new Bundle();
                bundle.putParcelable("EventData", new EventDataParcel(
                        streamerSessionConnection.getRtmpUrl(),
                        streamerSessionConnection.getEventId(), ""
                ));
                msg.setData(bundle);
                msg.replyTo = streamerSessionConnection.getReplyMessenger();
                streamerSessionConnection.getServiceMessenger().send(msg);
            } catch (RemoteException ex) {
                Log.e("YouTubeApi", ex.getLocalizedMessage());
            }
        }
        LiveStreamingUtils.unbindQuietly(context, streamerSessionConnection);
    }


    /**
     * Creates a live broadcast and a live stream on YouTube and binds the broadcast to the stream.
     *
     * @param youtubePlayer  YouTube service object.
     * @param description    the broadcast description; only logged.
     * @param title          the broadcast and stream title.
     * @param projection     the broadcast projection.
     * @param privacyStatus  the broadcast privacy status.
     * @param resolutionPref the stream resolution, used for the stream format.
     */
    public static void createLiveEvent(com.google.api.a.a.a_2 youtubePlayer, String description, String title, String projection, String privacyStatus, int resolutionPref) throws Exception {
        // The literal 'Z' is correct only because the zone is set to UTC next. Locale.US keeps the
        // digits ASCII on any device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start time is five seconds ahead, e.g. a call at t ms schedules t + 5000.
        long startTimeLong = System.currentTimeMillis() + 5000L;
        Date date = new Date();
        date.setTime(startTimeLong);

        // description is only logged here and is never set on the broadcast.
        Log.i(TAG, String.format("Creating event: name='%s', description='%s', date='%s'.", title, description, dateFormat.format(date)));

        // Request errors are logged and rethrown; user-recoverable auth errors are rethrown as they
        // are, other throwables are only logged.
        try {
            com.google.api.a.a.a.f broadcastSnippet = new com.google.api.a.a.a.f();
            broadcastSnippet.a(title);
            broadcastSnippet.a(new DateTime(date));
            com.google.api.a.a.a.d status = new com.google.api.a.a.a.d();
            com.google.api.a.a.a.s privacyStatus1 = new com.google.api.a.a.a.s();
            privacyStatus1.a(false);
            status.a(privacyStatus1);
            status.a(projection);
            Log.d(TAG, "Projection is: " + status.b());

            com.google.api.a.a.a.h broadcastContentDetails = new h();
            broadcastContentDetails.a(privacyStatus);
            com.google.api.a.a.a.c broadcast = new com.google.api.a.a.a.c();
            broadcast.a("youtube#liveBroadcast");
            broadcast.a(broadcastSnippet);
            broadcast.a(broadcastContentDetails);
            broadcast.a(status);

            // Insert the broadcast.
            broadcast = youtubePlayer.h().a("snippet,status,contentDetails", broadcast).d();

            // Create a live stream.
            q streamSnippet = new q();
            streamSnippet.a(title);
            streamSnippet.a(true);
            com.google.api.a.a.a.a_2 streamCdn = new com.google.api.a.a.a.a_2();
            // The resolution becomes a format string, e.g. 720 gives "720p", used for two fields.
            // The frame rate and "rtmp" are fixed.
            streamCdn.a(resolutionPref + "p");
            streamCdn.d(resolutionPref + "p");
            streamCdn.c("rtmp");
            streamCdn.b("30fps");
            l livestream = new l();
            livestream.a("youtube#liveStream");
            livestream.a(streamSnippet);
            livestream.a(streamCdn);
            // The stream is inserted after the broadcast, so a failure here leaves a broadcast
            // with no stream bound.
            livestream = youtubePlayer.i().a("snippet,cdn", livestream).d();
            Log.d(TAG, "Returned stream");

            Log.d(TAG, "Id:" + livestream.b());
            Log.d(TAG, "Title:" + livestream.c().c());
            Log.d(TAG, "Description:" + livestream.c().a());
            Log.d(TAG, "Published at:" + livestream.c().b());

            // Bind the broadcast to the live stream.
            com.google.api.a.a.a_2.b.a_3 bindBroadcastRequest = youtubePlayer.h().a(broadcast.b(), "id,contentDetails");
            bindBroadcastRequest.a(livestream.b());
            broadcast = bindBroadcastRequest.d();

            Log.d(TAG, "Returned Bound Broadcast");
            Log.d(TAG, "Broadcast Id: " + broadcast.b());
            Log.d(TAG, "Bound Stream Id: " + broadcast.a().a());
        } catch (GoogleJsonResponseException jsonException) {
            System.err.println("GoogleJsonResponseException code: " + jsonException.a().a() + " : "
                    + jsonException.a().b());
            jsonException.printStackTrace();
            throw jsonException;
        } catch (UserRecoverableAuthIOException recoverable) {
            throw recoverable;
        } catch (IOException ioException) {
            System.err.println("IOException: " + ioException.getMessage());
            ioException.printStackTrace();
            throw ioException;
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            System.err.println("Throwable: " + Arrays.toString(t.getStackTrace()));
            t.printStackTrace();
        }
    }

    /**
     * Retrieves the upcoming events of the signed-in account, each with the ingest URL of its
     * bound stream, if it has one.
     */
    static List<LiveEvent> listUpcomingEvents(com.google.api.a.a.a_2 mYouTube) throws IOException {
        Log.i(TAG, "Requesting live events.");
        com.google.api.a.a.a_2.b.c liveBroadcastRequest = mYouTube.h().a("id,snippet,contentDetails");
        // Only broadcasts in the "upcoming" state are requested.
        liveBroadcastRequest.a("upcoming");
        // Connectivity check; the result is only logged.
        try {

            URL url = new URL("http://www.google.de");
            Log.d(TAG, "Opening connection");
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();

            Log.d(TAG, "Connecting...");
            connection.connect();
            Log.d(TAG, "Reading connection response");
            int status = connection.getResponseCode();
            Log.d(TAG, "Response: " + status);

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Sending liveBroadcastRequest to receive events");
        com.google.api.a.a.a.e liveBroadcastResponse = liveBroadcastRequest.d();
        Log.d(TAG, "Received events");
        List<com.google.api.a.a.a.c> returnedBroadcasts = liveBroadcastResponse.a();
        // Each broadcast with a bound stream costs one extra request for its ingest URL.
        // Broadcasts without a stream get no stream URL.
        List<LiveEvent> liveEvents = new ArrayList<>(returnedBroadcasts.size());

        for (Iterator<com.google.api.a.a.a.c> iterator = returnedBroadcasts.iterator(); iterator.hasNext(); ) {
            com.google.api.a.a.a.c broadcast = iterator.next();
            LiveEvent event = new LiveEvent();
            event.setEvent(broadcast);
            String streamId = broadcast.a().a();
            // An empty string from getIngestUrl is still stored as the stream URL.
            if(streamId != null)
                event.setStreamUrl(getIngestUrl(mYouTube, streamId));
            liveEvents.add(event);
        }

        return liveEvents;
    }

    /**
     * Waits ten seconds, then transitions the broadcast to live and logs its status.
     */
    static void setEventLive(com.google.api.a.a.a_2 youtuber, String broadcastId) throws Exception {
        Log.d(TAG, "Setting event live");
        try {
            Log.d(TAG, "Sleeping");
            // An interrupt only cuts the wait short. The transition to live still runs.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            Log.e(TAG, "", e);
        }
        Log.d(TAG, "Awake again");
        Log.d(TAG, youtuber.h().a("live", broadcastId, "status").d().c().toString());
    }

    /**
     * Completes the broadcast.
     */
    static void completeEvent(com.google.api.a.a.a_2 youtuber, String broadcastId) throws IOException {
        // Request failures propagate to the caller as IOException.
        youtuber.h().a("complete", broadcastId, "status").d();
    }

    /**
     * Returns the ingest URL of the given live stream.
     *
     * @param youtube1 YouTube service object.
     * @param id        Live stream id string.
     * @return Ingest URL, or an empty string if no stream was found.
     * @throws java.io.IOException if the request fails.
     */
    private static String getIngestUrl(com.google.api.a.a.a_2 youtube1, String id) throws IOException {
        com.google.api.a.a.a_2.c.b liveStreamRequest = youtube1.i().a("id,snippet,cdn,status");
        liveStreamRequest.a(id);
        p liveStreamResponse = liveStreamRequest.d();

        List<l> returnedStreamList = liveStreamResponse.a();
        // Only the first returned stream is used. Its two fields are joined with "/", e.g. "x" and
        // "y" give "x/y".
        if (returnedStreamList.isEmpty()) {
            return "";
        } else {
            com.google.api.a.a.a.b streamAddress = returnedStreamList.get(0).a().a();

            return streamAddress.a() + "/" + streamAddress.b();
        }
    }


}
