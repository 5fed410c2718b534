/*
 * Drives the upload form end to end. The activity starts with a file name extra, its prefilled
 * name field is checked and edited, and the upload click finishes it and starts a service.
 * Robolectric only records started services, so the test builds that service by hand. Inside await
 * it also runs each FlyHTTPRequestService intent the service queues, until the local done
 * broadcast arrives. The upload's id is then read back from the upload-status preferences and
 * looked up among the account's videos. The service controller is kept in a field so the @After
 * hook can destroy it and sign out.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.syvolin.fly360.CloudAccounts;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.services.FlyHTTPRequestService;
import com.syvolin.fly360.services.FlyVideoUploadService;
import com.syvolin.fly360.utils.MediaFileManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The older upload form (name, description, tags) and its FlyVideoUploadService, started as the
 * form is meant to be started (nothing in the app starts it): the cloud stand-in gets the video
 * under the name given.
 */
public class FlyVideoUploadActivityTest extends PhoneMediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FlyVideoUploadService> service;

    @After
    public void stopServiceAndSignOut() {
        if (service != null) {
            service.destroy();
        }
        CloudAccounts.signOut();
    }

    @Test
    public void theFormUploadsThePhoneVideoUnderItsName() throws Exception {
        String handle = CloudAccounts.uniqueHandle("form");
        // newUser returns an array whose second element is the token used at the end to read the
        // uploaded video back.
        String token = CloudAccounts.newUser(handle, "secret360")[1];
        CloudAccounts.signIn(handle, "secret360");
        video("Beach.mp4", 1, now);
        Intent intent = new Intent(app, FlyVideoUploadActivity.class).putExtra("upload_filename", "Beach.mp4");
        FlyVideoUploadActivity form = Robolectric.buildActivity(FlyVideoUploadActivity.class, intent).setup().get();
        // The name field is prefilled from the file name without its extension: the extra
        // Beach.mp4 gives Beach.
        assertEquals("Beach", ((EditText) form.findViewById(R.id.upload_name_edit)).getText().toString());
        ((EditText) form.findViewById(R.id.upload_name_edit)).setText("Beach day");
        form.findViewById(R.id.upload_button).performClick();
        assertTrue(form.isFinishing());

        // The click only recorded the start of the upload service; that recorded intent builds the
        // service, which is created and given one start command.
        service = Robolectric.buildService(FlyVideoUploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        List<Intent> done = new ArrayList<>();
        // The receiver is registered before any HTTP request runs, because requests only run
        // inside the await below, so the done broadcast cannot fire unheard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("BADGE_PROFILE_REQUEST_DONE_ACTION"));
        // the requests it hands to FlyHTTPRequestService run as the system would run them
        await(() -> {
            for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
                Robolectric.buildService(FlyHTTPRequestService.class, request).create().startCommand(0, 1);
            }
            return !done.isEmpty();
        });
        // Takes the first key of the upload-status preferences, which this single upload wrote;
        // that key is the id CloudAccounts.video looks up.
        String id = MediaFileManager.getUploadStatusPrefs(app).getAll().keySet().iterator().next();
        JsonObject video = CloudAccounts.video(token, id);
        assertEquals("Beach day", video.get("title").getAsString());
        assertEquals(1, video.getAsJsonArray("thumbnails").size());
    }
}
