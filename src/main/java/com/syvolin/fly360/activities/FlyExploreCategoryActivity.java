/*
 * Shows the videos of one category, fetched from a web service, with pull-to-refresh plus a
 * progress view and a no-access view. On resume, and on Wi-Fi change broadcasts while resumed,
 * updateNetworkState compares the network name and type held by FlyMainActivity with the last name
 * it saw, then either starts a fetch or switches between views. fetchVideos builds the request map
 * and runs ExploreCategoryRequestTask on the thread pool. The task parses the body into a new
 * list, stores it with setMediaList and broadcasts a done intent carrying a success or failure
 * extra. The done receiver builds the adapter from that list; a cancel broadcast shows the
 * no-access view. Both receivers clear the loading and requestPending flags.
 */
package com.syvolin.fly360.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.ExploreCategoryAdapter;
import com.syvolin.fly360.banner.CameraStatusBanner;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.syvolin.fly360.http.FlyAsyncRequest;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.http.WebAsyncRequest;
import com.syvolin.fly360.media.MediaItem;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows all videos by category name.
 *
 */
@SuppressLint("LongLogTag")
public class FlyExploreCategoryActivity extends CameraStatusBanner implements FlyRefreshableListView.OnListRefreshListener {
    private static final String TAG = "FlyExploreCategoryActivity";

    /**
     * Taken from the starting intent's category_uuid extra and used as the last segment of the
     * request path.
     */
    private String categoryUuid = null;
    private FlyRefreshableListView listView = null;
    /**
     * Written by the request task through setMediaList and read on the main thread by the done
     * receiver through getMediaList.
     */
    private ArrayList<MediaItem> mediaList = null;
    /**
     * The exact list object handed to the current adapter, so a clicked row position indexes the
     * same data the row shows.
     */
    private ArrayList<MediaItem> shownList = null;

    private LinearLayout progressView = null;
    private LinearLayout noInternetView = null;
    private TextView noInternetText = null;

    /**
     * The activity itself, set first in onCreate; fetchVideos starts no task while it is null.
     */
    private Context context6 = null;

    private ExploreCategoryRequestTask requestTask;
    /**
     * Rebuilt by buildRequestParams before every fetch and passed as the task's single execute
     * argument.
     */
    private HashMap<String, Object> requestParams = null;

    /**
     * True from fetchVideos until a done or cancelled broadcast is handled; updateNetworkState
     * uses it to keep the progress view up during a fetch.
     */
    private boolean loading = false;
    /**
     * True between onResume and onPause; the receivers leave view visibility alone while it is
     * false.
     */
    private boolean resumed = false;
    /**
     * Last network name recorded by updateNetworkState. A different current name sends it down the
     * branch that may refetch.
     */
    private String networkName = null;
    /**
     * Keeps pull-to-refresh from starting a second fetch. It is set before fetchVideos and cleared
     * when the done or cancelled receiver handles a result.
     */
    private volatile boolean requestPending = false;

    /**
     * Synchronized on the activity; the request task replaces the list through these
     * accessors.
     */
    public synchronized ArrayList<MediaItem> getMediaList() {
        return mediaList;
    }

    public synchronized void setMediaList(ArrayList<MediaItem> mediaList) {
        this.mediaList = mediaList;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Sets the loading flag that isLoading returns.
     */
    public void setTimerRunning(boolean loading) {
        this.loading = loading;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public boolean isPageResumed() {
        return resumed;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before the typeface, toolbar and string lookups below, which all go through
        // it.
        this.context6 = this;

        setContentView(R.layout.activity_fly_explorecategory);

        TextView tvTitle = (TextView) findViewById(R.id.toolbar_title);

        LinearLayout rootView = (LinearLayout) findViewById(R.id.root_view);
        if (rootView != null) {
            ViewUtils.applyTypeface(rootView, FlyApplication.getTypeface(this.context6));
        }

        // Get a support ActionBar corresponding to this toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.fly_explore_category_toolbar);
        if (toolbar != null)
            toolbar.setTitleTextAppearance(this.context6, R.style.XLargeText);
        setSupportActionBar(toolbar);

        // Enable the Up button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        GoogleAnalyticsUtils.sendScreenView(this, "Explore/Category");

        progressView = (LinearLayout) findViewById(R.id.explore_activity_progress);
        TextView loadingText = (TextView) findViewById(R.id.explore_activity_progress_text);
        if (loadingText != null)
            loadingText.setText(R.string.loading_videos);

        noInternetView = (LinearLayout) findViewById(R.id.explore_activity_no_internet);
        noInternetText = (TextView) findViewById(R.id.explore_activity_no_internet_text);
        // Only the progress view starts visible; updateNetworkState or a receiver later picks the
        // view to show.
        noInternetView.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        // The category extra is used only as the toolbar title; category_uuid below picks what is
        // fetched.
        String category = extras.getString("category");

        // Update the toolbar title
        if (tvTitle != null)
            tvTitle.setText(category);

        categoryUuid = extras.getString("category_uuid");
        // Get the list view and set up an item click listener that opens
        // the selected video in the media player
        listView = (FlyRefreshableListView) findViewById(R.id.explore_list);
        if (listView != null) {
            // Set listView refresh listener
            listView.setOnListRefreshListener(this);
            listView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0,
                                        View view, int position, long id) {
                    Intent intent;
                    intent = new Intent(getBaseContext(), FlyMediaPlayerActivity.class);
                    // Position indexes the list the adapter was built on. Only the first asset's
                    // URL is played.
                    MediaItem item = shownList.get(position);
                    // A click on an item with no assets does nothing.
                    if (item.getAssets().size() == 0)
                        return;
                    String url = item.getAssets().get(0).getUrl();
                    intent.putExtra("video_src", "VIDEO_SRC_WEB");
                    intent.putExtra("video_url", url);
                    // Element 1 of the list returned by loadProjections goes to the player as
                    // proj_list; putExtra needs it cast to Serializable.
                    intent.putExtra("proj_list", (Serializable) CameraProfileLoader.loadProjections(TAG, getBaseContext()).get(1));
                    // Request code 1; onActivityResult is empty, so whatever the player returns is
                    // ignored.
                    startActivityForResult(intent, 1);
                }
            });
        }
        progressView.setVisibility(View.VISIBLE);

        // Receivers are registered in onCreate and unregistered in onDestroy, so broadcasts still
        // arrive while paused. Each receiver checks isPageResumed before changing which view shows.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mWifiNetworkChangeReceiver,
                new IntentFilter("WIFI_NETWORK_CHANGED_ACTION"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mExploreCategoryRequestDoneReceiver,
                new IntentFilter("EXPLORE_CATEGORY_REQUEST_DONE_ACTION"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRequestCancelledReceiver,
                new IntentFilter("REQUEST_CANCELLED_ACTION"));
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // Each resume re-runs updateNetworkState. On the first resume networkName is null, so it
        // takes the branch that records the name and, on a non-fly network, starts the first
        // fetch.
        setResumed(true);
        updateNetworkState();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        // While paused, a finished fetch still installs its adapter, but the progress view stays
        // until the next resume decides.
        setResumed(false);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

        // Unregisters the three receivers registered in onCreate, so no broadcast reaches this
        // activity once it is destroyed.
        if (mWifiNetworkChangeReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mWifiNetworkChangeReceiver);
        if (mExploreCategoryRequestDoneReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mExploreCategoryRequestDoneReceiver);
        if (mRequestCancelledReceiver != null)
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRequestCancelledReceiver);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the progress view with the no-access message; the list view itself is not hidden.
     */
    private void showNoInternet() {
        progressView.setVisibility(View.GONE);
        noInternetText.setText(this.context6.getString(R.string.wifi_ap_has_no_access));
        noInternetView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the no-access view and shows the progress view, as used while a fetch is running or
     * about to start.
     */
    private void showContent() {
        noInternetView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress(boolean animate) {
        progressView.setVisibility(View.GONE);
        if (animate) {
            // Y goes from -1.0 to 0.0 of the list's own height, so the list slides down from one
            // full height above its place over 700 ms.
            TranslateAnimation animate2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            animate2.setDuration(700);
            listView.startAnimation(animate2);
        }
    }

    @Override
    public void onListRefresh(FlyRefreshableListView view) {
        requestRefreshIfIdle();
    }

    /**
     * A pull while requestPending is true is dropped. requestPending is set only here; fetches
     * started by updateNetworkState leave it false.
     */
    private void requestRefreshIfIdle() {
        if (!requestPending) {
            requestPending = true;
            fetchVideos();
        }
    }

    private BroadcastReceiver mWifiNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWifiNetworkChangeReceiver");
            // A network change while paused is not lost, because onResume runs updateNetworkState
            // again.
            if (isPageResumed()) {
                updateNetworkState();
            }
        }
    };

    private BroadcastReceiver mExploreCategoryRequestDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mExploreCategoryRequestDoneReceiver");
            // Change running state to not running
            FlyExploreCategoryActivity.this.setTimerRunning(false);
            requestPending = false;
            // Stops the refresh indicator whether the request succeeded or failed.
            listView.onRefreshComplete();

            // Get extra data included in the intent
            String message = intent.getStringExtra("EXPLORE_CATEGORY_REQUEST_EXTRA");
            // An empty body also reports success but never calls setMediaList, so the adapter is
            // rebuilt on whatever list was stored before.
            if (message.equals("EXPLORE_CATEGORY_REQUEST_SUCCESS")) {
                shownList = getMediaList();
                ExploreCategoryAdapter adapter = new ExploreCategoryAdapter(context6.getApplicationContext(), shownList);
                listView.setAdapter(adapter);
                // When paused, the progress view stays visible until the next resume's
                // updateNetworkState decides.
                if (isPageResumed()) {
                    hideProgress(true);
                }
            } else if (isPageResumed()) {
                showNoInternet();
            }
        }
    };

    private BroadcastReceiver mRequestCancelledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mRequestCancelledReceiver");
            // Clears the shared network type, so the next updateNetworkState takes one of its
            // null-type branches.
            FlyMainActivity.setNetworkType(null);
            FlyExploreCategoryActivity.this.setTimerRunning(false);
            requestPending = false;
            listView.onRefreshComplete();
            if (isPageResumed()) {
                showNoInternet();
            }
        }
    };

    /**
     * Marks loading and rebuilds the parameters, then creates and executes the task from a
     * Runnable on the UI thread, where AsyncTask expects both steps to happen.
     * THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing on the
     * default serial executor. Exceptions from creating or starting the task are printed and not
     * rethrown.
     */
    public void fetchVideos() {
        setTimerRunning(true);
        buildRequestParams();

        if (this.context6 != null) {
            ((Activity) this.context6).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        requestTask = new ExploreCategoryRequestTask(context6.getApplicationContext());
                        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Example: categoryUuid "abc" yields path "list/abc", method GET, a Content-Type
     * application/json header and the query pair include=owner.
     */
    public void buildRequestParams() {
        ArrayList<FlyParcelableNameValuePair> flyHeaders = new ArrayList<>();
        // Create Content-type header
        flyHeaders.add(new FlyParcelableNameValuePair("Content-Type", "application/json"));

        ArrayList<FlyParcelableNameValuePair> flyQueryStringPairs = new ArrayList<>();
        flyQueryStringPairs.add(new FlyParcelableNameValuePair("include", "owner"));

        requestParams = new HashMap<>();
        // Add url path
        requestParams.put("HTTP_REQUEST_PATH_KEY", "list/" + this.categoryUuid);
        // Add request method
        requestParams.put("HTTP_REQUEST_METHOD_KEY", FlyAsyncRequest.HTTPMethod.GET);
        // Add url headers
        requestParams.put("HTTP_REQUEST_HEADERS_KEY", flyHeaders);
        // Add url parameters
        requestParams.put("HTTP_REQUEST_PARAMETERS_KEY", flyQueryStringPairs);
    }

    /**
     * Sends the category request through WebAsyncRequest and turns the body into a local broadcast
     * that the done receiver handles.
     */
    public class ExploreCategoryRequestTask extends WebAsyncRequest {

        private final String tag = ExploreCategoryRequestTask.class.getSimpleName();

        public ExploreCategoryRequestTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onResponseStart() {
        }

        /**
         * Three outcomes: a null body reports failure with result SERVER_ERROR, an empty body
         * reports success without touching the list, and any other body is parsed as JSON.
         */
        @Override
        protected void onBodyReceived(String body) {
            Log.d(tag, "processResponse: " + body);

            Intent resultIntent = new Intent("EXPLORE_CATEGORY_REQUEST_DONE_ACTION");

            if (body == null) {
                setResult("SERVER_ERROR");
                resultIntent.putExtra("EXPLORE_CATEGORY_REQUEST_EXTRA", "EXPLORE_CATEGORY_REQUEST_FAILURE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                return;
            } else if (body.isEmpty()) {
                resultIntent.putExtra("EXPLORE_CATEGORY_REQUEST_EXTRA", "EXPLORE_CATEGORY_REQUEST_SUCCESS");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                setResult("SUCCESS");
                return;
            }

            try {
                JSONObject jsonResult = new JSONObject(body);
                // getJSONArray throws JSONException when "videos" is missing or is not an array,
                // which lands in the failure branch below.
                JSONArray allVideos = jsonResult.getJSONArray("videos");

                // The list is filled locally and replaced only once parsing completes.
                ArrayList<MediaItem> parsedList = new ArrayList<>();

                // Initialize MediaItems list with media received in response.
                int videosSize = allVideos.length();
                MediaItem mediaItem;
                for (int i = 0; i < videosSize; i++) {
                    JSONObject video = allVideos.getJSONObject(i);
                    // Each element is turned back into a string for MediaItem.fromJson; elements
                    // for which it returns null are skipped.
                    mediaItem = MediaItem.fromJson(video.toString());
                    if (mediaItem != null) {
                        Log.d(tag, "Media title: " + mediaItem.getTitle() + " assets: " + mediaItem.getAssets().size() + " thumbnails: " + mediaItem
                                .getThumbnails().size() + "Media owner id: " + mediaItem.getOwnerId());
                        // Only items with at least one thumbnail are kept; for example, 5 videos
                        // with 2 lacking thumbnails give a list of 3.
                        if (mediaItem.getThumbnails().size() > 0)
                            parsedList.add(mediaItem);
                    }
                }
                // The synchronized setter publishes the finished list, so the main thread's
                // getMediaList call in the done receiver sees every parsed item.
                setMediaList(parsedList);
                resultIntent.putExtra("EXPLORE_CATEGORY_REQUEST_EXTRA", "EXPLORE_CATEGORY_REQUEST_SUCCESS");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                setResult("SUCCESS");
            } catch (JSONException e) {
                e.printStackTrace();
                resultIntent.putExtra("EXPLORE_CATEGORY_REQUEST_EXTRA", "EXPLORE_CATEGORY_REQUEST_FAILURE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                setResult("SERVER_ERROR");
            }
        }
    }

    /**
     * Same name as last time: on a fly network it shows progress while loading and no-access
     * otherwise; on other or null type it shows progress while loading and otherwise just hides
     * progress. New name: it records the name, shows no-access on a fly network, or shows progress
     * and fetches on other or null type. Types are compared without regard to case, and any other
     * type value changes no view. If the current network name is null, networkName stays null, so
     * every call takes the new-name branch.
     */
    public void updateNetworkState() {
        Log.i(TAG, "check network");
        if (getNetworkName() != null && getNetworkName().equals(FlyMainActivity.getCurrentNetwork())) {
            if (FlyMainActivity.getNetworkType() != null && FlyMainActivity.getNetworkType().equalsIgnoreCase("FLY_NETWORK")) {
                Log.i(TAG, "Network is a fly network");
                if (isLoading()) {
                    showContent();
                } else {
                    showNoInternet();
                }
            } else if (FlyMainActivity.getNetworkType() != null && FlyMainActivity.getNetworkType().equalsIgnoreCase("OTHER_NETWORK")) {
                Log.i(TAG, "Network changed and is other network");
                if (isLoading()) {
                    showContent();
                } else {
                    hideProgress(false);
                }

            } else if (FlyMainActivity.getNetworkType() == null) {
                if (isLoading()) {
                    showContent();
                } else {
                    hideProgress(false);
                }
            }
        } else {
            // Recorded before branching, so a later call on the same network takes the first
            // branch and does not refetch.
            setNetworkName(FlyMainActivity.getCurrentNetwork());
            if (FlyMainActivity.getNetworkType() != null && FlyMainActivity.getNetworkType().equalsIgnoreCase("FLY_NETWORK")) {
                Log.i(TAG, "Network is a fly network");
                showNoInternet();
            } else if (FlyMainActivity.getNetworkType() != null && FlyMainActivity.getNetworkType().equalsIgnoreCase("OTHER_NETWORK")) {
                Log.i(TAG, "Network changed and is other network");
                showContent();
                fetchVideos();
            } else if (FlyMainActivity.getNetworkType() == null) {
                showContent();
                fetchVideos();
            }
        }
    }

    /**
     * Left empty, so results from the media player started with request code 1 are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
