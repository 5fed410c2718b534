// Stand-in for the cloud service: its in-memory state (users, tokens, videos, categories, songs,
// firmware, camera activations, stored files and the Graph stand-in's Facebook pages), seeded at
// start from seed.json, and the JSON views of that state that the app's callers read.
package com.syvolin.fly360.cloud;

import com.google.gson.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The stand-in's data; callers hold its lock while they read or change it. */
final class CloudState {
    static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Display names of upload_state 0..6, numbered as media.UploadState numbers them. */
    static final String[] UPLOAD_STATES = {"Awaiting upload", "Completed", "Upload failed", "Encoding",
            "Encoding failed", "Encoding complete", "Stopped"};
    static final int AWAITING_UPLOAD = 0, COMPLETED = 1, UPLOAD_FAILED = 2, ENCODING_FAILED = 4, ENCODED = 5;
    private static final String ID_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String id, handle, email, salt, passwordHash, info = "", avatar, provider;
        boolean optIn;
        Instant joined, lastLogin;
    }

    static final class Video {
        String id, ownerId, title, description = "", tags = "", duration = "0:00";
        Instant created, modified;
        int uploadState;
        JsonArray sharing = new JsonArray();
        final JsonArray shares = new JsonArray();
        final List<Asset> assets = new ArrayList<>(), thumbnails = new ArrayList<>();
    }

    record Category(String id, String title, List<String> videoIds) {}

    record SongCategory(String id, String name, List<Song> songs) {}

    record Song(String id, String name, String file) {}

    record Asset(String id, String mediaType, String format, String file) {}

    record Firmware(String type, String version, String releaseDate, boolean required, String file) {}

    /** A stored file and the content type it is served with. */
    record Blob(String contentType, Path path) {}

    /** What a presigned upload URL stands for: the video's file (format null) or a thumbnail. */
    record Upload(String videoId, String assetId, String mediaType, String format) {}

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(), userTokens = new HashMap<>(), socialTokens = new HashMap<>(),
            socialUsers = new HashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final List<SongCategory> songCategories = new ArrayList<>();
    final List<Firmware> firmware = new ArrayList<>();
    final Map<String, JsonObject> activations = new HashMap<>();
    final Map<String, Blob> files = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** The pages each Facebook user manages, by user id, as the Graph API lists them: id, name, access_token. */
    final Map<String, JsonArray> facebookPages = new HashMap<>();
    private final Path dir;

    CloudState(Path dir) throws IOException {
        this.dir = dir;
        JsonObject seed;
        try (InputStream in = resource("/seed.json")) {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = addUser(s(o, "id"), s(o, "handle"), s(o, "email"), s(o, "password"), Instant.parse(s(o, "date_joined")));
            u.info = s(o, "public_profile");
            u.avatar = seedFile(s(o, "avatar"));
        }
        for (JsonElement e : seed.getAsJsonArray("videos")) {
            JsonObject o = e.getAsJsonObject();
            Video v = new Video();
            v.id = s(o, "id");
            v.ownerId = s(o, "owner");
            v.title = s(o, "title");
            v.description = s(o, "description");
            v.tags = s(o, "tags");
            v.created = v.modified = Instant.parse(s(o, "created"));
            v.assets.add(new Asset(newId(), "video/mp4", "mp4", seedFile(s(o, "file"))));
            v.duration = formatDuration(mp4Seconds(files.get(s(o, "file")).path()));
            for (Map.Entry<String, JsonElement> t : o.getAsJsonObject("thumbnails").entrySet()) {
                v.thumbnails.add(new Asset(newId(), "image/jpeg", t.getKey(), seedFile(t.getValue().getAsString())));
            }
            v.uploadState = ENCODED;
            videos.put(v.id, v);
        }
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            List<String> ids = new ArrayList<>();
            e.getAsJsonObject().getAsJsonArray("videos").forEach(id -> ids.add(id.getAsString()));
            categories.put(s(e.getAsJsonObject(), "id"), new Category(s(e.getAsJsonObject(), "id"), s(e.getAsJsonObject(), "title"), ids));
        }
        for (JsonElement e : seed.getAsJsonArray("song_categories")) {
            List<Song> songs = new ArrayList<>();
            for (JsonElement x : e.getAsJsonObject().getAsJsonArray("songs")) {
                songs.add(new Song(s(x.getAsJsonObject(), "id"), s(x.getAsJsonObject(), "name"), seedFile(s(x.getAsJsonObject(), "file"))));
            }
            songCategories.add(new SongCategory(s(e.getAsJsonObject(), "id"), s(e.getAsJsonObject(), "name"), songs));
        }
        for (JsonElement e : seed.getAsJsonArray("firmware")) {
            JsonObject o = e.getAsJsonObject();
            firmware.add(new Firmware(s(o, "type"), s(o, "version"), s(o, "release_date"),
                    o.get("required").getAsBoolean(), seedFile(s(o, "file"))));
        }
        seed.getAsJsonObject("facebook_pages").entrySet().forEach(e -> facebookPages.put(e.getKey(), e.getValue().getAsJsonArray()));
    }

    private static String s(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = CloudState.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Missing resource " + name);
        }
        return in;
    }

    /** Copies a shipped seed file into the working directory once and returns its served name. */
    private String seedFile(String name) throws IOException {
        if (!files.containsKey(name)) {
            try (InputStream in = resource("/files/" + name)) {
                Files.copy(in, dir.resolve(name));
            }
            String type = Map.of("jpg", "image/jpeg", "png", "image/png", "wav", "audio/x-wav", "mp4", "video/mp4")
                    .getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
            files.put(name, new Blob(type, dir.resolve(name)));
        }
        return name;
    }

    /** Stores an uploaded file under its asset's id and returns its served name. */
    String storeUpload(Upload upload, Path tmp) throws IOException {
        String name = upload.assetId() + Map.of("image/jpeg", ".jpg", "image/png", ".png", "video/mp4", ".mp4")
                .getOrDefault(upload.mediaType(), ".bin");
        Files.move(tmp, dir.resolve(name));
        files.put(name, new Blob(upload.mediaType(), dir.resolve(name)));
        return name;
    }

    static String newId() {
        return RANDOM.ints(22, 0, ID_CHARS.length()).mapToObj(i -> String.valueOf(ID_CHARS.charAt(i)))
                .collect(Collectors.joining());
    }

    static String newSecret() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a user; a null password (social sign-in) leaves the user without basic login. */
    User addUser(String id, String handle, String email, String password, Instant joined) {
        User u = new User();
        u.id = id;
        u.handle = handle;
        u.email = email;
        u.salt = newSecret();
        u.passwordHash = password == null ? null : hash(u.salt, password);
        u.joined = u.lastLogin = joined;
        users.put(id, u);
        return u;
    }

    /** Finds a user by handle or email, ignoring case. */
    User findUser(String name) {
        return users.values().stream().filter(u -> name.equalsIgnoreCase(u.handle) || name.equalsIgnoreCase(u.email))
                .findFirst().orElse(null);
    }

    /**
     * The account of a social provider's user, whose id the token begins with ("id-...", as the
     * sign-in stand-ins make it and as Twitter's own tokens are); a user seen first gets a new account.
     */
    User socialUser(String provider, String token) {
        String socialId = provider + " " + token.split("-")[0];
        User known = users.get(socialUsers.getOrDefault(socialId, ""));
        if (known != null) {
            socialTokens.put(token, known.id);
            return known;
        }
        String handle = provider + "_user";
        for (int n = 2; findUser(handle) != null; n++) {
            handle = provider + "_user" + n;
        }
        User u = addUser(newId(), handle, null, null, Instant.now());
        u.provider = provider;
        socialUsers.put(socialId, u.id);
        socialTokens.put(token, u.id);
        return u;
    }

    /** The user's API token, made at the first login. */
    String tokenFor(User u) {
        String token = userTokens.computeIfAbsent(u.id, id -> newSecret());
        tokens.put(token, u.id);
        return token;
    }

    /** The user an API token, or a social token the user signed in with, belongs to. */
    User userByToken(String token) {
        return users.get(tokens.containsKey(token) ? tokens.get(token) : socialTokens.getOrDefault(token, ""));
    }

    /** The duration in seconds from an MP4's movie header box, -1 when it has none. */
    static double mp4Seconds(Path path) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer b = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
            for (int i = 4; i + 36 <= b.limit(); i++) {
                if (b.get(i) == 'm' && b.get(i + 1) == 'v' && b.get(i + 2) == 'h' && b.get(i + 3) == 'd') {
                    boolean v1 = b.get(i + 4) == 1;
                    long scale = b.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
                    long units = v1 ? b.getLong(i + 28) : b.getInt(i + 20) & 0xffffffffL;
                    return scale == 0 ? -1 : (double) units / scale;
                }
            }
        }
        return -1;
    }

    /** The duration in seconds of a PCM WAV file, from its byte rate and data chunk. */
    static double wavSeconds(Path path) throws IOException {
        byte[] b = Files.readAllBytes(path);
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 12; i + 8 <= b.length; i += 8 + buf.getInt(i + 4)) {
            if (new String(b, i, 4, StandardCharsets.US_ASCII).equals("data")) {
                return (double) buf.getInt(i + 4) / Math.max(1, buf.getInt(28));
            }
        }
        return 0;
    }

    /** Seconds, rounded up, as m:ss or h:mm:ss. */
    static String formatDuration(double seconds) {
        long s = (long) Math.ceil(Math.max(0, seconds));
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    /** Compares versions as the app's VersionComparator does: hyphens as dots, other non-digits dropped. */
    static int compareVersions(String a, String b) {
        String[] x = a.replace('-', '.').replaceAll("[^\\d.]", "").split("\\.");
        String[] y = b.replace('-', '.').replaceAll("[^\\d.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    // --- JSON views ---

    /** A JSON object from key, value pairs; null values are left out when written. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static <T> JsonArray arr(Iterable<T> items, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        items.forEach(item -> a.add(view.apply(item)));
        return a;
    }

    static String url(String base, String file) {
        return file == null ? null : base + "/files/" + file;
    }

    static JsonObject userJson(User u, String base) {
        return obj("uuid", u.id, "href", base + "/users/" + u.id, "handle", u.handle, "email", u.email,
                "public_profile", u.info, "avatar_image_url", url(base, u.avatar),
                "date_joined", TIME.format(u.joined), "last_login", TIME.format(u.lastLogin));
    }

    /** A video's owner: uuid and name always, the whole public profile when asked for. */
    JsonObject ownerJson(String ownerId, boolean full, String base) {
        User u = users.get(ownerId);
        return u == null || !full ? obj("uuid", ownerId, "name", u == null ? "" : u.handle)
                : obj("uuid", ownerId, "name", u.handle, "handle", u.handle, "date_joined", TIME.format(u.joined),
                        "last_login", TIME.format(u.lastLogin), "avatar_image_url", url(base, u.avatar));
    }

    static JsonObject assetJson(Asset a, String base) {
        return obj("uuid", a.id(), "media_type", a.mediaType(), "url", url(base, a.file()), "format", a.format());
    }

    JsonObject videoJson(Video v, boolean fullOwner, String base) {
        String slug = (v.title + " " + v.id.substring(0, 6)).toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return obj("uuid", v.id, "title", v.title, "description", v.description, "tags", v.tags,
                "status", v.uploadState == ENCODED ? "published" : "pending", "slug", slug,
                "created", TIME.format(v.created), "modified", TIME.format(v.modified), "owner_id", v.ownerId,
                "owner", ownerJson(v.ownerId, fullOwner, base), "formatted_duration", v.duration,
                "upload_state", v.uploadState, "upload_state_display", UPLOAD_STATES[v.uploadState],
                "assets", arr(v.assets, a -> assetJson(a, base)), "thumbnails", arr(v.thumbnails, a -> assetJson(a, base)));
    }

    /** A category with its number of published videos and at most limit of them. */
    JsonObject categoryJson(Category c, int limit, boolean fullOwner, String base) {
        List<Video> published = new ArrayList<>();
        for (String id : c.videoIds()) {
            if (videos.containsKey(id) && videos.get(id).uploadState == ENCODED) {
                published.add(videos.get(id));
            }
        }
        return obj("uuid", c.id(), "title", c.title(), "count", published.size(),
                "videos", arr(published.subList(0, Math.min(limit, published.size())), v -> videoJson(v, fullOwner, base)));
    }

    JsonObject songJson(Song s, String base) {
        try {
            return obj("uuid", s.id(), "name", s.name(), "href", base + "/music/" + s.id(),
                    "duration", formatDuration(wavSeconds(files.get(s.file()).path())), "status", "STATUS_NOT_DOWLOADED");
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable song file " + s.file(), e);
        }
    }

    static JsonObject firmwareJson(Firmware f, String base) {
        return obj("type", f.type(), "version", f.version(), "required", f.required(), "url", url(base, f.file()),
                "release_date", f.releaseDate());
    }
}
