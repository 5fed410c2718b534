/*
 * A first-run onboarding page that offers a demo video and two ways onward. Play starts
 * FlyFirstRunPlayerActivity with a video packaged as a raw resource and a projection loaded
 * through CameraProfileLoader. Skip and Forward both start the same sign-in/sign-up activity, so
 * on this page they behave the same. As on the swipe page, the title is set to 48sp for Japanese,
 * the background view goes into the inherited backgroundImage field, and the lifecycle overrides
 * only log and delegate.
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
import com.syvolin.fly360.activities.FlyFirstRunPlayerActivity;
import com.syvolin.fly360.activities.FlyFirstRunSignInSignUpActivity;
import com.syvolin.library360.flyfonttextviews.FlySansSemiBoldTextView;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

import java.io.Serializable;

public class FirstRunTryItFragment extends BaseImageFragment
{
	// UI Widgets
	private FlySansSemiBoldTextView title = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("FlyFirstRunTryItFragment", "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Sent from onCreate, so the "First Run/Try It" screen is reported once per fragment
		// instance, not on each view re-creation.
		GoogleAnalyticsUtils.sendScreenView(getActivity(), "First Run/Try It");
	}
    
	@Override
	public View onCreateView(
    		LayoutInflater inflater, 
    		ViewGroup container,
    		Bundle bundle) 
	{
		Log.i("FlyFirstRunTryItFragment", "onCreateView");
		View view = inflater.inflate(R.layout.fragment_fly_first_run_try_it, container, false);
		
		// Play
		final ImageView playButton = (ImageView) view.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				Intent videoIntent = new Intent(getActivity(), FlyFirstRunPlayerActivity.class);
        		// Builds an android.resource URI from the package name, the raw folder and the
        		// generated integer id of smarthphone_guide, so it points at the video packaged
        		// with the app.
        		videoIntent.putExtra("video_url", "android.resource://com.syvolin.fly360/raw/" + R.raw.smarthphone_guide);  
        		videoIntent.putExtra("video_src", "VIDEO_SRC_WEB");  
        		// Takes the second entry of the loaded projection list, so that list must hold at
        		// least two items; the Serializable cast lets putExtra accept it and fails at run
        		// time if the element does not implement Serializable.
        		videoIntent.putExtra("proj_list", (Serializable)CameraProfileLoader.loadProjections("FlyFirstRunTryItFragment", getActivity()).get(1));
        		
				startActivity(videoIntent);
			}
		});
		
		// Skip
		final Button skipButton = (Button) view.findViewById(R.id.try_skip);
		skipButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), FlyFirstRunSignInSignUpActivity.class);
				startActivity(i);
				
			}
		});
		
		// Navigate forward to Login module
		final Button forwardButton = (Button) view.findViewById(R.id.try_forward);
		forwardButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				// Same target as Skip, so both buttons end onboarding at the sign-in/sign-up
				// screen.
				Intent i = new Intent(getActivity(), FlyFirstRunSignInSignUpActivity.class);
				startActivity(i);
			}
		});
		
		// Downcast UI widget
		backgroundImage = (ImageView) view.findViewById(R.id.background);
		title = (FlySansSemiBoldTextView) view.findViewById(R.id.try_it_title);
		// Check the user's language
		String language =  getResources().getConfiguration().locale.getLanguage();
		// Same Japanese-only override as the swipe page: 48sp replaces the title size from the
		// layout.
		if(language.equals("ja")){
			title.setTextSize(48);
		}
		return view;
	}

	@Override
	public void onResume() 
	{
		Log.i("FlyFirstRunTryItFragment", "onResume()");
		
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		Log.i("FlyFirstRunTryItFragment", "onPause");
		
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		Log.i("FlyFirstRunTryItFragment", "onStop");
		
		super.onStop();
	}

	@Override
	public void onDestroy() 
	{
		Log.i("FlyFirstRunTryItFragment", "onDestroy");
		
		super.onDestroy();
	}
}
