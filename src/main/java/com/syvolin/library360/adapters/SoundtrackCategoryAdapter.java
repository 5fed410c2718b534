/*
 * Lists song categories; each row shows a title, a genre cover and the category's songs laid out
 * inline. A SoundtrackDetailsAdapter renders each category's songs; it is created once per
 * category UUID and cached. populateGroup then pushes its rows into the row's LinearLayout instead
 * of using a nested list view. Each details adapter receives the same listener view and item
 * context, plus this adapter, so a song row can request a redraw of the whole list.
 */
package com.syvolin.library360.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.library360.R;
import com.syvolin.library360.controls.PlayerControllerView;
import com.syvolin.library360.songs.GenreMapper;
import com.syvolin.library360.songs.SongCategory;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SoundtrackCategoryAdapter extends BaseAdapter {

  private LayoutInflater inflater = null;
  private Context context = null;
  private Context itemContext = null;

  private static class CategoryViewHolder {
    public TextView titleView;
    public LinearLayout songsList;
    public ImageView coverImage;
    public RelativeLayout detailsLayout;
  }

  private List<SongCategory> categories = null;
  private PlayerControllerView listener;

  /**
   * Keyed by category UUID, so a recycled row gets the same details adapter and keeps its play
   * state. Weak keys let an entry disappear once no other strong reference to that UUID string
   * remains; a fresh adapter is then built.
   */
  private Map<String, SoundtrackDetailsAdapter> viewCache;

  public SoundtrackCategoryAdapter(Context c, List<SongCategory> categories, Context itemContext, PlayerControllerView listener) {
    this.context = c;
    this.itemContext = itemContext;
    this.categories = categories;
    setListener(listener);
    this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.viewCache = new WeakHashMap<String, SoundtrackDetailsAdapter>(categories.size());
  }

  @Override
  public int getCount() {
    return categories.size();
  }

  @Override
  public Object getItem(int arg0) {
    // Returns the boxed position itself, not the category.
    return arg0;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    if (convertView == null) {
      // Inflated without a parent, so the root layout_ attributes of the row layout are not
      // resolved against the list.
      vi = inflater.inflate(R.layout.fly_player_soundtrack_category_list_row, null);
      CategoryViewHolder holder = new CategoryViewHolder();
      holder.titleView = (TextView) vi.findViewById(R.id.album_title);
      holder.coverImage = (ImageView) vi.findViewById(R.id.album_cover_image);
      holder.songsList = (LinearLayout) vi.findViewById(R.id.songs_list);
      holder.detailsLayout = (RelativeLayout) vi.findViewById(R.id.player_soundtracks_details);
      vi.setTag(holder);
    }

    CategoryViewHolder holder = (CategoryViewHolder) vi.getTag();
    SongCategory sc = categories.get(position);
    holder.titleView.setText(sc.getCategoryName());

    holder.coverImage.setImageBitmap(null);
    // The value resolveGenre returns is used directly as a drawable resource id.
    int resolvedGenre = GenreMapper.resolveGenre(sc);
    holder.coverImage.setImageResource(resolvedGenre);

    SoundtrackDetailsAdapter simpleAdapter = viewCache.get(sc.getUuid());
    if (null == simpleAdapter) {
      simpleAdapter = new SoundtrackDetailsAdapter(context, sc.getSongs(), itemContext, getListener(), this);
      viewCache.put(sc.getUuid(), simpleAdapter);
    }
    populateGroup(holder.songsList, simpleAdapter);

    return vi;
  }

  /**
   * Binds every adapter item into the container, reusing existing children as convert views and
   * appending new ones only when the container has too few. Extra children are hidden, not
   * removed. For example, with five children and three items, children 0 to 2 are rebound and
   * children 3 and 4 become GONE. A null or empty adapter instead removes every child.
   */
  public void populateGroup(ViewGroup container, ListAdapter adapter) {
    if (adapter == null || adapter.getCount() == 0) {
      container.removeAllViews();
    } else {
      View child = null;
      for (int i = 0; i < adapter.getCount(); i++) {
        if (i < container.getChildCount()) {
          child = container.getChildAt(i);
          // The returned view is ignored here. This relies on the adapter binding into the view it
          // was given, as SoundtrackDetailsAdapter does by returning convertView.
          adapter.getView(i, child, container);
        } else {
          child = adapter.getView(i, null, container);
          container.addView(child);
        }
        // Re-shows a child that an earlier, shorter category had hidden.
        child.setVisibility(View.VISIBLE);
      }
      for (int i = adapter.getCount(); i < container.getChildCount(); i++) {
        container.getChildAt(i).setVisibility(View.GONE);
      }
    }
  }

  public PlayerControllerView getListener() {
    return listener;
  }

  public void setListener(PlayerControllerView listener) {
    this.listener = listener;
  }
}
