// Stand-in for the cloud service the app calls (ApiClient's Retrofit services, VideoUploader,
// ThumbnailUploader, FlyHTTPRequestService, FirmwareManager and the WebAsyncRequest family): a
// small HTTP server on the loopback address that answers from the in-memory CloudState.
package com.syvolin.fly360.cloud;

import static com.syvolin.fly360.cloud.CloudState.arr;
import static com.syvolin.fly360.cloud.CloudState.obj;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

/**
 * The cloud service stand-in. Start it with {@link #start(int)} (or from the command line with a
 * port, 0 for any free one), point the app's base URLs at {@link #baseUrl()}, and stop it with
 * {@link #stop()}. Authenticated calls need "Authorization: Token &lt;token&gt;" from a login.
 */
public final class CloudStandIn {
    /** How long the stand-in "encodes" an uploaded video before it is published. */
    static final long ENCODE_MILLIS = 1000;
    private static final String PREFIX = "api";
    private static final String REQUIRED = "This field is required.";
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    /** The RTMP ingest behind the live stream URLs: it takes each publisher's connection and reads what comes. */
    private final ServerSocket ingest;
    private final ExecutorService workers;
    private final ScheduledExecutorService encoder;
    private final CloudState state;
    private final YouTubeLive youtube = new YouTubeLive();
    private final FacebookGraph graph;
    private final Path dir;

    private CloudStandIn(int port) throws IOException {
        dir = Files.createTempDirectory("fly360-cloud");
        state = new CloudState(dir);
        graph = new FacebookGraph(state.facebookPages);
        workers = Executors.newFixedThreadPool(8, r -> daemon(r, "cloud-standin-worker"));
        encoder = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "cloud-standin-encoder"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        server.start();
        ingest = openIngest();
        daemon(this::takePublishers, "cloud-standin-ingest").start();
    }

    /** A free loopback port; not one starting 443, which the app rewrites to 80 in Facebook's stream URLs. */
    private static ServerSocket openIngest() throws IOException {
        while (true) {
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            if (!String.valueOf(socket.getLocalPort()).startsWith("443")) {
                return socket;
            }
            socket.close();
        }
    }

    private void takePublishers() {
        try {
            while (true) {
                Socket publisher = ingest.accept();
                daemon(() -> {
                    try (InputStream in = publisher.getInputStream()) {
                        in.transferTo(OutputStream.nullOutputStream());
                    } catch (IOException ignored) {
                    }
                }, "cloud-standin-publisher").start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    /** The ingest's host and port, on the host the request came to. */
    private String ingest(Request r) {
        return java.net.URI.create(r.base).getHost() + ":" + ingest.getLocalPort();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Starts the stand-in on the loopback address; port 0 picks any free port. */
    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The base URL to give the app, e.g. http://127.0.0.1:8080/api/. The API answers at the root
     * too, but the JDK server takes a path that starts with "//" (as the app builds "//music",
     * "//videos" and "//versionChecks" from a base ending in "/") for a host name, so the app's
     * base URLs need this prefix.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/" + PREFIX + "/";
    }

    /** The lock every request is answered under: while it is held, the API answers nothing. */
    public Object lock() {
        return state;
    }

    /** Stops the server and removes the files it stored. */
    public void stop() {
        server.stop(0);
        try {
            ingest.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
        encoder.shutdownNow();
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            System.err.println("Could not remove " + dir + ": " + e);
        }
    }

    /** Runs the stand-in until the process is stopped; args[0] is the port (default 0: any free). */
    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        System.out.println("Cloud stand-in listening on " + cloud.baseUrl());
    }

    // --- Requests and replies ---

    /** One call: its method, path segments, query, base URL and body. */
    private static final class Request {
        String method, base, authorization;
        final List<String> path = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        byte[] body = new byte[0];
        Path upload;

        boolean is(String method, String... segments) {
            if (!method.equals(this.method) || segments.length != path.size()) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String id() {
            return path.get(1);
        }

        JsonObject json() {
            JsonElement e;
            try {
                e = body.length == 0 ? new JsonObject() : new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            } catch (JsonParseException ex) {
                throw new HttpError(400, obj("detail", "JSON parse error - " + ex.getMessage()));
            }
            if (!e.isJsonObject()) {
                throw new HttpError(400, errors("non_field_errors", "Invalid data. Expected a dictionary."));
            }
            return e.getAsJsonObject();
        }
    }

    /** A reply: a status with a JSON or text body, or a stored file. */
    private record Reply(int status, String type, byte[] body, Path file) {
        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** Ends a call with a status and a JSON body. */
    private static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static HttpError notFound() {
        return new HttpError(404, obj("detail", "Not found."));
    }

    /** The value, or a 404 when there is none. */
    private static <T> T found(T value) {
        if (value == null) {
            throw notFound();
        }
        return value;
    }

    /**
     * Adds {"field":["message"]} when the condition holds and the field has no error yet: one
     * message a field, as ClientError.getErrors reads them.
     */
    private static JsonObject fail(JsonObject errors, boolean condition, String field, String message) {
        if (condition && !errors.has(field)) {
            JsonArray list = new JsonArray();
            list.add(message);
            errors.add(field, list);
        }
        return errors;
    }

    private static JsonObject errors(String field, String message) {
        return fail(new JsonObject(), true, field, message);
    }

    /** Fails the call with 400 when any field error was found. */
    private static void check(JsonObject errors) {
        if (errors.size() > 0) {
            throw new HttpError(400, errors);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        Request r = new Request();
        try (InputStream in = ex.getRequestBody()) {
            r.method = ex.getRequestMethod();
            r.authorization = ex.getRequestHeaders().getFirst("Authorization");
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    r.path.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            if (!r.path.isEmpty() && r.path.get(0).equals(PREFIX)) {
                r.path.remove(0);
                r.base += "/" + PREFIX;
            }
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                r.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            if (r.is("PUT", "uploads", "*")) {
                r.upload = Files.createTempFile(dir, "upload", ".part");
                Files.copy(in, r.upload, StandardCopyOption.REPLACE_EXISTING);
            } else {
                r.body = in.readAllBytes();
            }
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                r.body = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(r.body)).readAllBytes();
            }
            synchronized (state) {
                reply = route(r);
            }
        } catch (HttpError e) {
            reply = Reply.json(e.status, e.body);
            if (e.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Token");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, obj("detail", "Server error: " + e));
        } finally {
            if (r.upload != null) {
                Files.deleteIfExists(r.upload);
            }
        }
        if (reply.type() != null) {
            ex.getResponseHeaders().set("Content-Type", reply.type());
        }
        long size = reply.file() != null ? Files.size(reply.file()) : reply.body().length;
        if (reply.status() == 204) {
            ex.getResponseHeaders().set("Content-Length", "0");
        }
        ex.sendResponseHeaders(reply.status(), size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            if (reply.file() != null) {
                Files.copy(reply.file(), out);
            } else {
                out.write(reply.body());
            }
        }
    }

    private Reply route(Request r) throws IOException {
        if (r.is("POST", "logins")) return login(r);
        if (r.is("POST", "users")) return createUser(r);
        if (r.is("GET", "users", "*")) return Reply.json(200, CloudState.userJson(found(state.users.get(r.id())), r.base));
        if (r.is("PUT", "users", "*")) return updateUser(r);
        if (r.is("POST", "passwordReset")) return passwordReset(r);
        if (r.is("GET", "videos")) return listVideos(r);
        if (r.is("POST", "videos")) return createVideo(r);
        if (r.is("POST", "videos", "breakshare")) return breakShare(r);
        if (r.is("GET", "videos", "*")) return getVideo(r);
        if (r.is("PUT", "videos", "*")) return updateVideo(r);
        if (r.is("DELETE", "videos", "*")) return deleteVideo(r);
        if (r.is("POST", "videos", "*", "thumbnails")) return createThumbnail(r);
        if (r.is("PUT", "uploads", "*")) return upload(r);
        if (r.is("GET", "list")) return listCategories(r);
        if (r.is("GET", "list", "*")) return getCategory(r);
        if (r.is("POST", "cameraActivation")) return activateCamera(r);
        if (r.is("POST", "versionChecks")) return checkVersions(r);
        if (r.is("GET", "music")) return listSongs(r);
        if (r.is("GET", "music", "*")) return getSong(r);
        if (r.is("GET", "files", "*")) return file(r);
        if (r.is("POST", "v1", "photo:startUpload")) return startPhotoUpload(r);
        if (r.is("POST", "v1", "uploads", "*")) return uploadPhoto(r);
        if (r.is("POST", "v1", "photo")) return createPhoto(r);
        if (r.is("GET", "v1", "photo", "*")) return Reply.json(200, found(photos.get(r.path.get(2))));
        if (r.is("GET", "v1", "photos")) return listPhotos(r);
        if (r.is("POST", "v1", "photoSequence:startUpload")) return startSequenceUpload(r);
        if (r.is("POST", "v1", "photoSequence")) return createSequence(r);
        if (r.is("GET", "v1", "photoSequences")) return listSequences(r);
        if (r.path.size() > 1 && r.path.get(0).equals("graph")) {
            Map<String, String> params = new HashMap<>(r.query);
            for (String pair : new String(r.body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            FacebookGraph.Answer a = graph.call(r.method, r.path.subList(1, r.path.size()), params, ingest(r));
            return Reply.json(a.status(), a.body());
        }
        if (r.path.size() > 2 && r.path.get(0).equals("youtube") && r.path.get(1).equals("v3")) {
            YouTubeLive.Answer a = youtube.call(r.method, r.path.subList(2, r.path.size()), r.query, r.json(),
                    r.authorization, ingest(r));
            return Reply.json(a.status(), a.body());
        }
        // The connectivity check (LibraryCommonUtils.hasInternetConnection): 204 with an empty body.
        if (r.is("GET", "generate_204")) return new Reply(204, null, new byte[0], null);
        throw notFound();
    }

    // --- Helpers ---

    /** A string field, null when absent or null; anything but a string or number is a field error. */
    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e != null && !e.isJsonNull() && !e.isJsonPrimitive()) {
            throw new HttpError(400, errors(field, "Not a valid string."));
        }
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The field under its name or, when that is absent, under its alias. */
    private static String str(JsonObject o, String field, String alias) {
        return o.has(field) ? str(o, field) : str(o, alias);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The limit query parameter: a positive number, 20 when absent. */
    private static int limit(Request r) {
        String value = r.query.getOrDefault("limit", "20");
        if (!value.matches("0*[1-9]\\d{0,8}")) {
            throw new HttpError(400, errors("limit", "A valid positive integer is required."));
        }
        return Integer.parseInt(value);
    }

    /** The user the Authorization header names, null without one; a bad header is a 401. */
    private CloudState.User caller(Request r) {
        if (r.authorization == null) {
            return null;
        }
        CloudState.User u = r.authorization.startsWith("Token ")
                ? state.userByToken(r.authorization.substring(6).trim()) : null;
        if (u == null) {
            throw new HttpError(401, obj("detail", "Invalid token."));
        }
        return u;
    }

    private CloudState.User authenticated(Request r) {
        CloudState.User u = caller(r);
        if (u == null) {
            throw new HttpError(401, obj("detail", "Authentication credentials were not provided."));
        }
        return u;
    }

    private static HttpError forbidden() {
        return new HttpError(403, obj("detail", "You do not have permission to perform this action."));
    }

    /** The caller's own video, for changes; 403 when it belongs to someone else. */
    private CloudState.Video ownVideo(Request r) {
        CloudState.User me = authenticated(r);
        CloudState.Video v = found(state.videos.get(r.id()));
        if (!v.ownerId.equals(me.id)) {
            throw forbidden();
        }
        return v;
    }

    private void checkHandle(JsonObject errors, String handle, CloudState.User self) {
        fail(errors, blank(handle), "handle", REQUIRED);
        fail(errors, !blank(handle) && !handle.matches("[A-Za-z0-9_.-]{1,30}"), "handle",
                "Enter a valid handle: up to 30 letters, digits and _ . - characters.");
        CloudState.User other = blank(handle) ? null : state.findUser(handle);
        fail(errors, other != null && other != self, "handle", "A user with that handle already exists.");
    }

    private static void checkTitle(JsonObject errors, String title) {
        fail(errors, blank(title), "title", REQUIRED);
        fail(errors, title != null && title.length() > 255, "title", "Ensure this field has no more than 255 characters.");
    }

    private String presignedUrl(Request r, CloudState.Upload upload) {
        String key = CloudState.newSecret();
        state.uploads.put(key, upload);
        return r.base + "/uploads/" + key;
    }

    // --- Users and logins (LoginService, UserService, PasswordService) ---

    private Reply login(Request r) {
        JsonObject body = r.json();
        String type = str(body, "type");
        CloudState.User u;
        if ("basic".equals(type)) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(orEmpty(str(body, "value")).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, errors("value", "Credentials must be base64 of user:password."));
            }
            int colon = credentials.indexOf(':');
            u = colon < 0 ? null : state.findUser(credentials.substring(0, colon));
            if (u == null || u.passwordHash == null
                    || !u.passwordHash.equals(CloudState.hash(u.salt, credentials.substring(colon + 1)))) {
                throw new HttpError(400, errors("non_field_errors", "Unable to log in with provided credentials."));
            }
        } else if ("social".equals(type)) {
            JsonObject value = body.get("value") != null && body.get("value").isJsonObject()
                    ? body.getAsJsonObject("value") : new JsonObject();
            String provider = str(value, "provider");
            JsonObject errors = new JsonObject();
            fail(errors, !"facebook".equals(provider) && !"twitter".equals(provider), "provider",
                    provider == null ? REQUIRED : "\"" + provider + "\" is not a valid choice.");
            fail(errors, blank(str(value, "access_token")), "access_token", REQUIRED);
            fail(errors, "twitter".equals(provider) && blank(str(value, "access_token_secret")), "access_token_secret", REQUIRED);
            check(errors);
            u = state.socialUser(provider, str(value, "access_token"));
        } else {
            throw new HttpError(400, errors("type", type == null ? REQUIRED : "\"" + type + "\" is not a valid choice."));
        }
        u.lastLogin = Instant.now();
        return Reply.json(201, obj("token", state.tokenFor(u), "account", obj("href", r.base + "/users/" + u.id)));
    }

    private Reply createUser(Request r) {
        JsonObject body = r.json();
        String handle = str(body, "handle", "username");
        String email = str(body, "email");
        String password = str(body, "password");
        JsonObject errors = new JsonObject();
        checkHandle(errors, handle, null);
        fail(errors, blank(email), "email", REQUIRED);
        fail(errors, !blank(email) && !email.matches(EMAIL), "email", "Enter a valid email address.");
        fail(errors, !blank(email) && state.findUser(email) != null, "email", "A user with that email already exists.");
        fail(errors, password == null, "password", REQUIRED);
        fail(errors, password != null && password.length() < 8, "password", "Ensure this field has at least 8 characters.");
        check(errors);
        CloudState.User u = state.addUser(CloudState.newId(), handle, email, password, Instant.now());
        u.info = orEmpty(str(body, "public_profile", "info"));
        u.optIn = Boolean.parseBoolean(str(body, "opt_in", "options"));
        return Reply.json(201, CloudState.userJson(u, r.base));
    }

    private Reply updateUser(Request r) {
        CloudState.User me = authenticated(r);
        if (found(state.users.get(r.id())) != me) {
            throw forbidden();
        }
        JsonObject body = r.json();
        String handle = str(body, "handle", "username");
        String info = str(body, "public_profile", "info");
        JsonObject errors = new JsonObject();
        if (handle != null) {
            checkHandle(errors, handle, me);
        }
        fail(errors, info != null && info.length() > 500, "public_profile", "Ensure this field has no more than 500 characters.");
        check(errors);
        me.handle = handle == null ? me.handle : handle;
        me.info = info == null ? me.info : info;
        return Reply.json(200, CloudState.userJson(me, r.base));
    }

    /** Accepts any well-formed address, known or not, so the reply does not tell which exist. */
    private Reply passwordReset(Request r) {
        String email = str(r.json(), "email");
        if (blank(email) || !email.matches(EMAIL)) {
            throw new HttpError(400, errors("email", blank(email) ? REQUIRED : "Enter a valid email address."));
        }
        return Reply.json(200, obj("email", email, "detail", "Password reset e-mail has been sent."));
    }

    // --- Videos, thumbnails and uploads (UserMediaService, VideoUploader, ThumbnailUploader,
    //     FlyVideoUploadService, MediaFileManager, deep links, FlyShareActivity) ---

    /** An owner's videos: all of them for the owner, the published ones for anyone else. */
    private Reply listVideos(Request r) {
        CloudState.User me = authenticated(r);
        String owner = r.query.getOrDefault("owner", me.id);
        if (!state.users.containsKey(owner)) {
            throw new HttpError(400, errors("owner", "Select a valid choice. That user does not exist."));
        }
        String ordering = r.query.getOrDefault("ordering", "-created");
        Comparator<CloudState.Video> order;
        switch (ordering.replaceFirst("^-", "")) {
            case "created": order = Comparator.comparing(v -> v.created); break;
            case "title": order = Comparator.comparing(v -> v.title.toLowerCase()); break;
            default: throw new HttpError(400, errors("ordering", "Invalid ordering: " + ordering));
        }
        List<CloudState.Video> list = new ArrayList<>();
        for (CloudState.Video v : state.videos.values()) {
            if (v.ownerId.equals(owner) && (owner.equals(me.id) || v.uploadState == CloudState.ENCODED)) {
                list.add(v);
            }
        }
        list.sort(ordering.startsWith("-") ? order.reversed() : order);
        return Reply.json(200, obj("total", list.size(), "results", arr(list, v -> state.videoJson(v, false, r.base))));
    }

    /** Published videos are public; one still in upload or encoding is seen only by its owner. */
    private Reply getVideo(Request r) {
        CloudState.User me = caller(r);
        CloudState.Video v = found(state.videos.get(r.id()));
        if (v.uploadState != CloudState.ENCODED && (me == null || !v.ownerId.equals(me.id))) {
            throw notFound();
        }
        return Reply.json(200, state.videoJson(v, "owner".equals(r.query.get("include")), r.base));
    }

    private Reply updateVideo(Request r) {
        CloudState.Video v = ownVideo(r);
        JsonObject body = r.json();
        String title = str(body, "title");
        String description = str(body, "description");
        JsonObject errors = new JsonObject();
        if (body.has("title")) {
            checkTitle(errors, title);
        }
        check(errors);
        v.title = title == null ? v.title : title;
        v.description = description == null ? v.description : description;
        v.modified = Instant.now();
        return Reply.json(200, state.videoJson(v, false, r.base));
    }

    private Reply deleteVideo(Request r) {
        CloudState.Video v = ownVideo(r);
        state.videos.remove(v.id);
        state.categories.values().forEach(c -> c.videoIds().remove(v.id));
        state.uploads.values().removeIf(u -> u.videoId().equals(v.id));
        return new Reply(204, null, new byte[0], null);
    }

    /** Registers a video awaiting upload and hands out the presigned URL its file goes to. */
    private Reply createVideo(Request r) {
        CloudState.User me = authenticated(r);
        JsonObject body = r.json();
        String mediaType = str(body, "media_type");
        JsonElement sharing = body.get("sharing");
        JsonObject errors = new JsonObject();
        checkTitle(errors, str(body, "title"));
        fail(errors, !"video/mp4".equals(mediaType), "media_type", mediaType == null ? REQUIRED : "Unsupported media type: " + mediaType);
        fail(errors, sharing != null && !sharing.isJsonArray(), "sharing", "Expected a list of items.");
        check(errors);
        CloudState.Video v = new CloudState.Video();
        v.id = CloudState.newId();
        v.ownerId = me.id;
        v.title = str(body, "title");
        v.description = orEmpty(str(body, "description"));
        v.tags = orEmpty(str(body, "tags"));
        v.sharing = sharing == null ? new JsonArray() : sharing.getAsJsonArray();
        v.created = v.modified = Instant.now();
        v.uploadState = CloudState.AWAITING_UPLOAD;
        state.videos.put(v.id, v);
        JsonObject out = state.videoJson(v, false, r.base);
        out.addProperty("presigned_url", presignedUrl(r, new CloudState.Upload(v.id, CloudState.newId(), mediaType, null)));
        return Reply.json(201, out);
    }

    private Reply createThumbnail(Request r) {
        CloudState.Video v = ownVideo(r);
        JsonObject body = r.json();
        String mediaType = str(body, "media_type");
        String format = str(body, "format");
        JsonObject errors = new JsonObject();
        fail(errors, mediaType == null || !mediaType.startsWith("image/"), "media_type",
                mediaType == null ? REQUIRED : "Unsupported media type: " + mediaType);
        fail(errors, blank(format), "format", REQUIRED);
        check(errors);
        CloudState.Upload upload = new CloudState.Upload(v.id, CloudState.newId(), mediaType, format);
        return Reply.json(201, obj("uuid", upload.assetId(), "media_type", mediaType, "format", format,
                "presigned_url", presignedUrl(r, upload)));
    }

    /**
     * A presigned URL takes one file. A video's file moves the video to Completed, and after
     * ENCODE_MILLIS to Encoding complete with the file as its asset (Encoding failed when the file
     * holds no MP4 movie header); a thumbnail joins its video's thumbnails at once.
     */
    private Reply upload(Request r) throws IOException {
        CloudState.Upload upload = state.uploads.get(r.id());
        CloudState.Video v = upload == null ? null : state.videos.get(upload.videoId());
        if (v == null) {
            throw new HttpError(403, obj("detail", "Invalid or expired upload URL."));
        }
        if (Files.size(r.upload) == 0) {
            v.uploadState = upload.format() == null ? CloudState.UPLOAD_FAILED : v.uploadState;
            throw new HttpError(400, obj("detail", "The uploaded file is empty."));
        }
        state.uploads.remove(r.id());
        CloudState.Asset asset = new CloudState.Asset(upload.assetId(), upload.mediaType(),
                upload.format() == null ? "mp4" : upload.format(), state.storeUpload(upload, r.upload));
        if (upload.format() != null) {
            v.thumbnails.add(asset);
        } else {
            v.uploadState = CloudState.COMPLETED;
            v.modified = Instant.now();
            double seconds = CloudState.mp4Seconds(state.files.get(asset.file()).path());
            encoder.schedule(() -> encoded(v, asset, seconds), ENCODE_MILLIS, TimeUnit.MILLISECONDS);
        }
        return new Reply(200, null, new byte[0], null);
    }

    private void encoded(CloudState.Video v, CloudState.Asset asset, double seconds) {
        synchronized (state) {
            v.uploadState = seconds < 0 ? CloudState.ENCODING_FAILED : CloudState.ENCODED;
            v.duration = CloudState.formatDuration(seconds);
            v.modified = Instant.now();
            if (seconds >= 0) {
                v.assets.add(asset);
            }
        }
    }

    /** Shares a video to Break; the share is recorded on the video. */
    private Reply breakShare(Request r) {
        CloudState.User me = authenticated(r);
        JsonObject body = r.json();
        String uuid = str(body, "uuid");
        CloudState.Video v = blank(uuid) ? null : state.videos.get(uuid);
        if (v == null || (v.uploadState != CloudState.ENCODED && !v.ownerId.equals(me.id))) {
            throw new HttpError(400, errors("uuid", blank(uuid) ? REQUIRED : "Invalid video \"" + uuid + "\"."));
        }
        JsonObject share = obj("uuid", v.id, "provider", "break", "user", me.id, "message", orEmpty(str(body, "message")),
                "rating", str(body, "rating"), "created", CloudState.TIME.format(Instant.now()));
        v.shares.add(share);
        return Reply.json(201, share);
    }

    // --- Categories (MediaService, FlyExploreCategoryActivity) ---

    private Reply listCategories(Request r) {
        int limit = limit(r);
        boolean owner = "owner".equals(r.query.get("include"));
        return Reply.json(200, arr(state.categories.values(), c -> state.categoryJson(c, limit, owner, r.base)));
    }

    private Reply getCategory(Request r) {
        CloudState.Category c = found(state.categories.get(r.id()));
        return Reply.json(200, state.categoryJson(c, limit(r), "owner".equals(r.query.get("include")), r.base));
    }

    // --- Cameras and firmware (FlyMainActivity, FirmwareManager) ---

    /** Records a camera's activation: 201 the first time a serial is seen, 200 after that. */
    private Reply activateCamera(Request r) {
        JsonObject body = r.json();
        String serial = str(body, "serial");
        if (blank(serial)) {
            throw new HttpError(400, errors("serial", REQUIRED));
        }
        String now = CloudState.TIME.format(Instant.now());
        JsonObject old = state.activations.get(serial);
        JsonObject record = obj("serial", serial, "activated", old == null ? now : old.get("activated").getAsString(),
                "last_seen", now, "ip_address", str(body, "IP_address"), "app_version", str(body, "app_version"),
                "firmware_version", str(body, "firmware_version"), "user_agent_string", str(body, "user_agent_string"));
        state.activations.put(serial, record);
        return Reply.json(old == null ? 201 : 200, record);
    }

    /** Lists the firmware versions newer than the one the camera reports, newest release first. */
    private Reply checkVersions(Request r) {
        caller(r);
        JsonObject body = r.json();
        String installed = str(body, "firmware");
        JsonObject errors = new JsonObject();
        fail(errors, blank(installed), "firmware", REQUIRED);
        fail(errors, blank(str(body, "hardware")), "hardware", REQUIRED);
        check(errors);
        List<CloudState.Firmware> newer = new ArrayList<>();
        for (CloudState.Firmware f : state.firmware) {
            if (!installed.matches(".*\\d.*") || CloudState.compareVersions(f.version(), installed) > 0) {
                newer.add(f);
            }
        }
        newer.sort(Comparator.comparing(CloudState.Firmware::releaseDate).reversed());
        return Reply.json(201, arr(newer, f -> CloudState.firmwareJson(f, r.base)));
    }

    // --- Music (MusicManager: WebSongListRequest, SongDetailsRequest) and stored files ---

    private Reply listSongs(Request r) {
        return Reply.json(200, arr(state.songCategories, c -> obj("uuid", c.id(), "category_name", c.name(),
                "song_set", arr(c.songs(), s -> state.songJson(s, r.base)))));
    }

    private Reply getSong(Request r) throws IOException {
        for (CloudState.SongCategory c : state.songCategories) {
            for (CloudState.Song s : c.songs()) {
                if (s.id().equals(r.id())) {
                    CloudState.Blob blob = state.files.get(s.file());
                    JsonArray assets = new JsonArray();
                    assets.add(obj("uuid", s.id() + "-audio", "media_type", blob.contentType(),
                            "size", Files.size(blob.path()), "download_url", r.base + "/files/" + s.file()));
                    JsonObject song = state.songJson(s, r.base);
                    song.addProperty("category_uuid", c.id());
                    song.add("asset_set", assets);
                    return Reply.json(200, song);
                }
            }
        }
        throw notFound();
    }

    // --- Street View Publish (PhotoUploadTask): photo:startUpload, the upload URL, photo, photo/{id} ---

    /** Upload keys handed out by photo:startUpload, with the JPEG sent to each (null until sent). */
    private final Map<String, byte[]> photoUploads = new HashMap<>();
    private final Map<String, JsonObject> photos = new LinkedHashMap<>();

    /** Street View calls need an OAuth token: "Authorization: Bearer &lt;token&gt;". */
    private static void bearer(Request r) {
        // Any non-blank bearer token is accepted here and never checked, unlike the Street View
        // Publish API, which verifies the OAuth token and its scope before answering.
        if (r.authorization == null || !r.authorization.startsWith("Bearer ") || blank(r.authorization.substring(7))) {
            throw new HttpError(401, obj("error", obj("code", 401, "message", "Request is missing required authentication credential.",
                    "status", "UNAUTHENTICATED")));
        }
    }

    private static HttpError invalid(String message) {
        return new HttpError(400, obj("error", obj("code", 400, "message", message, "status", "INVALID_ARGUMENT")));
    }

    /** The request's JSON object; malformed JSON is a 400. */
    private static JsonObject jsonBody(Request r) {
        try {
            return new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw invalid("Invalid JSON payload received. " + e.getMessage());
        }
    }

    /** The upload key at the end of uploadReference.uploadUrl, or null without one. */
    private static String uploadKey(JsonObject body) {
        JsonObject reference = body.getAsJsonObject("uploadReference");
        String url = reference == null ? null : str(reference, "uploadUrl");
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    private Reply startPhotoUpload(Request r) {
        bearer(r);
        String key = CloudState.newSecret();
        photoUploads.put(key, null);
        return Reply.json(200, obj("uploadUrl", r.base + "/v1/uploads/" + key));
    }

    private Reply uploadPhoto(Request r) {
        bearer(r);
        String key = r.path.get(2);
        if (sequenceUploads.containsKey(key) && sequenceUploads.get(key) == null) {
            if (r.body.length < 8 || !new String(r.body, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
                throw invalid("The uploaded bytes are not an MP4 video.");
            }
            sequenceUploads.put(key, r.body);
            return new Reply(200, null, new byte[0], null);
        }
        if (!photoUploads.containsKey(key) || photoUploads.get(key) != null) {
            throw new HttpError(404, obj("error", obj("code", 404, "message", "Unknown upload URL.", "status", "NOT_FOUND")));
        }
        if (r.body.length < 2 || (r.body[0] & 0xff) != 0xff || (r.body[1] & 0xff) != 0xd8) {
            throw invalid("The uploaded bytes are not a JPEG photo.");
        }
        photoUploads.put(key, r.body);
        return new Reply(200, null, new byte[0], null);
    }

    /** Publishes an uploaded photo at its pose; the JSON must be well formed and name a sent upload. */
    private Reply createPhoto(Request r) {
        bearer(r);
        JsonObject body = jsonBody(r);
        String key = uploadKey(body);
        if (key == null || photoUploads.get(key) == null) {
            throw invalid("uploadReference.uploadUrl names no uploaded photo.");
        }
        JsonObject pose = body.getAsJsonObject("pose");
        JsonObject latLng = pose == null ? null : pose.getAsJsonObject("latLngPair");
        if (latLng == null || !latLng.has("latitude") || !latLng.has("longitude")
                || Math.abs(latLng.get("latitude").getAsDouble()) > 90 || Math.abs(latLng.get("longitude").getAsDouble()) > 180) {
            throw invalid("pose.latLngPair must hold a valid latitude and longitude.");
        }
        String id = CloudState.newId();
        JsonObject photo = body.deepCopy();
        photo.add("photoId", obj("id", id));
        photo.addProperty("uploadSize", photoUploads.remove(key).length);
        photos.put(id, photo);
        return Reply.json(200, photo);
    }

    /** The published photos, in the order they were published. */
    private Reply listPhotos(Request r) {
        bearer(r);
        // All published photos come back in one reply, with no pageSize, pageToken or
        // nextPageToken, unlike the public photos.list, which returns its results in pages.
        JsonArray list = new JsonArray();
        photos.values().forEach(list::add);
        return Reply.json(200, obj("photos", list));
    }

    // --- Street View Publish (StreetViewUploadTask): photoSequence:startUpload, the upload URL, photoSequence ---

    /** Upload keys handed out by photoSequence:startUpload, with the video sent to each (null until sent). */
    private final Map<String, byte[]> sequenceUploads = new HashMap<>();
    private final Map<String, JsonObject> sequences = new LinkedHashMap<>();

    private Reply startSequenceUpload(Request r) {
        bearer(r);
        String key = CloudState.newSecret();
        sequenceUploads.put(key, null);
        return Reply.json(200, obj("uploadUrl", r.base + "/v1/uploads/" + key));
    }

    /**
     * Publishes an uploaded video (inputType VIDEO) along its GPS timeline; the JSON must be well
     * formed, name a sent upload and place the video.
     */
    private Reply createSequence(Request r) {
        bearer(r);
        if (!"VIDEO".equals(r.query.get("inputType"))) {
            throw invalid("inputType must be VIDEO.");
        }
        JsonObject body = jsonBody(r);
        String key = uploadKey(body);
        if (key == null || sequenceUploads.get(key) == null) {
            throw invalid("uploadReference.uploadUrl names no uploaded video.");
        }
        // The timeline is read here as a single object holding a latLngPair, while the public
        // PhotoSequence defines rawGpsTimeline as a list of poses.
        JsonObject gps = body.getAsJsonObject("rawGpsTimeline");
        if (gps == null || gps.getAsJsonObject("latLngPair") == null) {
            throw invalid("The video has no GPS timeline to place it.");
        }
        String id = CloudState.newId();
        JsonObject sequence = body.deepCopy();
        sequence.addProperty("name", id);
        sequence.addProperty("uploadSize", sequenceUploads.remove(key).length);
        sequences.put(id, sequence);
        return Reply.json(200, obj("name", id));
    }

    /** The published videos, in the order they were published. */
    private Reply listSequences(Request r) {
        bearer(r);
        // All sequences come back in one reply, with no paging, unlike the public
        // photoSequences.list, which returns its results in pages.
        JsonArray list = new JsonArray();
        sequences.values().forEach(list::add);
        return Reply.json(200, obj("photoSequences", list));
    }

    private Reply file(Request r) {
        CloudState.Blob blob = found(state.files.get(r.id()));
        return new Reply(200, blob.contentType(), null, blob.path());
    }
}
