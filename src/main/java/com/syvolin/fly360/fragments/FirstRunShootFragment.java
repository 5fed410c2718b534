/*
 * Another page of the first-run pager, with the same controls as the share page. It sends its own
 * screen name to analytics on create. Skip opens sign-in, and next advances the shared pager by
 * one. Its background view is handed to BaseImageFragment for cleanup when the view is destroyed.
 */
package com.syvolin.fly360.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyFirstRunSSSActivity;
import com.syvolin.fly360.activities.FlyFirstRunSignInSignUpActivity;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

public class FirstRunShootFragment extends BaseImageFragment {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("FlyFirstRunShootFragment", "onCreate");
		super.onCreate(savedInstanceState);

		// Sent once per fragment instance from onCreate, not on each resume.
		GoogleAnalyticsUtils.sendScreenView(getActivity(), "First Run/Shoot");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("FlyFirstRunShootFragment", "onCreateView");

		// Inflate view
		View rootView = inflater.inflate(R.layout.fragment_fly_first_run_shoot, container, false);

		// Setup skip button
		Button buttonSkip = (Button) rootView.findViewById(R.id.shoot_skip);
		buttonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the sign-in activity on top; this page stays in the back stack.
				Intent signinIntent = new Intent(getActivity(), FlyFirstRunSignInSignUpActivity.class);
				startActivity(signinIntent);
			}
		});

		// Setup NEXT button
		Button buttonForward = (Button) rootView.findViewById(R.id.shoot_forward);
		buttonForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Advances the shared static pager from its current item by one, for example from
				// 0 to 1.
				FlyFirstRunSSSActivity.getPager().setCurrentItem(FlyFirstRunSSSActivity.getPager().getCurrentItem() + 1);
			}
		});

		// Must be set here so the base class can clear the bitmap in onDestroyView.
		backgroundImage = (ImageView) rootView.findViewById(R.id.background);

		return rootView;
	}

	@Override
	public void onResume() {
		Log.i("FlyFirstRunShootFragment", "onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i("FlyFirstRunShootFragment", "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i("FlyFirstRunShootFragment", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i("FlyFirstRunShootFragment", "onDestroy");
		super.onDestroy();
	}
}
