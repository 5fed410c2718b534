package com.syvolin.fly360.scratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchFirstRunTest extends FlyAppTest {
    static void png(Activity a, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp/fr_" + name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    static void run(int n) throws Exception { for (int i = 0; i < n; i++) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(30);} }
    static Intent all(Activity a) { Intent last = null, i; while ((i = shadowOf(a).getNextStartedActivity()) != null) { System.out.println("  started by " + a.getClass().getSimpleName() + ": " + i); if (i.getComponent() != null && last == null) last = i; } return last; }

    @Test
    public void run() throws Exception {
        FlyMainActivity main = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent intro = all(main);
        FlyFirstRunSSSActivity sss = Robolectric.buildActivity(FlyFirstRunSSSActivity.class, intro).setup().get();
        ViewPager pager = sss.findViewById(R.id.first_run_pager);
        png(sss, "0");
        int[] fwd = {R.id.shoot_forward, R.id.swipe_forward, R.id.share_forward};
        for (int i = 0; i < 3; i++) {
            sss.findViewById(fwd[i]).performClick();
            run(10);
            System.out.println("PAGE " + pager.getCurrentItem());
            png(sss, "" + (i + 1));
        }
        pager.setCurrentItem(1); ShadowLooper.idleMainLooper(); System.out.println("BACK TO " + pager.getCurrentItem());
        sss.findViewById(R.id.swipe_skip).performClick();
        all(sss);
        pager.setCurrentItem(3); ShadowLooper.idleMainLooper();
        sss.findViewById(R.id.play).performClick();
        Intent play = all(sss);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(play.getStringExtra("video_url"))), new ShadowMediaPlayer.MediaInfo(3000, 10));
        FlyFirstRunPlayerActivity p = Robolectric.buildActivity(FlyFirstRunPlayerActivity.class, play).setup().get();
        run(20);
        png(p, "player");
        android.media.MediaPlayer mp = null;
        System.out.println("PLAYER finishing=" + p.isFinishing());
        sss.findViewById(R.id.try_forward).performClick();
        Intent ss = all(sss);
        FlyFirstRunSignInSignUpActivity s = Robolectric.buildActivity(FlyFirstRunSignInSignUpActivity.class, ss).setup().get();
        png(s, "signinup");
        s.findViewById(R.id.step_second_button).performClick();
        Intent su = all(s);
        s.findViewById(R.id.step_button).performClick();
        Intent si = all(s);
        FlySignUpActivity sup = Robolectric.buildActivity(FlySignUpActivity.class, su).setup().get();
        png(sup, "signup");
        FlySignInActivity sin = Robolectric.buildActivity(FlySignInActivity.class, si).setup().get();
        ((EditText) sin.findViewById(R.id.username_edit_text)).setText("skyler@example.com");
        ((EditText) sin.findViewById(R.id.password_edit_text)).setText("wrongpass1");
        run(2);
        sin.findViewById(R.id.sign_in_button).performClick();
        run(30);
        png(sin, "signin_wrong");
        System.out.println("AFTER WRONG:"); all(sin);
        ((EditText) sin.findViewById(R.id.username_edit_text)).setText("skyler@example.com");
        ((EditText) sin.findViewById(R.id.password_edit_text)).setText("flying360");
        run(2);
        System.out.println("button enabled " + sin.findViewById(R.id.sign_in_button).isEnabled());
        sin.findViewById(R.id.sign_in_button).performClick();
        run(30);
        Intent setup = all(sin);
        FlyFirstRunCameraSetUpActivity cs = Robolectric.buildActivity(FlyFirstRunCameraSetUpActivity.class, setup).setup().get();
        png(cs, "setup");
        cs.findViewById(R.id.step_button).performClick();
        all(cs);
        // up from first-run sign in
        try {
            sin.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            all(sin);
        } catch (Throwable t) { t.printStackTrace(System.out); }
        // second launch
        FlyMainActivity main2 = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("SECOND:"); all(main2);
    }
}
