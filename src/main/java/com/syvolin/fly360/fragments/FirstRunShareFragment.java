/*
 * One page of the first-run pager. It reports a screen view to analytics when created. It lets the
 * user skip straight to the sign-in activity or move to the next page. It hands its background
 * image view to BaseImageFragment, so the bitmap is released when the view is destroyed. The
 * remaining lifecycle callbacks only log.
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

public class FirstRunShareFragment extends BaseImageFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("FlyFirstRunShareFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // Sent from onCreate, so the screen view is counted once per fragment instance rather than
        // on every resume.
        GoogleAnalyticsUtils.sendScreenView(getActivity(), "First Run/Share");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.i("FlyFirstRunShareFragment", "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_fly_first_run_share, container, false);

        Button buttonSkip = (Button) rootView.findViewById(R.id.share_skip);
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Skip opens the sign-in activity without finishing the current one.
                Intent signinIntent = new Intent(getActivity(), FlyFirstRunSignInSignUpActivity.class);
                startActivity(signinIntent);
            }
        });

        Button buttonForward = (Button) rootView.findViewById(R.id.share_forward);
        buttonForward.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Moves the activity's shared static pager one page past its current item, for
                // example from page 1 to page 2.
                FlyFirstRunSSSActivity.getPager().setCurrentItem(
                        FlyFirstRunSSSActivity.getPager().getCurrentItem() + 1);
            }
        });

		// Stored in the inherited field so BaseImageFragment.onDestroyView can clear its bitmap.
		backgroundImage = (ImageView) rootView.findViewById(R.id.background);

        return rootView;
    }

    @Override
    public void onResume()
    {
        Log.i("FlyFirstRunShareFragment", "onResume()");
        super.onResume();
    }

    @Override
    public void onPause()
    {
        Log.i("FlyFirstRunShareFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.i("FlyFirstRunShareFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        Log.i("FlyFirstRunShareFragment", "onDestroy");
        super.onDestroy();
    }
}
