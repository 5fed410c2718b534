/*
 * Binds to the streamer service through a Messenger and, once the connection comes up, hands that
 * service the stream setup, then relays its error replies to the caller's Handler.
 * onServiceConnected sends code 1001 and then code 1003, which carries a StreamInfoParcel built
 * from the constructor values. Both messages set replyTo so that answers reach
 * LegacyIncomingHandler. Only reply code 1004 is forwarded to callbackHandler; every other code
 * goes to the default Handler handling.
 */
package com.syvolin.fly360.livestreaming;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.syvolin.library360.liveStreaming.StreamInfoParcel;

class LegacyStreamerConnection implements ServiceConnection {
    private final static String TAG = LegacyStreamerConnection.class.getSimpleName();
    /**
     * The handler is built with the no-argument Handler constructor, so this object must be
     * created on a thread that has a Looper, and replies are handled on that thread.
     */
    private final Messenger replyMessenger = new Messenger(new LegacyIncomingHandler());
    private int frameWidth;
    private int frameHeight;
    private String eventTitle;
    private String eventDescription;
    private String rtmpUrl;
    private String eventId;
    private Messenger serviceMessenger = null;
    private Handler callbackHandler;

    LegacyStreamerConnection(int frameWidth, int frameHeight, String eventTitle, String eventDescription, String rtmpUrl, String eventId, Handler callbackHandler) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.eventTitle = eventTitle;
        this.eventDescription = eventDescription;
        this.rtmpUrl = rtmpUrl;
        this.eventId = eventId;
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        serviceMessenger = new Messenger(iBinder);
        Log.d(TAG, "Service attached");

        try {
            Message msg = Message.obtain(null, 1001);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
            // A new Message is obtained here because the first one has already been handed to
            // send.
            msg = Message.obtain();
            msg.what = 1003;
            Bundle bundle = new Bundle();


            // The projection is read from LiveStreamingUtils when the service connects; the
            // constructor does not store it.
            bundle.putParcelable("StreamInfo", new StreamInfoParcel(
                    frameWidth,
                    frameHeight,
                    eventTitle,
                    eventDescription,
                    LiveStreamingUtils.getProjection(),
                    rtmpUrl, eventId, 0));
            msg.setData(bundle);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);

        } catch (RemoteException ex) {
            // A failed send is only logged and never retried, so the service may have received the
            // first message but not the setup.
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        serviceMessenger = null;
        Log.d(TAG, "Service disconnected");
    }


    /*
   * Handles replies from the bound streamer service.
   */
    private class LegacyIncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1004:
                    // getStringArray returns null when the reply has no 'error' key, and that null
                    // is then forwarded as obj.
                    String[] error = msg.getData().getStringArray("error");
                    // A fresh Message is sent instead of msg itself, because the Looper recycles
                    // msg once handleMessage returns.
                    Message errorMsg = new Message();
                    errorMsg.what = 1004;
                    errorMsg.obj = error;
                    callbackHandler.sendMessage(errorMsg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
