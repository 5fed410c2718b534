/*
 * A TextView for layout inflation that replaces its typeface with a medium-weight font from
 * assets, except in the layout editor preview where isInEditMode is true; only the two-argument
 * constructor exists.
 */
package com.syvolin.library360.flyfonttextviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlySansMediumTextView extends TextView {

    public FlySansMediumTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Medium.otf");
            this.setTypeface(font);
        }
    }
}
