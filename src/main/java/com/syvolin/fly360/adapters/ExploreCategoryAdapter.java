/*
 * Builds list rows for explore media items. Each row shows the title, the owner handle and a
 * thumbnail, and has a share button that opens FlyShareActivity with the video's details. Row
 * views are cached in a ViewHolder stored as the view's tag, so recycled rows skip the view
 * lookups. Thumbnails are fetched through ImageLoader2 alongside a per-row progress spinner.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyShareActivity;
import com.syvolin.fly360.image.ImageLoader;
import com.syvolin.fly360.image.ImageLoader2;
import com.syvolin.fly360.media.MediaItem;
import com.syvolin.fly360.media.Thumbnail;
import com.syvolin.fly360.utils.ThumbnailFormatComparator;
import com.syvolin.fly360.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExploreCategoryAdapter extends BaseAdapter {

    private Context context = null;
    private ArrayList<MediaItem> mediaItems = null;
    /**
     * Static and shared by all instances; each constructor reassigns it.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader = null;
    private final ImageLoader2 thumbnailLoader = new ImageLoader2();

    public ExploreCategoryAdapter(Context context, ArrayList<MediaItem> mItems) {
        this.context = context;
        this.mediaItems = mItems;
        this.inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(this.context);
    }

    @Override
    public int getCount() {
        // A null item list counts as empty and gives zero rows.
        return this.mediaItems == null ? 0 : this.mediaItems.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /* this is used to create the single list item */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // Only a freshly inflated row runs the findViewById calls; a recycled row reads the holder
        // back from its tag.
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.activity_fly_explorecategory_list_row, null);
            holder = new ViewHolder();
            holder.rootView = (RelativeLayout) rowView.findViewById(R.id.root_view);
            holder.thumbnailView = (ImageView) rowView.findViewById(R.id.explore_video_thumbnail);

            holder.usernameView = (TextView) rowView.findViewById(R.id.explore_fly_video_username);
            holder.shareButton = (ImageView) rowView.findViewById(R.id.shareView);

            holder.titleView = (TextView) rowView.findViewById(R.id.explore_video_title);
            holder.spinner = (ProgressBar) rowView.findViewById(R.id.thumbnail_progress_spinner);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        ViewUtils.applyTypeface(holder.rootView, FlyApplication.getTypeface(context));
        MediaItem mi = mediaItems.get(position);

        if ("base".equalsIgnoreCase("china")) {

            holder.shareButton.setVisibility(View.INVISIBLE);
        }

        final String title = mi.getTitle();
        holder.titleView.setText(title);

        final String owner = mi.getOwner().getHandle();
        holder.usernameView.setText(owner);

        final String videoId = mi.getUuid();
        List<Thumbnail> thumbnails = mi.getThumbnails();
        // Sorts the item's own thumbnail list in place with the format comparator and takes the
        // first entry, so each item must have at least one thumbnail or get(0) throws
        // IndexOutOfBoundsException.
        Collections.sort(thumbnails, new ThumbnailFormatComparator());
        Thumbnail thumbnail = thumbnails.get(0);
        final String thumbnailUrl = thumbnail.getUrl();
        final String itemTitle = mi.getTitle();
        final String description = mi.getDescription();
        // The listener is replaced on every bind so it captures this row's values and not those of
        // the item the recycled row showed earlier.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FlyShareActivity.class);
                // The four extras carry the video link, the thumbnail URL, the title and the
                // description under fixed string keys.
                intent.putExtra("video_url", "https://media-host.example/videos/" + videoId);
                intent.putExtra("thumnail_url", thumbnailUrl);
                intent.putExtra("video_title", itemTitle);
                intent.putExtra("video_desc", description);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context passed in
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // The spinner is made visible before each load and handed to the loader together with the
        // target view, so every new load starts with the spinner showing.
        holder.spinner.setVisibility(View.VISIBLE);
        thumbnailLoader.load(context, thumbnailUrl, holder.thumbnailView, holder.spinner);

        return rowView;
    }

    /**
     * Holds the looked-up child views of one row and is stored as that row's tag.
     */
    private static class ViewHolder {
        public RelativeLayout rootView;
        public TextView usernameView;
        public TextView titleView;
        public ImageView thumbnailView;
        public ProgressBar spinner;
        public ImageView shareButton;
    }
}
