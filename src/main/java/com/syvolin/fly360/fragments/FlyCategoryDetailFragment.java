/*
 * Presents the media of a category through one adapter that is created in onCreate and attached to
 * each new RecyclerView, so loaded items outlive view recreation. A presenter, received in
 * onResult, supplies the title and the media list. An item click asks it to download the media,
 * and the share action asks it to preview. Under FlyMainActivity the toolbar shows a back button
 * that calls onBackPressed, hides the logo, and shows the title from showTitle.
 */
package com.syvolin.fly360.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.adapters.FlyMediaListAdapter;
import com.syvolin.fly360.data.NetMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the media of one category in a vertical list. onResult (the presenter) must be called before onResume.
 */
public class FlyCategoryDetailFragment extends TitledFragment implements NetMediaContract.NetMediaView {

    private static final String TAG = FlyCategoryDetailFragment.class.getSimpleName();

    /**
     * Set only by onResult. The click listener and onResume dereference it.
     */
    private NetMediaContract.NetMediaPresenter presenter;
    private Unbinder unbinder;
    /**
     * Starts empty. showTitle updates it and getCategoryId returns it.
     */
    private String title = "";
    /**
     * Created once in onCreate with an empty list and reattached in every onViewCreated.
     * showMediaList replaces its items.
     */
    private FlyMediaListAdapter adapter;

    @BindView(R.id.explore_no_internet)
    View mNoInternetView;

    @BindView(R.id.flymedia_list)
    RecyclerView mFlyMediaListView;

    public static FlyCategoryDetailFragment newInstance() {
        return new FlyCategoryDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // mediaClickListener is declared further down but is already set here, because field
        // initializers run when the fragment is constructed.
        adapter = new FlyMediaListAdapter(new ArrayList<NetMedia>(0), mediaClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_fly_explore_category, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);

        return fragmentView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the view exists. The back button is shown and sends the user back through
        // onBackPressed; FlyCategoriesFragment hides it again when it is shown.
        setupToolbar();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mFlyMediaListView.setLayoutManager(layoutManager);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // re-measuring itself when items change.
        mFlyMediaListView.setHasFixedSize(true);
        mFlyMediaListView.setAdapter(adapter);
    }

    private void setupToolbar() {
        if (getActivity() instanceof FlyMainActivity) {
            final FlyMainActivity activity = (FlyMainActivity) getActivity();
            activity.getBackButton().setVisibility(View.VISIBLE);
            activity.getBackButton().setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    activity.onBackPressed();
                }
            });
            activity.getLogoView().setVisibility(View.GONE);
            // The title stays empty until showTitle supplies one.
            activity.setTitle("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        presenter.onFinished();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem actionSettings = menu.findItem(R.id.action_profile_settings);
        if (actionSettings != null) {
            // Hides the profile settings action on this screen; FlyCategoriesFragment makes it
            // visible again.
            actionSettings.setVisible(false);
        }
    }


    private FlyMediaListAdapter.ItemListener mediaClickListener = new FlyMediaListAdapter.ItemListener() {

        @Override
        public void onItemClick(NetMedia media) {
            presenter.downloadMedia(media);
        }

        @Override
        public void onShareClick(NetMedia media) {
            // The share callback goes to previewMedia on the presenter.
            presenter.previewMedia(media);
        }
    };

    @Override
    public void onResult(NetMediaContract.NetMediaPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading(boolean show) {
        // The no-internet view is hidden in every case; only the list is shown or hidden, and
        // there is no progress view to toggle here.
        mNoInternetView.setVisibility(View.GONE);
        mFlyMediaListView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showTitle(String title) {
        // The title is stored even when the host is not FlyMainActivity, so getCategoryId still returns
        // it.
        this.title = title;
        if (getActivity() instanceof FlyMainActivity) {
            final FlyMainActivity activity = (FlyMainActivity) getActivity();
            activity.setTitle(title);
        }
    }

    @Override
    public void showMediaList(List<NetMedia> medias) {
        // Items go to the adapter kept since onCreate, so they remain after the view is recreated.
        adapter.setItems(medias);
    }

    @Override
    public void clearMedia() {
    }

    @Override
    public boolean isActive() {
        // Lets the presenter tell whether the fragment is still added before it pushes results.
        return isAdded();
    }

    @Override
    public String getCategoryId() {
        return title;
    }
}
