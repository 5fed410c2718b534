/*
 * Base for fragments with a background image view; when the view is destroyed it clears that
 * view's bitmap, if a subclass has set the field.
 */
package com.syvolin.fly360.fragments;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

public abstract class BaseImageFragment extends Fragment {

	protected ImageView backgroundImage;
	
    @Override
    public void onDestroyView() {
	    super.onDestroyView();
	
	    if (backgroundImage != null) {
	        backgroundImage.setImageBitmap(null);
	    }
    }
}
