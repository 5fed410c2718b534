/*
 * Gives EventBus a prebuilt table of subscriber classes and their handler methods, so registering
 * a listed class can read its methods here instead of scanning the class by reflection. The static
 * block fills one map once, when the class loads, and getSubscriberInfo is its only lookup. Each
 * entry gives a method name, its single event parameter type and main-thread delivery. The
 * parameter type, not the method name, decides which posted events reach a handler.
 */
package com.syvolin.fly360;

import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.activities.FlyCameraSettingsActivity;
import com.syvolin.fly360.activities.FlyFirstRunCameraNamePasswordActivity;
import com.syvolin.fly360.activities.FlyFirstRunCameraPairActivity;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.activities.FlySignUpActivity;
import com.syvolin.fly360.ble.BleCameraConnection;
import com.syvolin.fly360.ble.FlyBleEvent;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.fragments.BleLiveViewFragment;
import com.syvolin.fly360.fragments.FlyCameraHTTPLiveViewFragment;
import com.syvolin.fly360.fragments.FlyCameraMediaListFragment;
import com.syvolin.fly360.fragments.FlyMediaListFragment;
import com.syvolin.fly360.fragments.ProfileFragment;
import com.syvolin.fly360.presenters.CategoryListPresenter;
import com.syvolin.fly360.services.NetworkManagerService;
import com.syvolin.fly360.services.upload.UploadService;
import com.syvolin.fly360.services.upload.events.CancelUploadEvent;
import com.syvolin.fly360.services.upload.events.NoUserEvent;
import com.syvolin.fly360.services.upload.events.UploadCompletedEvent;
import com.syvolin.fly360.services.upload.events.UploadErrorEvent;
import com.syvolin.fly360.services.upload.events.UploadFailedEvent;
import com.syvolin.fly360.services.upload.events.UploadProgressEvent;
import com.syvolin.fly360.services.upload.events.UploadQueuedEvent;
import com.syvolin.fly360.services.upload.events.UploadStartedEvent;
import com.syvolin.fly360.services.upload.events.UploadStateEvent;
import com.syvolin.fly360.views.UploadProgressBar;
import com.syvolin.fly360.wifi.BleWifiConfigManager;
import com.syvolin.library360.utils.FlyConnectivityEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * EventBus subscriber index mapping each subscriber class to its subscriber methods.
 */
public class FlyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class. A nested listener such as
     * FlyCameraActivity.BleEventListener is its own key, separate from FlyCameraActivity.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument is SimpleSubscriberInfo's shouldCheckSuperclass flag. Every listed
        // method must be declared in the class with that exact name and parameter type, or
        // EventBus throws when it resolves the entry during registration. This class has two
        // methods named onEvent, told apart only by their FlyDeviceEvent and FlyBleEvent
        // parameters.
        putIndex(new SimpleSubscriberInfo(FlyFirstRunCameraPairActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", FlyBleEvent.class, ThreadMode.MAIN),
        }));

        // FlyBleEvent goes to this nested listener, FlyFirstRunCameraPairActivity, FlyMainActivity
        // and FlyCameraSettingsActivity, whichever of them are registered when it is posted.
        putIndex(new SimpleSubscriberInfo(FlyCameraActivity.BleEventListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyBleEvent.class, ThreadMode.MAIN),
        }));

        // Six handlers, one per upload event type, all on the main thread.
        // onUploadTaskCanceledEvent here takes UploadErrorEvent, the same type as
        // FlyMediaListFragment's handler of that name, so one post reaches both when both are
        // registered.
        putIndex(new SimpleSubscriberInfo(UploadProgressBar.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUploadTaskPendingEvent", UploadQueuedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadTaskStartedEvent", UploadStartedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadTaskCompleteEvent", UploadCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadTaskFailedEvent", UploadFailedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadTaskCanceledEvent", UploadErrorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadProgressEvent", UploadProgressEvent.class, ThreadMode.MAIN),
        }));

        // FlyDeviceEvent, which FlyDeviceManager posts when the home station is found or a camera
        // is dropped, has nine subscriber classes in this table, this fragment among them.
        putIndex(new SimpleSubscriberInfo(FlyCameraHTTPLiveViewFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(FlyMainActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyBleEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(FlyCameraMediaListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
        }));

        // The key is the banner's nested DeviceEventListener, so that object, not the banner
        // itself, is the one registered.
        putIndex(new SimpleSubscriberInfo(CameraStatusBanner.DeviceEventListener.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(FlyCameraSettingsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", FlyBleEvent.class, ThreadMode.MAIN),
        }));

        // FlyConnectivityEvent reaches three classes: this fragment, CategoryListPresenter and
        // NetworkManagerService.
        putIndex(new SimpleSubscriberInfo(ProfileFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUploadTaskCompleteEvent", UploadCompletedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onFlyConnectivityEvent", FlyConnectivityEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CategoryListPresenter.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onFlyConnectivityEvent", FlyConnectivityEvent.class, ThreadMode.MAIN),
        }));

        // The event type is the nested NetworkManagerService.NetworkStatus class.
        putIndex(new SimpleSubscriberInfo(FlySignUpActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onInternetAccessEvent", NetworkManagerService.NetworkStatus.class, ThreadMode.MAIN),
        }));

        // The upload service is itself a subscriber and takes cancel and state events on the main
        // thread.
        putIndex(new SimpleSubscriberInfo(UploadService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onCancelUploadEvent", CancelUploadEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadStateEvent", UploadStateEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NetworkManagerService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onNetworkChangedEvent", FlyConnectivityEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(BleLiveViewFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(FlyCameraActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
        }));

        // Three handlers all named onEvent: two take nested BleCameraConnection event types and
        // one takes FlyDeviceEvent.
        putIndex(new SimpleSubscriberInfo(BleWifiConfigManager.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", BleCameraConnection.StreamDataEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", BleCameraConnection.ControlPointWriteEvent.class, ThreadMode.MAIN),
        }));

        // RefreshContentEvent is nested inside this same fragment class.
        putIndex(new SimpleSubscriberInfo(FlyMediaListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onUserNotSignedInEvent", NoUserEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRefreshContentEvent", FlyMediaListFragment.RefreshContentEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onUploadTaskCanceledEvent", UploadErrorEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(FlyFirstRunCameraNamePasswordActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEvent", FlyDeviceEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * A second put for the same class would replace the earlier entry; each class is listed once
     * above.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * Returns null for any class not in the table. EventBus then finds that class's methods by
     * reflection instead.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
