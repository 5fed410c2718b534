package com.syvolin.fly360.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvolin.fly360.views.RevolverMenu;

import java.util.List;

/**
 * The mode buttons of the live view's revolver menu: one icon per item (the item's index is its
 * drawable), the selected one shown selected.
 */
public class RevolverAdapter extends BaseAdapter {
    private final Context context;
    private final List<RevolverItem> items;
    private int selectedPosition = -1;

    public RevolverAdapter(Context context, List<RevolverItem> items) {
        this.context = context;
        this.items = items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Marks position as the selected item and redraws the menu.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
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
        ImageView button = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        RevolverItem item = items.get(position);
        button.setLayoutParams(new RevolverMenu.RevolverLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setImageResource(item.getIndex());
        button.setContentDescription(item.getLabel());
        button.setSelected(position == selectedPosition);
        return button;
    }
}
