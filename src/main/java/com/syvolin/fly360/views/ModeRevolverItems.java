/*
 * Supplies the ordered mode entries for the still and video recording modes. The nested factory
 * builds both lists once, in the constructor. getItems hands out those same list instances rather
 * than copies, so a caller that mutates one changes it for every later call. The EQR flag is fixed
 * at construction, so reflecting a change needs a new instance.
 */
package com.syvolin.fly360.views;

import static com.syvolin.fly360.fragments.FlyLiveViewFragment.RecordingMode.STILL;
import static com.syvolin.fly360.fragments.FlyLiveViewFragment.RecordingMode.VIDEO;
import static com.syvolin.fly360.fragments.FlyLiveViewFragment.SubMode.BURST;
import static com.syvolin.fly360.fragments.FlyLiveViewFragment.SubMode.EQR;
import static com.syvolin.fly360.fragments.FlyLiveViewFragment.SubMode.NONE;
import static com.syvolin.fly360.fragments.FlyLiveViewFragment.SubMode.POV;
import static com.syvolin.fly360.fragments.FlyLiveViewFragment.SubMode.TIMELAPSE;

import com.syvolin.fly360.R;
import com.syvolin.fly360.adapters.RevolverItem;
import com.syvolin.fly360.fragments.FlyLiveViewFragment;
import com.syvolin.fly360.protocol.SettingResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModeRevolverItems {

  /**
   * Three items, in this order: NONE, POV, BURST.
   */
  private List<RevolverItem> stillItems;
  /**
   * Three items, or four when EQR was enabled: NONE, then EQR if enabled, then POV and TIMELAPSE.
   */
  private List<RevolverItem> videoItems;

  public ModeRevolverItems(boolean isEqrEnabled) {
    stillItems = ModeItemFactory.buildItems(STILL, isEqrEnabled);
    videoItems = ModeItemFactory.buildItems(VIDEO, isEqrEnabled);
  }

  public List<RevolverItem> getItems(final FlyLiveViewFragment.RecordingMode mode) {
    final List<RevolverItem> items;
    switch (mode) {
      case STILL:
        items = stillItems;
        break;
      case VIDEO:
        items = videoItems;
        break;
      default:
        // Any other mode gets the shared immutable empty list, so adding to the result for such a
        // mode throws UnsupportedOperationException.
        items = Collections.emptyList();
        break;
    }
    return items;
  }

  private static class ModeItemFactory {

    /**
     * The order of the returned list is the order in which items are added. A mode other than
     * STILL or VIDEO matches no case and yields an empty mutable list.
     */
    static List<RevolverItem> buildItems(final FlyLiveViewFragment.RecordingMode mode, boolean isEqrEnabled) {
      final List<RevolverItem> items = new ArrayList<>();
      switch (mode) {
        case STILL:
          items.add(new RevolverItem(NONE, SettingResources.modePhoto, R.drawable.fly_button_mode_photo));
          items.add(new RevolverItem(POV, SettingResources.modeFof, R.drawable.fly_button_mode_pov));
          items.add(new RevolverItem(BURST, SettingResources.modeBurst, R.drawable.fly_button_mode_burst));
          break;
        case VIDEO:
          items.add(new RevolverItem(NONE, SettingResources.modeVideo, R.drawable.fly_button_mode_video));
          // With isEqrEnabled true, EQR sits at index 1, directly after the plain video entry.
          // This shifts POV and TIMELAPSE down by one index, to 2 and 3.
          if(isEqrEnabled)
            items.add(new RevolverItem(EQR, SettingResources.modeEqr, R.drawable.fly_button_mode_eqr));
          items.add(new RevolverItem(POV, SettingResources.modeFof, R.drawable.fly_button_mode_pov));
          items.add(new RevolverItem(TIMELAPSE, SettingResources.modeTimelapse, R.drawable.fly_button_mode_timelapse));
          break;
      }
      return items;
    }
  }
}
