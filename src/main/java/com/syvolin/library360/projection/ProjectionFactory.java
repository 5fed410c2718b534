/*
 * Chooses the Projection subclass from the type string, which must be present; contentW and
 * contentH go only to the fisheye, radial and equiangular projections. Any unmatched type falls
 * back to equirectangular.
 */
package com.syvolin.library360.projection;

import java.util.Hashtable;

public class ProjectionFactory {

    public static Projection create(Hashtable<String, Object> params, int contentW, int contentH) {

        if (params.get("type").equals("equirectangular"))
            return new EquirectangularProjection(params);
        if (params.get("type").equals("fisheye"))
            return new FisheyeProjection(params, contentW, contentH);
        if (params.get("type").equals("radial"))
            return new RadialProjection(params, contentW, contentH);
        if (params.get("type").equals("equiangular"))
            return new EquiangularProjection(params, contentW, contentH);
        if (params.get("type").equals("planar"))
            return new PlanarProjection(params);


        return new EquirectangularProjection(params);
    }

}
