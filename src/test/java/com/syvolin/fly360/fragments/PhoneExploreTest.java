package com.syvolin.fly360.fragments;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneExploreTest extends FlyAppTest {
    static void copy(String res, File dir, String name) throws Exception {
        dir.mkdirs();
        try (InputStream in = PhoneExploreTest.class.getResourceAsStream("/camera/" + res)) {
            Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void png(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/phone_" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly");
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "360fly");
        copy("video1.mp4", movies, "Beach.mp4");
        copy("video2.mp4", movies, "Hills.mp4");
        copy("photo1.jpg", pictures, "Harbour.jpg");
        for (String[] v : new String[][]{{"Beach.mp4", "1534"}, {"Hills.mp4", "2000"}}) {
            String path = new File(movies, v[0]).getAbsolutePath();
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, v[1]);
            android.media.MediaFormat f = android.media.MediaFormat.createVideoFormat("video/avc", 64, 64);
            org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(path), f, new byte[16]);
        }
        for (String[] t : new String[][]{{"video1.jpg", "Beach.png"}, {"video2.jpg", "Hills.png"}}) {
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeStream(PhoneExploreTest.class.getResourceAsStream("/camera/" + t[0]));
            try (FileOutputStream o = new FileOutputStream(new File(app.getDir("thumbnails", 0), t[1]))) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
        }
        new File(movies, "Beach.mp4").setLastModified(System.currentTimeMillis() - 60000);
        System.out.println("movies " + movies + " " + java.util.Arrays.toString(movies.list()));
        FlyMainActivity activity = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        org.robolectric.android.util.concurrent.PausedExecutorService x = null;
        png(activity.getWindow().getDecorView(), "list");
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getName().contains("AsyncTask") || e.getKey().getName().contains("pool")) {
                System.out.println("THREAD " + e.getKey().getName());
                for (StackTraceElement el : e.getValue()) System.out.println("    " + el);
            }
        }
        ListView lv = ((com.syvolin.fly360.controls.FlyRefreshableListView) activity.findViewById(R.id.on_my_phone_video_list)).getListView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            android.widget.TextView d = row.findViewById(R.id.on_my_phone_video_duration);
            android.widget.ImageView t = row.findViewById(R.id.on_my_phone_video_thumbnail);
            System.out.println("ROW " + ((android.widget.TextView) row.findViewById(R.id.on_my_phone_video_title)).getText()
                + " dur=" + d.getText() + " a=" + d.getAlpha() + " v=" + d.getVisibility() + " thumb=" + t.getDrawable()
                + " prog=" + row.findViewById(R.id.thumb_loading).getVisibility() + " badge=" + row.findViewById(R.id.on_my_phone_video_badge).getVisibility());
        }
        System.out.println("movies " + java.util.Arrays.toString(movies.list()));
        ((android.widget.TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
        for (int i = 0; i < 30; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        png(activity.getWindow().getDecorView(), "photos");
        lv = ((com.syvolin.fly360.controls.FlyRefreshableListView) activity.findViewById(R.id.on_my_phone_video_list)).getListView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            android.widget.TextView d = row.findViewById(R.id.on_my_phone_video_duration);
            android.widget.ImageView t = row.findViewById(R.id.on_my_phone_video_thumbnail);
            System.out.println("ROW " + ((android.widget.TextView) row.findViewById(R.id.on_my_phone_video_title)).getText()
                + " dur=" + d.getText() + " a=" + d.getAlpha() + " v=" + d.getVisibility() + " thumb=" + t.getDrawable()
                + " prog=" + row.findViewById(R.id.thumb_loading).getVisibility() + " badge=" + row.findViewById(R.id.on_my_phone_video_badge).getVisibility());
        }
        System.out.println("thumbs " + java.util.Arrays.toString(app.getDir("thumbnails", 0).list()));
    }
}
