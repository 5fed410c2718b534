// Stand-in for the 360fly camera device: its HTTP API, answered from CameraState.
package com.syvolin.standin.camera;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each request of the camera's API to CameraState and writes the answer: JSON with
 * Content-Type application/json, files as video/mp4 or image/jpeg with Content-Length. Every call
 * needs digest authentication except the plain GETs of media files (download, proxy and /resource
 * paths), which the app fetches without credentials, and the calls under OPEN, which the app makes
 * before it knows the camera or without its stored password (the factory credentials).
 */
final class CameraApi implements HttpHandler {
    private static final String MEDIA_FILE = "/360fly/media/file/";
    private static final String MEDIA_PROXY = "/360fly/media/proxy/";
    private static final String RESOURCE = "/resource/";
    private static final String[] OPEN = {"/360fly/info", "/360fly/usb", "/360fly/camera/config",
            "/360fly/camera/trigger", "/360fly/bluetooth/"};

    private final CameraState state;
    private final DigestAuth auth = new DigestAuth();

    CameraApi(CameraState state) {
        this.state = state;
    }

    @Override
    public void handle(HttpExchange ex) {
        int status = 500;
        try {
            status = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (CameraState.Refused r) {
            status = error(ex, r.status, r.getMessage());
        } catch (IllegalArgumentException e) {
            status = error(ex, 400, e.getMessage());
        } catch (IOException e) {
            status = -1;
        } catch (RuntimeException e) {
            status = error(ex, 500, String.valueOf(e));
        } finally {
            state.log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    private int route(HttpExchange ex, String method, String path) throws IOException {
        boolean openFile = method.equals("GET") && (path.startsWith(MEDIA_FILE)
                || path.startsWith(MEDIA_PROXY) || path.startsWith(RESOURCE));
        if (!openFile && Arrays.stream(OPEN).noneMatch(path::startsWith)) {
            String uri = ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            DigestAuth.Result result = auth.check(ex.getRequestHeaders().getFirst("Authorization"), method,
                    uri, state.wifiPassword());
            if (result != DigestAuth.Result.OK) {
                ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
                ex.getResponseHeaders().set("WWW-Authenticate", auth.challenge(result == DigestAuth.Result.STALE));
                return error(ex, 401, "authentication required");
            }
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/360fly/info":
                allow(method, "GET");
                return json(ex, 200, state.info());
            case "/360fly/status":
                allow(method, "GET");
                return json(ex, 200, state.status());
            case "/360fly/storage":
                allow(method, "GET");
                return json(ex, 200, state.storage());
            case "/360fly/preferences":
                return allow(method, "GET", "PUT") ? json(ex, 200, state.preferences())
                        : json(ex, 200, state.putPreferences(body(ex, true)));
            case "/360fly/sensors/gps":
                return allow(method, "GET", "PUT") ? json(ex, 200, state.gps())
                        : json(ex, 200, state.putGps(body(ex, true)));
            case "/360fly/time":
                return allow(method, "GET", "POST", "PUT") ? json(ex, 200, state.time())
                        : json(ex, 200, state.setTime(body(ex, true)));
            case "/360fly/camera/recording":
                allow(method, "GET", "POST", "DELETE");
                if (method.equals("POST")) {
                    return json(ex, 200, state.startRecording());
                } else if (method.equals("DELETE")) {
                    return json(ex, 200, state.stopRecording());
                }
                Map<String, Object> elapsed = state.recording();
                return elapsed == null ? noContent(ex) : json(ex, 200, elapsed);
            case "/360fly/camera/photo":
                allow(method, "POST");
                return json(ex, 201, state.takePhoto(body(ex, false)));
            case "/360fly/camera/config":
                allow(method, "GET", "PUT", "DELETE");
                if (method.equals("PUT")) {
                    return json(ex, 200, state.putConfig(body(ex, true)));
                }
                return json(ex, 200, method.equals("GET") ? state.config() : state.resetConfig());
            case "/360fly/camera/tuning":
                allow(method, "OPTIONS", "GET", "PUT");
                if (method.equals("PUT")) {
                    return json(ex, 200, state.putTuning(body(ex, true)));
                }
                return json(ex, 200, method.equals("GET") ? state.tuning() : state.tuningOptions());
            case "/360fly/camera/trigger":
                allow(method, "GET", "PUT", "DELETE");
                if (method.equals("PUT")) {
                    return json(ex, 200, state.putTrigger(body(ex, true)));
                } else if (method.equals("DELETE")) {
                    state.deleteTrigger();
                    return noContent(ex);
                }
                Map<String, Object> trigger = state.trigger();
                return trigger == null ? noContent(ex) : json(ex, 200, trigger);
            case "/360fly/usb":
                return allow(method, "GET", "PUT") ? json(ex, 200, state.usb())
                        : json(ex, 200, state.putUsb(body(ex, true)));
            case "/360fly/settings":
                return allow(method, "GET", "PUT") ? json(ex, 200, state.settings())
                        : json(ex, 200, state.putSettings(body(ex, true)));
            case "/360fly/firmware":
                allow(method, "POST");
                return firmware(ex);
            case "/360fly/media/file":
            case "/360fly/video/file":
                allow(method, "GET");
                return json(ex, 200, state.mediaPage(path.startsWith("/360fly/video"),
                        number(query, "limit", 20), number(query, "offset", 0)));
            case "/360fly/bluetooth/scan":
                allow(method, "GET");
                return json(ex, 200, state.headsets(false));
            case "/360fly/bluetooth/bonds":
                allow(method, "GET");
                return json(ex, 200, state.headsets(true));
            default:
                break;
        }
        if (openFile) {
            CameraState.Media m = state.find(after(path, path.startsWith(RESOURCE) ? RESOURCE
                    : path.startsWith(MEDIA_FILE) ? MEDIA_FILE : MEDIA_PROXY));
            try {
                Thread.sleep(state.mediaDelay());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return file(ex, m.data(), m.contentType(), new HashMap<>());
        } else if (path.startsWith("/360fly/media/thumbnail/")) {
            allow(method, "GET");
            String name = after(path, "/360fly/media/thumbnail/");
            return file(ex, state.find(name.replaceFirst("\\.[^.]*$", "")).thumbnail(), "image/jpeg", new HashMap<>());
        } else if (path.startsWith("/360fly/video/thumbnail/")) {
            allow(method, "GET");
            CameraState.Media m = state.find(after(path, "/360fly/video/thumbnail/"));
            return file(ex, m.data(), m.contentType(), new HashMap<>());
        } else if (path.startsWith("/360fly/media/related/") || path.startsWith("/360fly/video/related/")) {
            allow(method, "DELETE");
            state.delete(after(path, path.substring(0, path.indexOf("/related/") + 9)));
            return noContent(ex);
        } else if (path.startsWith("/360fly/video/clip/")) {
            allow(method, "GET");
            return clip(ex, state.find(after(path, "/360fly/video/clip/")), query);
        } else if (path.startsWith("/360fly/bluetooth/scan/")) {
            allow(method, "PUT");
            return json(ex, 200, state.connectHeadset(id(path), body(ex, true)));
        } else if (path.startsWith("/360fly/bluetooth/bonds/")) {
            allow(method, "DELETE");
            state.forgetHeadset(id(path));
            return noContent(ex);
        }
        throw new CameraState.Refused(404, "no such resource: " + path);
    }

    /** Refuses any other method with 405; returns true when method is the first one allowed. */
    private static boolean allow(String method, String... methods) {
        if (!Arrays.asList(methods).contains(method)) {
            throw new CameraState.Refused(405, method + " is not allowed here, only " + String.join(", ", methods));
        }
        return method.equals(methods[0]);
    }

    private static String after(String path, String prefix) {
        return path.substring(prefix.length());
    }

    /** The device id ending the path; one that is not a number is answered with 400. */
    private static int id(String path) {
        return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static int number(Map<String, String> query, String name, int fallback) {
        String value = query.get(name);
        if (value == null) {
            return fallback;
        }
        try {
            int n = Integer.parseInt(value);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new CameraState.Refused(400, name + " must be a whole number of 0 or more");
    }

    /** The request's JSON object; an empty body gives an empty object unless one is required. */
    private static Map<String, Object> body(HttpExchange ex, boolean required) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            if (required) {
                throw new CameraState.Refused(400, "a JSON body is expected");
            }
            return new LinkedHashMap<>();
        }
        try {
            return map(GSON.fromJson(text, JsonObject.class));
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("JSON: " + e.getMessage());
        }
    }

    /** A JSON object as the camera's state reads it, keys in order. */
    private static Map<String, Object> map(JsonObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        o.entrySet().forEach(m -> map.put(m.getKey(), value(m.getValue())));
        return map;
    }

    /** A JSON value as the camera's state reads it: maps, lists, strings, booleans, null, whole numbers as Long, others as Double. */
    private static Object value(JsonElement e) {
        if (e.isJsonObject()) {
            return map(e.getAsJsonObject());
        } else if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> list.add(value(item)));
            return list;
        }
        JsonPrimitive p = e.isJsonNull() ? null : e.getAsJsonPrimitive();
        return p == null ? null : p.isBoolean() ? (Object) p.getAsBoolean() : p.isString() ? p.getAsString()
                : p.getAsString().matches("-?\\d+") ? (Object) p.getAsLong() : (Object) p.getAsDouble();
    }

    /** Reads the image, keeping only its start, and hands its size and start to the camera. */
    private int firmware(HttpExchange ex) throws IOException {
        byte[] head = new byte[65536];
        int headLength = 0;
        long size = 0;
        byte[] buffer = new byte[65536];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0; size += n) {
            int keep = Math.min(n, head.length - headLength);
            System.arraycopy(buffer, 0, head, headLength, keep);
            headLength += keep;
        }
        return json(ex, 202, state.updateFirmware(size, new String(head, 0, headLength, StandardCharsets.ISO_8859_1)));
    }

    /**
     * A segment of a video: start and duration in timescale units per second, kept inside the
     * video and echoed in the X-Time headers. The camera here sends the whole file as the segment.
     */
    private int clip(HttpExchange ex, CameraState.Media m, Map<String, String> query) throws IOException {
        if (m.isPhoto()) {
            throw new CameraState.Refused(400, m.name() + " is a photo");
        }
        int scale = Math.max(1, number(query, "timescale", 1000));
        long total = Math.round(m.durationSeconds() * scale);
        long start = Math.min(number(query, "start", 0), total);
        long duration = Math.min(number(query, "duration", (int) Math.min(total, Integer.MAX_VALUE)), total - start);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Time-start", String.valueOf(start));
        headers.put("X-Time-duration", String.valueOf(duration));
        headers.put("X-Time-scale", String.valueOf(scale));
        headers.put("X-Content-length-expected", String.valueOf(m.data().length));
        return file(ex, m.data(), "video/mp4", headers);
    }

    /** Sends a file with its type, length and any extra headers. */
    private static int file(HttpExchange ex, byte[] data, String type, Map<String, String> headers) throws IOException {
        ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        return 200;
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static int json(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static int noContent(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(204, -1);
        return 204;
    }

    private static int error(HttpExchange ex, int status, String message) {
        try {
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
        } catch (IOException | RuntimeException e) {
            // the body was read already
        }
        try {
            return json(ex, status, Map.of("error", message == null ? "" : message));
        } catch (IOException | RuntimeException e) {
            return status;
        }
    }
}
