/*
 * Attaches and detaches the four child views of a FlyMediaListAdapter.ViewHolder. ButterKnife.bind
 * in the holder's constructor runs this constructor, which finds each view by id and class under
 * the row. If a view is missing, the lookup throws an error that names the field.
 */
package com.syvolin.fly360.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvolin.fly360.R;

public class FlyMediaListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private FlyMediaListAdapter.ViewHolder target;

    public FlyMediaListAdapter$ViewHolder_ViewBinding(FlyMediaListAdapter.ViewHolder target, View source) {
        this.target = target;
        target.shareView = Utils.findRequiredViewAsType(source, R.id.shareView, "field 'shareView'", ImageView.class);
        target.thumbnailView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_thumbnail, "field 'thumbnailView'", ImageView.class);
        target.ownerView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_owner, "field 'ownerView'", TextView.class);
        target.titleView = Utils.findRequiredViewAsType(source, R.id.on_my_phone_video_title, "field 'titleView'", TextView.class);
    }

    public void unbind() {
        FlyMediaListAdapter.ViewHolder target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            // Clearing target first makes any second unbind throw.
            this.target = null;
            target.shareView = null;
            target.thumbnailView = null;
            target.ownerView = null;
            target.titleView = null;
        }
    }
}
