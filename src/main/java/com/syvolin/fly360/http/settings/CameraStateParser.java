/*
 * Reads a flat JSON object of current camera values and pushes them into a FlyDevice. Numeric
 * settings go to setSettingStep using the same indexes 0 to 4 as CameraSettingsParser, ae_lock
 * goes to setInitialized, and other keys are skipped.
 */
package com.syvolin.fly360.http.settings;

import android.util.JsonReader;
import android.util.JsonToken;

import com.syvolin.fly360.FlyDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CameraStateParser {

    private FlyDevice device = null;
    private int settingIndex = -1;

    public void parse(String jsonString, FlyDevice device) throws IOException {
        this.device = device;

        ByteArrayInputStream jsonStream = new ByteArrayInputStream(jsonString.getBytes());
        JsonReader reader = new JsonReader(new InputStreamReader(jsonStream, "UTF-8"));

        try {
            readValues(reader);
        } finally {
            reader.close();
        }
    }

    private void readValues(JsonReader reader) throws IOException {
        // Lenient mode lets the reader accept input that strict parsing would reject, such as
        // unquoted names.
        reader.setLenient(true);
        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equalsIgnoreCase("saturation")) {
                // For example, {"saturation":3,"ae_lock":1} calls setSettingStep(0, 3) and then
                // setInitialized(true).
                device.setSettingStep(0, reader.nextInt());
            } else if (name.equalsIgnoreCase("max_iso_sensitivity")) {
                device.setSettingStep(1, reader.nextInt());
            } else if (name.equalsIgnoreCase("brightness")) {
                device.setSettingStep(2, reader.nextInt());
            } else if (name.equalsIgnoreCase("ae_compensation")) {
                device.setSettingStep(3, reader.nextInt());
            } else if (name.equalsIgnoreCase("contrast")) {
                device.setSettingStep(4, reader.nextInt());
            } else if (name.equalsIgnoreCase("ae_lock")) {
                // Read as a JSON boolean, or as an integer where non-zero means true.
                if (reader.peek() == JsonToken.NUMBER) {
                    device.setInitialized(reader.nextInt() != 0);
                } else {
                    device.setInitialized(reader.nextBoolean());
                }
            } else {
                // skipValue drops a whole value, including nested objects, so unknown keys of any
                // shape are passed over.
                reader.skipValue();
            }
        }

        reader.endObject();
    }

}
