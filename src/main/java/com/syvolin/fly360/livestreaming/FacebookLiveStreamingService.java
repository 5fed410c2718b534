/*
 * Runs a bound service that drives a Facebook live video for a client, taking requests as
 * Messenger messages and answering on the client's reply messenger. onBind reads the cellular
 * setting and initializes the Facebook SDK before the binder is handed out. The client then
 * registers with 561 and asks for a video with 564, which goes through createEvent to
 * FacebookLiveHelper with this service as the LiveStreamCallback. onLiveVideoCreated stores the
 * video id that later Graph requests use and sends 563, while errors send 5610. Pause (570)
 * schedules an end ten seconds out on the main-looper handler, and 571 and 562 cancel it.
 */
package com.syvolin.fly360.livestreaming;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.syvolin.library360.liveStreaming.EventDataParcel;
import com.syvolin.library360.liveStreaming.StreamInfoParcel;

public class FacebookLiveStreamingService extends Service implements LiveStreamCallback{

    private static final String TAG = FacebookLiveStreamingService.class.getSimpleName();

    /**
     * Static, so one value is shared by every instance; each onBind overwrites it from the
     * USE_CELLULAR extra, and createEvent reads it.
     */
    private static boolean useCellular = true;

    /**
     * Null until a 561 arrives, and null again after 562; every send checks it first, so replies
     * are dropped while no client is registered.
     */
    private Messenger replyMessenger = null;
    /**
     * onBind returns its binder, so every client message lands in IncomingMessageHandler on the
     * thread that constructed the service.
     */
    private Messenger messenger = new Messenger(new IncomingMessageHandler());

    /**
     * Created in onCreate on the main looper. Its only message, what 0, ends the live video with a
     * reply; pause queues that message and 562 and 571 remove it.
     */
    private Handler handler;
    /**
     * Guards against a second event. It is set before FacebookLiveHelper.createLiveVideo is called
     * and cleared only by 565 or onLiveVideoError, not by onLiveVideoCreated, so after a success
     * the client must send 565 before another 564 is honoured.
     */
    boolean creatingEvent = false;
    boolean endRequested = false;
    boolean paused = false;
    /**
     * Set by onLiveVideoCreated and built into the Graph paths of queryLiveStatus and
     * endLiveStreaming.
     */
    private String liveVideoId = null;

    private class IncomingMessageHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            Log.d(TAG, "Received message: " + msg.what);
            Bundle data = msg.getData();
            // Only 564 uses this, reading it from arg1.
            int tries = 0;
            switch(msg.what) {
                case 561:
                    // client registers its reply messenger
                    replyMessenger = msg.replyTo;
                    break;
                case 562:
                    // client leaves: end the live video without replying
                    replyMessenger = null;
                    handler.removeMessages(0);
                    endLiveStreaming(false);
                    break;
                case 564:
                    // create the live video event
                    Log.d(TAG, "mIsCreatingEvent is: " + creatingEvent);
                    if (!creatingEvent) {
                        // The bundle arrives as a parcel from the client, so it needs this class
                        // loader to rebuild StreamInfoParcel.
                        data.setClassLoader(StreamInfoParcel.class.getClassLoader());
                        StreamInfoParcel streamInfo = data.getParcelable("StreamInfo");
                        // Only the exact projection "planar" gives a flat stream; null or any
                        // other value, such as the "360" from LiveStreamingUtils.getProjection,
                        // counts as 360.
                        boolean is360;
                        if (streamInfo.getProjection() != null && streamInfo.getProjection().equals("planar")) {
                            is360 = false;
                        } else {
                            is360 = true;
                        }
                        if (AccessToken.getCurrentAccessToken() != null) {
                            createEvent(streamInfo, is360);
                        } else {
                            Log.e(TAG, "Facebook accesstoken is null!");
                            // Wait up to ten seconds for an access token to become available: the
                            // message comes back after each second, with its tries in arg1.
                            tries = msg.arg1;
                            if (tries < 10) {
                                // Message.obtain(msg) copies what, data and replyTo into a new
                                // message, because the incoming msg is recycled once handleMessage
                                // returns. Starting from arg1 0, the retries carry 1 through 10,
                                // and the one carrying 10 reports the error, so there are ten
                                // retries over about ten seconds.
                                Message retry = Message.obtain(msg);
                                retry.arg1 = tries + 1;
                                sendMessageDelayed(retry, 1000);
                            } else {
                                onLiveVideoError("Authentication error", "Could not login to Facebook please try again.");
                            }
                        }
                    }
                    break;
                case 565:
                    // Lets a later 564 create a new event.
                    creatingEvent = false;
                    break;
                case 570:
                    pauseLiveStreaming();
                    break;
                case 571:
                    queryLiveStatus();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * With useCellular on API 21 and later, creation waits until the system offers a cellular
     * internet network and the process is bound to it, so the Graph request that creates the video
     * goes over mobile data. With useCellular off, creation runs at once on the default network.
     * In both branches creatingEvent is set before the helper call.
     */
    private void createEvent(final StreamInfoParcel streamInfo, final boolean is360){
        Log.d(TAG, "Start event creation");
        if (useCellular) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                NetworkRequest networkRequest = builder.build();
                ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Binding the whole process routes every later socket of the app over
                            // this network, not only the Facebook requests; API 21 and 22 lack
                            // bindProcessToNetwork and use setProcessDefaultNetwork instead.
                            boolean status = connectivityManager.bindProcessToNetwork(network);
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                            NetworkInfo info = connectivityManager.getNetworkInfo(network);
                            Log.d(TAG, "Cellular network bound to process:" + status);
                        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            boolean status = ConnectivityManager.setProcessDefaultNetwork(network);
                            Log.d(TAG, "Cellular network bound to process:" + status);
                        }
                        // onAvailable can fire again for a later matching network, and the flag
                        // keeps that from creating a second event.
                        if (!creatingEvent) {
                            creatingEvent = true;
                            Log.d(TAG, "Creating facebook live streaming event");
                            FacebookLiveHelper.createLiveVideo(FacebookLiveStreamingService.this, AccessToken.getCurrentAccessToken(), streamInfo, is360);
                        }
                    }
                };
                try {
                    // requestNetwork asks the system to bring up a cellular network. If the app
                    // lacks the permission it throws SecurityException, and
                    // registerNetworkCallback then only listens for a matching network that comes
                    // up by itself.
                    connectivityManager.requestNetwork(networkRequest, callback);
                } catch (SecurityException se) {
                    connectivityManager.registerNetworkCallback(networkRequest, callback);
                }
            }
        } else {
            if (!creatingEvent) {
                creatingEvent = true;
                FacebookLiveHelper.createLiveVideo(this, AccessToken.getCurrentAccessToken(), streamInfo, is360);
            }
        }
    }



    private void queryLiveStatus(){
        Log.d(TAG, "resumeLiveStreaming()");
        // This runs before the token check, so a 571 always cancels a pending end from 570, even
        // when no query is sent.
        handler.removeMessages(0);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null){
            Log.e(TAG, "facebook accessToken cannot be null!");
            return;
        }
        // Sends a GET for the live_views, total_views and status of the current video; the reply
        // is only logged and nothing goes back to the client.
        GraphRequest request = new GraphRequest(accessToken, "/"+ liveVideoId +"?fields=live_views,total_views,status", null, HttpMethod.GET, new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        Log.d(TAG, response.toString());
                        if (response.getError() == null) {
                            Log.e(TAG, response.getRawResponse());
                        }
                    }
                });


        request.executeAsync();

    }

    private void pauseLiveStreaming(){
        Log.d(TAG, "pauseLiveStreaming()");
        // end the live video after ten seconds unless resumed
        handler.sendEmptyMessageDelayed(0,10000);
    }

    /**
     * With sendReply, 5610 goes to replyMessenger once the request completes, if a client is still
     * registered then. 562 passes false because its client has just cleared replyMessenger. Without
     * a token nothing is sent and liveVideoId is kept. Otherwise liveVideoId is cleared right after
     * the request is started, before any response.
     */
    private void endLiveStreaming(final boolean sendReply){
        Log.d(TAG, "endLiveStreaming()");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null){
            Log.e(TAG, "facebook accessToken cannot be null!");
            return;
        }
        // The POST with end_live_video=true on the video id asks the Graph API to end the
        // broadcast.
        String requestString = "/" + liveVideoId + "?end_live_video=true";
        GraphRequest request = new GraphRequest(accessToken, requestString, null, HttpMethod.POST, new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                Log.d(TAG, response.toString());

                if (sendReply && replyMessenger != null) {

                    try {
                        // This 5610 carries no data, while the 5610 from onLiveVideoError carries
                        // an "error" string array, so the client tells an ended stream from a
                        // failure by the bundle.
                        Message replyMessage = Message.obtain(null, 5610);

                        replyMessenger.send(replyMessage);
                    } catch (RemoteException e) {

                    }
                }
            }
        });

        request.executeAsync();

        liveVideoId = null;
    }

    @Override
    public void onCreate(){
        Log.d(TAG, "Service created");
        super.onCreate();
        // Runs on the main looper, so a delayed end and the client's messages are handled one at a
        // time on the same thread.
        handler = new Handler(getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case 0:
                        // 0 = stop live streaming
                        endLiveStreaming(true);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent){
        Log.d(TAG, "Service onBind");

        Bundle extras = intent.getExtras();
        if (extras != null) {
            String useCell = (String) extras.get("USE_CELLULAR");
            if (useCell != null) {
                if (useCell.equals("FALSE")) {
                    useCellular = false;
                } else {
                    useCellular = true;
                }
            } else {
                useCellular = true;
            }
        } else {
            useCellular = true;
        }

        // This runs before the binder is returned, so the SDK is ready before any client message
        // can arrive.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        return messenger.getBinder();
    }


    @Override
    public void onLiveVideoCreated(String eventId, String rtmpUrl) {

        Log.d(TAG, "live video ID: " + eventId);
        liveVideoId = eventId;

        try {
            Message eventIdMessage = Message.obtain();
            eventIdMessage.what = 563;
            Bundle extras = new Bundle();
            extras.putParcelable("EventData", new EventDataParcel(rtmpUrl, eventId, ""));

            eventIdMessage.setData(extras);
            // The client may have left (562) while the video was being created.
            if (replyMessenger != null) {
                replyMessenger.send(eventIdMessage);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

    }


    @Override
    public void onLiveVideoError(String title, String error) {
        creatingEvent = false;
        // Report the error to the bound client
        try {
            Message endStreamingMessage = Message.obtain();
            endStreamingMessage.what = 5610;
            Bundle extras = new Bundle();
            extras.putStringArray("error", new String[] {title, error});

            endStreamingMessage.setData(extras);
            if (replyMessenger != null) {
                replyMessenger.send(endStreamingMessage);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
