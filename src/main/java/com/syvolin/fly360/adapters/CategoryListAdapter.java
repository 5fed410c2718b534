/*
 * Binds each Category to a row view: a title that reports the category to the listener, and a
 * CoverFlow filled by an ExploreCoverFlowAdapter built fresh for that row. Rows are recycled
 * through convertView, so every bind sets the title, click listeners and flow adapter again. An
 * empty category clears the flow rather than leaving a previous row's videos.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.data.NetMedia;
import com.syvolin.fly360.views.CoverFlow;

import java.util.List;

/**
 * The explore categories, one row each: the category's name, which opens the category, above a
 * horizontal flow of its videos, where a tap plays that video. The first row is a cover flow, the
 * others plain rows.
 */
public class CategoryListAdapter extends BaseAdapter {

    /**
     * Told which category was opened, or which video URL was picked to play.
     */
    public interface CategoryClickListener {
        void onSearch(String keywords);

        void onCategoryClick(Category category);
    }

    private final LayoutInflater inflater;
    private final CategoryClickListener listener;
    private final Context appContext;
    /**
     * Held as given, not copied; getCount and getItem read it at each call.
     */
    private final List<Category> categories;

    public CategoryListAdapter(Context context, CategoryClickListener listener, Context appContext, List<Category> categories) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.appContext = appContext;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // Inflated without attaching; the list adds the row itself.
            rowView = inflater.inflate(R.layout.fragment_fly_explore_list_row, parent, false);
        }
        final Category category = getItem(position);

        TextView titleView = (TextView) rowView.findViewById(R.id.explore_category_title);
        titleView.setText(category.getName());
        // Set again on each bind so a recycled row reports its current category, not the one it
        // showed before.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCategoryClick(category);
            }
        });

        final CoverFlow videosView = (CoverFlow) rowView.findViewById(R.id.explore_category_videos);
        List<NetMedia> videos = category.getVideos();
        if (videos == null || videos.isEmpty()) {
            videosView.setVisibility(View.GONE);
            // Clears the old adapter too, so a recycled row holds no videos from another category.
            videosView.setAdapter(null);
        } else {
            videosView.setVisibility(View.VISIBLE);
            ExploreCoverFlowAdapter videosAdapter = new ExploreCoverFlowAdapter(appContext, videos);
            // The second argument is 0 for the first row and 1 for every other; the selection
            // below starts at the adapter's startPosition after this call.
            videosAdapter.updateMedia(videos, position == 0 ? 0 : 1);
            videosView.setAdapter(videosAdapter);
            videosView.setSelection(videosAdapter.startPosition);
            videosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                    NetMedia media = (NetMedia) parent.getItemAtPosition(itemPosition);
                    // A video with no assets ignores the tap; otherwise the first asset's URL is
                    // passed to onSearch.
                    if (!media.getAssets().isEmpty()) {
                        listener.onSearch(media.getAssets().get(0).getUrl());
                    }
                }
            });
        }
        return rowView;
    }
}
