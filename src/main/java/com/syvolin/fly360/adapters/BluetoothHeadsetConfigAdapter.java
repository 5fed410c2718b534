/*
 * Feeds an ExpandableListView with Bluetooth headset devices grouped under string headers, looking
 * up each device through its header in the map. Group rows show the header title and a spinner
 * whose visibility follows a flag set by showGroupSpinner and hideGroupSpinner. That flag is read
 * only when a group row is bound, so a change shows only after the list redraws. Child rows show
 * the device name and its connected, connecting and paired state. A paired row gets a button that
 * opens a confirmation dialog, and choosing Forget calls forgetDevice on the hosting activity with
 * that row's group and child positions.
 */
package com.syvolin.fly360.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyBTHeadsetConfigActivity;
import com.syvolin.fly360.http.model.BluetoothDeviceModel;

import java.util.HashMap;
import java.util.List;

public class BluetoothHeadsetConfigAdapter extends BaseExpandableListAdapter {
    /**
     * Starts true, so headers show the spinner until hideGroupSpinner is called.
     */
    private boolean groupSpinnerVisible = true;
    private Context context;
    private List<String> groups; // header titles
    /**
     * This field, the next two and groupSpinner hold the views of the row bound most recently;
     * each getChildView or getGroupView call overwrites them.
     */
    private ImageView settingsButton;
    private TextView connectedStatus;
    private ProgressBar childSpinner;
    private ProgressBar groupSpinner;

    // child devices keyed by header title
    private HashMap<String, List<BluetoothDeviceModel>> childrenByGroup;

    /**
     * The list and map are kept by reference, so later changes to them appear the next time rows
     * are bound.
     */
    public BluetoothHeadsetConfigAdapter(Context context, List<String> groups,
                                         HashMap<String, List<BluetoothDeviceModel>> childrenByGroup) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getChildItem(groupPosition, childPosition);
    }

    /**
     * Looks up the group's title, then the device list stored under that title; a title with no
     * map entry makes the map return null, and the second get then throws NullPointerException.
     */
    public BluetoothDeviceModel getChildItem(int groupPosition, int childPosititon) {
        return this.childrenByGroup.get(this.groups.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list does not rely on ids
        // surviving data changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final String childText = getChildItem(groupPosition, childPosition).getName();

        // A recycled row is reused as it is, so each visibility below is set in both branches to
        // clear state left by the previous device.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fly_bt_headset_config_list_item, null);
        }

        TextView textView = (TextView) convertView
                .findViewById(R.id.lblListItem);
        settingsButton = (ImageView) convertView
                .findViewById(R.id.bluetooth_headset_settings);
        connectedStatus = (TextView) convertView
                .findViewById(R.id.status_connected);
        childSpinner = (ProgressBar) convertView.
                findViewById(R.id.bloueooth_headset_progress_spinner);


        if (getChildItem(groupPosition, childPosition).isConnected()) {
            connectedStatus.setVisibility(View.VISIBLE);
        } else {
            connectedStatus.setVisibility(View.GONE);
        }

        if (getChildItem(groupPosition, childPosition).isConnecting()) {
            childSpinner.setVisibility(View.VISIBLE);
        } else {
            childSpinner.setVisibility(View.GONE);
        }

        // Unpaired rows use INVISIBLE rather than GONE, so the button still takes up its space in
        // the row.
        if (getChildItem(groupPosition, childPosition).isPaired()) {
            settingsButton.setVisibility(View.VISIBLE);

            // A new listener is set on each bind so it captures this row's positions and not those
            // of the row the view was recycled from.
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showForgetDialog(groupPosition, childPosition);
                }
            });
        } else {
            settingsButton.setVisibility(View.INVISIBLE);
        }

        textView.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the group list, the map or the group's entry is null, so an unfilled
        // group shows as empty instead of throwing; the group index itself must still be in range.
        return (groups != null && childrenByGroup != null &&
                this.childrenByGroup.get(this.groups.get(groupPosition)) != null) ?
                this.childrenByGroup.get(this.groups.get(groupPosition)).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fly_bt_headset_config_list_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        groupSpinner = (ProgressBar) convertView.
                findViewById(R.id.progress_spinner);

        if (groupSpinnerVisible) {
            groupSpinner.setVisibility(View.VISIBLE);
        } else {
            groupSpinner.setVisibility(View.GONE);
        }

        // The header text is set and then the group is expanded on every bind, so a group opens
        // again whenever its header is redrawn; parent must be an ExpandableListView for the cast.
        lblListHeader.setText(headerTitle);
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void showGroupSpinner() {
        groupSpinnerVisible = true;
    }

    public void hideGroupSpinner() {
        groupSpinnerVisible = false;
    }

    /**
     * Wraps the context in the custom font theme before building the dialog. The positive button
     * casts context to FlyBTHeadsetConfigActivity, so the adapter must be built with that activity
     * as its context, or a tap on Forget throws ClassCastException. The negative button has no
     * listener and only closes the dialog.
     */
    private void showForgetDialog(final int groupPosition, final int childPosition) {
        ContextThemeWrapper main_ctw = new ContextThemeWrapper(context, R.style.CustomFontTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(main_ctw, R.style.Theme_360fly_AlertDialogStyle);
        alertDialogBuilder.setMessage(R.string.fly_bt_forget_device_notice);
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((FlyBTHeadsetConfigActivity) context).forgetDevice(groupPosition, childPosition);
            }
        });
        alertDialogBuilder.show();
    }
}
