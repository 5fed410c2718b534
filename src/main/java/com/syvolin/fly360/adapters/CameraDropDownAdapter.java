/*
 * Supplies rows for a drop-down list of cameras, one per FlyDevice, showing the camera's name, a
 * battery icon and an LED status icon. A device in station mode still occupies a position but is
 * collapsed to a hidden row one pixel high. A camera whose Bluetooth signal reading meets the
 * threshold gets an animated blinking background.
 */
package com.syvolin.fly360.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyCameraActivity;
import com.syvolin.fly360.utils.ViewUtils;

import java.util.List;

public class CameraDropDownAdapter extends BaseAdapter {
    private Context context;
    private List<FlyDevice> devices;
    /**
     * Static, so every instance shares it and each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;


    public CameraDropDownAdapter(Context mainActivity, List<FlyDevice> devices) {
        context = mainActivity;
        this.devices = devices;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row keeps its old visibility and layout params, so both branches below reset
        // them.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.activity_fly_camera_drop_down_list_row, null);
        }
        RelativeLayout cameraList = (RelativeLayout) vi.findViewById(R.id.camera_list);
        ViewUtils.applyTypeface(cameraList, FlyApplication.getTypeface(context));
        TextView mCameraName = (TextView) vi.findViewById(R.id.camera_name);
        ImageView flyPowerImage = (ImageView) vi.findViewById(R.id.fly_power_image);

        // Rows are bound by position straight from the shared device list, so the list must not
        // change size without the adapter being notified.
        FlyDevice device = devices.get(position);
        if (device.isStationMode()) {
            cameraList.setVisibility(View.GONE);
            // getCount still counts station-mode devices, so their rows are squeezed to one pixel
            // high and hidden rather than removed.
            vi.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            vi.setVisibility(View.GONE);
        } else {
            cameraList.setVisibility(View.VISIBLE);
            vi.setVisibility(View.VISIBLE);
            vi.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // A null or empty name writes an empty string, so a recycled row never shows the
            // previous camera's name.
            if (device.getName() != null && device.getName().length() > 0) {
                mCameraName.setText(device.getName());
            } else {
                mCameraName.setText("");
            }

            int percChargeRemaining = (int) device.getBatteryLevel();

            ImageView batteryIcon = (ImageView) vi.findViewById(R.id.battery_percentage_image_view);
            // The battery view is null-checked because the inflated row may lack it; the flag
            // passed with the level is true while the device is recording or charging.
            if (batteryIcon != null) {
                batteryIcon.setImageResource(FlyCameraActivity.getBatteryIcon(percChargeRemaining,
                        device.isRecording() || device.isCharging()));
            }

            flyPowerImage.setImageResource(FlyCameraActivity.getLedStatusIcon(device.getStatusCode()));

            // blink the row while the camera's signal is strong enough
            if (device.getBleConnection().getBleDevice().getRssi() >= -45) {
                // An RSSI of -40 passes the check and starts the animation; -50 fails it.
                cameraList.setBackgroundResource(R.drawable.fly_blinking_camera);
                ((AnimationDrawable) cameraList.getBackground()).start();
            } else {
                // A plain color replaces the animated background, so a row reused after its
                // camera's signal drops stops blinking.
                cameraList.setBackgroundColor(context.getResources().getColor(R.color.fly_cell_background_color));
                cameraList.clearAnimation();
            }

        }

        return vi;
    }
}
