/*
 * Sends screen views, events and timings through one shared Google Analytics tracker. Every send
 * goes through getTracker, which is synchronized on the class. On first use it builds the tracker
 * from an XML configuration and caches it in the static map.
 */
package com.syvolin.library360.utils;

import android.content.Context;

import com.syvolin.library360.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsUtils
{

	public enum TrackerName
	{

		GLOBAL_TRACKER,
	}

	/**
	 * Read and written only inside the synchronized getTracker.
	 */
	public static HashMap<TrackerName, Tracker> trackers = new HashMap<>();

	synchronized public static Tracker getTracker(TrackerName trackerId, Context context)
	{
		Tracker tracker = null;
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

		// Opt-out is reset to false on every call, before a tracker is returned.
		analytics.setAppOptOut(false);

		if (!trackers.containsKey(trackerId))
		{
			if (trackerId == TrackerName.GLOBAL_TRACKER)
			{
				tracker = analytics.newTracker(R.xml.fly_global_tracker);
			}

			if (tracker != null)
			{
				trackers.put(trackerId, tracker);
			}
		}
		return trackers.get(trackerId);
	}

	public static void sendScreenView(Context context, String screenView)
	{
		Tracker tracker = getTracker(TrackerName.GLOBAL_TRACKER, context);
		// The screen name is stored on the shared tracker and stays set for later hits from it.
		tracker.setScreenName(screenView);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendEvent(Context context, String category, String action, String label)
	{
		Tracker tracker = getTracker(TrackerName.GLOBAL_TRACKER, context);
		tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
	}

	public static void sendEventWithValue(Context context, String category, String action, String label, int value)
	{
		Tracker tracker = getTracker(TrackerName.GLOBAL_TRACKER, context);
		tracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
	}

	public static void sendTiming(Context context, String category, long timeInMilliseconds, String name, String label)
	{
		Tracker tracker = getTracker(TrackerName.GLOBAL_TRACKER, context);
		tracker.send(new HitBuilders.TimingBuilder().setCategory(category).setValue(timeInMilliseconds).setVariable(name).setLabel(label).build());
	}
}
