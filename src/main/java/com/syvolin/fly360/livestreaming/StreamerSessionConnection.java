/*
 * Drives a session with the service it is bound to through numbered Messenger codes, and starts
 * StreamerService once that service reports the RTMP URL. On connect it sends code 1 and then code
 * 4 with a StreamInfoParcel. Reply 3 with an EventDataParcel leads to onRtmpUrlReceived, which
 * binds the streamer through a LegacyStreamerConnection, sends code 5, posts code 6 with the event
 * id to callbackHandler and sends code 6 with event data back to the service. Replies 7, 9, 10 and
 * 11 are relayed to callbackHandler; 9 also sends code 2 and unbinds the streamer. The getters
 * feed YoutubeLiveApi.sendEventDataAndUnbind.
 */
package com.syvolin.fly360.livestreaming;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.syvolin.library360.liveStreaming.EventDataParcel;
import com.syvolin.library360.liveStreaming.StreamInfoParcel;
import com.syvolin.library360.liveStreaming.StreamerService;

public class StreamerSessionConnection implements ServiceConnection {
    final static String TAG = StreamerSessionConnection.class.getSimpleName();
    /**
     * The handler uses the no-argument Handler constructor, so this object must be created on a
     * Looper thread, and replies are handled there.
     */
    final Messenger replyMessenger = new Messenger(new SessionIncomingHandler());
    Messenger serviceMessenger = null;
    Context context;
    int frameWidth;
    int frameHeight;
    String eventTitle;
    String eventDescription;
    String videoProfile;
    String audioProfile;
    /**
     * Set only in onRtmpUrlReceived, so it is null until a reply 3 arrives with a non-null URL.
     */
    LegacyStreamerConnection streamerConnection;
    Handler callbackHandler;
    /**
     * Both stay null until reply 3 delivers a URL; sendEventDataAndUnbind checks eventId against
     * null before it sends.
     */
    String rtmpUrl = null;
    String eventId = null;
    boolean allowCellular;

    public StreamerSessionConnection(Context context, int frameWidth, int frameHeight, String eventTitle, String eventDescription, String videoProfile, String audioProfile, boolean allowCellular, Handler handler) {
        this.context = context;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.eventTitle = eventTitle;
        this.eventDescription = eventDescription;
        this.callbackHandler = handler;
        this.allowCellular = allowCellular;
        this.videoProfile = videoProfile;
        this.audioProfile = audioProfile;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        serviceMessenger = new Messenger(iBinder);
        Log.d(TAG, "Service attached");

        try {
            // Code 1 goes out first, then the setup message; both carry replyTo so answers arrive
            // at SessionIncomingHandler.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
            msg = Message.obtain();
            msg.what = 4;
            // The service reads privacy, projection and resolution, and takes the backup and
            // thumbnail URLs of this parcel for the event's description and title.
            Bundle bundle = new Bundle();
            bundle.putParcelable("StreamInfo", new StreamInfoParcel(frameWidth, frameHeight, videoProfile, audioProfile,
                    eventTitle, eventDescription, LiveStreamingUtils.getProjection(), audioProfile, videoProfile));
            msg.setData(bundle);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);

        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to send message to service", ex);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing this makes getServiceMessenger return null, which sendEventDataAndUnbind checks
        // before sending.
        serviceMessenger = null;
        Log.d(TAG, "Service disconnected");
    }

    private void onRtmpUrlReceived(String eventId, String rtmpUrl) {
        // A null URL stops everything: no bind, no code 5 or 6, and eventId is left unchanged.
        if (rtmpUrl == null) {
            Log.e(TAG, "No RTMP URL was passed in; bailing.");
            return;
        }

        this.eventId = eventId;
        this.rtmpUrl = rtmpUrl;
        Log.i(TAG, String.format("Got RTMP URL '%s' from calling activity.", rtmpUrl));
        Intent intent = new Intent(context, StreamerService.class);
        // The USE_CELLULAR extra is present only when cellular use is disallowed.
        if(!allowCellular)
            intent.putExtra("USE_CELLULAR", "FALSE");
        streamerConnection = new LegacyStreamerConnection(frameWidth, frameHeight, eventTitle, eventDescription, this.rtmpUrl, this.eventId, callbackHandler);
        // A failed bind is only logged; the steps below still run, so code 5, both code 6 messages
        // and the callback go out regardless.
        if (!context.bindService(intent, streamerConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind StreamerService!");
        }


        // Code 5 goes to the first service right after the bind attempt and uses serviceMessenger,
        // so the first service must still be connected.
        Message msg = Message.obtain(null, 5);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to send message to service", ex);
        }

        try {
            // The callback carries the event id as obj, not the URL.
            Message callbackMessage = new Message();
            callbackMessage.what = 6;
            callbackMessage.obj = eventId;
            callbackHandler.sendMessage(callbackMessage);


            msg = Message.obtain();
            msg.what = 6;
            Bundle bundle = new Bundle();
            // The arguments are the URL, the event id and an empty string, in the same order
            // YoutubeLiveApi.sendEventDataAndUnbind uses.
            bundle.putParcelable("EventData", new EventDataParcel(this.rtmpUrl, this.eventId, ""));
            msg.setData(bundle);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to send message to service", ex);
        }
    }

    public Messenger getServiceMessenger() {
        return this.serviceMessenger;
    }

    public Messenger getReplyMessenger() {
        return this.replyMessenger;
    }

    public String getRtmpUrl() {
        return this.rtmpUrl;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void release() {
        // Unbinds the streamer stage first and this session connection second.
        LiveStreamingUtils.unbindQuietly(context, streamerConnection);
        LiveStreamingUtils.unbindQuietly(context, this);
    }

    /*
    * Handles replies from the bound YouTube service.
    */
    class SessionIncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 3:
                    Bundle bundle = msg.getData();
                    // Setting the class loader lets the bundle unparcel EventDataParcel.
                    bundle.setClassLoader(EventDataParcel.class.getClassLoader());

                    EventDataParcel eventDataParcel = bundle.getParcelable("EventData");
                    Log.d(TAG, "Service reports event created with id: " + eventDataParcel.getId() + " and url: " + eventDataParcel.getUrl());
                    onRtmpUrlReceived(eventDataParcel.getId(), eventDataParcel.getUrl());
                    // onRtmpUrlReceived has already posted code 6, so callbackHandler gets 6
                    // before this 3.
                    callbackHandler.sendEmptyMessage(3);
                    break;

                case 7:
                    callbackHandler.sendEmptyMessage(7);
                    break;

                case 10:
                    // A new message is built because msg is recycled after dispatch; it shares the
                    // same Bundle object through setData.
                    Message ntfyMessage = new Message();
                    ntfyMessage.what = msg.what;
                    ntfyMessage.setData(msg.getData());
                    callbackHandler.sendMessage(ntfyMessage);
                    break;

                case 9:
                    // callbackHandler is told first, then code 2 is sent to the service and the
                    // streamer stage is unbound.
                    callbackHandler.sendEmptyMessage(9);

                    try {
                        // msg is rebound here, so the super call below receives this new code-2
                        // message, not the reply.
                        msg = Message.obtain(null, 2);
                        msg.replyTo = getReplyMessenger();
                        getServiceMessenger().send(msg);
                    } catch (RemoteException ex) {
                        Log.e(TAG, "Failed to send message to service", ex);
                    }

                    // Only the streamer is unbound; this session connection stays bound until
                    // release or sendEventDataAndUnbind.
                    LiveStreamingUtils.unbindQuietly(context, streamerConnection);
                    super.handleMessage(msg);
                    break;

                case 11:
                    // Relayed in the same way as code 10: same code, same Bundle, new Message.
                    Message ntfyMessage2 = new Message();
                    ntfyMessage2.what = msg.what;
                    ntfyMessage2.setData(msg.getData());
                    callbackHandler.sendMessage(ntfyMessage2);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
