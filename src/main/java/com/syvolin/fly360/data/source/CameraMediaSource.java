package com.syvolin.fly360.data.source;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.http.DeviceRequest;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.VideoListRequest;
import com.syvolin.fly360.http.model.MediaListResponse;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local data source that loads media (or videos) from a Fly camera.
 */
public class CameraMediaSource {
    /**
     * Results of one media page request; exactly one of the two methods is called per completed
     * request.
     */
    public interface MediaListCallback {
        void onSuccess(MediaListResponse response);
        void onFailure();
    }

    private static final String tag = CameraMediaSource.class.getSimpleName();
    /**
     * Created lazily on first getInstance call and shared by all callers, so only one list request
     * is tracked app-wide.
     */
    private static CameraMediaSource instance;
    private VideoListRequest request;

    private CameraMediaSource() {
        super();
    }

    public static CameraMediaSource getInstance() {
        if (instance == null) {
            instance = new CameraMediaSource();
        }

        return instance;
    }

    /**
     * Loads media from the camera.
     *
     * @param context caller's context
     * @param device camera that content is read from
     * @param pageNumber page that we're interested in
     * @param callback listens to the result to see whether the operation succeeded or not
     */
    public void loadMediaPage(@NonNull Context context,
                              @NonNull FlyDevice device,
                              int pageNumber,
                              @NonNull final MediaListCallback callback) {

        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(device);
        Preconditions.requireNonNull(callback);

        // pages hold 20 items each
        final int offset = pageNumber * 20;
        final int pageSize = 20;
        fetchMedia(context, device, offset, pageSize, callback);
    }

    /**
     * Only one list request is kept: starting a new page cancels the one in flight, so a fast
     * scroll yields results for the latest page only.
     */
    private void fetchMedia(Context context, FlyDevice device,
                            int offset, int pageSize,
                            final MediaListCallback callback) {

        if (request != null) {
            // A request is already running. As a result, we'll cancel it and start a new one.
            Log.d(tag, "If a previous request is running, we'll cancel it.");
            request.cancel(true);
        }

        Log.d(tag, "Fetching data from the camera ...");
        // The application context is passed so the request does not hold on to the caller's
        // context.
        request = new VideoListRequest(context.getApplicationContext(),
                new VideoListRequest.VideoListCallback() {
                    @Override
                    public void onSuccess(MediaListResponse response) {
                        // Clearing the field before notifying lets the callback start the next
                        // page without cancelling a finished request.
                        request = null;
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure() {
                        request = null;
                        callback.onFailure();
                    }
                });

        HashMap<String, Object> data = new HashMap<>();
        String path;

        // The connection or its IP may be absent; either case falls back to the fixed default
        // below.
        String cameraIP = null;
        if (device.getConnection() != null) {
            cameraIP = device.getConnection().getIpAddress();
        }

        if (cameraIP == null) {
            // fallback to the default IP address
            cameraIP = FlyConnectionUtils.getCameraHost();
        }

        // Cameras with photo support list mixed media under /media; others only expose /video.
        if (device.isFeatureSupported(FlyDevice.FlyFeature.PHOTO_SUPPORT)) {
            path = cameraIP + "/360fly/media/file";
        } else {
            path = cameraIP + "/360fly/video/file";
        }

        data.put("HTTP_REQUEST_PATH_KEY", path);
        data.put("HTTP_REQUEST_TIME_OUT_KEY", 120000);
        data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        data.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());

        // Paging is sent as query parameters: limit is always 20, offset comes from the page
        // number.
        List<FlyParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new FlyParcelableNameValuePair("limit", String.valueOf(pageSize)));
        parameters.add(new FlyParcelableNameValuePair("offset", String.valueOf(offset)));
        data.put("HTTP_REQUEST_PARAMETERS_KEY", parameters);

        HttpManager.execute(device, request, data);
    }

    /**
     * Deletes the files on the camera that are related to the media passed as a parameter
     * (such as its thumbnail).
     *
     * @param context caller's context
     * @param video media whose related files are deleted
     * @param device camera that holds the media
     */
    public void deleteRelatedMedia(@NonNull Context context,
                                   @NonNull FlyMedia video,
                                   @NonNull FlyDevice device) {
        Preconditions.requireNonNull(context);
        Preconditions.requireNonNull(video);
        Preconditions.requireNonNull(device);

        final String videoFileName = video.getFileName();

        String cameraIP = null;
        if (device.getConnection() != null) {
            cameraIP = device.getConnection().getIpAddress();
        }

        if (cameraIP == null) {
            // fallback to the default IP address
            cameraIP = FlyConnectionUtils.getCameraHost();
        }

        HashMap<String, Object> data = new HashMap<>();

        // Non-C models use the /media path and need relation=thumbnail; other models use /video
        // with no parameters.
        if (device.isNonCModel()) {
            final String fullPath = cameraIP + "/360fly/media/related/" + videoFileName;
            data.put("HTTP_REQUEST_PATH_KEY", fullPath);

            List<FlyParcelableNameValuePair> parameters = new ArrayList<>();
            parameters.add(new FlyParcelableNameValuePair("relation", "thumbnail"));
            data.put("HTTP_REQUEST_PARAMETERS_KEY", parameters);
        } else {
            final String fullPath = cameraIP + "/360fly/video/related/" + videoFileName;
            data.put("HTTP_REQUEST_PATH_KEY", fullPath);
        }
        data.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.DELETE);
        data.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());

        HttpManager.execute(device, new DeviceRequest(context.getApplicationContext()), data);
    }
}
