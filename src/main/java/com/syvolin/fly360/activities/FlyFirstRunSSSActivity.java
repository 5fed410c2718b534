/*
 * Shows the four-page tour in a ViewPager and publishes that pager through a static field so the
 * page fragments can move it. The field is set in onCreate and cleared in onDestroy only by the
 * activity whose pager it holds.
 */
package com.syvolin.fly360.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.syvolin.fly360.R;
import com.syvolin.fly360.fragments.FirstRunShareFragment;
import com.syvolin.fly360.fragments.FirstRunShootFragment;
import com.syvolin.fly360.fragments.FirstRunSwipeFragment;
import com.syvolin.fly360.fragments.FirstRunTryItFragment;

/**
 * The first-run tour "shoot, swipe, share", then "try it" (the demo video): four pages in a pager,
 * which the pages themselves move on through getPager().
 */
public class FlyFirstRunSSSActivity extends AppCompatActivity {
    private static ViewPager pager;

    /**
     * The pager of the tour being shown, null when none is.
     */
    public static ViewPager getPager() {
        return pager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_first_run_sss);

        // Replaces any pager left by an earlier instance; getPager returns this one from now on.
        pager = (ViewPager) findViewById(R.id.first_run_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FirstRunShootFragment();
                    case 1:
                        return new FirstRunSwipeFragment();
                    case 2:
                        return new FirstRunShareFragment();
                    // getCount is 4, so only position 3 reaches here.
                    default:
                        return new FirstRunTryItFragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Compares the pager's context so an older instance destroyed after a newer one was
        // created does not null out the newer one's pager.
        if (pager != null && pager.getContext() == this) {
            pager = null;
        }
        super.onDestroy();
    }
}
