/*
 * Acts as the view in a presenter pair for explore categories. The presenter pushes loading,
 * category-list and no-internet states into it, and it sends pull-to-refresh, searches and
 * category clicks back. Each state method sets which of the list, progress and no-internet views
 * is visible and whether pulling to refresh is allowed. Those methods rely on bound views, which
 * exist only from onCreateView until unbind in onDestroyView.
 */
package com.syvolin.fly360.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyMainActivity;
import com.syvolin.fly360.adapters.CategoryListAdapter;
import com.syvolin.fly360.data.Category;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.fly360.views.ScrollChildSwipeRefreshLayout;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.util.List;

/**
 * Shows the explore categories with pull-to-refresh and a no-internet state. onResult (the presenter) must be
 * called before onResume, because onResume calls onFinished on the presenter.
 */
public class FlyCategoriesFragment extends TitledFragment implements CategoryContract.CategoryView {
    @BindView(R.id.videos_container)
    ViewGroup mRootView;
    @BindView(R.id.refresh_layout)
    ScrollChildSwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.progress_view)
    View mProgressView;
    @BindView(R.id.explore_no_internet)
    View mNoInternetView;
    @BindView(R.id.explore_no_internet_text)
    TextView mNoInternetMainView;
    @BindView(R.id.videos_list)
    ListView mVideosView;
    /**
     * Set only by onResult. The refresh listener, the category click listener, onResume and
     * onPause all dereference it.
     */
    private CategoryContract.CategoryPresenter presenter;
    /**
     * Returned by bind and used in onDestroyView to null the view fields.
     */
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("ExploreFragment", "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        GoogleAnalyticsUtils.sendScreenView(getActivity(), "Explore");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("ExploreFragment", "onCreateView");

        // Get References of Views
        View fragmentView = inflater.inflate(R.layout.fragment_fly_explore_main, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);

        // Applies the application typeface to the views under the root container.
        ViewUtils.applyTypeface(mRootView, FlyApplication.getTypeface(getActivity()));

        // Adds a 50-pixel blank footer that is not selectable, leaving space below the last
        // category row.
        View v = new View(getActivity());
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        mVideosView.addFooterView(v, null, false);

        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.fly_color_green));
        mSwipeRefreshLayout.setScrollUpChild(mVideosView);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture does not load anything here; it only asks the presenter to
                // reload.
                presenter.setLoadingState(true, false);
            }
        });
        setupToolbar();

        return fragmentView;
    }

    private void setupToolbar() {
        // Toolbar changes apply only under FlyMainActivity. The back button is hidden and its
        // listener removed, undoing what FlyCategoryDetailFragment sets when a category is opened.
        if (getActivity() instanceof FlyMainActivity) {
            FlyMainActivity activity = (FlyMainActivity) getActivity();
            if (activity.getBackButton() != null) {
                activity.getBackButton().setOnClickListener(null);
                activity.getBackButton().setVisibility(View.INVISIBLE);
            }
            if (activity.getLogoView() != null) {
                if (!"base".equalsIgnoreCase("whitelabeled")) {
                    activity.getLogoView().setVisibility(View.VISIBLE);
                }
            }
            if ("base".equalsIgnoreCase("whitelabeled")) {
                activity.setTitle(getString(R.string.phone));
            } else {
                activity.setTitle(getString(R.string.explore));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onFinished();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem actionSettings = menu.findItem(R.id.action_profile_settings);
        if (actionSettings != null) {
            actionSettings.setVisible(true);
        }
    }

    /**
     * Adapter callbacks are passed to the presenter unchanged. The same listener is given to every
     * new CategoryListAdapter.
     */
    private CategoryListAdapter.CategoryClickListener categoryClickListener = new CategoryListAdapter.CategoryClickListener() {
        @Override
        public void onSearch(String keywords) {
            presenter.searchCategory(keywords);
        }

        @Override
        public void onCategoryClick(Category category) {
            presenter.selectCategory(category);
        }
    };

    @Override
    public void onResult(CategoryContract.CategoryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showLoading(boolean show) {
        mNoInternetView.setVisibility(View.GONE);
        // Refresh is disabled while the full-screen progress shows, so a pull cannot start during
        // a load; showLoading(false) enables it again.
        mVideosView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSwipeRefreshLayout.setEnabled(!show);
    }

    @Override
    public void showCategories(List<Category> categories) {
        // The spinner is stopped only when a pull refresh is in progress, and the stop is posted
        // to the refresh layout instead of run at once.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        mNoInternetView.setVisibility(View.GONE);
        // A new adapter is built on each call, so the list contents are replaced entirely rather
        // than updated.
        mVideosView.setAdapter(new CategoryListAdapter(getActivity(), categoryClickListener, getActivity().getApplicationContext(), categories));
    }

    @Override
    public void showNoInternet() {
        // Shows only the no-internet message and disables pulling until a later showLoading call
        // enables it again.
        mNoInternetMainView.setText(getActivity().getString(R.string.wifi_ap_has_no_access));
        mNoInternetView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mVideosView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setEnabled(false);
    }

    @Override
    public boolean isActive() {
        // Lets the presenter tell whether the fragment is still added before it pushes results.
        return isAdded();
    }

    @Override
    public String getCategoryId() {
        // Returns a localized screen title rather than an identifier taken from category data.
        return "base".equalsIgnoreCase("whitelabeled") ? getString(R.string.phone) : getString(R.string.explore);
    }
}
