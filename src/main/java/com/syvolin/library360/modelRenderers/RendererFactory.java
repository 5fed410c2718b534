package com.syvolin.library360.modelRenderers;

import android.content.Context;
import android.util.Log;

import com.syvolin.library360.navigation.PanoramaController;

/**
 * Makes the model renderer for a session: planar content gets the planar renderer, the cylinder
 * layout style the cylinder renderer, everything else the sphere renderer.
 */
public class RendererFactory {

    private static final String TAG = RendererFactory.class.getSimpleName();

    private static final String LAYOUT_STYLE_CYLINDER = "layoutStyleCylinder";

    private final Context context;
    private final PanoramaController session;

    public RendererFactory(Context context, PanoramaController session) {
        this.context = context;
        this.session = session;
    }

    /**
     * @param layoutStyle the session's content type, such as "layoutStylePerspective" or
     *                    "layoutStyleCylinder"
     */
    public ModelRenderer createRenderer(String layoutStyle) {
        Object type = session.getProjectionParams().get("type");
        ModelRenderer renderer;
        if ("planar".equals(type)) {
            renderer = new PlanarModelRenderer(context, session);
        } else if (LAYOUT_STYLE_CYLINDER.equals(layoutStyle)) {
            renderer = new VWCylinderModelRenderer(context, session);
        } else {
            renderer = new SphereModelRenderer(context, session);
        }
        Log.d(TAG, "Created " + renderer.getClass().getSimpleName() + " for type:" + type + " layout:" + layoutStyle);
        return renderer;
    }
}
