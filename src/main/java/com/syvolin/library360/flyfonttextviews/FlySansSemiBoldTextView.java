/*
 * A TextView that applies a semi-bold font file from the app's assets in both its inflation
 * constructor and its code constructor, skipping the load in the layout editor preview.
 */
package com.syvolin.library360.flyfonttextviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlySansSemiBoldTextView extends TextView {

    public FlySansSemiBoldTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-SemiBold.otf");
            this.setTypeface(font);
        }
    }

    public FlySansSemiBoldTextView(Context context){
        super(context);
        if (!isInEditMode()) {
            // Each construction creates a new Typeface from the asset, and createFromAsset throws
            // if the file is not found there.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-SemiBold.otf");
            this.setTypeface(font);
        }
    }

}
