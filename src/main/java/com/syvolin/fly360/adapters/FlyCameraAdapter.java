/*
 * Feeds a RecyclerView with one row per media item of a connected camera, showing the title, the
 * video duration, a thumbnail and a download toggle. setMedia must run before the list is shown or
 * added to, because it creates allMedia and visibleMedia. applyFilter copies items from allMedia
 * into visibleMedia according to filterType, and every position the RecyclerView uses indexes
 * visibleMedia. Download state is only read, never written, from two SharedPreferences files keyed
 * by media file path, while start and cancel are handed to the DownloadListener. Missing
 * thumbnails are requested and cancelled through local broadcasts as rows bind, attach and detach.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.R;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.utils.FormatUtils;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.views.FlyDownloadProgressBar;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FlyCameraAdapter extends RecyclerView.Adapter<FlyCameraAdapter.ViewHolder> {
    public static String TAG = FlyCameraAdapter.class.getSimpleName();

    // 0 = all media, 1 = photos only, 2 = videos only
    private int filterType;

    private Context context;
    /**
     * This is the thumbnail directory for the camera. When it is null, every thumbnail step is
     * skipped and the thumbnail views are left untouched.
     */
    private String thumbnailDir;
    private DownloadListener listener;
    /**
     * Holds the full unfiltered list as a LinkedList copy, so later changes to the caller's list
     * do not reach it. It stays null until setMedia runs.
     */
    private List<FlyMedia> allMedia;
    /**
     * Holds the filtered subset in display order, and its indices are the adapter positions.
     */
    private List<FlyMedia> visibleMedia;
    /**
     * If this file holds a file path as a key, a download for that media is running or queued.
     */
    private SharedPreferences busyFilesPrefs;
    /**
     * If this file holds a file path as a key, that media is already on the phone.
     */
    private SharedPreferences downloadFilesPrefs;

    /**
     * Receives the user's taps on the download control. The adapter updates the row itself right
     * after calling either method.
     */
    public interface DownloadListener {
        void startDownload(FlyMedia mediaSource);
        void cancelDownload(FlyMedia mediaSource);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        this.bindItemViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        this.requestThumbnail(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        this.cancelThumbnailRequest(holder);
    }

    /**
     * The filter starts at all media. Each argument passes through Preconditions.requireNonNull,
     * and the camera selects the thumbnail directory. Both preference files are opened in private
     * mode under fixed names. This adapter only reads them, so whatever records downloads must use
     * the same names.
     */
    public FlyCameraAdapter(Context context, FlyDevice camera, DownloadListener listener) {
        this.filterType = 0;
        this.context = Preconditions.requireNonNull(context);
        this.listener = Preconditions.requireNonNull(listener);
        this.thumbnailDir = ThumbnailManager.getDeviceThumbnailDir(context, Preconditions.requireNonNull(camera));
        this.busyFilesPrefs = this.context.getSharedPreferences("busyFilesPrefs", Context.MODE_PRIVATE);
        this.downloadFilesPrefs = this.context.getSharedPreferences("downloadFilesPrefs", Context.MODE_PRIVATE);
    }

    public int getFilterType() {
        return this.filterType;
    }

    /**
     * Inflates a row without attaching it to parent, because the RecyclerView attaches it. A
     * throwaway ViewHolder is built only to reach mRootView for ViewUtils.applyTypeface with the
     * app typeface. The holder that is returned binds the same inflated view again.
     */
    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(this.context).inflate(R.layout.fragment_fly_on_my_camera_list_row, parent, false);
        ViewUtils.applyTypeface(new ViewHolder(layoutView).mRootView, FlyApplication.getTypeface(parent.getContext().getApplicationContext()));
        return new ViewHolder(layoutView);
    }

    /**
     * Fills a possibly recycled row for the item at this position. The duration and the download
     * icon are set on every branch, so state from an item shown earlier does not carry over. The
     * listeners are replaced so that taps refer to this item.
     */
    public void bindItemViewHolder(final ViewHolder holder, int position) {
        final FlyMedia media = visibleMedia.get(position);
        holder.title.setText(LibraryCommonUtils.removeExtension(media.getFileName()));
        if (FlyMedia.Type.Video.equals(media.getMediaType())) {
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(FormatUtils.formatDuration(media.getDuration()));
        } else {
            // The value 4 is View.INVISIBLE, so the hidden duration keeps its layout space, unlike
            // GONE.
            holder.duration.setVisibility(4);
        }

        // A tap toggles the download. A busy path is cancelled, and a path that is neither busy
        // nor downloaded starts downloading. A downloaded path that is not busy does nothing. The
        // row switches look at once, before any preference changes.
        holder.downloadControlsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(busyFilesPrefs.contains(media.getFilePath())) { //means download is either ongoing or already enqueued. So we should allow user to cancel it.
                    listener.cancelDownload(media);
                    holder.downloadProgress.setMediaId(null);
                    holder.showIdle();

                } else if (!downloadFilesPrefs.contains(media.getFilePath())) { //if media is already downloaded in the phone, we won't allow user to download it again. Else, He should be able to download it.
                    listener.startDownload(media);
                    holder.downloadProgress.setMediaId(media.getFilePath());
                    holder.showDownloading();
                }
            }
        });

        // The progress bar is tied to this row's path before the state checks run.
        holder.downloadProgress.setMediaId(media.getFilePath());
        // The downloaded state takes priority over the busy state, so a path found in both files
        // shows as idle.
        if(downloadFilesPrefs.contains(media.getFilePath())) {
            holder.showIdle();
            // This must follow showIdle, which resets alpha to 255. An alpha of 64 out of 255 dims
            // the icon to mark the file as already downloaded.
            holder.downloadView.setImageAlpha(64);
        } else if(busyFilesPrefs.contains(media.getFilePath())) { //means download is either ongoing or already enqueued. So we should disallow user to download it (but allow cancellation).
            holder.showDownloading();
        } else {
            holder.showIdle();
            holder.downloadView.setImageAlpha(255);
        }

        if (this.thumbnailDir != null) {
            String mediaId = media.getFilePath();
            // The thumbnail name is built from the file path. For example, dir "/t" and path
            // "a.mp4" give "/t/Unwarped_Thumbnail_a.mp4.png". requestThumbnail and
            // cancelThumbnailRequest build the same name, so all three must stay in step.
            String thumbFilePath = this.thumbnailDir + File.separator + "Unwarped_Thumbnail_" + mediaId + ".png";
            File thumbFile = new File(thumbFilePath);
            if (thumbFile.exists() && thumbFile.isFile()) {
                holder.thumb_progress.setVisibility(View.GONE);
                holder.thumbImage.setVisibility(View.VISIBLE);
                // Picasso loads the file asynchronously. For a recycled ImageView, it replaces any
                // earlier request that targeted the view.
                Picasso.with(this.context).load(thumbFile).into(holder.thumbImage);
            } else {
                // Hides the stale image and shows the spinner. This adapter shows the image on a
                // later bind, once the file exists.
                holder.thumbImage.setVisibility(4);
                holder.thumb_progress.setVisibility(View.VISIBLE);
                // Asks the receiver registered for this action, through the in-process
                // LocalBroadcastManager, to create the thumbnail. The FlyMedia travels as an
                // extra, so it must be Parcelable or Serializable.
                Intent intent = new Intent("com.syvolin.action.THUMB_CREATE");
                intent.putExtra("extra_thumb_source", media);
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            }
        }
        // An empty listener still makes the overlay clickable, so taps on it are consumed and do
        // nothing.
        holder.overlayView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * The item id is just the position, so it changes whenever items shift.
     */
    public long getItemId(int position) {
        return (long)position;
    }

    /**
     * visibleMedia is null until setMedia runs, so media must be set before the RecyclerView
     * queries the adapter.
     */
    public int getItemCount() {
        return this.visibleMedia.size();
    }

    /**
     * This is the body of the attach hook, and it calls the base implementation itself. A position
     * of -1 (RecyclerView.NO_POSITION) means the holder has no current item, so nothing is done.
     * Otherwise it re-applies the busy look and re-requests a missing thumbnail. As a result, a
     * row whose thumbnail is missing may send the create broadcast both here and in
     * bindItemViewHolder.
     */
    public void requestThumbnail(ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        if (viewHolder.getAdapterPosition() == -1) return;
        FlyMedia media = visibleMedia.get(viewHolder.getAdapterPosition());

        // Only the busy look is applied here, and idle rows keep the look set at bind.
        if(busyFilesPrefs.contains(media.getFilePath())) {
            viewHolder.showDownloading();
        }

        if (this.thumbnailDir != null) {
            String mediaId = media.getFilePath();
            String thumbFilePath = this.thumbnailDir + File.separator + "Unwarped_Thumbnail_" + mediaId + ".png";
            File thumbFile = new File(thumbFilePath);
            if (!thumbFile.exists()) {
                Intent intent = new Intent("com.syvolin.action.THUMB_CREATE");
                intent.putExtra("extra_thumb_source", media);
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            }

        }
    }

    /**
     * This is the body of the detach hook. It uses the same NO_POSITION guard and thumbnail name
     * as requestThumbnail, and it sends THUMB_CANCEL with the FlyMedia for its pending request.
     */
    public void cancelThumbnailRequest(ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);

        if (viewHolder.getAdapterPosition() != -1) {
            FlyMedia media = visibleMedia.get(viewHolder.getAdapterPosition());
            if (this.thumbnailDir != null) {
                String mediaId = media.getFilePath();
                String thumbFilePath = this.thumbnailDir + File.separator + "Unwarped_Thumbnail_" + mediaId + ".png";
                File thumbFile = new File(thumbFilePath);
                if (!thumbFile.exists()) {
                    //no point cancelling a thmbnail request if we already have this media's thumbnail.
                    Intent intent = new Intent("com.syvolin.action.THUMB_CANCEL");
                    intent.putExtra("extra_thumb_source", media);
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                }

            }
        }

    }
    /**
     *  Get a specific FlyMedia object from the visible media list knowing the list index
     * @param listItemPosition The index of a FlyMedia in the visible media list
     * @return the wanted FlyMedia object
     */
    public FlyMedia getMedia(int listItemPosition){
        return visibleMedia.get(listItemPosition);
    }

    /**
     * Replaces everything: it copies the list, rebuilds visibleMedia under the current filter and
     * redraws. It must run before addMedia, which appends to allMedia.
     */
    public void setMedia(List<FlyMedia> mediaList) {

        Preconditions.requireNonNull(mediaList);
        this.allMedia = new LinkedList(mediaList);
        this.visibleMedia = new ArrayList();
        applyFilter(this.allMedia);
        this.notifyDataSetChanged();
    }

    /**
     * Appends to both lists, but filters only the new items, since visibleMedia already holds the
     * filtered old ones. For example, with filter 1 and visible [photo A], adding [video B, photo
     * C] gives visible [A, C].
     */
    public void addMedia(List<FlyMedia> mediaList) {
        Preconditions.requireNonNull(mediaList);
        this.allMedia.addAll(mediaList);
        applyFilter(mediaList);
        this.notifyDataSetChanged();
    }

    /**
     * There is no range check, so any value other than 0, 1 or 2 leaves visibleMedia empty.
     */
    public void setFilterType(int filterType) {
        this.filterType = filterType;
        this.visibleMedia = new ArrayList();
        applyFilter(this.allMedia);
        this.notifyDataSetChanged();
    }

    /**
     * Appends the matching items of rawList to visibleMedia in order without clearing it. Callers
     * therefore either reset visibleMedia first or pass only new items.
     */
    private void applyFilter(List<FlyMedia> rawList) {
        Iterator iterator = rawList.iterator();

        while(iterator.hasNext()) {
            FlyMedia media = (FlyMedia)iterator.next();
            switch(this.filterType) {
                case 0: {
                    this.visibleMedia.add(media);
                    break;
                }
                case 1: {
                    if (media.getMediaType() == FlyMedia.Type.Photo) {
                        this.visibleMedia.add(media);
                    }
                    break;
                }
                // This is the last case, so falling out of it needs no break.
                case 2: {
                    if (media.getMediaType() == FlyMedia.Type.Video) {
                        this.visibleMedia.add(media);
                    }
                }
            }
        }

    }

    /**
     *  Look for the index of a given FlyMedia in the visible media list
     * @param fileName the file path of the FlyMedia we want to find
     * @return its index in the visible media list
     */
    public int indexOfMedia(String fileName){
        Preconditions.requireNonNull(fileName);
        // Scans linearly and returns the first item that matches by file path.
        for (int i = 0; i < visibleMedia.size(); i++){
            if (fileName.equals(visibleMedia.get(i).getFilePath())){
                return i;
            }
        }
        //Means not found
        return -1;
    }

    /**
     * Removes the first visible item with the same file path, matching by path rather than by
     * identity. allMedia keeps the item, so a later setFilterType shows it again. No notify call
     * is made here, which leaves that to the caller.
     */
    public void removeMedia(FlyMedia flyMedia) {
        Preconditions.requireNonNull(flyMedia, "flyMedia cannot be null!");
        for (int i = 0; i < visibleMedia.size(); i++){
            if (visibleMedia.get(i).getFilePath().equals(flyMedia.getFilePath())){
                visibleMedia.remove(i);
                break;
            }
        }
    }

    /**
     * Holds a row's views, which ButterKnife binds from the annotated ids during construction.
     * showDownloading and showIdle switch the download control between its two looks.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.on_my_camera_thumbnail)
        ImageView thumbImage;
        @BindView(R.id.on_my_camera_video_title)
        TextView title;
        @BindView(R.id.downloadView)
        ImageView downloadView;
        @BindView(R.id.on_my_camera_video_duration)
        TextView duration;
        @BindView(R.id.thumbnail_progress_spinner)
        ProgressBar thumb_progress;
        @BindView(R.id.downloadProgress)
        FlyDownloadProgressBar downloadProgress;
        @BindView(R.id.downloadSpinner)
        View downloadSpinner;
        @BindView(R.id.download_controls)
        ViewGroup downloadControlsLayout;
        @BindView(R.id.on_my_camera_overlay)
        View overlayView;
        @BindView(R.id.root_view)
        RelativeLayout mRootView;
        @BindView(R.id.on_my_camera_edit_check)
        CheckBox mOnMyCameraEditCheck;
        @BindView(R.id.on_my_camera_linear_layout)
        LinearLayout mOnMyCameraLinearLayout;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        /**
         * The cancel icon at alpha 64 out of 255, together with a visible rotating spinner, marks
         * that a tap will cancel.
         */
        void showDownloading(){
            downloadView.setImageResource(R.drawable.fly_icon_cancel_download);
            downloadView.setImageAlpha(64);

            Animation anim = AnimationUtils.loadAnimation(itemView.getContext(),R.anim.fly_rotate);
            downloadSpinner.startAnimation(anim);
            downloadSpinner.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the download icon at full alpha, with the spinner stopped and removed from the
         * layout. Callers that need a dimmed icon must set the alpha after this call.
         */
        void showIdle(){
            downloadView.setImageResource(R.drawable.fly_icon_download);

            if (downloadSpinner != null){
                downloadSpinner.clearAnimation();
                downloadSpinner.setVisibility(View.GONE);
            }
            downloadView.setImageAlpha(255);
        }
    }
}
