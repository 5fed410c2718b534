/*
 * Runs a two-stage streaming setup. On connecting to the service this object is bound to, it sends
 * code 561 and then code 564 with a StreamInfoParcel, and waits for reply 563 carrying an
 * EventDataParcel. That reply leads to onEventCreated, which stores the event id and URL and binds
 * StreamerService through a new LegacyStreamerConnection. It then tells callbackHandler code 566
 * with the URL if the bind call succeeds. pause and resume send codes 570 and 571 to the first
 * service, and release unbinds the inner connection and then this one.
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

public class RtmpStreamerConnection implements ServiceConnection {
    private final static String TAG = RtmpStreamerConnection.class.getSimpleName();
    /**
     * The handler is created with the no-argument Handler constructor, so the connection must be
     * constructed on a Looper thread, and replies run there.
     */
    private final Messenger replyMessenger = new Messenger(new RtmpIncomingHandler());
    private Messenger serviceMessenger = null;
    private Context context;
    private int frameWidth;
    private int frameHeight;
    private String eventTitle;
    private String eventDescription;
    /**
     * A new instance replaces this field on each onEventCreated call that gets past the null
     * check; only the current instance is unbound by unbindStreamer and release.
     */
    private LegacyStreamerConnection streamerConnection;
    private Handler callbackHandler;
    private String rtmpUrl;
    private String eventId;
    private boolean allowCellular;
    private String videoProfile;
    private String audioProfile;
    private String backupUrl;
    /**
     * ingestUrl and backupUrl come from the constructor and go into the setup parcel, while
     * rtmpUrl and eventId stay null until reply 563 arrives.
     */
    private String ingestUrl;

    public RtmpStreamerConnection(Context context, int frameWidth, int frameHeight, String eventTitle, String eventDescription, String videoProfile, String audioProfile, String ingestUrl, String backupUrl, boolean allowCellular, Handler handler) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.eventTitle = eventTitle;
        this.eventDescription = eventDescription;
        this.videoProfile = videoProfile;
        this.audioProfile = audioProfile;
        this.context = context;
        this.callbackHandler = handler;
        this.allowCellular = allowCellular;
        this.ingestUrl = ingestUrl;
        this.backupUrl = backupUrl;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        serviceMessenger = new Messenger(iBinder);
        Log.d(TAG, "Service attached");

        try {
            // Code 561 is sent before the setup message 564, and both carry replyTo so that
            // answers arrive at RtmpIncomingHandler.
            Message msg = Message.obtain(null, 561);

            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
            msg = Message.obtain();
            msg.what = 564;
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();


            // The parcel carries the video and audio profiles and both URLs, followed by the
            // projection from LiveStreamingUtils.
            bundle.putParcelable("StreamInfo", new StreamInfoParcel(
                    frameWidth,
                    frameHeight,
                    eventTitle,
                    eventDescription,
                    videoProfile,
                    audioProfile,
                    LiveStreamingUtils.getProjection(),
                    ingestUrl,
                    backupUrl));
            msg.setData(bundle);
            serviceMessenger.send(msg);
        } catch (RemoteException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only logs; serviceMessenger is not cleared here.
        Log.d(TAG, "Service disconnected");
    }

    /**
     * Must be called only after onServiceConnected, because serviceMessenger is assigned nowhere
     * else. A RemoteException is swallowed, so the caller gets no sign that the pause was not
     * delivered.
     */
    public void pause() {
        try {
            Message msg = Message.obtain(null, 570);
            serviceMessenger.send(msg);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Same rules as pause: it needs a connected service and ignores send failures.
     */
    public void resume() {
        try {
            Message msg = Message.obtain(null, 571);
            serviceMessenger.send(msg);
        } catch (RemoteException ignored) {
        }
    }

    private void onEventCreated(String eventId, String rtmpUrl) {
        // On a null URL nothing is stored and no bind happens, so neither eventId nor the 566
        // callback is set or sent.
        if (rtmpUrl == null) {
            Log.e(TAG, "No RTMP URL was passed in; bailing.");
            return;
        }

        this.eventId = eventId;
        this.rtmpUrl = rtmpUrl;
        Log.i(TAG, String.format("Got RTMP URL '%s' from calling activity.", rtmpUrl));
        Intent intent = new Intent(context, StreamerService.class);
        // The USE_CELLULAR extra is added only when cellular is not allowed; otherwise the intent
        // carries no such key.
        if(!allowCellular)
            intent.putExtra("USE_CELLULAR", "FALSE");

        streamerConnection = new LegacyStreamerConnection(frameWidth, frameHeight, videoProfile, audioProfile, this.rtmpUrl, this.eventId, callbackHandler);
        // BIND_AUTO_CREATE starts StreamerService if it is not running; a false result is only
        // logged, and callbackHandler then receives no 566.
        if (!context.bindService(intent, streamerConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind StreamerService!");
        } else {
            // 566 carries the RTMP URL as obj and is queued before the 563 that handleMessage
            // sends after this method returns.
            Message msg = new Message();
            msg.what = 566;
            msg.obj = rtmpUrl;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Unbinds only the StreamerService stage and leaves this connection bound.
     */
    void unbindStreamer() {
        LiveStreamingUtils.unbindQuietly(context, streamerConnection);
    }

    public void release() {
        // The inner streamer connection is unbound first, then this connection to the first
        // service.
        LiveStreamingUtils.unbindQuietly(context, streamerConnection);
        LiveStreamingUtils.unbindQuietly(context, this);
    }

    Messenger getServiceMessenger() {
        return this.serviceMessenger;
    }

    Messenger getReplyMessenger() {
        return this.replyMessenger;
    }

    /*
    * Handles replies from the bound service.
    */
    private class RtmpIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 563:
                    Bundle bundle = msg.getData();
                    // The class loader is set so that the bundle can unparcel EventDataParcel, a
                    // class outside the framework.
                    bundle.setClassLoader(EventDataParcel.class.getClassLoader());

                    // The code below assumes the reply carries an 'EventData' entry.
                    EventDataParcel eventDataParcel = bundle.getParcelable("EventData");
                    Log.d(TAG, "Service reports event created with id: " + eventDataParcel.getId() + " and url: " + eventDataParcel.getUrl());
                    onEventCreated(eventDataParcel.getId(), eventDataParcel.getUrl());
                    // Because onEventCreated runs first, callbackHandler sees 566 (when the bind
                    // succeeded) before this 563.
                    callbackHandler.sendEmptyMessage(563);
                    break;

                case 5610:
                    // The 'error' string array becomes obj of a new message; if the key is absent,
                    // null is forwarded.
                    String[] error = msg.getData().getStringArray("error");
                    Message errorMsg = new Message();
                    errorMsg.what = 5610;
                    errorMsg.obj = error;
                    callbackHandler.sendMessage(errorMsg);
                    // falls through to the default handling
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
