package com.syvolin.fly360.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.syvolin.fly360.fragments.FlyOnMyPhoneFragment;
import com.syvolin.fly360.fragments.ParentFragment;
import com.syvolin.fly360.fragments.ProfileFragment;

/**
 * The main screen's three pages, one per tab after the camera tab: 0 the media on the phone, 1 the
 * profile, 2 the explore categories. Keeps the live page fragments so the screen can reach them.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final SparseArray<Fragment> pages = new SparseArray<>();

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FlyOnMyPhoneFragment();
            case 1:
                return new ProfileFragment();
            default:
                return new ParentFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager may hand back a fragment restored by the fragment manager instead of a new one.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns the live fragment of page position, or null while it is not created.
     */
    public Fragment getFragment(int position) {
        return pages.get(position);
    }
}
