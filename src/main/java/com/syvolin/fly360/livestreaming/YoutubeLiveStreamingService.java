/*
 * Bound Android service that creates, starts and ends YouTube live broadcasts for a client that
 * talks to it through Messenger messages. The client registers its reply messenger with what 1,
 * then sends 4 to create, 6 to start or 8 to end. Each request runs an AsyncTask that calls
 * YoutubeLiveApi off the main thread and answers with 3 or 11, 7 or 10, and 9. Three boolean
 * guards keep one task of each kind from being started twice. When cellular use is allowed, each
 * request first asks the system for a cellular network and binds the process to it before its task
 * starts.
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
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.syvolin.library360.liveStreaming.EventDataParcel;
import com.syvolin.library360.liveStreaming.StreamInfoParcel;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class YoutubeLiveStreamingService extends Service {
    private static final String TAG = YoutubeLiveStreamingService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; each onBind call overwrites it, and all three
     * request kinds read it when their message arrives.
     */
    private static boolean useCellular = true;

    /**
     * Set by message 1 and cleared by 2; any reply produced while it is null is dropped without
     * retry.
     */
    private Messenger clientMessenger = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * isCreatingEvent is set when a create task starts but is cleared only by message 5 from the
     * client, never by the task, so later create requests are ignored until the client sends 5.
     * The start and end guards are cleared when their task finishes.
     */
    boolean isCreatingEvent = false;
    boolean isStartingEvent = false;
    boolean isEndingEvent = false;

    /**
     * The binder handed to clients; its Handler takes the looper of the thread that constructs the
     * service.
     */
    private Messenger serviceMessenger =
            new Messenger(new MessageHandler());


    @Override
    public void onCreate() {
        Log.d(TAG, "Service created");
        super.onCreate();
    }

    /**
     * Unregisters the previous callback before storing the new one, so at most one of this
     * service's network callbacks stays registered after each request.
     */
    private void replaceNetworkCallback(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback cb) {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = cb;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service onBind");
        // Any value other than the exact string FALSE, a missing key or no extras at all enables
        // cellular use; a non-String value under the key would fail the cast with
        // ClassCastException.
        Bundle extras = intent.getExtras();
        if( extras != null) {
            String useCellularString = (String) extras.get("USE_CELLULAR");
            if( useCellularString != null && useCellularString.equals("FALSE") ) {
                useCellular = false;
            } else {
                useCellular = true;
            }
        } else {
            useCellular = true;
        }
        return serviceMessenger.getBinder();
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Received message: " + msg.what);
            Bundle data = msg.getData();
            switch( msg.what ) {
                case 1: // register client
                    clientMessenger = msg.replyTo;
                    break;
                case 2: // unregister client
                    clientMessenger = null;
                    break;
                case 4: // create event
                    Log.d(TAG, "mIsCreatingEvent is: " + isCreatingEvent);
                    // The class loader must be set before getParcelable, or the bundle cannot
                    // unmarshal an app-defined parcel class.
                    data.setClassLoader(StreamInfoParcel.class.getClassLoader());
                    final StreamInfoParcel streamInfo = data.getParcelable("StreamInfo");
                    // A create request arriving while the guard is set gets no reply.
                    if (!isCreatingEvent) {
                        Log.d(TAG, "Start event creation");
                        if (useCellular == true) {
                            // With cellular allowed but an API level below LOLLIPOP, neither
                            // branch starts a task, so the request gets no reply.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
                                networkBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                                networkBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                                NetworkRequest networkRequest = networkBuilder.build();
                                // The task starts later, once a cellular network is available, so
                                // the guard is checked again at that point to start the task once.
                                ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(Network network) {
                                        // From M the process is bound to the network with
                                        // bindProcessToNetwork; on LOLLIPOP and LOLLIPOP_MR1 the
                                        // static setProcessDefaultNetwork is used, so the task's
                                        // traffic goes over the cellular network.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            boolean bound = connectivityManager.bindProcessToNetwork(network);
                                            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                                            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                            Log.d(TAG, "Cellular network bound to process:" + bound);
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ConnectivityManager.setProcessDefaultNetwork(network);
                                        }
                                        if (!isCreatingEvent) {
                                            isCreatingEvent = true;
                                            CreateEventTask task = new CreateEventTask();
                                            task.execute(streamInfo);
                                        }
                                    }
                                };
                                replaceNetworkCallback(connectivityManager, cb);
                                try {
                                    // If requestNetwork throws SecurityException, the callback is
                                    // only registered to listen for a matching network instead of
                                    // asking the system to bring one up.
                                    connectivityManager.requestNetwork(networkRequest, cb);
                                } catch (SecurityException se) {
                                    connectivityManager.registerNetworkCallback(networkRequest, cb);
                                }
                            }
                        } else {
                            if (!isCreatingEvent) {
                                isCreatingEvent = true;
                                CreateEventTask task = new CreateEventTask();
                                task.execute(streamInfo);
                            }
                        }
                    }
                    break;
                case 5: // event creation handled by the client
                    // Clears the create guard so message 4 is accepted again; no other code in
                    // this service clears it.
                    isCreatingEvent = false;
                    break;
                case 6: // start event
                    // A missing EventData parcel ends this case with a log entry and no reply to
                    // the client.
                    data.setClassLoader(EventDataParcel.class.getClassLoader());
                    final EventDataParcel eventData = data.getParcelable("EventData");

                    Log.d(TAG, "Start event");
                    if (eventData == null) {
                        Log.e(TAG, "Event data is null");
                        break;
                    }

                    // Same cellular handling as for creation, guarded by isStartingEvent and
                    // passing the event id to StartEventTask.
                    if( useCellular == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
                            networkBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            networkBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                            NetworkRequest networkRequest = networkBuilder.build();
                            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        boolean bound = connectivityManager.bindProcessToNetwork(network);
                                        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                        Log.d(TAG, "Cellular network bound to process:" + bound);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        ConnectivityManager.setProcessDefaultNetwork(network);
                                    }
                                    if (!isStartingEvent) {
                                        isStartingEvent = true;
                                        StartEventTask task = new StartEventTask();
                                        task.execute(eventData.getId());
                                    }
                                }
                            };
                            replaceNetworkCallback(connectivityManager, cb);
                            try {
                                connectivityManager.requestNetwork(networkRequest, cb);
                            } catch (SecurityException se) {
                                connectivityManager.registerNetworkCallback(networkRequest, cb);
                            }
                        }
                    } else {
                        if (!isStartingEvent) {
                            isStartingEvent = true;
                            StartEventTask task = new StartEventTask();
                            task.execute(eventData.getId());
                        }
                    }
                    break;
                case 8: // end event
                    data.setClassLoader(EventDataParcel.class.getClassLoader());
                    final EventDataParcel eventData2 = data.getParcelable("EventData");

                    Log.d(TAG, "End event");
                    if (eventData2 == null) {
                        Log.e(TAG, "Event data is null");
                        break;
                    }

                    // Same cellular handling again, guarded by isEndingEvent and passing the event
                    // id to EndEventTask.
                    if( useCellular == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
                            networkBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            networkBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                            NetworkRequest networkRequest = networkBuilder.build();
                            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        boolean bound = connectivityManager.bindProcessToNetwork(network);
                                        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                        Log.d(TAG, "Cellular network bound to process:" + bound);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        ConnectivityManager.setProcessDefaultNetwork(network);
                                    }
                                    if (!isEndingEvent) {
                                        isEndingEvent = true;
                                        EndEventTask task = new EndEventTask();
                                        task.execute(eventData2.getId());
                                    }
                                }
                            };
                            replaceNetworkCallback(connectivityManager, cb);
                            try {
                                connectivityManager.requestNetwork(networkRequest, cb);
                            } catch (SecurityException se) {
                                connectivityManager.registerNetworkCallback(networkRequest, cb);
                            }
                        }
                    } else {
                        if (!isEndingEvent) {
                            isEndingEvent = true;
                            EndEventTask task = new EndEventTask();
                            task.execute(eventData2.getId());
                        }
                    }
                    break;
                // Unknown codes fall through to Handler's default handling.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    //Utility classes
    public class CreateEventTask extends AsyncTask<StreamInfoParcel, Void, Exception> {
        /**
         * CreateEventTask creates a broadcast, then lists the upcoming events to find it, and
         * replies from onPostExecute on the main thread; its JSON factory is reused by
         * onCreateEventFinished.
         */
        final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();
        /**
         * Assigned in doInBackground and read in onCreateEventFinished; it stays null when
         * doInBackground returns before or during listing.
         */
        List<LiveEvent> events;
        private final String tag = CreateEventTask.class.getSimpleName();

        @Override
        protected void onPreExecute() {
            Log.d(tag, "PreExecute Creating event");
        }

        @Override
        protected Exception doInBackground(StreamInfoParcel... descStrings) {
            Exception error = null;

            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                            YoutubeLiveStreamingService.this, Arrays.asList(LiveStreamingUtils.SCOPES));
            String accountName = LiveStreamingUtils.getAccountName(YoutubeLiveStreamingService.this);
            Log.d(tag, "Account name: " + accountName);
            // Returns before events is assigned; onCreateEventFinished then takes the error path,
            // so the null list is never read.
            if (accountName == null || accountName.equals("")) {
                return new Exception("No account name");
            }

            credential.setSelectedAccountName(accountName);

            // Failures inside requestAuthToken are only logged, so the calls below still run and
            // report any auth problem through their own exceptions.
            requestAuthToken(credential);

            //YouTube.Builder builds the Facade class to access all the Youtube service methods
            com.google.api.services.youtube.YouTube mYoutubeClient =
                    new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, credential)
                            .setApplicationName("LiveCamApp")
                            .setRootUrl(LiveStreamingUtils.getYoutubeRootUrl())
                            .build();

            try {
                String dateString = new Date().toString();
                Log.d(tag, "Creating event");
                String privacy = descStrings[0].getPrivacy();
                String customPrivacy = privacy;
                // Exact, case-sensitive match: only "FRIENDS" becomes unlisted, other values such
                // as "PUBLIC" pass unchanged, and a null privacy throws NullPointerException here,
                // which the general catch returns as the error.
                if( privacy.equals(LiveStreamingUtils.Privacy.FRIENDS.name())) {
                    customPrivacy = "unlisted";
                }
                String description = "A live streaming event - " + dateString;
                // As in the Facebook helper, the backup URL field carries the description and the
                // thumbnail URL the title; empty or null values fall back to text with the current
                // date.
                if( descStrings[0].getBackupUrl() != null && !descStrings[0].getBackupUrl().isEmpty()) {
                    description = descStrings[0].getBackupUrl();
                }
                String title = "Event - " + dateString;
                if( descStrings[0].getThumbnailUrl() != null && !descStrings[0].getThumbnailUrl().isEmpty()) {
                    title = descStrings[0].getThumbnailUrl();
                }
                YoutubeLiveApi.createLiveEvent(mYoutubeClient,
                        description,
                        title,
                        descStrings[0].getProjection(),
                        customPrivacy,
                        descStrings[0].getResolution());

                Log.d(tag, "Fetching events");
                // The result of createLiveEvent is not read; the created broadcast is taken from
                // this list, whose last entry onCreateEventFinished uses. An empty or null list
                // becomes an error.
                events = YoutubeLiveApi.listUpcomingEvents(mYoutubeClient);
                if (events == null || events.isEmpty()) {
                    error = new Exception("No upcoming events found");
                }
            } catch (UserRecoverableAuthIOException e) {
                // This exception carries a consent intent; FLAG_ACTIVITY_NEW_TASK is needed to
                // start an activity from a service. The error is still returned, so the client
                // gets message 11.
                error = e;
                Intent intent = e.getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Log.e(tag, "My UserRecoverableAuthIOException", error);
            } catch (Exception e) {
                error = e;
                Log.e(tag, "", error);
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception output) {
            onCreateEventFinished(output);
        }

        /**
         * Fetches a token once; a GoogleAuthException is only logged. On IOException it turns WiFi
         * off, waits 5 s, retries with exponential backoff, turns WiFi on again and waits another
         * 5 s; every failure during the retry also turns WiFi back on. The token is discarded and
         * no failure is rethrown.
         */
        private void requestAuthToken(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
            try {
                Log.d(tag, "Retrieving Google auth token");
                credential.getToken();
                Log.d(tag, "Google auth token retrieved");
            } catch (GoogleAuthException e) {
                Log.e(tag, e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(tag, "getToken unsuccessful, disabling wifi and retrying");
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

                try {
                    Log.d(tag, "Disabling WiFi");
                    wifiManager.setWifiEnabled(false);
                    Thread.sleep(5000);

                    Log.d(tag, "Retrieving Google auth token");
                    credential.setBackOff(new ExponentialBackOff());
                    String authToken = credential.getToken();

                    Log.d(tag, "Enabling WiFi");
                    wifiManager.setWifiEnabled(true);
                    Thread.sleep(5000);
                } catch (GoogleAuthException gae) {
                    Log.e(tag, gae.getLocalizedMessage());
                    Log.d(tag, "Enabling WiFi");
                    wifiManager.setWifiEnabled(true);
                } catch (InterruptedException ie) {
                    Log.e(tag, ie.getLocalizedMessage());
                    Log.d(tag, "Enabling WiFi");
                    wifiManager.setWifiEnabled(true);
                } catch (IOException ioe) {
                    Log.e(tag, ioe.getLocalizedMessage());
                    Log.d(tag, "Enabling WiFi");
                    wifiManager.setWifiEnabled(true);
                }
            }
        }

        /**
         * On success sends message 3 carrying an EventDataParcel of the last listed event's stream
         * URL and id plus an empty third value; with three upcoming events, index 2 is used. On
         * failure sends 11 with the error's localized text under "error". isCreatingEvent stays
         * set either way.
         */
        protected void onCreateEventFinished(Exception error) {
            if (error == null) {
                HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                                YoutubeLiveStreamingService.this, Arrays.asList(LiveStreamingUtils.SCOPES));

                //YouTube.Builder builds the Facade class to access all the Youtube service methods
                com.google.api.services.youtube.YouTube mYoutubeClient =
                        new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, credential)
                                .setApplicationName("LiveCamApp")
                                .build();

                try {
                    Log.d(tag, "Received " + events.size() + " live events");
                    Message msg = Message.obtain();
                    msg.what = 3;
                    Bundle bundle = new Bundle();
                    LiveEvent liveEvent = events.get(events.size() - 1);
                    EventDataParcel eventDataParcel = new EventDataParcel(liveEvent.getStreamUrl(), liveEvent.getId(), "");
                    bundle.putParcelable("EventData", eventDataParcel);
                    msg.setData(bundle);
                    // With no registered client the result is dropped.
                    if (clientMessenger != null) {
                        clientMessenger.send(msg);
                    }
                } catch (RemoteException re) {
                    Log.e(tag, re.getLocalizedMessage());
                }
            } else {
                try {
                    Message msg = Message.obtain();
                    msg.what = 11;
                    Bundle bundle = new Bundle();
                    bundle.putString("error", error.getLocalizedMessage());
                    msg.setData(bundle);
                    if (clientMessenger != null) {
                        clientMessenger.send(msg);
                    }
                } catch (RemoteException re) {
                    Log.e(tag, re.getLocalizedMessage());
                }
            }
        }
    }

    private class StartEventTask extends AsyncTask<String, Void, Exception> {
        /**
         * StartEventTask sets the broadcast with the id in args[0] live and replies 7 on success
         * or 10 with the error text under "error".
         */
        final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();

        @Override
        protected void onPreExecute() {
            final String tag = StartEventTask.class.getSimpleName();
            Log.d(tag, "PreExecute start event");
        }

        @Override
        protected Exception doInBackground(String... args) {
            Exception error = null;

            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                            YoutubeLiveStreamingService.this, Arrays.asList(LiveStreamingUtils.SCOPES));
            String accountName = LiveStreamingUtils.getAccountName(YoutubeLiveStreamingService.this);
            credential.setSelectedAccountName(accountName);

            //YouTube.Builder builds the Facade class to access all the Youtube service methods
            com.google.api.services.youtube.YouTube mYoutubeClient =
                    new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, credential)
                            .setApplicationName("LiveCamApp")
                            .setRootUrl(LiveStreamingUtils.getYoutubeRootUrl())
                            .build();

            // Any exception from setEventLive is returned, so runtime failures also reach the
            // client as message 10.
            try {
                YoutubeLiveApi.setEventLive(mYoutubeClient, args[0]);
            } catch (Exception e) {
                final String tag = StartEventTask.class.getSimpleName();
                error = e;
                Log.e(tag, "", error);
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception output) {
            onStartEventFinished(output);
        }

        protected void onStartEventFinished(Exception error) {
            // Cleared before the reply, so a new start request is accepted from here on.
            isStartingEvent = false;
            final String tag = StartEventTask.class.getSimpleName();
            try {
                Message msg = Message.obtain();
                if (error == null) {
                    msg.what = 7;
                } else {
                    msg.what = 10;
                    Bundle bundle = new Bundle();
                    bundle.putString("error", error.getLocalizedMessage());
                    msg.setData(bundle);
                }
                if (clientMessenger != null) {
                    clientMessenger.send(msg);
                }
            } catch (RemoteException re) {
                Log.e(tag, re.getLocalizedMessage());
            }
        }
    }

    private class EndEventTask extends AsyncTask<String, Void, Void> {
        /**
         * EndEventTask completes the broadcast with the id in args[0] and always replies with
         * message 9.
         */
        final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();

        @Override
        protected void onPreExecute() {
            final String tag = EndEventTask.class.getSimpleName();
            Log.d(tag, "PreExecute start event");
        }

        @Override
        protected Void doInBackground(String... args) {
            HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
            com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                            YoutubeLiveStreamingService.this, Arrays.asList(LiveStreamingUtils.SCOPES));
            String accountName = LiveStreamingUtils.getAccountName(YoutubeLiveStreamingService.this);
            credential.setSelectedAccountName(accountName);

            //YouTube.Builder builds the Facade class to access all the Youtube service methods
            com.google.api.services.youtube.YouTube mYoutubeClient =
                    new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, credential)
                            .setApplicationName("LiveCamApp")
                            .setRootUrl(LiveStreamingUtils.getYoutubeRootUrl())
                            .build();

            try {
                // Only IOException is caught, and it is only logged, so the reply below looks the
                // same after success or failure.
                YoutubeLiveApi.completeEvent(mYoutubeClient, args[0]);
            } catch (IOException e) {
                final String tag = EndEventTask.class.getSimpleName();
                Log.e(tag, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void output) {
            onEndEventFinished(output);
        }

        protected void onEndEventFinished(Void success) {
            // Cleared before replying, so a later end request is accepted; message 9 carries no
            // data.
            isEndingEvent = false;
            final String tag = EndEventTask.class.getSimpleName();
            try {

                Message msg = Message.obtain();
                msg.what = 9;
                if (clientMessenger != null) {
                    clientMessenger.send(msg);
                }
            } catch (RemoteException re) {
                Log.e(tag, re.getLocalizedMessage());
            }
        }
    }
}
