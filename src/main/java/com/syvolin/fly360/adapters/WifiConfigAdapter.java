/*
 * Shows sections titled by sectionTitles, each mapped by its title to a list of WifiNetwork in
 * networkGroups. Both collections are kept by reference, not copied, so the adapter reads and
 * edits the creator's objects in place. Section 0 takes its checks from the mode field, while the
 * other sections show each network's ssid with a state suffix and a check when connected. reset,
 * updateNetworks and setConnectedSsid find sections through string resource titles, so those
 * titles must equal the map keys. Only setConnectedSsid calls notifyDataSetChanged; after setMode,
 * reset or updateNetworks the list is not redrawn by this class.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyWifiConfigActivity;
import com.syvolin.fly360.model.WifiConfig;
import com.syvolin.fly360.model.WifiNetwork;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The camera's Wi-Fi settings as an expandable list. Sections and their networks are the lists the
 * screen holds: section 0 the two modes (access point, station), in station mode section 1 the
 * connected network (a long press forgets it) and section 2 the networks the camera found.
 * Networks show their state: connecting (status 1) or connected (status 2).
 */
public class WifiConfigAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final List<String> sectionTitles;
    private final HashMap<String, List<WifiNetwork>> networkGroups;
    /**
     * Starts as NONE, so neither mode row is checked until setMode is called.
     */
    private WifiConfig.Type mode = WifiConfig.Type.NONE;

    public WifiConfigAdapter(Context context, List<String> sectionTitles, HashMap<String, List<WifiNetwork>> networkGroups) {
        this.context = context;
        this.sectionTitles = sectionTitles;
        this.networkGroups = networkGroups;
    }

    public WifiConfig.Type getMode() {
        return mode;
    }

    public void setMode(WifiConfig.Type mode) {
        this.mode = mode;
    }

    /**
     * The networks of section group; empty when the section has none yet.
     */
    public List<WifiNetwork> getNetworks(int group) {
        List<WifiNetwork> networks = networkGroups.get(sectionTitles.get(group));
        // A missing key yields an immutable empty list, so getChildrenCount returns 0 for that
        // section and callers must not add to the returned list.
        return networks != null ? networks : Collections.<WifiNetwork>emptyList();
    }

    public WifiNetwork getNetwork(int group, int child) {
        // Throws IndexOutOfBoundsException when child is past the end of the section's list, and
        // for any child of a section with no list.
        return getNetworks(group).get(child);
    }

    /**
     * Drops the found networks, so a new scan starts from an empty list.
     */
    public void reset() {
        // Removes the key instead of clearing the list, so the removed list object is left as it
        // was and getNetworks returns empty until a new list is put under that title.
        networkGroups.remove(context.getString(R.string.wifi_config_networks));
    }

    /**
     * Orders the found networks by signal strength, strongest first.
     */
    public void updateNetworks() {
        List<WifiNetwork> networks = networkGroups.get(context.getString(R.string.wifi_config_networks));
        if (networks != null) {
            // Sorts the map's own list in place and sends no change notification.
            Collections.sort(networks, new Comparator<WifiNetwork>() {
                @Override
                public int compare(WifiNetwork lhs, WifiNetwork rhs) {
                    // Descending by signal: with lhs -40 and rhs -70 this gives -70 - (-40) = -30,
                    // so -40 comes first.
                    return rhs.signal - lhs.signal;
                }
            });
        }
    }

    /**
     * Shows ssid as the camera's connected network.
     */
    public void setConnectedSsid(String ssid) {
        List<WifiNetwork> connected = networkGroups.get(context.getString(R.string.wifi_sta_connect_to));
        // Only the first entry is changed; with no list under this title, or an empty one, no
        // entry changes but the list is still redrawn.
        if (connected != null && !connected.isEmpty()) {
            connected.get(0).ssid = ssid;
            // Status 2 makes getChildView add the connected text and check the row.
            connected.get(0).status = 2;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return sectionTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // For section 0 this is also the count of the map's list under its title, so that list
        // decides how many mode rows appear.
        return getNetworks(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sectionTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getNetwork(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions that shift whenever a list changes, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Assumes any recycled view is a TextView inflated from the same group layout.
        TextView title = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        title.setText(sectionTitles.get(groupPosition));
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false));
        // Child 0 is the access point mode and any other child is station mode; the check follows
        // the mode field, not the map's entries.
        if (groupPosition == 0) {
            row.setText(childPosition == 0 ? R.string.wifi_mode_ap : R.string.wifi_mode_sta);
            row.setChecked(childPosition == 0 ? mode == WifiConfig.Type.AP : mode == WifiConfig.Type.STA);
            // A recycled row may still hold a long-click listener from a network row, so it is
            // cleared here.
            row.setOnLongClickListener(null);
        } else {
            final WifiNetwork network = getNetwork(groupPosition, childPosition);
            // Any status other than 1 or 2 shows the bare ssid; for example, status 2 with ssid
            // "X" shows "X - " followed by the connected text.
            String state = network.status == 1 ? context.getString(R.string.wifi_network_connecting)
                    : network.status == 2 ? context.getString(R.string.wifi_network_connected) : null;
            row.setText(state == null ? network.ssid : network.ssid + " - " + state);
            row.setChecked(network.status == 2);
            // A long press on the connected network forgets it.
            row.setOnLongClickListener(groupPosition != 1 ? null : new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((FlyWifiConfigActivity) context).connectNetwork(network);
                    return true;
                }
            });
        }
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row reports itself selectable, mode rows included, so child clicks are delivered
        // for all of them.
        return true;
    }
}
