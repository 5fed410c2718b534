/*
 * Base class holding a setting's display name and value string, which subclasses set directly.
 */
package com.syvolin.fly360.protocol;

public class SettingBase {
    protected String name;
    protected String value;

    public SettingBase() {
    }

    public void setName(String name){
        this.name = name;
    }

    public String getValue(){
        return this.value;
    }
}
