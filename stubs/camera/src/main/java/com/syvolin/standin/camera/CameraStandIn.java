// Stand-in for the 360fly camera device: a program on this machine answering the camera's HTTP API.
package com.syvolin.standin.camera;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The camera stand-in: serves the camera's HTTP API over plain HTTP and over HTTPS with a
 * self-signed certificate (resource camera/camera.p12), both answering from one CameraState,
 * with digest authentication for user admin and the camera's Wi-Fi password.
 * <p>
 * Command line: {@code java -cp fly360-camera-standin-1.0.jar:fly360-stubs-1.0.jar:gson-2.8.5.jar
 * com.syvolin.standin.camera.CameraStandIn [httpPort [httpsPort [password [bindAddress]]]]}, with 0
 * for any free port, password 00000000 and address 127.0.0.1 by default.
 * In a test: {@code CameraStandIn camera = CameraStandIn.start(0, 0, "00000000")}, then
 * {@code camera.httpPort()}, {@code camera.httpsPort()}, {@code camera.state()} and {@code camera.stop()}.
 */
public final class CameraStandIn {
    public static final String DEFAULT_PASSWORD = "00000000";

    private final CameraState state;
    private final CameraBle ble;
    private final InetAddress address;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private JmDNS mdns;

    private CameraStandIn(int httpPort, int httpsPort, String wifiPassword, InetAddress address)
            throws IOException, GeneralSecurityException {
        this.state = new CameraState(wifiPassword == null ? DEFAULT_PASSWORD : wifiPassword);
        this.ble = new CameraBle(state);
        this.address = address;
        this.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "camera-standin");
            thread.setDaemon(true);
            return thread;
        });
        CameraApi api = new CameraApi(state);
        http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/", api);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
        https.createContext("/", api);
        https.setExecutor(executor);
        // Java's default TLS set-up: TLS 1.2 and 1.3, with the camera's AES-SHA suites among the ciphers.
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        http.start();
        https.start();
    }

    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        char[] secret = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = CameraStandIn.class.getResourceAsStream("/camera/camera.p12")) {
            keys.load(in, secret);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Starts a camera on 127.0.0.1; a port of 0 takes any free port. */
    public static CameraStandIn start(int httpPort, int httpsPort, String wifiPassword) throws IOException {
        return start(httpPort, httpsPort, wifiPassword, InetAddress.getLoopbackAddress());
    }

    public static CameraStandIn start(int httpPort, int httpsPort, String wifiPassword, InetAddress address)
            throws IOException {
        try {
            return new CameraStandIn(httpPort, httpsPort, wifiPassword, address);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up HTTPS for the camera stand-in", e);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The address the camera answers on, such as 127.0.0.1. */
    public String host() {
        return address.getHostAddress();
    }

    public CameraState state() {
        return state;
    }

    /** The camera's Bluetooth LE side, which the SweetBlue stand-in finds when it scans. */
    public CameraBle ble() {
        return ble;
    }

    /**
     * Advertises the camera for the app's mDNS discovery, as the camera does on a home network:
     * service {@code _360fly._tcp} named after the camera, host {@code <name>.local} on the camera's
     * address, the HTTP port, and TXT {@code deviceid} = the camera's MAC address.
     */
    public synchronized void advertise() throws IOException {
        if (mdns == null) {
            mdns = JmDNS.create(address, state.name());
            mdns.registerService(ServiceInfo.create("_360fly._tcp.local.", state.name(), httpPort(), 0, 0,
                    Collections.singletonMap("deviceid", state.macAddress())));
        }
    }

    /** Ends the advertisement (a goodbye to the network). */
    public synchronized void stopAdvertising() throws IOException {
        if (mdns != null) {
            mdns.close();
            mdns = null;
        }
    }

    public void stop() {
        try {
            stopAdvertising();
        } catch (IOException e) {
            // the servers stop all the same
        }
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String password = args.length > 2 ? args[2] : DEFAULT_PASSWORD;
        InetAddress address = args.length > 3 ? InetAddress.getByName(args[3]) : InetAddress.getLoopbackAddress();
        CameraStandIn camera = start(httpPort, httpsPort, password, address);
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("Camera stand-in " + camera.state().name() + ": http://" + camera.host() + ":"
                + camera.httpPort() + " https://" + camera.host() + ":" + camera.httpsPort()
                + " (digest user " + DigestAuth.USER + ")");
        System.out.flush();
    }
}
