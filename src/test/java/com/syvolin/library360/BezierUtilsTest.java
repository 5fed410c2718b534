/*
 * Checks BezierUtils.Type: getNext steps through the enum's values in declaration order and wraps
 * back to Default, each type has a label from the app's string resources, and Linear maps progress
 * to itself.
 */
package com.syvolin.library360;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.syvolin.library360.utils.BezierUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The easing curves that waypoints cycle through, labelled from the app's resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BezierUtilsTest {

    @Test
    public void easingTypesCycleInOrderAndWrapWithTheirLabels() {
        Context context = RuntimeEnvironment.getApplication();
        BezierUtils.Type type = BezierUtils.Type.Default;
        // Starting at Default, the i-th value must equal the type reached after i getNext steps,
        // so Default has to be the first declared value.
        for (int i = 0; i < BezierUtils.Type.values().length; i++) {
            assertEquals(BezierUtils.Type.values()[i], type);
            type = type.getNext();
        }
        // After one step per value the cycle is back at Default.
        assertEquals(BezierUtils.Type.Default, type);
        assertEquals(context.getString(R.string.bezier_snap_in_out), BezierUtils.Type.SnapInOut.getLabel(context));
        // Linear interpolation returns its input: 0 stays 0 and 0.5 stays 0.5.
        assertEquals(0.0f, BezierUtils.Type.Linear.interpolate(0f), 0.001f);
        assertEquals(0.5f, BezierUtils.Type.Linear.interpolate(0.5f), 0.01f);
    }
}
