/*
 * A first-run onboarding page that inflates its layout, wires two buttons and overrides the title
 * size for Japanese. Skip starts the sign-in/sign-up activity, while Forward moves the pager held
 * statically by FlyFirstRunSSSActivity on by one page. The background image view is stored in the
 * inherited backgroundImage field, and the lifecycle overrides only log before delegating to
 * super.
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
import com.syvolin.library360.flyfonttextviews.FlySansSemiBoldTextView;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;

public class FirstRunSwipeFragment extends BaseImageFragment
{
	// UI Widgets
	private FlySansSemiBoldTextView title = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("FlyFirstRunSwipeFragment", "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Sent from onCreate, so a view rebuilt without the fragment itself being recreated is not
		// reported again under "First Run/Swipe".
		GoogleAnalyticsUtils.sendScreenView(getActivity(), "First Run/Swipe");
	}
    
	@Override
	public View onCreateView(
    		LayoutInflater inflater, 
    		ViewGroup container,
    		Bundle bundle) 
	{
		Log.i("FlyFirstRunSwipeFragment", "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching here would add it twice.
		View view = inflater.inflate(R.layout.fragment_fly_first_run_swipe, container, false);
		
		// Skip
		final Button skipButton = (Button) view.findViewById(R.id.swipe_skip);
		skipButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(getActivity(), FlyFirstRunSignInSignUpActivity.class);
				startActivity(i);
			}
		});
		
		// Navigate forward to the next page
		final Button forwardButton = (Button) view.findViewById(R.id.swipe_forward);
		forwardButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				// Reads the index from the same static pager and sets the next one, e.g. page 0
				// moves to 1; the activity's pager must already exist when the button is tapped.
				FlyFirstRunSSSActivity.getPager().setCurrentItem(FlyFirstRunSSSActivity.getPager().getCurrentItem()+1);
			}
		});
		
		// Downcast UI widget
		backgroundImage = (ImageView) view.findViewById(R.id.background);
		title = (FlySansSemiBoldTextView) view.findViewById(R.id.swipe_title);
		// Check the user's language
		String language =  getResources().getConfiguration().locale.getLanguage();
		// Only the Japanese locale gets an override: setTextSize(float) takes scaled pixels, so 48
		// means 48sp, and every other language keeps the size given in the layout.
		if(language.equals("ja")){
			title.setTextSize(48);
		}
		return view;
	}

	@Override
	public void onResume() 
	{
		Log.i("FlyFirstRunSwipeFragment", "onResume()");
		
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		Log.i("FlyFirstRunSwipeFragment", "onPause");
		
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		Log.i("FlyFirstRunSwipeFragment", "onStop");
		
		super.onStop();
	}

	@Override
	public void onDestroy() 
	{
		Log.i("FlyFirstRunSwipeFragment", "onDestroy");
		
		super.onDestroy();
	}
}
