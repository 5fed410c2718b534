/*
 * Shows a list of NetMedia items, one row each with a thumbnail, title, owner and share button,
 * and reports taps to an ItemListener. The items are kept by reference rather than copied, so a
 * caller that changes its list must notify the adapter. Thumbnails load through a Picasso instance
 * that is rebuilt on Lollipop and later whenever the active network changes.
 */
package com.syvolin.fly360.adapters;

import android.net.Network;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvolin.fly360.R;
import com.syvolin.fly360.ServiceLocator;
import com.syvolin.fly360.data.Asset;
import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FlyMediaListAdapter extends RecyclerView.Adapter<FlyMediaListAdapter.ViewHolder> {

    private ItemListener listener;
    private List<NetMedia> items;
    /**
     * The loader is reused across binds. On Lollipop and later it is tied to the network held in
     * the network field.
     */
    private Picasso picasso;
    private Network network;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        this.bindItemViewHolder(holder, position);
    }

    /**
     * storeItems runs first, so a null list is rejected before the listener is checked.
     */
    public FlyMediaListAdapter(List<NetMedia> netMediaList, ItemListener listener) {
        this.storeItems(netMediaList);
        this.listener = Preconditions.requireNonNull(listener, "itemListener cannot be null!");
    }

    public void setItems(List<NetMedia> netMediaList) {
        this.storeItems(netMediaList);
        this.notifyDataSetChanged();
    }

    private void storeItems(List<NetMedia> netMediaList) {
        this.items = Preconditions.requireNonNull(netMediaList, "mediaList cannot be null!");
    }

    public static interface ItemListener {
        void onItemClick(NetMedia media);

        void onShareClick(NetMedia media);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_fly_explore_category_list_row, parent, false);
        return new ViewHolder(layoutView);
    }

    /**
     * The thumbnail choice starts from the first asset, so media with no thumbnails throws
     * IndexOutOfBoundsException. It then takes the first asset whose format equals the fixed
     * string, if there is one.
     */
    public void bindItemViewHolder(ViewHolder holder, int position) {
        final NetMedia media = this.items.get(position);
        String thumbnailSrc = media.getThumbnails().get(0).getUrl();
        for (Asset thumbnail : media.getThumbnails()) {
            if (thumbnail.getFormat().equals("th600315")) {
                thumbnailSrc = thumbnail.getUrl();
                break;
            }
        }

        if ("base".equalsIgnoreCase("china")) {
            holder.shareView.setVisibility(View.INVISIBLE); //hide the share button for china builds
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network activeNetwork = FlyConnectionUtils.getActiveNetwork(); //always check that network has not changed!
            // Rebuilds Picasso only when no network is cached or the active network differs, for
            // example after a switch from Wi-Fi to mobile data. An equal network reuses the cached
            // loader.
            if (this.network == null || !this.network.equals(activeNetwork)) {
                this.network = activeNetwork;
                picasso = ServiceLocator.createPicasso(holder.itemView.getContext(), network);
            }
        } else {
            // Older versions use Picasso's shared instance, fetched on every bind.
            picasso = Picasso.with(holder.itemView.getContext());
        }

        // fit() resizes the image to the view's measured size, and centerCrop fills that size by
        // cropping the overflow.
        this.picasso.load(thumbnailSrc).fit().centerCrop().into(holder.thumbnailView);
        holder.titleView.setText(media.getTitle());
        holder.ownerView.setText(media.getOwner().getName());
        // Listeners are set on every bind, so a recycled row reports its current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onItemClick(media);
            }
        });
        holder.shareView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onShareClick(media);
            }
        });
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Holds a row's four views, which ButterKnife binds in the constructor.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.on_my_phone_video_thumbnail)
        ImageView thumbnailView;
        @BindView(R.id.on_my_phone_video_title)
        TextView titleView;
        @BindView(R.id.on_my_phone_video_owner)
        TextView ownerView;
        @BindView(R.id.shareView)
        ImageView shareView;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
