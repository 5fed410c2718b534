/*
 * Callbacks that FlyMaterialTab and FlyMaterialTabHost fire when tab selection changes.
 */
package com.syvolin.fly360.materialTabs;

public interface FlyMaterialTabListener {
    void onTabSelected(FlyMaterialTab tab);

    void onTabReselected(FlyMaterialTab tab);

    void onTabUnselected(FlyMaterialTab tab);
}
