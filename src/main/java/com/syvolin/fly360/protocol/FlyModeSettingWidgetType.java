/*
 * Lists the widget kinds a setting can be shown with, each holding a short wire name string set
 * through its constructor.
 */
package com.syvolin.fly360.protocol;

public enum FlyModeSettingWidgetType {
    Unknown(""), Empty("empty"), EditText("text"), Button("button"), Readonly("readonly"), Select("select"), Slider("slider"), Toggle("toggle");

    private String wireName;

    private FlyModeSettingWidgetType(String wireName){
        this.wireName = wireName;
    }
}
