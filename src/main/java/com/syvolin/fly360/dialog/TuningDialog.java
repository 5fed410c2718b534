/*
 * Shows one vertical seek bar per camera of a FlyDevice, plus a lock toggle, and sends the chosen
 * settings to the camera's tuning endpoint as a JSON PUT. createItemView maps each camera index
 * through device.adjustIndex to a setting and sizes that bar from the device's values. Each
 * TuningItem owns a bar and calls sendTuning when a drag ends. sendTuning builds one JSON object
 * from all items and the lock state, and postTuning shows a loading view until a local broadcast
 * hides it. Close sends the starting values back before dismissing; save only dismisses.
 */
package com.syvolin.fly360.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.HttpManager;
import com.syvolin.fly360.http.TuningRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TuningDialog extends BaseOverlayDialog implements CompoundButton.OnCheckedChangeListener {
    private FlyDevice device;
    private List<TuningItem> items;
    /**
     * Position in items of the bar tied to adjusted setting 3, which the lock toggle enables and
     * disables; -1 means no such bar.
     */
    private int lockedIndex = -1;
    /**
     * Lock state when the view was built, from device.isInitialized(). sendTuning(true) sends it
     * back on close.
     */
    private boolean aeLock;
    private ToggleButton lockButton;

    private LinearLayout containerLayout;
    private LinearLayout overlayLayout;
    private ViewGroup loadingIndicator;
    /**
     * Set only through newInstance and init. It is used for shared preferences and for building
     * the request.
     */
    private Context context = null;


    /**
     * Creates a new instance of this fragment using the provided parameter
     *
     * @return A new instance of fragment TuningDialog
     */
    public static TuningDialog newInstance(Context context, FlyDevice device) {
        TuningDialog fragment = new TuningDialog();
        // init must run before the view is created, since onCreateView reads device and appends to
        // items.
        fragment.init(context, device);
        return fragment;
    }

    private void init(Context context, FlyDevice device) {
        this.context = context;
        this.device = device;
        this.items = new ArrayList<>();
        super.onInitialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            containerLayout = (LinearLayout) view.findViewById(R.id.rlLayoutContainer);
            loadingIndicator = (ViewGroup) view.findViewById(R.id.rlLoadingIndicator);

            TextView tvHeading = (TextView) view.findViewById(R.id.fly_text_heading);
            tvHeading.setText(R.string.camera_live_view_title_settings);
        }

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        boolean status = this.device.isInitialized();
        aeLock = status;
        lockButton = (ToggleButton) inflater.inflate(R.layout.fly_lock_button, null);
        // The listener is attached before setChecked, so a true status already fires
        // onCheckedChanged here. lockedIndex is still -1 at that moment, so nothing is sent.
        lockButton.setOnCheckedChangeListener(this);
        lockButton.setChecked(status);
        // The same dimension is used as both width and height of the toggle.
        int padding = (int) getContext().getResources().getDimension(R.dimen.dialog_button_size);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(padding, padding );


        // The row of bars is added first and the toggle after it.
        containerLayout.addView(layout);
        containerLayout.addView(lockButton, llp);

        final int numCameras = device.getNumCameras();
        for (int i = 0; i < numCameras; i++) {
            TuningItem item = new TuningItem(i);
            View soup = createItemView(item);

            item.setView(soup);
            items.add(item);

            // this item is disabled while the AE lock is on
            if (device.adjustIndex(item.getIndex()) == 3) {
                lockedIndex = item.getIndex();
                item.setItemEnabled(!aeLock);
            }

            layout.addView(soup);
        }
        // Posted so it runs after layout, when the bars have a measured size. It adds a 50x6 px
        // translucent white mark on each bar at its origin.
        layout.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < numCameras; i++) {
                    TuningItem item = items.get(i);
                    SeekBar seekBar = item.getSeekBar();
                    RelativeLayout rll = (RelativeLayout) seekBar.getParent();
                    ImageView imv = new ImageView(getContext());
                    ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(new float[]{50, 50, 50, 50, 50, 50, 50, 50}, null, null));
                    sd.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    sd.setAlpha(100);
                    imv.setBackground(sd);

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(50, 6);
                    Rect rect = new Rect();
                    seekBar.getGlobalVisibleRect(rect);

                    float ratio = item.getRange();
                    // origin over range gives the mark's fraction of the bar from the bottom. With
                    // range 10 and origin 5, pos is 0.5.
                    float pos = item.getOrigin() / ratio;

                    float h = rect.bottom - rect.top;
                    float w = rect.right - rect.left;

                    rlp.leftMargin = (int) (w / 2.0f) - 25;
                    // Measured from the top, so pos 0 sits at the bottom. With h 200 and pos 0.5
                    // this gives 200 - 100 - 3 = 97, centring the 6 px mark; leftMargin w/2 - 25
                    // centres its 50 px width.
                    rlp.topMargin = (int) (h - pos * h - 3);

                    rll.addView(imv, rlp);
                }
            }
        });

        overlayLayout = (LinearLayout) view.findViewById(R.id.rlLayoutOverlay);
        float scale = getContext().getResources().getDisplayMetrics().density;
        float dp = numCameras + 1;
        // Width allows 60 dp per bar plus 60 dp for the toggle. For example, 4 cameras at density
        // 2.0 give 2 * 60 * 5 = 600 px.
        int px = (int) (scale * 60.0f * dp);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayLayout.setLayoutParams(lp);
        return view;
    }

    @Override
    protected void onCloseClicked() {
        super.onCloseClicked();
        // sendTuning(true) sends each item's starting value and the starting lock state, so slider
        // changes are undone before dismissal.
        sendTuning(true);

        dismiss();
    }

    @Override
    protected void onSaveClicked() {
        super.onSaveClicked();
        // Nothing is sent here, because each bar release and each toggle change has already been
        // sent.
        dismiss();
    }

    private void sendTuning(boolean reset) {
        JSONObject jo = new JSONObject();

        for (TuningItem item : items) {

            // idx selects the device setting. The value sent is offset plus bar position: with
            // offset -5 and progress 3 it is -2.
            int idx = device.adjustIndex(item.getIndex());
            // brightness setting
            if(idx == 2){
                SharedPreferences pref = context.getSharedPreferences("common_info_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                int override = pref.getInt("overrride_brightness", -1);
                // getSettingDefault minus getSettingValue is the bar maximum set in
                // createItemView. A stored flag of 1 is cleared to 0 once the brightness bar sits
                // anywhere but its top.
                if(override == 1 && item.getProgress() != device.getSettingDefault(idx) - device.getSettingValue(idx)){
                    editor.putInt("overrride_brightness", 0);
                    editor.apply();
                }
            }
            int offset = device.getSettingValue(idx);
            // A reset sends the position captured at build time instead of the live bar.
            int value = reset ? item.getValue() : item.getProgress();
            String key = device.getSettingKey(idx);

            try {
                // Keys come from getSettingKey. If two items share a key, the later one overwrites
                // the earlier.
                jo.put(key, offset + value);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        try {
            jo.put("ae_lock", reset ? aeLock : lockButton.isChecked());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        postTuning(jo);

    }

    private View createItemView(TuningItem item) {
        int idx = device.adjustIndex(item.getIndex());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.fly_dialog_tuning_item, null);
        ((ImageView) layout.findViewById(R.id.fly_iv_tuning))
                .setImageDrawable(getContext().getResources().getDrawable(device.getIcon(idx)));
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekbar);

        int offset = device.getSettingValue(idx);
        // Bar maximum is getSettingDefault minus getSettingValue, and the start is getSettingStep
        // minus it, or getSettingMaximum minus it when the step is -1. With offset -5, default 5,
        // step -1 and maximum 0, the bar spans 10 and starts at 5.
        int min = device.getSettingDefault(idx);
        int max = device.getSettingMaximum(idx);
        int value = device.getSettingStep(idx);
        boolean isBrightOverride = false;
        SharedPreferences pref = context.getSharedPreferences("common_info_pref", Context.MODE_PRIVATE);
        int overrideFlag = pref.getInt("overrride_brightness",-1);

        // On a non-C model with the override flag set to 1, the brightness bar (setting 2) starts
        // at its top, and the setting is sent once on a later UI pass.
        if(device.isNonCModel() && overrideFlag == 1 && idx == 2) {
            value = min;
            isBrightOverride = true;
        }

        int range = value == -1 ? max : value;

        seekBar.setMax(min - offset);
        seekBar.setProgress(range - offset);
        seekBar.setThumbOffset(0);
        item.setSeekBar(seekBar);
        item.setRange(min - offset);
        // origin places the mark drawn in onCreateView, and value is what a reset sends.
        item.setOrigin(max - offset);
        item.setValue(range - offset);
        layout.setTag(item);

        // Posted so it runs after items is filled, and the request carries every item.
        if(isBrightOverride) layout.post(new Runnable() {
            @Override
            public void run() {
                sendTuning(false);
            }
        });

        return layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no bar tied to the lock, toggling it sends nothing.
        if (lockedIndex != -1) {
            // The tied bar can be used only while the toggle is unchecked. Each change sends all
            // current positions with the new lock state.
            items.get(lockedIndex).setItemEnabled(!isChecked);
            sendTuning(false);
        }
    }

    /**
     * PUT the tuning settings to the camera
     */
    protected void postTuning(JSONObject camSettingJson) {
        // Without a device or a connection, the request is only logged and the loading view is
        // never shown.
        if (device == null) {
            Log.e("fragment_tuning_dialog", "No fly device!?");
        } else if (device.getConnection() == null) {
            Log.e("fragment_tuning_dialog", "No HTTP channel for fly device!?");
        } else {
            // show loading view
            this.showLoading();

            // send tuning request
            TuningRequest request = new TuningRequest(context.getApplicationContext());

            // Bundle request parameters into hashmap
            HashMap<String, Object> requestParams = new HashMap<>();
            // Builds a PUT to the tuning path under the connection's base URL and passes the JSON
            // as a string. HttpManager.execute takes over from here.
            requestParams.put("HTTP_REQUEST_PATH_KEY", device.getConnection().getBaseUrl() + "/360fly/camera/tuning");
            requestParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.PUT);
            requestParams.put("HTTP_REQUEST_FLY_DEVICE_ID_KEY", device.getMacAddress());
            requestParams.put("HTTP_REQUEST_JSON_KEY", camSettingJson.toString());

            HttpManager.execute(device, request, requestParams);
        }
    }

    @Override
    public void onResume() {
        // The finish receiver is registered only between onResume and onPause, so a broadcast sent
        // while paused is not received.
        super.onResume();


        // register broadcast receivers
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(finishedReceiver, new IntentFilter("BROADCAST_TUNING_REQUEST_FINISHED_ACTION"));

    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume.
        super.onPause();



        // unregister broadcast receivers
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(finishedReceiver);

    }

    /**
     * Per-camera holder. index is both the camera number and the item's position in items; the
     * holder listens to its own bar.
     */
    private class TuningItem implements SeekBar.OnSeekBarChangeListener {
        private int index;
        private int range;
        private int origin;
        private int value;
        private SeekBar seekBar;
        private View view;

        public TuningItem(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setSeekBar(SeekBar sb) {
            this.seekBar = sb;
            // Attaching the bar also makes this item its listener.
            this.seekBar.setOnSeekBarChangeListener(this);
        }
        public SeekBar getSeekBar() {
            return seekBar;
        }


        public void setRange(int range) {
            this.range = range;
        }
        public int getRange() {
            return range;
        }

        public void setOrigin(int origin) {
            this.origin = origin;
        }
        public int getOrigin() {
            return origin;
        }

        /**
         * Reads the live bar, unlike getValue, which returns the start position.
         */
        public int getProgress() {
            return seekBar.getProgress();
        }

        public void setView(View view) {
            this.view = view;
        }

        public void setValue(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
// nothing to do
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sendTuning(false);
        }

        public void setItemEnabled(boolean aeLock) {
            // true enables the bar; false disables it and dims both the bar and the item view to
            // half alpha.
            float alpha = aeLock ? 1.0f : 0.5f;

            seekBar.setEnabled(aeLock);
            seekBar.setAlpha(alpha);
           // view stays null until setView. onCreateView calls setView before any call to
           // setItemEnabled.
           if (view != null) {
                view.setAlpha(alpha);
            }
        }
    }

    // show loading view
    private void showLoading() {
        // Disables the container itself only, because setEnabled on a ViewGroup does not change
        // its children.
        containerLayout.setEnabled(false);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    // hide loading view
    private void hideLoading() {
        containerLayout.setEnabled(true);
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Receives request finished broadcast
     */
    private final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not checked, so any broadcast with this action hides the loading view.
            hideLoading();
        }
    };


}
