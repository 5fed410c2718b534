/*
 * Feeds a horizontally scrolling carousel of network media that wraps around. With two or more
 * items it reports Integer.MAX_VALUE rows and maps each position to an item by modulo. Each row
 * shows a title, an owner name and a thumbnail loaded with Picasso. The Picasso instance is tied
 * to the active network and rebuilt in getView when that network changes. updateMedia swaps the
 * list and sets the layout style used for newly inflated rows.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.net.Network;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.data.Asset;
import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExploreCoverFlowAdapter extends BaseAdapter {

    private Context context;
    private List<NetMedia> media;
    private Picasso picasso;
    private Network network;
    LayoutInflater inflater;
    int layoutStyle;
    /**
     * The middle of the virtual range, rounded down to a multiple of the list size so that it maps
     * to item 0 and leaves room to scroll both ways; with 4 items, 1073741823 % 4 = 3 gives
     * 1073741820. It is computed only in the constructor, so updateMedia never changes it.
     */
    public final int startPosition;

    public ExploreCoverFlowAdapter(Context context, List<NetMedia> media) {
        this.context = context;
        this.media = media;
        this.inflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // media must be non-null; the empty case skips the modulo, which would otherwise divide by
        // zero.
        if (this.media.size() != 0)
            startPosition = (Integer.MAX_VALUE / 2) - (Integer.MAX_VALUE / 2) % this.media.size();
        else
            startPosition = (Integer.MAX_VALUE / 2);

        network = FlyConnectionUtils.getActiveNetwork();
        picasso = ServiceLocator.createPicasso(this.context, network);
    }

    /**
     * layoutStyle is read only when a row is inflated, so recycled rows keep the layout they were
     * created with; 0 selects the cover-flow layout and any other value selects the plain
     * horizontal one.
     */
    public void updateMedia(List<NetMedia> media, int layoutStyle) {
        this.media = media;
        notifyDataSetChanged();
        this.layoutStyle = layoutStyle;
    }

    @Override
    public int getCount() {
        // A single item is shown once without wrapping; an empty list gives zero rows, so
        // getView's modulo is never reached with no items.
        return media.size() > 1 ? Integer.MAX_VALUE : media.size();
    }

    @Override
    public Object getItem(int position) {
        return media.get(position % media.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            if (layoutStyle == 0)
                rowView = inflater.inflate(R.layout.fragment_fly_explore_cover_flow_horizontal_row, parent, false);
            else
                rowView = inflater.inflate(R.layout.fragment_fly_explore_horizontal_row, parent, false);
            holder = new ViewHolder();
            holder.rootView = (RelativeLayout) rowView.findViewById(R.id.root_view);
            holder.titleView = (TextView) rowView.findViewById(R.id.explore_list_row_title);
            holder.thumbnailView = (ImageView) rowView.findViewById(R.id.list_image);
            holder.usernameView = (TextView) rowView.findViewById(R.id.explore_list_row_username);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        ViewUtils.applyTypeface(holder.rootView, FlyApplication.getTypeface(context));
        // Reduces the virtual position to a list index; with 4 items, 1073741821 gives 1.
        position = position % media.size();
        NetMedia m = media.get(position);

        final String title = m.getTitle();
        holder.titleView.setText(title);

        final String owner = m.getOwner().getName();
        holder.usernameView.setText(owner);

        List<Asset> thumbnails = m.getThumbnails();
        // Starts from the first thumbnail and switches to the one whose format equals the fixed
        // code if there is one; an empty thumbnail list throws.
        String url = thumbnails.get(0).getUrl();
        for (Asset thumb : thumbnails) {
            if (thumb.getFormat().equals("th300158")) {
                url = thumb.getUrl();
                break;
            }
        }

        // recreate the Picasso instance when the active network changes
        Network nc = FlyConnectionUtils.getActiveNetwork();
        // Shutting down the old instance cancels the loads of the other items, so it is rebuilt only on a change.
        if (network == null ? nc != null : !network.equals(nc)) {
            // When the stored network is null, a rebuild happens only if a network is now active;
            // otherwise equals also treats a network that has become null as a change.
            picasso.shutdown();
            network = nc;
            picasso = ServiceLocator.createPicasso(context, network);
        }

        // fit() waits for the ImageView to be measured and scales the image to its size;
        // centerCrop() fills the view and crops what overflows.
        picasso
                .load(url)
                .fit()
                .centerCrop()
                .into(holder.thumbnailView);
        return holder.rootView;
    }

    class ViewHolder {
        public RelativeLayout rootView;
        TextView usernameView;
        TextView titleView;
        ImageView thumbnailView;
    }
}
