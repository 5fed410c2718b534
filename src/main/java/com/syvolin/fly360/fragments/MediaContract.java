/*
 * Contract for a media browser. The presenter loads pages of media and opens, downloads, deletes
 * or cancels items. It also receives callbacks for finished downloads, thumbnails and connection
 * changes. The view shows lists, titles, details, progress, errors, selection mode and an empty
 * state.
 */
package com.syvolin.fly360.fragments;

import android.content.Context;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.utils.CompletionListener;
import com.syvolin.fly360.utils.ResultCallback;

import java.io.File;
import java.util.List;

public interface MediaContract
{
    /**
     * Download results arrive either as a File on success or as a call with no arguments on
     * failure; a finished download is reported by its media URL.
     */
    interface MediaPresenter extends CompletionListener
    {
        void onPhotoDownloaded(File result);

        void onConnectionStatusChanged();

        boolean isLoading();

        void onDownloadFinished(String mediaUrl);

        void openMedia(FlyMedia media);

        void onPhotoDownloadFailed();

        void downloadMedia(FlyMedia media);

        void loadMedia(int page, boolean refresh);

        void onThumbnailCreated(String folder);

        void deleteMedia(FlyMedia media);

        FlyDevice getDevice();

        void cancelDownload(FlyMedia media);
    }

    interface MediaView extends ResultCallback<MediaPresenter>
    {
        boolean isActive();

        void showMediaList(int type, List<FlyMedia> flyMediaList);

        void showTitle(final String title);

        void setRefreshing(boolean enable);

        void setSelectionMode(boolean enable);

        void showError(String mediaUrl);

        void showMediaDetails(FlyMedia flyMedia);

        void showMediaForDevice(FlyMedia media, FlyDevice device);

        void showSavedFile(File result);

        void showEmptyState();

        Context getViewContext();

        void clearSelection();

        void showProgress();

        void hideProgress();

        void dismissDialog();
    }
}
