/*
 * Shows one row per FlyModeSetting of a mode, each preloaded with the selection saved under
 * modeKey. A row is either a stepped seek bar with labels or, for settings that are neither
 * seven-option nor "count", a two-button radio group. The dialog must be created through
 * newInstance, because init supplies the settings, the listener and the items list that
 * onCreateView fills. Releasing any seek bar runs onSaveClicked, which applies and saves every row
 * and reports onSettingChanged for each. A radio change saves and reports only its own setting,
 * and onCloseClicked applies every row, reports onSettingSelected and dismisses.
 */
package com.syvolin.fly360.dialog;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.protocol.FlyModeSetting;
import com.syvolin.fly360.protocol.FlyModeSettingListener;
import com.syvolin.fly360.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the settings of a mode with the current values
 * selected
 */
public class ModeSettingsDialog extends BaseOverlayDialog {

    /**
     * Supplied by the caller; when it is null, the dialog builds no rows.
     */
    private List<FlyModeSetting> settings;
    /**
     * Holds one SeekBarListener per setting, in setting order, and is filled by onCreateView.
     * apply() on each entry reads that row's seek bar position.
     */
    private List<SeekBarListener> items;
    /**
     * The key under which every setting loads and saves its selection.
     */
    private String modeKey;
    private FlyModeSettingListener listener;
    /**
     * Replaced with the video-resolution title whenever a radio-group row is built.
     */
    private TextView headingView;

    public static ModeSettingsDialog newInstance(String modeKey, List<FlyModeSetting> settings, FlyModeSettingListener listener) {

        ModeSettingsDialog dialog = new ModeSettingsDialog();
        dialog.init(modeKey, settings, listener);
        return dialog;
    }

    /**
     * Null-safe check that is false both before the fragment has created its Dialog and after the
     * dialog has closed.
     */
    public static boolean isDialogShowing(ModeSettingsDialog dialog) {
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Rows are added to the container only when the base class returns a view.
        View dialogView = super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout list = null;
        if (dialogView != null) {
            list = (LinearLayout) dialogView.findViewById(R.id.rlLayoutContainer);

            ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.fly_button_close);
            ImageButton saveButton = (ImageButton) dialogView.findViewById(R.id.fly_button_save);
            // The close and save buttons are hidden; changes are saved as the user moves the
            // controls instead.
            closeButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            headingView = (TextView) dialogView.findViewById(R.id.fly_text_heading);
        }
        if (settings != null) {
            for (FlyModeSetting setting : settings) {
                // The stored selection is loaded before the row is built so createItemView reads
                // the saved index.
                setting.loadSelection(getContext(), modeKey);
                SeekBarListener listener = new SeekBarListener(setting);
                items.add(listener);
                if (list != null) {
                    list.addView(createItemView(listener, setting));
                }
            }
        }

        return dialogView;
    }


    /**
     * This must run before onCreateView, which adds to items and reads settings and modeKey.
     */
    private void init(String modeKey, List<FlyModeSetting> settings, FlyModeSettingListener listener) {
        this.settings = settings;
        this.modeKey = modeKey;
        items = new ArrayList<SeekBarListener>();
        this.listener = listener;

        super.onInitialize();
    }

    /**
     * Applies and saves every row, reports each setting through onSettingSelected, and then closes
     * the dialog.
     */
    @Override
    protected void onCloseClicked() {
        super.onCloseClicked();

        //Apply the settings and then close
        for (SeekBarListener item : items) {
            item.apply();
            if (listener != null) {
                listener.onSettingSelected(item.setting);
            }
        }
        dismiss();
    }

    /**
     * Applies every row, not just the one that changed, so the listener gets one onSettingChanged
     * call per setting each time this runs.
     */
    @Override
    protected void onSaveClicked() {
        super.onSaveClicked();

        for (SeekBarListener item : items) {
            item.apply();
            if (listener != null) {
                // post changed callback
                listener.onSettingChanged(item.setting);
            }
        }
    }


    /**
     * Inflates one row, sets its seek bar to the saved index, and chooses between the step labels
     * and the radio group based on the setting.
     */
    private View createItemView(SeekBarListener listener, FlyModeSetting setting) {

        ViewGroup itemView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fly_dialog_setting_item, null);
        ViewUtils.applyTypeface(itemView, FlyApplication.getTypeface(getContext()));

        //Set the text and mode value
        SeekBar seekBar = (SeekBar) itemView.findViewById(R.id.seekbar);

        // ensure we have a valid selection
        int selected = setting.getSelectedKey() == -1? 0: setting.getSelectedKey();
        // Set the seek bar values based on the respective data
        seekBar.setProgress(selected);
        // Progress runs from 0 to optionCount - 1, one step per option; for example, a setting
        // with 7 options gets a maximum of 6.
        seekBar.setMax(setting.getOptionCount() - 1);

        // Get progress segments
        LinearLayout stepSegments = (LinearLayout) itemView.findViewById(R.id.step_segments);

        // Extra horizontal seek bar padding on KitKat and older
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            final Resources resources = getResources();
            // On KitKat and older the seek bar gets extra padding on both sides.
            seekBar.setPadding((int)resources.getDimension(R.dimen.seek_bar_padding), 0, (int)resources.getDimension(R.dimen.seek_bar_padding), 0);
        }

        TextView labelFirst = (TextView) itemView.findViewById(R.id.label_first);
        TextView labelOne = (TextView) itemView.findViewById(R.id.label_one);
        TextView labelTwo = (TextView) itemView.findViewById(R.id.label_two);
        TextView labelThree = (TextView) itemView.findViewById(R.id.label_three);
        TextView labelFour = (TextView) itemView.findViewById(R.id.label_four);
        TextView labelFive = (TextView) itemView.findViewById(R.id.label_five);
        TextView labelLast = (TextView) itemView.findViewById(R.id.label_last);

        View stepOne = (View) itemView.findViewById(R.id.step_one);
        View stepTwo = (View) itemView.findViewById(R.id.step_two);
        View stepFour = (View) itemView.findViewById(R.id.step_four);
        View stepFive = (View) itemView.findViewById(R.id.step_five);

        RadioGroup radioGroup = (RadioGroup) itemView.findViewById(R.id.video_option_fps);
        RadioGroupListener radiolistener = new RadioGroupListener(setting);

        //Show or hide the fps radio group view vs the seekbar based on the values passed in
        if (setting.getOptionCount() == 7) {
            // If only 7 settings then show the timelapsing ones.
            radioGroup.setVisibility(View.INVISIBLE);
            // A setting with exactly 7 options shows all seven labels and the four optional step
            // marks.
            labelOne.setVisibility(View.VISIBLE);
            labelTwo.setVisibility(View.VISIBLE);
            labelFour.setVisibility(View.VISIBLE);
            labelFive.setVisibility(View.VISIBLE);
            labelFirst.setVisibility(View.VISIBLE);
            labelThree.setVisibility(View.VISIBLE);
            labelLast.setVisibility(View.VISIBLE);

            stepOne.setVisibility(View.VISIBLE);
            stepTwo.setVisibility(View.VISIBLE);
            stepFour.setVisibility(View.VISIBLE);
            stepFive.setVisibility(View.VISIBLE);

            // Update the labels for timelapsing
            labelFirst.setText(R.string.setting_option_timelapse_2fps);
            labelOne.setText(R.string.setting_option_timelapse_1fps);
            labelTwo.setText(R.string.setting_option_timelapse_2sec);
            labelThree.setText(R.string.setting_option_timelapse_5sec);
            labelFour.setText(R.string.setting_option_timelapse_10sec);
            labelFive.setText(R.string.setting_option_timelapse_30sec);
            labelLast.setText(R.string.setting_option_timelapse_60sec);

        } else if (setting.getValue().equalsIgnoreCase("count")) {
            //Display 3 steps for the burst count
            radioGroup.setVisibility(View.INVISIBLE);

            // INVISIBLE rather than GONE keeps the unused labels' space, so the burst labels 3, 5
            // and 8 stay at the first, middle and last positions.
            labelOne.setVisibility(View.INVISIBLE);
            labelTwo.setVisibility(View.INVISIBLE);
            labelFour.setVisibility(View.INVISIBLE);
            labelFive.setVisibility(View.INVISIBLE);
            stepOne.setVisibility(View.INVISIBLE);
            stepTwo.setVisibility(View.INVISIBLE);
            stepFour.setVisibility(View.INVISIBLE);
            stepFive.setVisibility(View.INVISIBLE);

            labelFirst.setVisibility(View.VISIBLE);
            labelThree.setVisibility(View.VISIBLE);
            labelLast.setVisibility(View.VISIBLE);

            labelFirst.setText(R.string.setting_option_burst_3);
            labelThree.setText(R.string.setting_option_burst_5);
            labelLast.setText(R.string.setting_option_burst_8);

        } else {

            //Set the labels
            labelFirst.setVisibility(View.INVISIBLE);
            labelOne.setVisibility(View.INVISIBLE);
            labelTwo.setVisibility(View.INVISIBLE);
            labelThree.setVisibility(View.INVISIBLE);
            labelFour.setVisibility(View.INVISIBLE);
            labelFive.setVisibility(View.INVISIBLE);
            labelLast.setVisibility(View.INVISIBLE);

            stepOne.setVisibility(View.INVISIBLE);
            stepTwo.setVisibility(View.INVISIBLE);
            stepFour.setVisibility(View.INVISIBLE);
            stepFive.setVisibility(View.INVISIBLE);

            radioGroup.setVisibility(View.VISIBLE);

            // A saved index of 1 checks the second button; any other value, including -1, checks
            // the first.
            int id = indexToButtonId(setting.getSelectedKey());
            radioGroup.check(id);

            //Change the title on the header
            headingView.setText(getString(R.string.setting_option_video_resolution));
            //hide the seekbar
            stepSegments.setVisibility(View.GONE);
            // The seek bar is hidden but is still attached to the row's SeekBarListener, and
            // apply() reads it; RadioGroupListener keeps its progress matched to the checked
            // button.
            seekBar.setVisibility(View.GONE);
        }
        //Attach the listeners
        listener.attach(seekBar);
        radiolistener.attach(radioGroup);

        return itemView;
    }

    /**
     * The second button maps to 1, and any other id maps to 0, including -1, which RadioGroup
     * passes when the selection is cleared.
     */
    private int buttonIdToIndex(int index) {

        switch (index) {
            case R.id.radio_button_2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The inverse of buttonIdToIndex: index 1 gives the second button, and every other index gives
     * the first.
     */
    private int indexToButtonId(int index) {

        switch (index) {
            case 1:
                return R.id.radio_button_2;
            default:
                return R.id.radio_button_1;
        }
    }


    // Used to update the FlyModeSetting with the selected index from the seek bar.
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Set by attach; apply() needs it to be non-null.
         */
        SeekBar seek;
        FlyModeSetting setting;

        public SeekBarListener(FlyModeSetting setting) {
            this.setting = setting;
        }

        public void attach(SeekBar seek) {

            this.seek = seek;
            seek.setOnSeekBarChangeListener(this);
        }

        public void apply() {

            // The progress position is used directly as the option index; for example, position 3
            // selects the fourth option.
            int index = this.seek.getProgress();
            this.setting.selectOption(index);
            this.setting.saveSelection(ModeSettingsDialog.this.getContext(), ModeSettingsDialog.this.modeKey);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Releasing the thumb saves every row through onSaveClicked, not only this one.
            ModeSettingsDialog.this.onSaveClicked();
        }
    }

    // Used to update the FlyModeSetting with the selected option from the toggle bar
    private class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {

        RadioGroup group;
        FlyModeSetting setting;

        public RadioGroupListener(FlyModeSetting setting) {
            this.setting = setting;
        }

        public void attach(RadioGroup group) {

            this.group = group;
            group.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Saves immediately under modeKey, without waiting for onSaveClicked.
            this.setting.selectOption(buttonIdToIndex(checkedId));
            this.setting.saveSelection(ModeSettingsDialog.this.getContext(), ModeSettingsDialog.this.modeKey);

            // Keep this row's hidden seek bar on the same index so a later apply() keeps it
            for (SeekBarListener item : ModeSettingsDialog.this.items) {
                // Rows are matched by identity, because a row's seek-bar listener and radio
                // listener share the same FlyModeSetting object.
                if (item.setting == this.setting && item.seek != null) {
                    item.seek.setProgress(buttonIdToIndex(checkedId));
                }
            }

            // Notify the listener of the change

            if (ModeSettingsDialog.this.listener != null)
                ModeSettingsDialog.this.listener.onSettingChanged(this.setting);
        }
    }
}
