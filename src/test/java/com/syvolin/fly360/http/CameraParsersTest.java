/*
 * Feeds literal camera JSON to MediaListParser, StorageInfoParser, DeviceInfo, DeviceStatus and
 * CameraStateParser, and checks the values the app gets back. Each test builds its input inline,
 * so every expected number can be traced straight from the string to its assertion. The class runs
 * on Robolectric with a plain Application. Only the CameraStateParser test needs that context, to
 * create a FlyDevice.
 */
package com.syvolin.fly360.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyMedia;
import com.syvolin.fly360.http.model.MediaListResponse;
import com.syvolin.fly360.http.settings.CameraStateParser;
import com.syvolin.fly360.http.settings.DeviceInfo;
import com.syvolin.fly360.http.settings.DeviceStatus;
import com.syvolin.fly360.http.settings.MediaListParser;
import com.syvolin.fly360.http.settings.StorageInfoParser;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The camera's JSON answers as the app reads them, and firmware version order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraParsersTest {

    @Test
    public void mediaListReadsPhotosVideosAndFallsBackToTheNameForTheId() throws Exception {
        // The second item has upper-case NAME and Type keys, no id and an unknown nested object.
        // The test expects the parser to accept all of these and still read the item as a photo.
        MediaListResponse page = MediaListParser.parse("{\"items\":["
                + "{\"id\":\"v1\",\"name\":\"VID_1.mp4\",\"type\":\"video\",\"durationSeconds\":12.5,\"duration\":[3,90]},"
                + "{\"NAME\":\"IMG_7.jpg\",\"Type\":\"PHOTO\",\"unknown\":{\"a\":1}}],"
                + "\"itemCount\":2,\"offset\":0}");
        assertEquals(2, page.getMedia().size());
        FlyMedia video = page.getMedia().get(0);
        assertEquals("v1", video.getFilePath());
        assertEquals(FlyMedia.Type.Video, video.getMediaType());
        assertEquals(12.5, video.getDuration(), 0.0);
        // The duration array [3,90] yields rotation 90, its second element.
        assertEquals(90, video.getRotation());
        FlyMedia photo = page.getMedia().get(1);
        assertEquals(FlyMedia.Type.Photo, photo.getMediaType());
        // With no id, the file path is the name without its extension: IMG_7.jpg gives IMG_7.
        assertEquals("IMG_7", photo.getFilePath());
        // The expected page index here is 2, for itemCount 2 at offset 0.
        assertEquals(2, page.getPageIndex());
    }

    @Test
    public void aVideoWithAnEmptyDurationListStillLeavesTheWholeListRead() throws Exception {
        // An empty duration array has no second element to read. The test checks that this neither
        // throws nor cuts the list short, so the photo after it is still parsed.
        MediaListResponse page = MediaListParser.parse("{\"items\":["
                + "{\"id\":\"v2\",\"name\":\"VID_2.mp4\",\"type\":\"video\",\"durationSeconds\":4.0,\"duration\":[]},"
                + "{\"id\":\"i3\",\"name\":\"IMG_3.jpg\",\"type\":\"photo\"}],"
                + "\"itemCount\":2,\"offset\":0}");
        assertEquals(2, page.getMedia().size());
        assertEquals("v2", page.getMedia().get(0).getFilePath());
        assertEquals(4.0, page.getMedia().get(0).getDuration(), 0.0);
        assertEquals("i3", page.getMedia().get(1).getFilePath());
    }

    @Test
    public void storageIsReportedInMillionsUsedAndTotal() throws Exception {
        Hashtable<String, Object> storage = StorageInfoParser.parse(
                "{\"capacity\":32000000,\"available\":8000000,\"sdstatus\":1}");
        // Values come back as strings, in millions. Used is (32000000 - 8000000) / 1000000 = 24,
        // and total is 32000000 / 1000000 = 32.
        assertEquals("24", storage.get("storageUsedBytes"));
        assertEquals("32", storage.get("storageTotalBytes"));
    }

    @Test
    public void infoKeepsTheMacTailAsTheDeviceIdAndStatusReadsEachSection() throws Exception {
        DeviceInfo info = new DeviceInfo();
        info.parse("{\"model_no\":\"360FLY4K\",\"mac_addr\":\"00:1A:2B:3D:4E:5F\",\"extra\":[1]}");
        // Only the last four octets of the MAC are kept: 00:1A:2B:3D:4E:5F becomes 2B:3D:4E:5F.
        // The unrelated extra array field must not stop parsing.
        assertEquals("2B:3D:4E:5F", info.getMacAddress());
        assertEquals("360FLY4K", info.getModel());
        DeviceStatus status = new DeviceStatus();
        status.parse("{\"cam_status\":{\"mode\":4,\"ums\":false},\"battery\":{\"level\":15,\"charge_mode\":1},"
                + "\"storage\":{\"usage\":37.5,\"capacity\":32000000000},\"gps\":{\"status\":2}}");
        assertEquals(4, status.getCamMode());
        // Battery and storage are read from their own nested sections, so each section's values
        // must land in the matching getter.
        assertEquals(15, status.getBatteryLevel(), 0);
        assertEquals(37.5, status.getStorageUsage(), 0);
        // A gps status of 2 is expected to read as FIXED.
        assertEquals(FlyDevice.FlyDeviceGPSStatus.FIXED, status.getGpsStatus());
    }

    @Test
    public void tuningStateReadsAeLockSentAsANumber() throws Exception {
        FlyDevice device = FlyDevice.create(RuntimeEnvironment.getApplication());
        // ae_lock arrives as the number 1 rather than a boolean. Parsing must still get through
        // the whole object and mark the device initialized.
        new CameraStateParser().parse("{\"saturation\":3,\"ae_lock\":1,\"contrast\":7}", device);
        assertTrue(device.isInitialized());
        // Setting step index 4 is expected to hold the contrast value 7 after the parse.
        assertEquals(7, device.getSettingStep(4));
    }
}
