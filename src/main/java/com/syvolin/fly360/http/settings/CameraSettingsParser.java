/*
 * Reads a JSON object of camera settings, each an object with min, max, type and default fields,
 * and writes them into a FlyDevice using settingIndex 0 to 5. parse stores the device and decides
 * the boolean format. readSettings then walks the outer object and each nested object in one pass,
 * skipping unknown settings and unknown fields.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;

import com.syvolin.fly360.FlyDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CameraSettingsParser {

    private FlyDevice device = null;
    private int settingIndex = -1;
    /**
     * Overwritten by each setting's "type" field, so after parse it holds the last one seen.
     */
    private String type = "";
    /**
     * Cleared for C-model devices, whose ae_lock default arrives as an integer.
     */
    private boolean boolFormat = true;

    public void setType(String type) {
        this.type = type;
    }

    public void parse(String jsonString, FlyDevice device) throws IOException {
        this.device = device;

        // These devices send boolean values as integers
        if(this.device != null && this.device.isCModelConnected()) {
            this.boolFormat = false;
        }

        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream, "UTF-8"));

        try {
            readSettings(reader);
        } finally {
            reader.close();
        }
    }

    private void readSettings(JsonReader reader) throws IOException {
        reader.setLenient(true);
        // Every top-level value is entered with beginObject, so each must be a JSON object,
        // whether the setting is known or not.
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("saturation")) {
                settingIndex = 0;
                reader.beginObject();
            } else if (name.equalsIgnoreCase("max_iso_sensitivity")) {
                settingIndex = 1;
                reader.beginObject();
            } else if (name.equalsIgnoreCase("brightness")) {
                settingIndex = 2;
                reader.beginObject();
            } else if (name.equalsIgnoreCase("ae_compensation")) {
                settingIndex = 3;
                reader.beginObject();
            } else if (name.equalsIgnoreCase("contrast")) {
                settingIndex = 4;
                reader.beginObject();
            } else if (name.equalsIgnoreCase("ae_lock")) {
                settingIndex = 5;
                reader.beginObject();
            } else {
                // -1 marks an unknown setting, and every field inside it is skipped below.
                settingIndex = -1;
                reader.beginObject();
            }

            while (reader.hasNext()) {
                name = reader.nextName();
                // For example, {"brightness":{"min":0,"max":10,"default":5}} sets index 2 and then
                // calls setSettingValue(2, 0), setSettingDefault(2, 10) and setSettingMaximum(2,
                // 5).
                if (settingIndex != -1) {
                    if (name.equalsIgnoreCase("min")) {
                        int min = reader.nextInt();
                        device.setSettingValue(settingIndex, min);
                    } else if (name.equalsIgnoreCase("max")) {
                        int max = reader.nextInt();
                        device.setSettingDefault(settingIndex, max);
                    } else if (name.equalsIgnoreCase("type")) {
                        setType(reader.nextString());
                    } else if (name.equalsIgnoreCase("default")) {
                        if(settingIndex == 5) {
                            // When boolFormat is false, only the integer 1 counts as true, so 0 or
                            // 2 give false.
                            boolean ae_lock = boolFormat ? reader.nextBoolean() : (reader.nextInt() == 1);
                            device.setInitialized(ae_lock);
                        } else {
                            int def = reader.nextInt();
                            device.setSettingMaximum(settingIndex, def);
                        }
                    } else {
                        reader.skipValue();
                    }
                } else {
                    reader.skipValue();
                }
            }

            // Closes the setting's object before the next name is read, which keeps the reader's
            // depth in step with the outer loop.
            reader.endObject();
        }

        reader.endObject();
    }

}
