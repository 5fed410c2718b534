/*
 * Checks where CameraProfileLoader gets a content item's projection table. guessProjection decides
 * by width and height, and the loader hands out a table from the shipped profiles. When a video
 * path is given, an XMP packet inside the file's MP4 uuid box wins over that guess. videoWithXmp
 * writes such a file into the per-test TemporaryFolder.
 */
package com.syvolin.library360.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.UUID;

/** Where a content item's projection comes from: its XMP, else a guess by size from the shipped profiles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraProfileLoaderTest {
    private static final String TAG = "CameraProfileLoaderTest";

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so written videos
     * do not carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** An MP4 holding only the uuid box the camera writes its XMP packet into. */
    private String videoWithXmp(String projectionType) throws Exception {
        // The packet carries a frame rate attribute, a projection element with its attributes, and
        // two time ranges, of which only the first has a duration.
        String xmp = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:v=\"http://ns.example.com/v/\" v:frameRate=\"f30000s1001\">"
                + "<v:Projection type=\"" + projectionType + "\" radialMapping=\"ftheta\" centerRadius=\"0.5 0.5 0.5 0.5\" orientation=\"0\" outerAngle=\"110\"/>"
                + "<v:timeRanges><rdf:Seq><rdf:li startTime=\"0\" duration=\"300\"/><rdf:li startTime=\"300\"/></rdf:Seq></v:timeRanges>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>";
        // The box is a 4-byte size, the 4-byte type "uuid", a 16-byte UUID and then the payload,
        // so the header takes 24 bytes.
        byte[] data = xmp.getBytes(StandardCharsets.UTF_8);
        UUID uuid = UUID.fromString("BE7ACFCB-97A9-42E8-9C71-999491E3AFAC");
        ByteBuffer box = ByteBuffer.allocate(24 + data.length);
        // ByteBuffer writes big-endian by default, and the size field counts the whole box, header
        // included.
        box.putInt(box.capacity()).put("uuid".getBytes(StandardCharsets.US_ASCII));
        // The most significant half is written first, so the 16 bytes follow the UUID's textual
        // order.
        box.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).put(data);
        // The file is named by type, so one test can write several of them;
        // TemporaryFolder.newFile throws if the name already exists.
        File file = folder.newFile(projectionType + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box.array());
        }
        return file.getAbsolutePath();
    }

    @Test
    public void guessesTheProjectionFromSizeAndAspect() {
        // 3840x1920 is exactly 2:1.
        assertEquals("equirectangular", CameraProfileLoader.guessProjection(3840, 1920));
        // 2000x1010 is about 1.98:1 and still counts as equirectangular, while 2048x1000, about
        // 2.05:1, is guessed planar.
        assertEquals("equirectangular", CameraProfileLoader.guessProjection(2000, 1010));
        assertEquals("planar", CameraProfileLoader.guessProjection(2048, 1000));
        assertEquals("radial", CameraProfileLoader.guessProjection(1080, 1080));
        assertEquals("planar", CameraProfileLoader.guessProjection(1920, 1080));
    }

    @Test
    public void contentWithoutMetadataGetsTheShippedProfileOfItsGuessedProjection() {
        // Three shipped profiles are expected.
        assertEquals(3, CameraProfileLoader.loadProjections(TAG, context).size());
        Hashtable<String, Object> camera = CameraProfileLoader.loadDefaultProjections(context);
        assertEquals("radial", camera.get("type"));
        assertEquals(120.0, camera.get("outerAngle"));
        // The orientation comes back as the string "180.000000", not as a number.
        assertEquals("180.000000", camera.get("orientation"));
        camera.put("orientation", "0");   // every table handed out is a fresh one
        assertEquals("180.000000", CameraProfileLoader.loadDefaultProjections(context).get("orientation"));

        // This file is never created, so there is no XMP and the size alone decides.
        String path = new File(folder.getRoot(), "none.mp4").getAbsolutePath();
        assertEquals("equirectangular", CameraProfileLoader.loadProjections(TAG, context, path, 3840, 1920).get("type"));
        assertEquals("radial", CameraProfileLoader.loadProjections(TAG, context, path, 1080, 1080).get("type"));
        assertEquals("planar", CameraProfileLoader.loadProjections(TAG, context, path, 1920, 1080).get("type"));
        // Without a path no table is returned, even for a 2:1 size.
        assertNull(CameraProfileLoader.loadProjections(TAG, context, null, 3840, 1920));
        // For the shipped default table, the fallback 5.0 comes back.
        assertEquals(5.0, CameraProfileLoader.getDuration(camera, 5.0), 0);
    }

    @Test
    public void xmpInTheVideoWinsOverTheGuess() throws Exception {
        String radial = videoWithXmp("radial");
        // The size 3840x1920 alone would guess equirectangular; the radial type from the XMP wins.
        Hashtable<String, Object> projection = CameraProfileLoader.loadProjections(TAG, context, radial, 3840, 1920);
        assertEquals("radial", projection.get("type"));
        // The attribute "110" comes back as the Double 110.0.
        assertEquals(110.0, projection.get("outerAngle"));
        // 300 frames at 30000/1001 fps; the range without a duration is dropped
        assertEquals(10.01, CameraProfileLoader.getDuration(projection, 0), 1e-9);
        assertEquals("radial", CameraProfileLoader.getProjectionType(context, radial));
        // a type the library does not know is ignored, and the size decides
        assertEquals("equirectangular", CameraProfileLoader.loadProjections(TAG, context, videoWithXmp("cubemap"), 3840, 1920).get("type"));
    }
}
