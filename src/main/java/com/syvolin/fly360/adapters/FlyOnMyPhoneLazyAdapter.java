/*
 * Shows local media files as list rows, one per filename, each with a thumbnail, a title, an
 * optional duration and a share control. Each row's upload state comes from two private
 * SharedPreferences files keyed by filename. Whether the filename is in the pending file, the
 * started file or neither decides the share icon, the rotating spinner and the uploaded badge.
 * Taps on the thumbnail and on the share area go to the OnItemActionListener given at
 * construction. updateFilenames swaps the list and redraws it.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.image.DurationLoader;
import com.syvolin.fly360.image.VideoThumbnailLoader;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.views.UploadProgressBar;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.util.List;

public class FlyOnMyPhoneLazyAdapter extends BaseAdapter {
    private static final String TAG = FlyOnMyPhoneLazyAdapter.class.getSimpleName();

    private Context context;

    private List<String> filenames;

    /**
     * Both loaders are created once and shared by every row.
     */
    private final VideoThumbnailLoader thumbnailLoader;
    private final DurationLoader durationLoader;

    private OnItemActionListener listener;
    /**
     * Only contains() is called on these files: a filename key in either one marks an upload
     * state, whatever value it holds.
     */
    private SharedPreferences pendingUploadsPrefs;
    private SharedPreferences startedUploadsPrefs;

    static class ViewHolder {
        @BindView(R.id.on_my_phone_video_badge)
        ImageView mVideoBadgeView;

        @BindView(R.id.uploadProgress)
        UploadProgressBar mUploadProgress;

        @BindView(R.id.thumb_loading)
        ProgressBar mThumb_progress;

        @BindView(R.id.downloadSpinner)
        View mDownloadSpinner;

        @BindView(R.id.shareView)
        ImageView mShareView;

        @BindView(R.id.on_my_phone_video_thumbnail)
        ImageView mThumbnailImageView;

        @BindView(R.id.share_layout)
        ViewGroup mShareRelativeLayout;

        @BindView(R.id.on_my_phone_video_title)
        TextView mTitleTextView;

        @BindView(R.id.on_my_phone_video_duration)
        TextView mDurationTextView;

        @BindView(R.id.root_view)
        RelativeLayout mRootView;

        public ViewHolder(View rootView) {
            ButterKnife.bind(this, rootView);
        }
    }

    /**
     * Interface definition for callbacks to be invoked when an action is performed on an item such as
     * tapping the item, tapping the share button, or tapping the stop share button.
     */
    public interface OnItemActionListener {
        void onItemClick(final String filename);

        /**
         * Receives the thumbnail view rather than a filename.
         */
        void onItemLongClick(View view);

        void onShareClick(String filename);

        void onStopShareClick(String filename);
    }

    /**
     * Constructor
     *
     * @param context  context
     * @param listener Listener to be notified of item actions. Must be non-null.
     */
    public FlyOnMyPhoneLazyAdapter(Context context, List<String> filenameList, OnItemActionListener listener) {
        // Both arguments go through Preconditions.requireNonNull, and the click handlers below
        // call the listener without null checks.
        this.context = Preconditions.requireNonNull(context);
        this.listener = Preconditions.requireNonNull(listener);
        setFilenames(filenameList);

        thumbnailLoader = new VideoThumbnailLoader();
        thumbnailLoader.setCleanupEnabled(true);
        durationLoader = new DurationLoader();

        // getView reads these files on each bind, so a change to either one shows once the list
        // redraws.
        pendingUploadsPrefs = this.context.getSharedPreferences("pending_uploads_pref",
                Context.MODE_PRIVATE);
        startedUploadsPrefs = this.context.getSharedPreferences("started_uploads_pref",
                Context.MODE_PRIVATE);
    }

    /**
     * Update the list of filenames in this adapter and notify the data change.
     *
     * @param newFilenameList New list of filenames.
     */
    public void updateFilenames(List<String> newFilenameList) {
        setFilenames(newFilenameList);
        notifyDataSetChanged();
    }

    private void setFilenames(List<String> filenameList) {
        // Only null is rejected; an empty list is kept and gives zero rows.
        this.filenames = Preconditions.requireNonNull(filenameList, "filenameList cannot be empty");
    }

    @Override
    public int getCount() {
        return filenames.size();
    }

    public String getFilename(int position) {
        return filenames.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getFilename(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "load: Inside onMyPhoneLazyAdapter getView");
        ViewHolder holder;
        // A recycled row brings its holder in its tag. Otherwise the row is inflated against
        // parent without being attached to it, because the list view adds the row itself.
        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            View rowView = LayoutInflater.from(context).inflate(R.layout.fragment_fly_on_my_phone_list_row, parent,
                    false);
            holder = new ViewHolder(rowView);
            convertView = rowView;
            rowView.setTag(holder);
        }

        ViewUtils.applyTypeface(holder.mRootView, FlyApplication.getTypeface(context.getApplicationContext()));

        final String filename = filenames.get(position);

        holder.mUploadProgress.setVideoUri(filename);

        // The pending check runs first, so a filename present in both files shows the pending
        // state with no spinner.
        if (pendingUploadsPrefs.contains(filename)) {
            holder.mShareView.setImageResource(R.drawable.fly_icon_cancel_download);
            holder.mShareView.setContentDescription(context.getResources().getString(R.string.video_stop_share_desc));

            // clearAnimation stops a rotation left over from a recycled row whose file was in the
            // started state.
            holder.mDownloadSpinner.clearAnimation();
            holder.mDownloadSpinner.setVisibility(View.GONE);
            holder.mVideoBadgeView.setVisibility(View.GONE);
        } else if (startedUploadsPrefs.contains(filename)) {
            holder.mShareView.setImageResource(R.drawable.fly_icon_cancel_download);
            holder.mShareView.setContentDescription(context.getResources().getString(R.string.video_stop_share_desc));

            Animation rotate = AnimationUtils.loadAnimation(context, R.anim.fly_rotate);

            holder.mDownloadSpinner.setVisibility(View.VISIBLE);
            holder.mDownloadSpinner.startAnimation(rotate);
            holder.mVideoBadgeView.setVisibility(View.GONE);
        } else {
            holder.mShareView.setImageResource(R.drawable.fly_icon_share_grey);
            holder.mShareView.setContentDescription(context.getResources().getString(R.string.video_share_desc));

            holder.mDownloadSpinner.clearAnimation();
            holder.mDownloadSpinner.setVisibility(View.GONE);
            // The uploaded badge can appear only when no upload is pending or started.
            holder.mVideoBadgeView.setVisibility(MediaFileManager.isUploaded(context, filename) ? View.VISIBLE : View.GONE);
        }

        holder.mThumb_progress.setVisibility(View.VISIBLE);
        thumbnailLoader.load(context.getApplicationContext(), filename, holder.mThumbnailImageView, holder.mThumb_progress);
        // The listeners are reassigned on every bind so they capture this row's filename, not the
        // one the recycled view showed before.
        holder.mThumbnailImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(filename);
            }
        });

        holder.mThumbnailImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onItemLongClick(view);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });


        // Only names with the mp4 extension get a duration; for other files INVISIBLE rather than
        // GONE keeps the text's space in the row.
        if (LibraryCommonUtils.hasExtension(filename, "mp4")) {
            holder.mDurationTextView.setVisibility(View.VISIBLE);
            durationLoader.loadDuration(filename, holder.mDurationTextView, holder.mShareView);
        } else {
            // not a video file
            holder.mDurationTextView.setVisibility(View.INVISIBLE);
        }


        // title associated with video
        String titleStr = LibraryCommonUtils.removeExtension(filename);
        holder.mTitleTextView.setText(titleStr);

        holder.mShareRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share icon's content description doubles as the state marker. It equals the
                // share text only when the filename is in neither file, so a tap starts a share
                // there and asks to stop one in either upload state. Changing either description
                // string changes which callback fires.
                if (holder.mShareView.getContentDescription().equals(context.getResources().getString(R.string.video_share_desc))) {
                    listener.onShareClick(filename);
                } else {
                    listener.onStopShareClick(filename);
                }
            }
        });

        return convertView;
    }

}
