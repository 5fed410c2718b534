/*
 * Reuses the generic first-run step layout with two buttons. The main one opens sign-in flagged as
 * first run; the second opens sign-up without that flag. This screen never finishes itself, so it
 * stays on the back stack under either.
 */
package com.syvolin.fly360.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvolin.fly360.R;

/**
 * First-run choice between signing in (then setting up the camera) and creating an account.
 */
public class FlyFirstRunSignInSignUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared step layout; the title, message and buttons are filled in below rather than
        // by the layout.
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.first_run_welcome_title);
        ((TextView) findViewById(R.id.step_message)).setText(R.string.first_run_welcome_message);

        Button signIn = (Button) findViewById(R.id.step_button);
        signIn.setText(R.string.sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FlyFirstRunSignInSignUpActivity.this, FlySignInActivity.class);
                // Read by FlySignInActivity, which then goes on to the camera setup.
                intent.putExtra("FIRST_RUN_EXTRA", true);
                // No finish(), so going back from sign-in returns to this choice.
                startActivity(intent);
            }
        });

        // Made visible because this step offers a second choice; the sign-up intent carries no
        // FIRST_RUN_EXTRA.
        Button signUp = (Button) findViewById(R.id.step_second_button);
        signUp.setText(R.string.sign_up_title);
        signUp.setVisibility(View.VISIBLE);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FlyFirstRunSignInSignUpActivity.this, FlySignUpActivity.class));
            }
        });
    }
}
