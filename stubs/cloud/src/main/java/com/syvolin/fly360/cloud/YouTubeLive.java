// Stand-in for the YouTube Data API's live endpoints the app calls (liveBroadcasts insert, list, bind
// and transition; liveStreams insert and list), served by the cloud stand-in under youtube/v3/ for the
// app's fly360.youtube.url setting. Broadcasts and streams are kept in memory; each call needs a
// Bearer token, as the Google account credential sends it.
package com.syvolin.fly360.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class YouTubeLive {

    /** An answer: its HTTP status and JSON body. */
    record Answer(int status, JsonObject body) {
    }

    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JsonObject> streams = new LinkedHashMap<>();
    private int next = 1;

    /** One call under youtube/v3/: path holds the segments after it; ingest is the host and port of the stand-in's RTMP ingest. */
    Answer call(String method, List<String> path, Map<String, String> query, JsonObject body, String authorization, String ingest) {
        // Any value starting with "Bearer " passes here; the YouTube API also checks that the
        // token is valid.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return error(401, "Login Required");
        }
        String resource = path.isEmpty() ? "" : path.get(0);
        String action = path.size() > 1 ? path.get(1) : "";
        if (resource.equals("liveBroadcasts") && action.isEmpty() && method.equals("POST")) {
            String id = "broadcast" + next++;
            body.addProperty("id", id);
            body.add("contentDetails", body.has("contentDetails") ? body.get("contentDetails") : new JsonObject());
            child(body, "status").addProperty("lifeCycleStatus", "created");
            broadcasts.put(id, body);
            return new Answer(200, body);
        }
        if (resource.equals("liveStreams") && action.isEmpty() && method.equals("POST")) {
            String id = "stream" + next++;
            body.addProperty("id", id);
            JsonObject ingestion = child(child(body, "cdn"), "ingestionInfo");
            ingestion.addProperty("ingestionAddress", "rtmp://" + ingest + "/live2");
            ingestion.addProperty("streamName", "key-" + id);
            streams.put(id, body);
            return new Answer(200, body);
        }
        if (resource.equals("liveBroadcasts") && action.equals("bind") && method.equals("POST")) {
            JsonObject broadcast = broadcasts.get(query.get("id"));
            if (broadcast == null || !streams.containsKey(query.get("streamId"))) {
                return error(404, "Broadcast or stream not found");
            }
            child(broadcast, "contentDetails").addProperty("boundStreamId", query.get("streamId"));
            child(broadcast, "status").addProperty("lifeCycleStatus", "ready");
            return new Answer(200, broadcast);
        }
        if (resource.equals("liveBroadcasts") && action.equals("transition") && method.equals("POST")) {
            JsonObject broadcast = broadcasts.get(query.get("id"));
            String to = query.get("broadcastStatus");
            if (broadcast == null) {
                return error(404, "Broadcast not found");
            }
            String from = child(broadcast, "status").get("lifeCycleStatus").getAsString();
            // Only ready to live and live to complete are allowed here, while the YouTube API also
            // accepts testing as a broadcastStatus.
            boolean allowed = to.equals("live") ? from.equals("ready") : to.equals("complete") && from.equals("live");
            if (!allowed) {
                return error(403, "Invalid transition from " + from + " to " + to);
            }
            child(broadcast, "status").addProperty("lifeCycleStatus", to);
            child(broadcast, "snippet").addProperty(to.equals("live") ? "actualStartTime" : "actualEndTime", java.time.Instant.now().toString());
            return new Answer(200, broadcast);
        }
        if (resource.equals("liveBroadcasts") && action.isEmpty() && method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (JsonObject broadcast : broadcasts.values()) {
                String status = child(broadcast, "status").get("lifeCycleStatus").getAsString();
                String wanted = query.getOrDefault("broadcastStatus", "all");
                boolean upcoming = status.equals("created") || status.equals("ready");
                // Here an id match is OR'd with the status filter, which defaults to all, while
                // the YouTube API wants exactly one of id, mine or broadcastStatus.
                if (wanted.equals("all") || (wanted.equals("upcoming") && upcoming) || wanted.equals(status)
                        || broadcast.get("id").getAsString().equals(query.get("id"))) {
                    items.add(broadcast);
                }
            }
            return list(items);
        }
        if (resource.equals("liveStreams") && action.isEmpty() && method.equals("GET")) {
            JsonArray items = new JsonArray();
            // Only lookup by id is served; mine, which the YouTube API also accepts, gives an
            // empty list here.
            JsonObject stream = streams.get(query.get("id"));
            if (stream != null) {
                items.add(stream);
            }
            return list(items);
        }
        return error(404, "Not Found");
    }

    private static JsonObject child(JsonObject parent, String name) {
        if (!parent.has(name) || !parent.get(name).isJsonObject()) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    private static Answer list(JsonArray items) {
        JsonObject body = new JsonObject();
        body.add("items", items);
        return new Answer(200, body);
    }

    /** An error in the API's shape: {"error": {"code", "message"}}. */
    private static Answer error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Answer(status, body);
    }
}
