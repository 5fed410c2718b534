/*
 * Loads settings through SettingsParser.loadSettings, which returns them keyed by number and also
 * fills the per-mode lists that getSettingsByMode reads, so each getSettingsByMode call here comes
 * after a load. The second test round-trips a selection through SharedPreferences named after the
 * camera id, with the setting's key as the preference key.
 */
package com.syvolin.fly360.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.syvolin.fly360.FlyAppTest;
import com.syvolin.fly360.http.model.FlyCameraProfile;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The mode settings of the shipped settings.json as the live view reads them: every profile option
 * names a camera profile, the burst count is a count, and a saved choice is read back per camera.
 */
public class SettingsParserTest extends FlyAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theShippedSettingsGiveEachModeItsChoices() throws Exception {
        SparseArray<FlyModeSetting> byKey = SettingsParser.loadSettings(app);
        for (String mode : new String[] {SettingResources.modeVideo, SettingResources.modeTimelapse}) {
            FlyModeSetting profile = SettingsParser.getSettingsByMode().get(mode).get(0);
            assertTrue(SettingResources.isProfile(profile));
            for (SettingOption option : profile.getOptions()) {
                assertNotNull(option.getValue().toString(), FlyCameraProfile.fromValue((String) option.getValue()));
            }
        }
        assertEquals(7, SettingsParser.getSettingsByMode().get(SettingResources.modeTimelapse).get(0).getOptionCount());
        List<FlyModeSetting> burst = SettingsParser.getSettingsByMode().get(SettingResources.modeBurst);
        assertTrue(SettingResources.isCount(burst.get(0)));
        // The burst mode's first setting equals the entry under key 2 in the map loadSettings
        // returned, so both lookups reach the same setting.
        assertEquals(burst.get(0), byKey.get(2));
        // toJson wraps the given option value under "count"; the burst setting's second option
        // yields 5.
        assertEquals("{\"count\":5}", burst.get(0).toJson(burst.get(0).getOptions().get(1).getValue()));
        // Photo mode has no list at all, so a lookup gives null rather than an empty list.
        assertNull(SettingsParser.getSettingsByMode().get(SettingResources.modePhoto));
    }

    @Test
    public void aSavedChoiceIsReadBackForItsCameraOnlyAndAnUnknownOneIsIgnored() throws Exception {
        FlyModeSetting profile = SettingsParser.loadSettings(app).get(1);
        profile.loadSelection(app, "camera-a");
        // With nothing saved for this camera, the profile setting starts on the ProMode option.
        assertEquals(FlyCameraProfile.ProMode.getValue(), profile.getSelectedValue());
        profile.selectOption(0);
        profile.saveSelection(app, "camera-a");

        FlyModeSetting again = SettingsParser.loadSettings(app).get(1);
        again.loadSelection(app, "camera-b");
        // camera-b has nothing saved, so it stays on the default key 1 even though camera-a saved
        // 0.
        assertEquals(1, again.getSelectedKey());
        again.loadSelection(app, "camera-a");
        assertEquals(0, again.getSelectedKey());

        // Overwrites camera-a's saved choice for key 1 with 9, a key no option has; since the
        // saved 0 is gone, reading 0 afterwards shows the unknown key is skipped and the current
        // selection kept.
        app.getSharedPreferences("camera-a", Context.MODE_PRIVATE).edit().putInt("1", 9).commit();
        again.loadSelection(app, "camera-a");
        assertEquals(0, again.getSelectedKey());
    }
}
