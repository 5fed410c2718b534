// Stand-in for the Facebook Graph API calls the app makes (live videos on a user or page: create,
// status, end; a user's pages), served by the cloud stand-in under graph/ for the Facebook SDK
// stand-in's fly360.facebook.graph.url setting. Live videos are kept in memory, the users' pages are
// the cloud state's (seeded); each call needs an access_token.
package com.syvolin.fly360.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FacebookGraph {

    /** An answer: its HTTP status and JSON body. */
    record Answer(int status, JsonObject body) {
    }

    private final Map<String, JsonObject> liveVideos = new LinkedHashMap<>();
    private final Map<String, JsonArray> pages;
    private int next = 1;

    FacebookGraph(Map<String, JsonArray> pages) {
        this.pages = pages;
    }

    /**
     * One call under graph/: path holds the segments after it, params the query and form fields;
     * ingest is the host and port of the stand-in's RTMP ingest, for stream URLs.
     */
    Answer call(String method, List<String> path, Map<String, String> params, String ingest) {
        String token = params.get("access_token");
        if (token == null || token.isEmpty()) {
            return error(400, "OAuthException", 190, "An active access token must be used to query information about the current user.");
        }
        if (path.size() == 2 && path.get(1).equals("live_videos") && method.equals("POST")) {
            String id = "10" + next++;
            JsonObject video = new JsonObject();
            video.addProperty("id", id);
            video.addProperty("owner", path.get(0));
            for (String field : new String[] {"title", "description", "privacy", "is_spherical"}) {
                if (params.containsKey(field)) {
                    video.addProperty(field, params.get(field));
                }
            }
            video.addProperty("status", "LIVE_NOW".equals(params.get("status")) ? "LIVE" : "UNPUBLISHED");
            video.addProperty("stream_url", "rtmps://" + ingest + "/rtmp/" + id + "?s_ps=1");
            liveVideos.put(id, video);
            JsonObject created = new JsonObject();
            created.addProperty("id", id);
            created.add("stream_url", video.get("stream_url"));
            return new Answer(200, created);
        }
        if (path.size() == 2 && path.get(1).equals("live_videos") && method.equals("GET")) {
            JsonArray data = new JsonArray();
            for (JsonObject video : liveVideos.values()) {
                if (video.get("owner").getAsString().equals(path.get(0))) {
                    data.add(video);
                }
            }
            return list(data);
        }
        if (path.size() == 2 && path.get(1).equals("accounts") && method.equals("GET")) {
            return list(pages.getOrDefault(path.get(0), new JsonArray()));
        }
        if (path.size() == 1 && liveVideos.containsKey(path.get(0))) {
            JsonObject video = liveVideos.get(path.get(0));
            if (method.equals("POST") && "true".equals(params.get("end_live_video"))) {
                video.addProperty("status", "VOD");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", path.get(0));
            answer.add("status", video.get("status"));
            answer.addProperty("live_views", 0);
            answer.addProperty("total_views", 0);
            return new Answer(200, answer);
        }
        return error(404, "GraphMethodException", 100, "Unsupported " + method + " request.");
    }

    private static Answer list(JsonArray data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return new Answer(200, body);
    }

    /** An error in the Graph API's shape: {"error": {"message", "type", "code"}}. */
    private static Answer error(int status, String type, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Answer(status, body);
    }
}
