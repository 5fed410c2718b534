/*
 * Builds all settings from the settings.json asset. It collects mode type names from the modes and
 * submodes arrays, then creates a FlyModeSetting with options and localized labels for each name
 * found under the settings object. Results are returned as a SparseArray keyed by setting key. A
 * per-mode map of lists is kept in a static field that each load replaces, and getSettingsByMode
 * returns null until loadSettings has run.
 */
package com.syvolin.fly360.protocol;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsParser {

    /**
     * Replaced, not merged, on each loadSettings call, and shared by all callers through the
     * static getter.
     */
    private static Map<String, List<FlyModeSetting>> settingsByMode;

    public SettingsParser(){
    }

    public static SparseArray<FlyModeSetting> loadSettings(Context context) throws IOException, JSONException {
        settingsByMode = new HashMap<String, List<FlyModeSetting>>();
        SparseArray<FlyModeSetting> settingsByKey = new SparseArray<FlyModeSetting>();
        JSONObject jsonObject;
        JSONArray jsonArray;
        InputStream inputStream = context.getAssets().open("settings.json");
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder responseStrBuilder = new StringBuilder();
        String input;
        // Lines are joined without separators; JSON parsing tolerates this because line breaks
        // between tokens are only whitespace.
        while ((input = streamReader.readLine()) != null) {
            responseStrBuilder.append(input);
        }
        jsonObject = new JSONObject(responseStrBuilder.toString());

        ArrayList modeKeys = new ArrayList();

        if(jsonObject.has("modes")) {
            jsonArray = jsonObject.getJSONArray("modes");

            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject modeJson = (JSONObject)jsonArray.get(i);
                // Modes without a type are skipped, but submodes without one add an empty string,
                // so settings listed under an empty key are still loaded.
                if(modeJson.has("type")) {
                    modeKeys.add(modeJson.getString("type"));
                }
            }
        }

        JSONObject settingsJson = null;
        if (jsonObject.has("submodes")) {
            jsonArray = jsonObject.getJSONArray("submodes");
            for(int i = 0; i < jsonArray.length(); i++){
                settingsJson = (JSONObject)jsonArray.get(i);
                if(settingsJson.has("type")) {
                    modeKeys.add(settingsJson.getString("type"));
                } else {
                    modeKeys.add("");
                }
            }
        }

        Log.v("SettingsParser", String.format("Found %d modes", modeKeys.size()));

        // Throws JSONException when the file has no settings object; mode names with no entry
        // there are skipped below.
        JSONObject allSettings = jsonObject.getJSONObject("settings");
        Iterator modeIterator = modeKeys.iterator();

        String modeKey;
        while(modeIterator.hasNext()) {
            modeKey = (String)modeIterator.next();
            if(allSettings.has(modeKey)) {
                JSONArray modeSettings = allSettings.getJSONArray(modeKey);

                for(int i = 0; i < modeSettings.length(); ++i) {
                    JSONObject settingJson = (JSONObject)modeSettings.get(i);
                    int settingKey = settingJson.getInt("key");
                    // The JSON name becomes both the display name and the value. The name may be
                    // replaced by a localized title below, but the value keeps the raw text that
                    // toJson and isProfile use.
                    FlyModeSetting setting = new FlyModeSetting(settingKey, settingJson.getString("name"), settingJson.getString("name"));
                    setting.setValue(SettingResources.getIcon(settingKey));
                    setting.setWidgetType(FlyModeSettingWidgetType.Slider);
                    int labelId = SettingResources.getLabel(settingKey);
                    if(labelId != -1) {
                        setting.setName(context.getString(labelId));
                    }

                    JSONArray options = settingJson.getJSONArray("options");

                    for(int j = 0; j < options.length(); ++j) {
                        // Each option's key is its index j and its value is the raw JSON element.
                        // Its label is the mapped string if one exists, otherwise the element's
                        // text.
                        String optionLabel = String.valueOf(options.get(j));
                        int optionLabelId = SettingResources.getOptionLabel(settingKey, j);
                        if(optionLabelId != -1) {
                            optionLabel = context.getString(optionLabelId);
                        }
                        setting.addOption(new SettingOption(optionLabel, j, options.get(j)));
                    }

                    // When a setting key appears under several modes, only the last instance is
                    // kept here, while each mode's list holds its own instance.
                    settingsByKey.put(settingKey, setting);

                    if(!settingsByMode.containsKey(modeKey)) {
                        ArrayList modeList = new ArrayList();
                        modeList.add(setting);
                        settingsByMode.put(modeKey, modeList);
                    } else {
                        settingsByMode.get(modeKey).add(setting);
                    }
                }
            }
        }

        // Close failures are ignored because the content has already been read.
        try {
            inputStream.close();
        } catch (IOException e) {
        }

        return settingsByKey;
    }

    public static Map<String, List<FlyModeSetting>> getSettingsByMode(){
        return settingsByMode;
    }
}
