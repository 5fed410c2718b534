/*
 * Listens on the default EventBus for FlyConnectivityEvent while the service exists and queues one
 * ConnectivityTask per event on a single background thread. Each task turns its event into a
 * NetworkStatus of 0 or -1 and posts that back on the same bus. Tasks run one at a time in arrival
 * order. The service starts sticky.
 */
package com.syvolin.fly360.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.FlyConnectivityEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkManagerService extends Service {
    private final static String tag = NetworkManagerService.class.getSimpleName();
    /**
     * A single worker keeps statuses in event order. shutdownNow drops queued tasks and interrupts
     * a running one.
     */
    private ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        // EventBus requires the registered class to have a @Subscribe method, which
        // onNetworkChangedEvent provides.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChangedEvent(FlyConnectivityEvent event) {
        Log.d(tag, "New FlyConnectivityEvent received: " + event.getType().name());
        executor.submit(new ConnectivityTask(event));
    }

    /**
     * Posted to subscribers with 0 or -1, the only values the tasks below use.
     */
    public static class NetworkStatus {
        private int status;

        public NetworkStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    private static class ConnectivityTask implements Runnable {
        FlyConnectivityEvent event;

        ConnectivityTask(FlyConnectivityEvent event) {
            this.event = Preconditions.requireNonNull(event);
        }

        @Override
        public void run() {
            FlyConnectivityEvent.Type eventType = event.getType();
            // FLY_WIFI_AVAILABLE_STATUS takes the same path as INTERNET_UNAVAILABLE_STATUS; any
            // other type posts nothing.
            switch (eventType) {
                case INTERNET_AVAILABLE_STATUS:
                    handleInternetAvailable();
                    break;
                case FLY_WIFI_AVAILABLE_STATUS:
                    handleInternetUnavailable();
                    break;
                case INTERNET_UNAVAILABLE_STATUS:
                    handleInternetUnavailable();
                    break;
            }
        }

        private void handleInternetAvailable() {
            Log.d(tag, "processInternetAvailableEvent()");
            // Before Lollipop the event type alone decides, giving 0. From Lollipop on, both
            // handlers decide by the active network: null gives -1 and anything else 0. The two
            // handlers therefore differ only below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkStatus newStatus = new NetworkStatus(0);
                postStatus(newStatus);
            } else {
                if (FlyConnectionUtils.getActiveNetwork() == null) {
                    Log.d(tag, "Internet unavailable");
                    NetworkStatus newStatus = new NetworkStatus(-1);
                    postStatus(newStatus);
                } else {
                    Log.d(tag, "Network changed");
                    NetworkStatus newStatus = new NetworkStatus(0);
                    postStatus(newStatus);
                }
            }
        }

        private void handleInternetUnavailable() {
            Log.d(tag, "processInternetUnavailableEvent()");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkStatus newStatus = new NetworkStatus(-1);
                postStatus(newStatus);
            } else {
                if (FlyConnectionUtils.getActiveNetwork() == null) {
                    Log.d(tag, "Internet unavailable");
                    NetworkStatus newStatus = new NetworkStatus(-1);
                    postStatus(newStatus);
                } else {
                    Log.d(tag, "Network changed");
                    NetworkStatus newStatus = new NetworkStatus(0);
                    postStatus(newStatus);
                }
            }
        }

        private void postStatus(NetworkStatus newStatus) {
            Preconditions.requireNonNull(newStatus);
            EventBus.getDefault().post(newStatus);
        }
    }
}
