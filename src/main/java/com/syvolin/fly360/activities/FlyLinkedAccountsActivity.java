package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * The social accounts (Facebook, Twitter) linked to the user's account; opened from the account settings.
 */
public class FlyLinkedAccountsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.linked_accounts_title);
        findViewById(R.id.step_button).setVisibility(View.GONE);
    }
}
