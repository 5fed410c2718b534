/*
 * Shared base for the app's overlay dialogs. It picks a theme by the runtime subclass in onCreate
 * and inflates the common overlay layout with the app typeface. It routes the close and save
 * buttons through onClick to the onCloseClicked and onSaveClicked hooks, which subclasses
 * override. Dismissal is passed on to a listening parent fragment, and once the dialog resumes the
 * Back key is turned into a dismiss.
 */
package com.syvolin.fly360.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.ViewUtils;

/**
 * Base class for DialogFragment
 */
public class BaseOverlayDialog extends DialogFragment implements View.OnClickListener {

    public BaseOverlayDialog() {
    }

    /**
     * Applies a custom theme on the dialog fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply custom theme
        if (this instanceof TuningDialog) {
            // The style is chosen by instanceof on the concrete class, so each subclass's theme is
            // set here rather than in the subclass itself.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog_NoActionBar_NoBoarders);
        }else if(this instanceof ModeSettingsDialog){
            setStyle(DialogFragment.STYLE_NORMAL,R.style.Theme_Dialog_NoActionBar_NoBoarders_CloseOnTouch_NoMinWidth);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog_NoActionBar_NoBoarders_CloseOnTouch);

        }

    }

    /**
     * Apply custom typeface on inflated layout hierarchy
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment attaches the returned view itself.
        // Subclasses call super and then find their own views inside this layout.
        View layout = inflater.inflate(R.layout.fragment_dialog_overlay, container, false);

        // Apply custom font on inflated layout hierarchy
        ViewUtils.applyTypeface((ViewGroup) layout, FlyApplication.getTypeface(getContext()));

        // button listeners
        layout.findViewById(R.id.fly_button_close).setOnClickListener(this);
        // Both buttons share this listener, so onClick tells them apart by view id.
        layout.findViewById(R.id.fly_button_save).setOnClickListener(this);

        // done
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // pass onDismiss to parent fragment
        Fragment parent = getParentFragment();
        // Only a parent fragment that implements OnDismissListener is told. A dialog shown
        // straight from an activity has no parent fragment and skips this.
        if (parent != null && parent instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parent).onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume, once getDialog() returns the created dialog. Back returns true so the
        // key is consumed after dismiss(); every other key returns false and keeps its normal
        // handling.
        getDialog()
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dismiss();

                            return true;
                        }

                        return false;
                    }
                });
    }

    /**
     * Initialization hook for subclasses
     */
    protected void onInitialize() {
    }

    /**
     * Empty in the base, so a subclass that does not override these hooks leaves its close and
     * save buttons doing nothing.
     */
    protected void onCloseClicked() {
    }

    protected void onSaveClicked() {
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view id other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.fly_button_close:
                onCloseClicked();
                break;

            case R.id.fly_button_save:
                onSaveClicked();
                break;
        }
    }

}
