package com.syvolin.fly360.entities;

/**
 * Holds a single String, which is null until setValue is called.
 */
public class StringEntity extends BaseEntity {
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value){
        this.value = value;
    }
}
