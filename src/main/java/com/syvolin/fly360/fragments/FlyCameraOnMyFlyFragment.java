/*
 * Hosts the media tabs for one camera device. It resolves the device from the arguments or saved
 * state, then fills a FragmentTabHost in which every tab shows a FlyCameraMediaListFragment: a
 * video tab always, and a photo tab only when the device supports photos. Tabs are built only once
 * write-external-storage permission is granted, either at once in onCreateView or later in
 * onRequestPermissionsResult. While the fragment exists, the title arrow and settings buttons are
 * hidden and the title is not clickable; onDestroy restores them.
 */
package com.syvolin.fly360.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.R;
import com.syvolin.fly360.utils.Preconditions;

public class FlyCameraOnMyFlyFragment extends Fragment implements TabHost.OnTabChangeListener {
    @BindView(R.id.camera_title)
    TextView mTitleTextView;
    @BindView(R.id.camera_down_arrow)
    ImageView mArrowImageView;
    @BindView(R.id.action_fly_camera_settings_toolbar_icon)
    ImageButton mSettingsButtonPortrait;
    @BindView(R.id.land_action_fly_camera_settings_toolbar_icon)
    ImageButton mSettingsButtonLandscape;
    @BindView(android.R.id.tabhost)
    FragmentTabHost mTabHost;
    /**
     * Read from the "device_id" argument, or from saved state when the argument is missing.
     * onSaveInstanceState writes it under "device_id_key", the key that onCreate reads back.
     */
    private String deviceId;
    private FlyDevice flyDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getArguments().getString("device_id", null);
        if(deviceId==null && savedInstanceState!=null){
            deviceId = savedInstanceState.getString("device_id_key");
        }
        // If the id is null or unknown to the cache, the home device is used instead, because
        // setupTabs and createTabView both call methods on flyDevice.
        flyDevice = FlyApplication.getCache(getActivity()).getDevice(deviceId);
        if (flyDevice==null) {
            flyDevice = FlyApplication.getCache(getContext()).getHomeDevice();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_fly_on_my_camera, container, false);
        ButterKnife.bind(this, fragmentView);
        mTitleTextView.setClickable(false);
        mArrowImageView.setVisibility(View.GONE);
        // The settings buttons are optional bindings that may be missing from the layout, hence
        // the null checks here and in onDestroy.
        if (mSettingsButtonPortrait!=null) {
            mSettingsButtonPortrait.setVisibility(View.GONE);
        }
        if (mSettingsButtonLandscape!=null) {
            mSettingsButtonLandscape.setVisibility(View.GONE);
        }

        if(ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            String[] perms=new String[1];
            perms[0]=Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // Request code 1 must match the check in onRequestPermissionsResult, which then builds
            // the tabs.
            requestPermissions(perms,1);
        } else {
            setupTabs();
        }

        return fragmentView;
    }

    private void setupTabs() {
        // setup must run before any addTab. Tab content is placed in the standard tabcontent
        // container and managed by the child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        FragmentTabHost.TabSpec videoSpec = mTabHost.newTabSpec("video");
        videoSpec.setIndicator(createTabView("video"));
        // Both tabs use the same fragment class with no arguments. Their tags "video" and "photo"
        // are what onTabChanged looks up.
        mTabHost.addTab(videoSpec, FlyCameraMediaListFragment.class, null);

        if(flyDevice.isFeatureSupported(FlyDevice.FlyFeature.PHOTO_SUPPORT)) {
            FragmentTabHost.TabSpec photoSpec = mTabHost.newTabSpec("photo");
            photoSpec.setIndicator(createTabView("photo"));

            mTabHost.addTab(photoSpec, FlyCameraMediaListFragment.class, null);
        }

        mTabHost.setOnTabChangedListener(this);
    }

    private View createTabView(final String text) {
        Preconditions.requireNonNull(text);
        // The defaults describe the photo tab, so any text other than "video" gets the photo label
        // and layout.
        String tabDescription = getString(R.string.tab_media_photos);
        int layout = R.layout.fly_tab_photo;
        if (text.equals("video")) {
            tabDescription = getString(R.string.tab_media_videos);
            // The video tab's layout depends on whether a photo tab follows. For example, a device
            // without photo support gets fly_tab_video_no_photo, since video is then the only tab.
            layout = flyDevice.isFeatureSupported(FlyDevice.FlyFeature.PHOTO_SUPPORT) ? R.layout.fly_tab_video : R.layout.fly_tab_video_no_photo;
        }
        // The inflated layout must contain a TextView with id textView, because setText is called
        // on it without a null check.
        View view = LayoutInflater.from(getActivity()).inflate(layout, null);
        TextView textView = ButterKnife.findById(view, R.id.textView);
        textView.setText(tabDescription);
        return view;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tabs are built only on a grant for request 1 while the view still exists. A denial or an
        // empty result leaves the tab host without tabs.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && getView() != null) {
            setupTabs();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id_key", deviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Undoes the hiding done in onCreateView, so the toolbar looks as it did before this
        // fragment was shown.
        mArrowImageView.setVisibility(View.VISIBLE);
        if (mSettingsButtonPortrait!=null) {
            mSettingsButtonPortrait.setVisibility(View.VISIBLE);
        }
        if (mSettingsButtonLandscape!=null) {
            mSettingsButtonLandscape.setVisibility(View.VISIBLE);
        }
        mTitleTextView.setClickable(true);
        super.onDestroy();
    }

    @Override
    public void onTabChanged(String tabId) {
        // The child fragments are found by their tab tags. The tab being left gets onDetach, and
        // the tab being shown gets onAttach only when it reports itself detached. Any tab id other
        // than "video" is handled as the photo tab.
        Fragment videoFragment = getChildFragmentManager().findFragmentByTag("video");
        Fragment photoFragment = getChildFragmentManager().findFragmentByTag("photo");
        if (tabId.equals("video")) {
            if(photoFragment!=null) {
                photoFragment.onDetach();
            }
            if(videoFragment!=null && videoFragment.isDetached()) {
                videoFragment.onAttach(getContext());
            }
        } else {
            if(videoFragment!=null) {
                videoFragment.onDetach();
            }
            if(photoFragment!=null && photoFragment.isDetached()) {
                photoFragment.onAttach(getContext());
            }
        }
    }
}
