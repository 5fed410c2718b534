package com.syvolin.fly360.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.syvolin.fly360.R;
import com.syvolin.library360.modelRenderers.ModelRenderer;
import com.syvolin.library360.playerFilters.GPUFilters;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The filters of the player's preview: the panel lists the filters (with placeholder images until
 * the renderer has drawn their thumbnails, which it does not under Robolectric) and a tap sets the
 * renderer's filter.
 */
public class FlyMediaPlayerFiltersTest extends PlayerEditTest {

    private static List<View> withId(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                withId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    @Test
    public void aTappedFilterIsTheRenderersFilter() throws Exception {
        FlyMediaPlayerActivity player = open(preview(video("Beach.mp4")));
        ModelRenderer renderer = player.getGlSurface().getSourceRenderer().getActiveRenderer();
        player.findViewById(R.id.filters).performClick();
        idle(3);
        List<View> filters = withId(player.getWindow().getDecorView(), R.id.filter_image_view, new ArrayList<>());
        png(player, "fly360-edit-filters.png");
        assertEquals(GPUFilters.FilterType.NONE, renderer.getFilterType());
        filters.get(2).performClick();
        assertEquals(GPUFilters.FilterType.SEPIA, renderer.getFilterType());
    }
}
