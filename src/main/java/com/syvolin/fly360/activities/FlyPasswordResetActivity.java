/*
 * Validates the entered address locally, then sends it in a PassResetRequest through the password
 * service and waits for the reply. While the request is out, the button is disabled and the
 * progress view shown. onResult undoes both, tells the user the outcome and closes the screen on
 * success.
 */
package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.R;
import com.syvolin.fly360.data.net.request.PassResetRequest;
import com.syvolin.library360.utils.FlyConnectionUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the cloud service to mail a password reset link to the email address the user enters.
 */
public class FlyPasswordResetActivity extends AppCompatActivity {
    private EditText emailEdit;
    private Button sendButton;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_step);

        ((TextView) findViewById(R.id.step_title)).setText(R.string.password_reset_title);
        ((TextView) findViewById(R.id.step_message)).setText(R.string.password_reset_message);
        emailEdit = (EditText) findViewById(R.id.step_input);
        emailEdit.setVisibility(View.VISIBLE);
        progressView = findViewById(R.id.step_progress);

        sendButton = (Button) findViewById(R.id.step_button);
        sendButton.setText(R.string.password_reset_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so spaces around a pasted address don't fail the pattern check.
                sendResetLink(emailEdit.getText().toString().trim());
            }
        });
    }

    private void sendResetLink(String email) {
        // A rejected address never reaches the network; the error is shown on the field and the
        // button stays enabled.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEdit.setError(getString(R.string.email_error));
            return;
        }
        // Disabled so repeated taps can't send several requests at once.
        sendButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);

        // A new client is built on the currently active network for each send.
        new ApiClient(FlyConnectionUtils.getActiveNetwork()).getPasswordService()
                .login(new PassResetRequest(email)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any non-2xx reply counts as not sent, the same as a network failure.
                onResult(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onResult(false);
            }
        });
    }

    private void onResult(boolean sent) {
        // The reply can arrive after the user has left; the views are not touched then.
        if (isFinishing()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        Toast.makeText(this, sent ? R.string.password_reset_sent : R.string.password_reset_failed, Toast.LENGTH_LONG).show();
        // On failure the screen stays open with the button enabled again, so the user can retry.
        if (sent) {
            finish();
        }
    }
}
