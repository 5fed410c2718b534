package com.syvolin.fly360.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * A dialog that shows the wi-fi SSID and lets the user enter a password for it.
 */

public class WifiPasswordDialog extends DialogFragment implements TextWatcher, View.OnClickListener {
    private OnPasswordConfirmListener listener;
    private Dialog dialog;
    private EditText passwordField;

    public WifiPasswordDialog() {
        // Required empty public constructor
    }

    /**
     * The listener is not stored in the arguments. An instance recreated through the empty
     * constructor has a null listener.
     */
    @SuppressLint("ValidFragment")
    private WifiPasswordDialog(OnPasswordConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment WifiPasswordDialog.
     */
    public static WifiPasswordDialog newInstance(String ssid, OnPasswordConfirmListener listener) {
        Bundle args = new Bundle();
        // Stored as Serializable but read with getString, which works because the value is a
        // String. A missing entry reads as "".
        args.putSerializable("arg-ssid", ssid);

        WifiPasswordDialog fragment = new WifiPasswordDialog(listener);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a new Dialog object.
     * @param savedInstanceState
     * @return Returns a new Dialog instance
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                android.R.style.Theme_Material_Dialog_Alert);

        final String ssid = getArguments().getString("arg-ssid", "");

        // bind layout
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_wifi_ap, null);

        // wireup views
        TextView ssidField = (TextView) layout.findViewById(R.id.dialog_wifi_ap_ssid);

        // setText comes before the watcher is added. Otherwise afterTextChanged would call
        // updateConfirmButton while dialog is still null.
        ssidField.setText(ssid);
        ssidField.addTextChangedListener(this);

        passwordField = (EditText) layout.findViewById(R.id.dialog_wifi_ap_password);
        passwordField.addTextChangedListener(this);

        layout.findViewById(R.id.dialog_wifi_ap_show_password).setOnClickListener(this);

        // compose custom alert dialog
        builder.setView(layout)
                .setNegativeButton(R.string.button_dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The length is checked again on click, so the listener only ever receives
                        // a password of 8 to 15 characters.
                        if (updateConfirmButton() && listener != null)
                            listener.onConfirm(getPassword(), whichButton);
                    }
                });

        // done
        dialog = builder.create();

        return dialog;
    }

    /**
     * Updates the 'Ok' button on the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        // AlertDialog buttons exist only once the dialog is shown, so the first enable check runs
        // here and not in onCreateDialog.
        updateConfirmButton();
    }

    /**
     * This callback is invoked when the text has been changed
     * It is currently being used to update the 'Ok' button on the dialog.
     */
    @Override
    public void afterTextChanged(Editable s) {
    	updateConfirmButton();
    }

    /**
     * This callback is invoked before text is changed
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Get the wifi password text that is shown on the textfield.
     * @return Returns the text that is shown in the wifi password field.
     */
    public String getPassword() {
        // done
        return passwordField.getText().toString();
    }

    /**
     * This callback is invoked when CheckBox is clicked for the show wifi password checkbox
     * This will uncover the characters of the password or cover them up again.
     */
    @Override
    public void onClick(View v) {
        // Only the show-password checkbox is registered with this listener, so the cast always
        // holds.
        CheckBox checkBox = (CheckBox) v;

        passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                (checkBox.isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                        InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    /**
     * This callback is invoked when the text of an EditText instance has been changed
     * It is not being used for anything.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Enables/Disables the 'Ok' button on the dialog based on how many character are in the password field
     * @return Returns true if there are at least 8 and at most 15 characters in password otherwise
     * returns false.
     */
    private boolean updateConfirmButton() {
        // The bounds are inclusive: 7 characters disables the button, 8 and 15 enable it, and 16
        // disables it.
        boolean enabled = (passwordField.length() >= 8) && (passwordField.length() <= 15);

        if (enabled)
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        else
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // done
        return enabled;
    }

    /**
     * Interface listener definition for confirming wifi password.
     */
    public interface OnPasswordConfirmListener {
        void onConfirm(String password, int which);
    }
}
