/*
 * Shows the media stored on a connected camera page by page and starts downloads, deletions and
 * photo saves for single items. loadMedia asks the CameraMediaSource for a page; each successful
 * page gives the view its items and, through loadMoreIfNeeded, requests the next page until the
 * item count in the response is covered, so pages arrive one after another rather than together.
 * Downloads run in Android services started with intents, and results come back through
 * onPhotoDownloaded, onPhotoDownloadFailed, onDownloadFinished and onThumbnailCreated. The loading
 * flag backs isLoading, and downloading tracks a running photo save.
 */
package com.syvolin.fly360.presenters;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.data.source.CameraMediaSource;
import com.syvolin.fly360.fragments.MediaContract;
import com.syvolin.fly360.http.model.MediaListResponse;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.services.FlyDownloadPhotoService;
import com.syvolin.fly360.services.download.DownloadRequest;
import com.syvolin.fly360.services.download.DownloadService;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.util.List;

public class MediaListPresenter implements MediaContract.MediaPresenter {

    private static final String TAG = MediaListPresenter.class.getSimpleName();

    private final CameraMediaSource repository;
    private final MediaContract.MediaView view;
    private FlyDevice device;

    /**
     * firstLoad lets only the first onFinished load page 0. loading is what isLoading
     * reports.
     */
    private boolean firstLoad = true;
    private boolean loading = false;
    private boolean downloading = false;

    public MediaListPresenter(CameraMediaSource repository, MediaContract.MediaView view, FlyDevice device) {
        this.repository = Preconditions.requireNonNull(repository);
        this.view = Preconditions.requireNonNull(view);
        this.device = Preconditions.requireNonNull(device);

        this.view.onResult(this);
    }

    @Override
    public void onFinished() {
        Log.d(TAG, String.format("Start { firstLoad = %s }", String.valueOf(firstLoad)));

        // Later calls only clear the flag, so restarting the fragment does not onConnectionStatusChanged the list.
        if (firstLoad) {
            // Avoid load twice when Fragment start.
            loadMedia(0, true);
        }

        firstLoad = false;
    }

    @Override
    public void loadMedia(int page, final boolean refresh) {

        Log.d(TAG, "Loading page = " + page);
        // Only the user-visible refresh shows the spinner; follow-up pages are requested with
        // refresh false.
        if (refresh) {
            view.setRefreshing(true);
        }

        // Set before the request; it is cleared on failure or when loadMoreIfNeeded finds the last
        // page reached.
        loading = true;

        repository.loadMediaPage(view.getViewContext(), device, page, new CameraMediaSource.MediaListCallback() {
            @Override
            public void onSuccess(MediaListResponse response) {
                // If the view is gone the page is discarded and no further page is requested.
                if (!view.isActive()) {
                    return;
                }
                if (refresh) {
                    view.setRefreshing(false);
                }

                processLoadedData(page, response.getMedia());
                // The response's page index is used as the total item count for the paging check.
                loadMoreIfNeeded(page, response.getPageIndex());
            }

            @Override
            public void onFailure() {
                loading = false;
                if (refresh && view.isActive()) {
                    view.setRefreshing(false);
                }
            }
        });
    }

    private void loadMoreIfNeeded(int page, int totalItemsCount) {
        Log.d(TAG, "onLoadMore() ...");

        // A count of 0 ends paging at once, with loading and selection mode left as they are.
        if (totalItemsCount == 0) {
            return;
        }
        int offset = page + 1;
        // 20 items per page
        int currentOffset = offset * 20;
        Log.d(TAG, String.format("offset = %d, totalItemsCount = %d", currentOffset, totalItemsCount));

        // With 20 items per page and a total of 45: page 0 gives 20 and page 1 gives 40, neither
        // above 45, so pages 1 and 2 are requested; page 2 gives 60, above 45, so paging stops
        // there.
        if (currentOffset > totalItemsCount) {
            loading = false;
            view.setSelectionMode(false);

        } else {

            // The next page goes out without the refresh spinner, and selection mode stays on
            // while more pages follow.
            loadMedia(offset, false);
            view.setSelectionMode(true);
        }
    }

    private void processLoadedData(int page, List<FlyMedia> flyMediaList) {
        Log.d(TAG, "processLoadedData(), page = " + page);

        if (flyMediaList.isEmpty()) {
            processEmptyData(page);
        } else {
            view.showMediaList(page, flyMediaList);

            // For non-C models the progress indicator stays up after the items are shown;
            // otherwise the dialog is dismissed.
            if (!device.isNonCModel()) {
                view.dismissDialog();
            } else {
                view.showProgress();
            }
        }
    }

    /**
     * An empty page after the first, such as the page past an exact multiple of 20, is ignored so
     * the items already shown stay.
     */
    private void processEmptyData(int page) {
        Log.d(TAG, "processEmptyData(), page = " + page);

        // If there is nothing to display and this was the first call, still display empty page.
        if (page == 0) {
            view.dismissDialog();
            view.showEmptyState();
        }
    }

    @Override
    public void deleteMedia(FlyMedia flyMedia) {
        Preconditions.requireNonNull(flyMedia, "flyMedia cannot be null!");

        if (device != null) {

            repository.deleteRelatedMedia(view.getViewContext(), flyMedia, device);
            // The thumbnail name is built from the file path, so a path "abc" removes
            // "Unwarped_Thumbnail_abc.png" under the device's MAC address.
            ThumbnailManager.deleteThumbnailFiles(view.getViewContext(), device.getMacAddress(), "Unwarped_Thumbnail_" + flyMedia.getFilePath() + ".png");

            view.showMediaDetails(flyMedia);
        }
    }

    @Override
    public void openMedia(FlyMedia flyMedia) {
        Preconditions.requireNonNull(flyMedia, "flyMedia cannot be null!");

        // Check for video
        String createdAt = flyMedia.getCreatedAt();
        // The mp4 check runs on the createdAt value, which also serves as the URL path below.
        if (LibraryCommonUtils.hasExtension(createdAt, "mp4")) {
            // A video with a duration of 0 or less is not opened at all.
            if (flyMedia.getDuration() > 0) {
                view.showMediaForDevice(flyMedia, device);
            }
        } else {
            // Save photo to device
            String ipAddress = null;
            // The host falls back to the camera host from FlyConnectionUtils when the device has
            // no connection or its connection reports no IP address.
            if (device.getConnection() != null) {
                ipAddress = device.getConnection().getIpAddress();
            }
            if (ipAddress == null) {
                ipAddress = FlyConnectionUtils.getCameraHost();
            }
            // createdAt is appended straight after the host, so the URL is only well formed when
            // createdAt starts with "/".
            String url = FlyConnectionUtils.cameraUrl(String.format("http://%s%s", ipAddress, flyMedia.getCreatedAt()));
            Intent intent = new Intent(view.getViewContext(), FlyDownloadPhotoService.class);
            // The file path serves as the media id, the same extra key that cancelDownload sends.
            intent.putExtra("extra_media_id", flyMedia.getFilePath());
            intent.putExtra("extra_media_url", url);
            view.getViewContext().startService(intent);
            // Cleared again by onPhotoDownloaded and onPhotoDownloadFailed.
            downloading = true;
        }
    }

    @Override
    public void downloadMedia(FlyMedia flyMedia) {
        Preconditions.requireNonNull(flyMedia, "flyMedia cannot be null!");

        // Download
        String ipAddress = null;
        if (device.getConnection() != null) {
            ipAddress = device.getConnection().getIpAddress();
        }
        if (ipAddress == null) {
            ipAddress = FlyConnectionUtils.getCameraHost();
        }
        String source = FlyConnectionUtils.cameraUrl(String.format("http://%s%s", ipAddress, flyMedia.getCreatedAt()));
        String fileName = flyMedia.getFileName();
        // For "DCIM/VID_0001.MP4" the slash becomes an underscore, giving "DCIM_VID_0001.MP4", and
        // the regex drops the extension that follows a word character, leaving "DCIM_VID_0001"
        // before the suffix below is added.
        String mediaName = fileName.replace("/", "_").replaceAll("(\\w)(\\.\\w+)", "$1");

        if (flyMedia.getMediaType() == FlyMedia.Type.Video) {
            // The suffix comes from the media type, not from the original extension: a video
            // always ends in ".mp4" and anything else in ".jpg".
            mediaName += ".mp4";
        } else {
            mediaName += ".jpg";
        }

        DownloadRequest downloadRequest = new DownloadRequest(flyMedia.getFilePath(), source, mediaName);

        Intent intent = new Intent(view.getViewContext(), DownloadService.class);
        intent.putExtra("extra_download_request", downloadRequest);
        view.getViewContext().startService(intent);
    }

    @Override
    public void onDownloadFinished(String sourceFilePath) {
        Preconditions.requireNonNull(sourceFilePath, "flyMediaId cannot be null!");

        if (view.isActive()) {
            // The finished source path is handed to the view's showError.
            view.showError(sourceFilePath);
        }
    }

    @Override
    public void onThumbnailCreated(String createdAt) {
        Preconditions.requireNonNull(createdAt, "flyMediaId cannot be null!");

        if (view.isActive()) {
            view.showTitle(createdAt);
        }
    }

    @Override
    public void cancelDownload(FlyMedia flyMedia) {
        Preconditions.requireNonNull(flyMedia);

        // Cancel download.
        Intent intent = new Intent("com.syvolin.action.CANCEL_DOWNLOAD");
        intent.putExtra("extra_media_id", (flyMedia).getFilePath());
        // Sent through LocalBroadcastManager, so only receivers registered in this app process see
        // it.
        LocalBroadcastManager.getInstance(view.getViewContext()).sendBroadcast(intent);
    }

    @Override
    public void onConnectionStatusChanged() {
        // Status code 4 only hides the progress; any other status reloads the list from page 0
        // with the spinner.
        if (device.getStatusCode() == 4) {
            view.hideProgress();
        } else {
            loadMedia(0, true);
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onPhotoDownloaded(File file) {
        Preconditions.requireNonNull(file, "photo cannot be null!");

        downloading = false;

        if (view.isActive()) {
            view.showSavedFile(file);
        }
    }

    @Override
    public void onPhotoDownloadFailed() {
        downloading = false;

        if (view.isActive()) {
            view.clearSelection();
        }
    }

    @Override
    public FlyDevice getDevice() {
        return device;
    }
}
