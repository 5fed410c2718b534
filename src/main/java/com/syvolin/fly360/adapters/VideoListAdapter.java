/*
 * Binds a list of UserMedia to rows that each show a title, a duration, a thumbnail and a share
 * button. The adapter keeps its own copy of the items, filled by the constructor and replaced by
 * setItems, and uses one ImageLoader2 for every thumbnail. getView rebinds each row on every call,
 * recycled rows included, and wires the share button to the ShareListener given at construction.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.data.UserMedia;
import com.syvolin.fly360.image.ImageLoader2;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's uploaded videos on the profile page: thumbnail, title and duration, and a share
 * button that hands the video to the ShareListener.
 */
public class VideoListAdapter extends BaseAdapter {

    /**
     * Told which video the user wants to share.
     */
    public interface ShareListener {
        void onShare(UserMedia userMedia);
    }

    private final Context context;
    private final List<UserMedia> items = new ArrayList<>();
    private final ShareListener shareListener;
    private final ImageLoader2 thumbnailLoader = new ImageLoader2();

    public VideoListAdapter(Context context, List<UserMedia> items, ShareListener shareListener) {
        this.context = context;
        // The list is copied, not kept, so changes to the caller's list do not reach the rows
        // until setItems is called.
        this.items.addAll(items);
        this.shareListener = shareListener;
    }

    /**
     * Replaces the listed videos.
     */
    public void setItems(List<UserMedia> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public UserMedia getMedia(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the title, duration, thumbnail and click listener
        // below are each set again, so nothing depends on what the row showed before.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.fragment_fly_profile_video_list_row, parent, false);
        // Final so the click listener created below captures this row's item; each call sets a new
        // listener, which replaces the one from the row's previous item.
        final UserMedia media = items.get(position);

        ((TextView) row.findViewById(R.id.profile_video_title)).setText(media.getTitle());
        ((TextView) row.findViewById(R.id.profile_video_duration)).setText(media.getDuration());

        ImageView thumbnailView = (ImageView) row.findViewById(R.id.profile_video_thumbnail);
        // Only the first thumbnail URL is loaded. A null or empty list falls back to the bundled
        // placeholder drawable, which also replaces any image a recycled row still showed.
        if (media.getThumbnails() != null && !media.getThumbnails().isEmpty()) {
            thumbnailLoader.load(context, media.getThumbnails().get(0).getUrl(), thumbnailView, null);
        } else {
            thumbnailView.setImageResource(R.drawable.fly_icon_sample_video_thumbnail);
        }

        row.findViewById(R.id.profile_video_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareListener.onShare(media);
            }
        });
        return row;
    }
}
