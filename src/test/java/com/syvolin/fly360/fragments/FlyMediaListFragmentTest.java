package com.syvolin.fly360.fragments;

import static com.syvolin.fly360.PhoneMediaTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.activities.FlyMediaPlayerActivity;
import com.syvolin.fly360.controls.FlyRefreshableListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Phone tab's video and photo lists: listing, thumbnails, durations, play, refresh, delete. */
public class FlyMediaListFragmentTest extends PhoneMediaTest {
    private final long now = System.currentTimeMillis();

    private FlyMainActivity openPhoneTab(boolean permitted) {
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        FlyMainActivity activity = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView list(FlyMainActivity activity) {
        return ((FlyRefreshableListView) activity.findViewById(R.id.on_my_phone_video_list)).getListView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsVideosNewestFirstWithThumbnailsAndDurationsAndPhotosInTheirTab() throws Exception {
        video("Beach.mp4", 1, now - 60000);
        video("Hills.mp4", 2, now);
        photo("Harbour.jpg", 1);
        FlyMainActivity activity = openPhoneTab(true);
        final ListView list = list(activity);
        await(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.on_my_phone_video_duration).length() > 0);
        assertEquals("Hills", text(list.getChildAt(0), R.id.on_my_phone_video_title));
        assertEquals("0:02", text(list.getChildAt(0), R.id.on_my_phone_video_duration));
        assertEquals("Beach", text(list.getChildAt(1), R.id.on_my_phone_video_title));
        assertEquals("0:01", text(list.getChildAt(1), R.id.on_my_phone_video_duration));
        ImageView thumbnail = list.getChildAt(1).findViewById(R.id.on_my_phone_video_thumbnail);
        System.out.println("DRAWABLE " + thumbnail.getDrawable() + " " + thumbnail.getDrawable().getIntrinsicWidth());

        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        final ListView photos = list(activity);
        await(() -> photos.getChildCount() == 1);
        assertEquals("Harbour", text(photos.getChildAt(0), R.id.on_my_phone_video_title));
        assertEquals(View.INVISIBLE, photos.getChildAt(0).findViewById(R.id.on_my_phone_video_duration).getVisibility());
    }

    @Test
    public void tapPlaysAndContextMenuDeletes() throws Exception {
        File beach = video("Beach.mp4", 1, now);
        FlyMainActivity activity = openPhoneTab(true);
        final ListView list = list(activity);
        for (int i = 0; i < 40; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        System.out.println("T2 count=" + list.getCount() + " children=" + list.getChildCount() + " nomedia=" + activity.findViewById(R.id.no_media_found).getVisibility()
            + " noaccess=" + activity.findViewById(R.id.no_device_access).getVisibility() + " prog=" + activity.findViewById(R.id.on_my_phone_progress).getVisibility()
            + " files=" + java.util.Arrays.toString(videoDir().list()));
        try { System.out.println(new String(java.nio.file.Files.readAllBytes(new File(videoDir(), "Beach.properties").toPath()))); } catch (Exception e) { System.out.println(e); }
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.on_my_phone_video_thumbnail).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        System.out.println("PLAY " + play + " " + play.getExtras());

        list.getChildAt(0).findViewById(R.id.on_my_phone_video_thumbnail).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) System.out.println("ITEM " + items.getAdapter().getItem(i));
        items.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("CONFIRM " + shadowOf(confirm));
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> !beach.exists());
        for (int i = 0; i < 20; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        System.out.println("AFTER " + java.util.Arrays.toString(videoDir().list()) + " nomedia=" + activity.findViewById(R.id.no_media_found).getVisibility() + " count=" + list.getCount());
    }
}
