/*
 * Creates a Facebook live video through the Graph API and binds or releases the Facebook streaming
 * service. createLiveVideo posts to the live_videos edge of the user, or of a page when page
 * fields are present. It reports the new video id and an rtmp stream URL, or an error, through a
 * LiveStreamCallback when the asynchronous request completes. bindFacebookService starts a session
 * with a network preference; reportAndStop sends the service a message and then unbinds it.
 */
package com.syvolin.fly360.livestreaming;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.syvolin.library360.liveStreaming.StreamInfoParcel;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveHelper {
    private static final String TAG = FacebookLiveHelper.class.getSimpleName();

    /**
     * Does nothing when accessToken is null, so the callback is then never called; otherwise each
     * branch of onCompleted makes one callback call.
     */
    static void createLiveVideo(final LiveStreamCallback callback,
                                AccessToken accessToken,
                                final StreamInfoParcel streamInfo,
                                boolean isSpherical) {
        if (accessToken != null) {
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            Log.d( TAG, "userId: " + accessToken.getUserId());

            // The parcel's fields are read under other names: title holds the page id, description
            // the page token, backup URL the video title and thumbnail URL the video description.
            String pageId = streamInfo.getTitle();
            String pageToken = streamInfo.getDescription();
            String privacy = streamInfo.getPrivacy();
            String title = streamInfo.getBackupUrl();
            String description = streamInfo.getThumbnailUrl();

            String apiCall = "/" + userId + "/live_videos";
            // The page is targeted only when both page id and page token are set; the request is
            // then signed with a token built from the page token string plus the user token's app
            // id, permissions, source and expiry times.
            if ( pageId != null && pageToken != null) {
                apiCall = "/" + pageId + "/live_videos";
                accessToken = new AccessToken(pageToken,
                        accessToken.getApplicationId(),
                        userId,
                        accessToken.getPermissions(),
                        accessToken.getDeclinedPermissions(),
                        accessToken.getSource(),
                        accessToken.getExpires(),
                        accessToken.getLastRefresh());
            }

            GraphRequest request = GraphRequest.newPostRequest(accessToken, apiCall, new JSONObject(), new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse response) {
                    try {
                        // Without a connection there is no status code to read, so this case is
                        // reported before any getResponseCode call.
                        if( response.getConnection() == null ) {
                            callback.onLiveVideoError("Connection error", "Connection to facebook could not be established!");
                            return;
                        } else if (response.getConnection().getResponseCode() >= 200 && response.getConnection().getResponseCode() < 300) {  // Response code 2xx ("Successful responses")
                            Log.d(TAG, "Response: " + response.toString());
                            // Both id and stream_url must be in the body; a missing key throws
                            // JSONException and is reported as a parsing error.
                            try {
                                Log.d(TAG, "id:" + response.getJSONObject().getString("id") + " url:" + response.getJSONObject().getString("stream_url"));
                                String streamUrl = response.getJSONObject().getString("stream_url");
                                streamUrl = streamUrl.replaceAll("rtmps://", "rtmp://");
                                streamUrl = streamUrl.replaceAll(":443", ":80");
                                callback.onLiveVideoCreated(response.getJSONObject().getString("id"), streamUrl);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getLocalizedMessage());
                                callback.onLiveVideoError("Parsing error", e.getLocalizedMessage());
                            }

                        } else if (response.getError() != null) {  // Error reported in the response
                            callback.onLiveVideoError("Error: " + response.getError().getErrorCode() + " " + response.getError().getErrorType(), response.getError().getErrorMessage());
                            Log.e(TAG, response.getError().toString());
                        } else {
                            callback.onLiveVideoError( response.getConnection().getResponseCode() + "", response.getConnection().getResponseMessage());
                        }
                    } catch (IOException ioe) {
                        callback.onLiveVideoError("Connection error", ioe.getLocalizedMessage());
                    }
                }
            });

            /* Setting API request parameters: */
            Bundle params = new Bundle();
            params.putString("description", description);
            params.putString("status", "LIVE_NOW");
            params.putString("title", title);
            // is_spherical is only sent when true, never as false.
            if( isSpherical == true ) {
                params.putString("is_spherical", "true");
            }
            // Maps privacy names case-insensitively: PRIVATE to SELF, FRIENDS to ALL_FRIENDS,
            // PUBLIC to EVERYONE; any other string passes unchanged and null becomes SELF.
            if( privacy != null ) {
                if (privacy.equalsIgnoreCase(LiveStreamingUtils.Privacy.PRIVATE.name())) {
                    privacy = "SELF";
                } else if (privacy.equalsIgnoreCase(LiveStreamingUtils.Privacy.FRIENDS.name())) {
                    privacy = "ALL_FRIENDS";
                } else if (privacy.equalsIgnoreCase(LiveStreamingUtils.Privacy.PUBLIC.name())) {
                    privacy = "EVERYONE";
                }
            } else {
                privacy = "SELF";
            }
            // Sent as a JSON object, e.g. FRIENDS yields {"value":"ALL_FRIENDS"}.
            privacy = "{\"value\":\"" + privacy + "\"}";
            params.putString("privacy", privacy);
            request.setParameters(params);

            Log.d(TAG, request.toString());
            request.executeAsync();
        }
    }

    /**
     * Returns bindService's result. When not on WiFi the intent carries USE_CELLULAR with the
     * string FALSE; on WiFi no extra is added.
     */
    public static boolean bindFacebookService(Context context, ServiceConnection serviceConnection, boolean onWiFi) {
        boolean result;
        Intent serviceIntent = new Intent(context, FacebookLiveStreamingService.class);
        if( onWiFi == false ) {
            serviceIntent.putExtra("USE_CELLULAR", "FALSE");
        }
        result = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return result;
    }

    /**
     * Sends message 562 with the reply messenger only if a service messenger exists; a
     * RemoteException is only logged, and the unbinding below runs in every case.
     */
    public static void reportAndStop(Context context, RtmpStreamerConnection rtmpConnection) {
        if( rtmpConnection.getServiceMessenger() != null ) {
            try {
                Message msg = Message.obtain(null, 562);
                msg.replyTo = rtmpConnection.getReplyMessenger();
                rtmpConnection.getServiceMessenger().send(msg);
            } catch (RemoteException re) {
                Log.e(TAG, re.getLocalizedMessage());
            }
        }
        rtmpConnection.unbindStreamer();
        LiveStreamingUtils.unbindQuietly(context, rtmpConnection);
    }
}
