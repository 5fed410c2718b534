/*
 * Callback contract for reacting when a FlyModeSetting is selected or changed.
 */
package com.syvolin.fly360.protocol;

public interface FlyModeSettingListener {

    void onSettingSelected(FlyModeSetting setting);

    void onSettingChanged(FlyModeSetting setting);
}
