/*
 * Models one configurable setting: an integer key, a display name, a value string used as the JSON
 * field name, and an ordered list of options, of which at most one is selected. Options are added
 * once. After that, selectOption changes the selection by option key, and saveSelection and
 * loadSelection persist that option key in SharedPreferences under the setting key.
 */
package com.syvolin.fly360.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlyModeSetting extends SettingBase implements Serializable {
    private FlyModeSettingWidgetType widgetType;
    protected int key;
    protected ArrayList<SettingOption> options;
    protected SettingOption selected;
    private int value2;

    public FlyModeSetting(int key, String name, String value){
        this.name = name;
        this.value = value;
        this.key = key;
        this.options = new ArrayList();
    }

    /**
     * Writes value2 only; the inherited string value read by getValue and toJson keeps what the
     * constructor set.
     */
    public void setValue(int value){
        this.value2 = value;
    }

    private void setSelected(SettingOption selected){
        if(selected != this.selected){
            this.selected = selected;
        }
    }

    public void addOption(SettingOption option){
        this.options.add(option);
    }

    public void setWidgetType(FlyModeSettingWidgetType widgetType){
        this.widgetType = widgetType;
    }

    public int getKey(){
        return this.key;
    }

    public List<SettingOption> getOptions(){
        return this.options;
    }

    public int getOptionCount(){
        return this.options.size();
    }

    /**
     * Returns -1 when nothing is selected, and saveSelection stores that -1 as is.
     */
    public int getSelectedKey() {
        return this.selected == null ? -1 : this.selected.getKey();
    }

    public Object getSelectedValue() {
        return this.selected == null ? null : this.selected.getValue();
    }

    /**
     * Reselecting the current key returns early. An unknown key leaves the previous selection in
     * place, because setSelected runs only on a match.
     */
    public void selectOption(int optionKey){
        if(this.selected != null){
            if(this.selected.getKey() == optionKey){
                return;
            }
        }

        Iterator iterator = this.options.iterator();

        while(iterator.hasNext()) {
            SettingOption option= (SettingOption)iterator.next();
            if(option.getKey() == optionKey){
                this.setSelected(option);
                break;
            }
        }
    }

    public boolean isEmpty(){
        return this.options.size() == 0;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Writes to the preferences file named str, keyed by the setting key as a string. With no
     * options and nothing selected, nothing is written.
     */
    public void saveSelection(Context context, String str){
        if(!this.isEmpty() || this.selected != null){
            SharedPreferences prefs =
                    context.getApplicationContext().getSharedPreferences(str,
                            Context.MODE_PRIVATE);
            prefs.edit().putInt(String.valueOf(this.getKey()), this.getSelectedKey()).apply();
        }
    }

    /**
     * Reads the stored option key, or falls back to SettingResources.getDefaultIndex: 1 for
     * setting key 1, otherwise 0. The parser gives options keys equal to their indices, so this
     * picks the second or first option.
     */
    public void loadSelection(Context context, String str){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(str, Context.MODE_PRIVATE);
        this.selectOption(prefs.getInt(String.valueOf(this.getKey()), SettingResources.getDefaultIndex(this.getKey())));
    }

    /**
     * Returns an empty string when there are no options; otherwise a one-field JSON object whose
     * field name is getValue and whose value is obj.
     */
    public String toJson(Object obj) throws JSONException {
        String result;
        if (this.isEmpty()) {
            result = "";
        } else {
            JSONObject payload = new JSONObject();
            payload.put(this.getValue(), obj);
            result = payload.toString();
        }
        return result;
    }
}
