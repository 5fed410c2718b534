package com.syvolin.fly360;

import android.support.v4.content.LocalBroadcastManager;
import android.net.Network;
import android.opengl.ETC1;
import android.widget.TabHost;

import com.syvolin.fly360.cloud.CloudStandIn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Base of the tests that start the program (FlyApplication from the manifest): the cloud stand-in
 * runs and the fly360.cloud.url setting points at it; each test leaves no default EventBus behind,
 * since FlyApplication installs one on every start, and no LocalBroadcastManager of its application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {FlyAppTest.RealTabHost.class, FlyAppTest.RealTabSpec.class, FlyAppTest.JvmNetwork.class, FlyAppTest.Etc1Header.class})
public abstract class FlyAppTest {
    static {
        // One stand-in per JVM, though each Robolectric sandbox loads this class anew.
        if (System.getProperty("fly360.cloud.url") == null) {
            try {
                CloudStandIn cloud = CloudStandIn.start(0);
                System.getProperties().put("fly360.cloud.lock", cloud.lock());
                System.setProperty("fly360.cloud.url", cloud.baseUrl());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** While a test holds this lock, the cloud stand-in answers nothing. */
    protected static Object cloudLock() {
        return System.getProperties().get("fly360.cloud.lock");
    }

    /** The cloud stand-in's base URL, ending in "/". */
    protected static String cloudUrl() {
        return System.getProperty("fly360.cloud.url");
    }

    @After
    public void clearDefaultEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** LocalBroadcastManager keeps the first application it met; each test has its own. */
    @After
    public void clearLocalBroadcastManager() throws Exception {
        Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Robolectric's TabHost shadow switches no tabs; the platform's own code is used instead. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * A network the app binds its HTTP clients to (ApiClient, ServiceLocator.getNetworkClient)
     * resolves names through a hidden platform call the JVM lacks; it resolves through the JVM.
     */
    @Implements(Network.class)
    public static class JvmNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /**
     * The natives of the platform's ETC1 codec, which Robolectric lacks, for the PKM header and
     * the size of the coded data (big-endian: "PKM 10", format 0, width and height rounded up to
     * blocks of 4, then as given); the pixel blocks are not coded.
     */
    @Implements(ETC1.class)
    public static class Etc1Header {
        @Implementation
        protected static int getEncodedDataSize(int width, int height) {
            return ((width + 3) & ~3) * ((height + 3) & ~3) / 2;
        }

        @Implementation
        protected static void formatHeader(Buffer header, int width, int height) {
            ((ByteBuffer) header).duplicate().order(ByteOrder.BIG_ENDIAN).put("PKM 10".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0)
                    .putShort((short) ((width + 3) & ~3)).putShort((short) ((height + 3) & ~3)).putShort((short) width).putShort((short) height);
        }
    }
}
