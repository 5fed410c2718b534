/*
 * Hosts the phone media screen as two tabs, videos ("vid") and photos ("pho"), each a
 * FlyMediaListFragment managed by the child fragment manager. onCreateView binds the tab host,
 * hides the delete label and builds the tabs. The child list fragments read mTabHost's current tag
 * from their own onCreateView, so the host has to be set up here first. While this fragment is
 * shown, the profile settings menu item is hidden.
 */
package com.syvolin.fly360.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvolin.fly360.R;

public final class FlyOnMyPhoneFragment extends Fragment {

    private Handler handler = new Handler();
    private int tabIndex = 0;

    @BindView(R.id.tabhost)
    FragmentTabHost mTabHost;

    private TextView deleteTextView = null;


    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        // Without this, onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fly_on_my_phone, container, false);
        ButterKnife.bind(this, view);

        deleteTextView = (TextView) view.findViewById(R.id.deleteTextView);
        deleteTextView.setVisibility(View.INVISIBLE);

        setupTabs();

        return view;
    }

    private void setupTabs() {
        // setup must come before addTab; R.id.tabcontent is the container for the selected tab's
        // fragment.
        mTabHost.setup(getContext(), getChildFragmentManager(), R.id.tabcontent);

        mTabHost.getTabWidget().setDividerDrawable(R.drawable.fly_video_photo_divider);
        mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);

        addTab("vid", getString(R.string.tab_media_videos));
        addTab("pho", getString(R.string.tab_media_photos));
    }

    private void addTab(String tag, String text) {
        // Both tabs use the same fragment class with no arguments, so the tag is the only thing
        // telling them apart.
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(createTabIndicator(getContext(), tag, text)), FlyMediaListFragment.class, null);
    }

    private View createTabIndicator(Context context, String tag, String text) {
        View view;
        // Tag "vid" gets the video tab layout; any other tag gets the photo layout.
        if (tag.equals("vid")) {
            view = LayoutInflater.from(context).inflate(R.layout.fly_tab_video, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.fly_tab_photo, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(text);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item may be absent from the host's menu, hence the null check.
        MenuItem item = menu.findItem(R.id.action_profile_settings);
        if (item != null) {
            item.setVisible(false);
        }
    }

    private Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


}
