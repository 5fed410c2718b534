/*
 * Holds one choice of a setting: a display label, an integer key and an optional value of any
 * type. Equality and hashing use only value and key, so two options that differ just in label are
 * equal.
 */
package com.syvolin.fly360.protocol;

public class SettingOption<T> {

    private T value;
    private String label;
    private int key;

    public SettingOption(){
        this("", -1);
    }

    public SettingOption(String label, int key){
        this(label, key, null);
    }

    public SettingOption(String label, int key, T value){
        this.label = label;
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }else if(obj == null){
            return false;
        }else if(this.getClass() != obj.getClass()){
            return false;
        }else{
            SettingOption other = (SettingOption)obj;
            if(this.value == null) {
                if(other.value != null) {
                    return false;
                }
            }else if(!this.value.equals(other.value)) {
                return false;
            }
            if(this.key != other.key){
                return false;
            }
            return true;
        }
    }

    public Object getValue() {
        return this.value;
    }

    public int getKey() {
        return this.key;
    }

    @Override
    public int hashCode() {
        // A null value hashes the same as a value whose hashCode is 0: (31 + 0) * 31 + key, so key
        // 2 gives 963 either way.
        int result;
        if (this.value != null) {
            result = 31 + this.value.hashCode();
            result = 31 * result + this.key;
        } else {
            result = 31 * 31 + this.key;
        }
        return result;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
