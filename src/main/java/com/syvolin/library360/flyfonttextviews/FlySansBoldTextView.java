/*
 * A TextView that applies a bold font file from the app's assets in both constructors, so it works
 * whether it is inflated from a layout or created in code.
 */
package com.syvolin.library360.flyfonttextviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FlySansBoldTextView extends TextView {

    public FlySansBoldTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        if (!isInEditMode()) {
            // createFromAsset throws if the path is not found in the assets, and a new Typeface is
            // built for every view created.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Bold.otf");
            this.setTypeface(font);
        }
    }

    public FlySansBoldTextView(Context context){
        super(context);
        if (!isInEditMode()) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontconfig/fonts/emtype/EmtypeFoundry-Geogrotesque-Bold.otf");
            this.setTypeface(font);
        }
    }

}
