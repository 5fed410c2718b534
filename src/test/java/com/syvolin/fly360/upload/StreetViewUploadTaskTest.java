package com.syvolin.fly360.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.UploadStreetViewVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A camera video with its GPS track sent to Street View as the 360° export hands it on (the
 * export itself needs the encoder): UploadStreetViewVideoActivity's StreetViewUploadTask against
 * the Street View Publish stand-in (in the cloud stand-in).
 */
public class StreetViewUploadTaskTest extends PhoneMediaTest {

    /** A camera video whose sensor data (the camera's uuid box) holds two GPS fixes along a pier. */
    private File videoAlongThePier() throws Exception {
        File video = video("Pier.mp4", 1, now);
        // A 16-byte header of four ints followed by two 32-byte record slots, 80 bytes in all.
        ByteBuffer sensors = ByteBuffer.allocate(16 + 2 * 32).putInt(16).putInt(2).putInt(1000).putInt(1);
        for (int i = 0; i < 2; i++) {
            // Each record fills 28 bytes (two bytes, two ints, three floats, three shorts), and
            // position then skips to the next 32-byte slot, leaving the rest zero; the latitude
            // stays 43.5 while the longitude grows by 0.001 per record.
            sensors.put((byte) 5).put((byte) 1).putInt(0).putInt(1000 * (i + 1))
                    .putFloat(43.5f).putFloat(16.25f + 0.001f * i).putFloat(2f).putShort((short) 150).putShort((short) 9000).putShort((short) 300)
                    .position(16 + 32 * (i + 1));
        }
        // A 24-byte box header: a size int counting the header plus the sensor bytes (24 + 80 =
        // 104), the type "uuid", and a 16-byte identifier built from two longs.
        ByteBuffer box = ByteBuffer.allocate(24).putInt(24 + sensors.capacity()).put("uuid".getBytes(StandardCharsets.US_ASCII))
                .putLong(0xEFE1589ABB7749EFL).putLong(0x809527759EB1DC6FL);
        // Opened in append mode so the box follows the video's existing bytes.
        try (FileOutputStream out = new FileOutputStream(video, true)) {
            out.write(box.array());
            out.write(sensors.array());
        }
        // Appending moves the modification time, so it is set back to now, which the timestamp
        // check below is based on.
        video.setLastModified(now);
        return video;
    }

    /** The videos the Street View stand-in has published, oldest first. */
    private static JsonArray publishedVideos() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloudUrl() + "v1/photoSequences").openConnection();
        c.setRequestProperty("Authorization", "Bearer test");
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("photoSequences");
        }
    }

    @Test
    public void aVideoWithItsGpsTrackIsPublishedToStreetView() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("skyler@example.com", "com.google"));
        File video = videoAlongThePier();
        Intent upload = new Intent(RuntimeEnvironment.getApplication(), UploadStreetViewVideoActivity.class)
                .putExtra("fileName", video.getPath()).putExtra("fishEyeFileName", video.getPath());
        UploadStreetViewVideoActivity screen = Robolectric.buildActivity(UploadStreetViewVideoActivity.class, upload).setup().get();
        await(screen::isFinishing);
        assertEquals(screen.getString(R.string.upload_complete), ShadowToast.getTextOfLatestToast());
        JsonArray videos = publishedVideos();
        JsonObject published = videos.get(videos.size() - 1).getAsJsonObject();
        JsonObject gps = published.getAsJsonObject("rawGpsTimeline");
        assertEquals(43.5, gps.getAsJsonObject("latLngPair").get("latitude").getAsDouble(), 1e-4);
        // Expects now in whole seconds plus 2.
        assertEquals(now / 1000 + 2, gps.getAsJsonObject("gpsRecordTimestampUnixEpoch").get("seconds").getAsLong());
        // uploadSize must cover the whole file, appended box included.
        assertEquals(video.length(), published.get("uploadSize").getAsLong());
    }
}
