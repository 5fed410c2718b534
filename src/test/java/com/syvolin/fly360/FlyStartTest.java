package com.syvolin.fly360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvolin.fly360.activities.FlyMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: FlyApplication, then the launcher activity, with the stand-ins running. Writes a PNG
 * of the screen to target/fly360-start.png and prints its path.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlyStartTest extends FlyAppTest {

    @Test
    public void start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FlyApplication);
        // a returning user: a first launch opens the intro (FlyFirstRunSSSActivity) over this screen
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.first_launch_pref), true).commit();
        FlyMainActivity activity = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        // The Explore page loads its categories and then Picasso its thumbnails, which it hands to
        // the main thread in batches on a delay: the clock runs until each row's first one shows
        // and has faded in.
        for (int i = 0; i < 100 && !thumbnailsShown(activity); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/fly360-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + png.getAbsolutePath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());
    }

    private static boolean thumbnailsShown(FlyMainActivity activity) {
        ListView list = activity.findViewById(R.id.videos_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.list_image);
            if (image != null && image.getDrawable() == null) {
                return false;
            }
        }
        return list != null && list.getChildCount() > 0;
    }
}
