/*
 * Static helpers that cover both sides of a live event: managing the streaming service connection
 * and calling the YouTube Data API. bindYoutubeService starts YoutubeLiveStreamingService, and
 * sendEventDataAndUnbind sends it code 8 with the session's event data before unbinding.
 * createLiveEvent inserts a broadcast and a stream and binds them together. listUpcomingEvents
 * wraps upcoming broadcasts in LiveEvent objects and resolves each bound stream's ingest URL
 * through getIngestUrl, and setEventLive and completeEvent transition a broadcast by id. Every API
 * call uses execute(), which blocks, so these methods must run off the main thread.
 */
package com.syvolin.fly360.livestreaming;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.syvolin.library360.liveStreaming.EventDataParcel;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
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

public class YoutubeLiveApi {
    private static final String TAG = "YouTubeApi";

    /**
     * Returns the bindService result; false means no connection will be delivered. The
     * USE_CELLULAR extra is added only when cellular is disallowed.
     */
    public static boolean bindYoutubeService(Context context, ServiceConnection serviceConnection, boolean allowCellular) {
        Intent intent = new Intent(context, YoutubeLiveStreamingService.class);
        if(!allowCellular)
            intent.putExtra("USE_CELLULAR", "FALSE");
        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void sendEventDataAndUnbind(Context context, StreamerSessionConnection streamerSessionConnection) {
        // Code 8 is sent only when the service is connected and an event id has arrived; otherwise
        // nothing is sent.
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
                Log.e("YouTubeApi", "Failed to send message to service", ex);
            }
        }
        // Unbinding happens in every case, including after a failed send, so callers cannot assume
        // that the service received the event data.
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
    public static void createLiveEvent(com.google.api.services.youtube.YouTube youtubePlayer, String description, String title, String projection, String privacyStatus, int resolutionPref) throws Exception {
        // This UTC pattern is used only for the log line; the scheduled start is passed to the API
        // as DateTime(date).
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start is scheduled five seconds ahead: a clock of 1,000,000 ms gives 1,005,000 ms.
        long startTimeLong = System.currentTimeMillis() + 5000L;
        Date date = new Date();
        date.setTime(startTimeLong);

        Log.i(TAG, String.format("Creating event: name='%s', description='%s', date='%s'.", title, description, dateFormat.format(date)));

        // Request errors are logged and rethrown; user-recoverable auth errors are rethrown as they
        // are, other throwables are only logged.
        try {
            com.google.api.services.youtube.model.LiveBroadcastSnippet broadcastSnippet = new com.google.api.services.youtube.model.LiveBroadcastSnippet();
            broadcastSnippet.setTitle(title);
            broadcastSnippet.setScheduledStartTime(new DateTime(date));
            // The content details turn the monitor stream off and carry the projection.
            com.google.api.services.youtube.model.LiveBroadcastContentDetails status = new com.google.api.services.youtube.model.LiveBroadcastContentDetails();
            com.google.api.services.youtube.model.MonitorStreamInfo privacyStatus1 = new com.google.api.services.youtube.model.MonitorStreamInfo();
            privacyStatus1.setEnableMonitorStream(false);
            status.setMonitorStream(privacyStatus1);
            status.setProjection(projection);
            Log.d(TAG, "Projection is: " + status.getProjection());

            // The privacy status is sent in the broadcast status part.
            com.google.api.services.youtube.model.LiveBroadcastStatus broadcastContentDetails = new LiveBroadcastStatus();
            broadcastContentDetails.setPrivacyStatus(privacyStatus);
            com.google.api.services.youtube.model.LiveBroadcast broadcast = new com.google.api.services.youtube.model.LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(broadcastContentDetails);
            broadcast.setContentDetails(status);

            // Insert the broadcast.
            broadcast = youtubePlayer.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();

            // Create a live stream.
            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(title);
            streamSnippet.setIsDefaultStream(true);
            com.google.api.services.youtube.model.CdnSettings streamCdn = new com.google.api.services.youtube.model.CdnSettings();
            // A resolutionPref of 720 becomes "720p" for both format and resolution; the frame
            // rate is always 30fps.
            streamCdn.setFormat(resolutionPref + "p");
            streamCdn.setResolution(resolutionPref + "p");
            streamCdn.setIngestionType("rtmp");
            streamCdn.setFrameRate("30fps");
            LiveStream livestream = new LiveStream();
            livestream.setKind("youtube#liveStream");
            livestream.setSnippet(streamSnippet);
            livestream.setCdn(streamCdn);
            // The returned object replaces livestream, so its server-assigned id is available for
            // the bind below.
            livestream = youtubePlayer.liveStreams().insert("snippet,cdn", livestream).execute();
            Log.d(TAG, "Returned stream");

            Log.d(TAG, "Id:" + livestream.getId());
            Log.d(TAG, "Title:" + livestream.getSnippet().getTitle());
            Log.d(TAG, "Description:" + livestream.getSnippet().getDescription());
            Log.d(TAG, "Published at:" + livestream.getSnippet().getPublishedAt());

            // Bind the broadcast to the live stream.
            com.google.api.services.youtube.YouTube.LiveBroadcasts.Bind bindBroadcastRequest = youtubePlayer.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails");
            bindBroadcastRequest.setStreamId(livestream.getId());
            broadcast = bindBroadcastRequest.execute();

            Log.d(TAG, "Returned Bound Broadcast");
            Log.d(TAG, "Broadcast Id: " + broadcast.getId());
            Log.d(TAG, "Bound Stream Id: " + broadcast.getContentDetails().getBoundStreamId());
        } catch (GoogleJsonResponseException jsonException) {
            // These catches must stay ahead of the IOException catch, because both
            // GoogleJsonResponseException and UserRecoverableAuthIOException are IOException
            // subclasses and Java rejects a catch placed after one for its supertype.
            System.err.println("GoogleJsonResponseException code: " + jsonException.getDetails().getCode() + " : "
                    + jsonException.getDetails().getMessage());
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
            // After this the method returns normally, so the caller cannot tell such a failure
            // from success.
            System.err.println("Throwable: " + Arrays.toString(t.getStackTrace()));
            t.printStackTrace();
        }
    }

    /**
     * Retrieves the upcoming events of the signed-in account, each with the ingest URL of its
     * bound stream, if it has one.
     */
    static List<LiveEvent> listUpcomingEvents(com.google.api.services.youtube.YouTube mYouTube) throws IOException {
        Log.i(TAG, "Requesting live events.");
        // Requests id, snippet and content details, the last of which holds the bound stream id
        // read below.
        com.google.api.services.youtube.YouTube.LiveBroadcasts.List liveBroadcastRequest = mYouTube.liveBroadcasts().list("id,snippet,contentDetails");
        liveBroadcastRequest.setBroadcastStatus("upcoming");
        // Connectivity check; the result is only logged.
        try {

            // A failure in this check is printed and ignored, so the broadcast request runs either
            // way, and the finally block disconnects after a successful open.
            URL url = new URL("http://www.google.de");
            Log.d(TAG, "Opening connection");
            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();
            try {

            Log.d(TAG, "Connecting...");
            connection.connect();
            Log.d(TAG, "Reading connection response");
            int status = connection.getResponseCode();
            Log.d(TAG, "Response: " + status);
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Sending liveBroadcastRequest to receive events");
        // Blocks on the network; any IOException here propagates to the caller.
        com.google.api.services.youtube.model.LiveBroadcastListResponse liveBroadcastResponse = liveBroadcastRequest.execute();
        Log.d(TAG, "Received events");
        List<com.google.api.services.youtube.model.LiveBroadcast> returnedBroadcasts = liveBroadcastResponse.getItems();
        List<LiveEvent> liveEvents = new ArrayList<>(returnedBroadcasts.size());

        for (Iterator<com.google.api.services.youtube.model.LiveBroadcast> iterator = returnedBroadcasts.iterator(); iterator.hasNext(); ) {
            com.google.api.services.youtube.model.LiveBroadcast broadcast = iterator.next();
            LiveEvent event = new LiveEvent();
            event.setEvent(broadcast);
            // Broadcasts without a bound stream are still added, just without a stream URL; each
            // bound one costs one extra list request.
            String streamId = broadcast.getContentDetails().getBoundStreamId();
            if(streamId != null)
                event.setStreamUrl(getIngestUrl(mYouTube, streamId));
            liveEvents.add(event);
        }

        return liveEvents;
    }

    /**
     * Waits ten seconds, then transitions the broadcast to live and logs its status.
     */
    static void setEventLive(com.google.api.services.youtube.YouTube youtuber, String broadcastId) throws Exception {
        Log.d(TAG, "Setting event live");
        try {
            Log.d(TAG, "Sleeping");
            // Waits 10,000 ms before the transition. An interrupt is only logged, the interrupt
            // flag is not restored, and the transition still runs.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            Log.e(TAG, "", e);
        }
        Log.d(TAG, "Awake again");
        // Transitions the broadcast to live and logs the returned status object through toString.
        Log.d(TAG, youtuber.liveBroadcasts().transition("live", broadcastId, "status").execute().getStatus().toString());
    }

    /**
     * Completes the broadcast.
     */
    static void completeEvent(com.google.api.services.youtube.YouTube youtuber, String broadcastId) throws IOException {
        // The response is discarded; request failures surface as IOException.
        youtuber.liveBroadcasts().transition("complete", broadcastId, "status").execute();
    }

    /**
     * Returns the ingest URL of the given live stream.
     *
     * @param youtube1 YouTube service object.
     * @param id        Live stream id string.
     * @return Ingest URL, or an empty string if no stream was found.
     * @throws java.io.IOException if the request fails.
     */
    private static String getIngestUrl(com.google.api.services.youtube.YouTube youtube1, String id) throws IOException {
        com.google.api.services.youtube.YouTube.LiveStreams.List liveStreamRequest = youtube1.liveStreams().list("id,snippet,cdn,status");
        liveStreamRequest.setId(id);
        LiveStreamListResponse liveStreamResponse = liveStreamRequest.execute();

        List<LiveStream> returnedStreamList = liveStreamResponse.getItems();
        // An empty list yields the empty string, not null.
        if (returnedStreamList.isEmpty()) {
            return "";
        } else {
            // Only the first returned stream is used, since the request is filtered by a single
            // id.
            com.google.api.services.youtube.model.IngestionInfo streamAddress = returnedStreamList.get(0).getCdn().getIngestionInfo();

            // Joins the ingestion address and stream name with a slash: address A and name N give
            // "A/N".
            return streamAddress.getIngestionAddress() + "/" + streamAddress.getStreamName();
        }
    }


}
