/*
 * Ages two export files past 30 minutes, then starts FlyMediaCleanUpService twice. The first
 * intent names one file, which must go while the other stays; the second is empty and must remove
 * the rest. Deletion finishes off the test thread, hence the awaits.
 */
package com.syvolin.fly360.services;

import static com.syvolin.fly360.PhoneMediaTest.await;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syvolin.fly360.PhoneMediaTest;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Deleting Spherical Export files handed to other apps, once they are 30 minutes old. */
public class FlyMediaCleanUpServiceTest extends PhoneMediaTest {

    private static File export(String name, long ageMs) throws Exception {
        videoDir().mkdirs();
        File file = new File(LibraryCommonUtils.getSphericalExportDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Backdates the file by ageMs; 31 × 60000 ms is 31 minutes, one minute past the 30-minute
        // age.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    @Test
    public void deletesTheNamedExportOrEveryExportOnceOldEnough() throws Exception {
        File shared = export("Beach_SPHERICAL_EXPORT_0.mp4", 31 * 60000);
        File other = export("Hills_SPHERICAL_EXPORT_0.mp4", 45 * 60000);
        Intent named = new Intent().putExtra("SPHERICAL_EXPORT_FILE_NAME_EXTRA", shared.getPath());
        Robolectric.buildService(FlyMediaCleanUpService.class, named).create().startCommand(0, 1);
        await(() -> !shared.exists());
        // Older still (45 minutes) but not named, so a named request leaves it.
        assertTrue(other.exists());

        Robolectric.buildService(FlyMediaCleanUpService.class, new Intent()).create().startCommand(0, 2);
        await(() -> !other.exists());
    }
}
