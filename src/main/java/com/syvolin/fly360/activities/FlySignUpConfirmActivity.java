package com.syvolin.fly360.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.data.User;

/**
 * Shown after a new account was created: asks the user to confirm the email address the
 * confirmation link went to.
 */
public class FlySignUpConfirmActivity extends AppCompatActivity {
    private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    /**
     * The intent that opens this screen for the account profile just created.
     */
    public static Intent createIntent(Context context, User profile) {
        Intent intent = new Intent(context, FlySignUpConfirmActivity.class);
        intent.putExtra(EMAIL_EXTRA, profile.getEmail());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.sign_up_confirm_title);
        ((TextView) findViewById(R.id.step_message)).setText(
                getString(R.string.sign_up_confirm_message, getIntent().getStringExtra(EMAIL_EXTRA)));

        Button done = (Button) findViewById(R.id.step_button);
        done.setText(R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
