/*
 * Holds one String, fixed at construction and never reassigned.
 */
package com.syvolin.fly360;

public class StringHolder {

    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
