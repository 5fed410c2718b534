/*
 * Checks the main screen's tab bar and pager. It checks the fragment each tab shows and the
 * toolbar title that goes with it. Selecting the camera tab starts the camera screen instead of
 * showing a page, and the profile settings menu item opens account settings. The select helper
 * returns the fragment at the pager's current item, so it reflects wherever the pager settled
 * after the tab selection.
 */
package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.MainPagerAdapter;
import com.syvolin.fly360.controls.FlyCameraViewPager;
import com.syvolin.fly360.fragments.FlyOnMyPhoneFragment;
import com.syvolin.fly360.fragments.ParentFragment;
import com.syvolin.fly360.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

/** The main screen: its tabs, their pages and titles, the camera tab and the settings menu. */
public class FlyMainActivityTest extends FlyAppTest {

    /**
     * Idles after the full start so the tabs, the pager and the first title are in place.
     */
    private FlyMainActivity start() {
        FlyMainActivity activity = Robolectric.buildActivity(FlyMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Selects the tab, lets the switch run, and asks the main adapter for the fragment at the
     * pager's current item rather than at the tab's index.
     */
    private Fragment select(FlyMainActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        ShadowLooper.idleMainLooper();
        FlyCameraViewPager pager = activity.findViewById(R.id.viewpager);
        return ((MainPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    private String title(FlyMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void tabsShowTheirPagesAndTitles() {
        FlyMainActivity activity = start();
        // Four tabs; the explore title shows before any tab is chosen.
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(activity.getString(R.string.explore), title(activity));
        assertTrue(select(activity, 1) instanceof FlyOnMyPhoneFragment);
        assertEquals(activity.getString(R.string.phone), title(activity));
        assertTrue(select(activity, 2) instanceof ProfileFragment);
        assertEquals(activity.getString(R.string.profile), title(activity));
        // The last tab shows a parent fragment and keeps the explore title.
        assertTrue(select(activity, 3) instanceof ParentFragment);
        assertEquals(activity.getString(R.string.explore), title(activity));
    }

    @Test
    public void cameraTabStartsTheCameraScreenAndMenuOpensAccountSettings() {
        FlyMainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // Selecting tab 0 opens the camera screen, so this test takes the started intent instead
        // of a fragment.
        select(activity, 0);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(FlyCameraActivity.class.getName(), camera.getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile_settings));
        // Each getNextStartedActivity call takes one intent off the queue, so the settings intent
        // is the next one after the camera's.
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(FlyAccountSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
