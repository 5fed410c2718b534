/*
 * Contract for media from a network source. The view shows or clears a list, a loading state and a
 * title for the search term. The presenter previews or downloads an item. A listener receives the
 * selected item or an error.
 */
package com.syvolin.fly360.fragments;

import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.utils.CompletionListener;
import com.syvolin.fly360.utils.ResultCallback;

import java.util.List;

public interface NetMediaContract
{
    interface NetMediaView extends ResultCallback<NetMediaPresenter>
    {
        boolean isActive();

        void showMediaList(List<NetMedia> flyMediaList);

        void showLoading(boolean isLoading);

        void clearMedia();

        void showTitle(String term);
    }

    interface NetMediaPresenter extends CompletionListener
    {
        void previewMedia(NetMedia media);

        void downloadMedia(NetMedia media);
    }

    interface NetMediaListener
    {
        void onMediaSelected(NetMedia media);

        void onCategoryError(String error);
    }
}
