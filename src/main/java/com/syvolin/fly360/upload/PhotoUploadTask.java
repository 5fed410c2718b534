/*
 * Publishes a local photo in three HTTP steps on a background thread. It reads the geo API key
 * from the app's manifest metadata and an OAuth token for the chosen account, asks the
 * start-upload endpoint for an upload URL, posts the file bytes to that URL, then creates the
 * photo record with the URL, position and capture time. The photo id parsed from the last response
 * is handed to the activity on the main thread; it is null when the key, token or upload URL
 * cannot be obtained or the final response yields no id. Each request uses its own default
 * HttpClient.
 */
package com.syvolin.fly360.upload;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.entity.FileEntity;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.activities.UploadStreetViewPhotoActivity;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class PhotoUploadTask extends AsyncTask<String, Void, String> {

    private static final String TAG = PhotoUploadTask.class.getSimpleName();
    private static HttpTransport TRANSPORT = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
    /**
     * Parses the JSON bodies of the start-upload and create-photo responses.
     */
    private static final com.google.api.client.json.JsonFactory JSON_FACTORY = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();

    /**
     * Supplies the package manager, the credential's context and the onUploadResult callback;
     * accountName selects which device account the token is for.
     */
    UploadStreetViewPhotoActivity activity;
    String accountName;

    public PhotoUploadTask(UploadStreetViewPhotoActivity activity, String accountName) {
        this.activity = activity;
        this.accountName = accountName;
    }

    /**
     * params must hold at least four strings in the order file path, latitude, longitude and
     * capture time in seconds; fewer throws ArrayIndexOutOfBoundsException. Returns the new photo
     * id or null.
     */
    protected String uploadPhoto(String... params) {
        String photoID = null;
        String localFilename = params[0];
        String latitude = params[1];
        String longitude = params[2];
        String captureTime = params[3];

        String key;
        try {
            // The key comes from the manifest meta-data entry; a missing package ends the upload
            // with null before any request is sent.
            ApplicationInfo app = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            key = bundle.getString("com.google.android.geo.API_KEY");
        } catch(PackageManager.NameNotFoundException e) {
            return photoID;
        }

        // getToken blocks on the account service, which is why this runs inside doInBackground;
        // its GoogleAuthException or IOException is caught at the end of the method.
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(activity, Collections.singleton("https://www.googleapis.com/auth/streetviewpublish"));
        try {
            Log.d(TAG, "Account name: " + accountName);
            credential.setSelectedAccountName(accountName);
            String token = credential.getToken();
            Log.d(TAG, "Token received");

            String uploadUrl = null;
            // Start an upload session to obtain the upload url
            HttpRequestBase startRequest;
            startRequest = new HttpPost(ApiClient.cloud(
                    "https://streetviewpublish.googleapis.com/v1/photo:startUpload"));
            startRequest.addHeader("authorization", "Bearer " + token);

            ArrayList<FlyParcelableNameValuePair> paramList = new ArrayList<FlyParcelableNameValuePair>();
            // Sent as a url-encoded form body, key=<value>, alongside the bearer token header.
            FlyParcelableNameValuePair keyParam = new FlyParcelableNameValuePair("key", key);
            paramList.add(keyParam);

            if (paramList != null && !paramList.isEmpty()) {
                try {
                    ((HttpPost) startRequest).setEntity(new UrlEncodedFormEntity(buildParams(paramList)));
                } catch(UnsupportedEncodingException e) {
                    Log.e(TAG, "Unable to create POST request", e);
                    startRequest = null;
                }
            }
            // A fresh client for this single request; it is closed right after the response is
            // handled.
            CloseableHttpClient startClient = HttpClients.createDefault();

            Log.d(TAG, "Execute request: " + startRequest.toString());
            ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse startResponse = startClient.execute(startRequest);
            Log.d(TAG, "Response code: " + startResponse.getStatusLine().getStatusCode() + " response: " + startResponse.toString());

            if (startResponse.getEntity() != null) {
                try {

                    InputStream is = startResponse.getEntity().getContent();

                    // Picks the response's content-type header, falling back to Accept-Ranges when
                    // none is present; the body is parsed only when the chosen value contains
                    // application/json, otherwise uploadUrl stays null.
                    Header contentType;
                    if (startResponse.getLastHeader("Content-Type") == null) {
                        contentType = startResponse.getLastHeader("Content-type");
                    } else {
                        contentType = startResponse.getLastHeader("Content-Type");
                    }
                    if (contentType == null) {
                        contentType = startResponse.getLastHeader("Accept-Ranges");
                    }

                    if (contentType != null) {
                        String responsemime = contentType.getValue();
                        Log.d(TAG, "HTTP Response Header: " + responsemime);

                        if (responsemime.contains("application/json")) {
                            Header contentEncoding = startResponse.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null) {
                                // Only an exact gzip encoding is unwrapped; any other encoding is
                                // read as is.
                                if (contentEncoding.getValue().equals("gzip")) {
                                    is = new GZIPInputStream(is);
                                }
                            }

                            String responseBody = readStream(is);
                            Log.d(TAG, "Response body:\n" + responseBody);

                            com.google.api.client.json.JsonParser parser = JSON_FACTORY
                                    .createJsonParser(responseBody);
                            // skipToKey leaves the parser on the value of uploadUrl, so getText
                            // returns the URL string; when the key is absent it returns null and
                            // uploadUrl stays null.
                            if (parser.skipToKey(Collections.singleton("uploadUrl")) != null)
                                uploadUrl = parser.getText();
                            Log.d(TAG, "Upload Url: " + uploadUrl);
                        }
                    }
                    // readStream has already closed this stream on the JSON path; this close
                    // covers the paths where the body was never read.
                    is.close();
                } catch(IllegalStateException | IOException e) {
                    Log.e(TAG, "Failed to convert response input stream to string");
                }
            }
            // Both are released before the next step, whether or not a URL was found.
            startResponse.close();
            startClient.close();

            // Second step: the raw file bytes go to the upload URL as an image/jpeg body with the
            // same bearer token; the response is only logged and drained, so its status does not
            // stop the third step.
            if (uploadUrl != null) {
                HttpRequestBase request = new HttpPost(uploadUrl);
                File photoFile = new File(localFilename);

                Log.d(TAG, "File length: " + photoFile.length());
                ch.boye.httpclientandroidlib.entity.mime.content.FileBody bin = new ch.boye.httpclientandroidlib.entity.mime.content.FileBody(photoFile);

                request.addHeader("authorization", "Bearer " + token);
                request.addHeader("Content-Type", "image/jpeg");
                FileEntity fileEntity = new FileEntity(photoFile);

                ((HttpPost) request).setEntity(fileEntity);
                CloseableHttpClient httpClient = HttpClients.createDefault();

                Log.d(TAG, "Execute request: " + request.toString());
                ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse response = httpClient.execute(request);
                Log.d(TAG, "Response code: " + response.getStatusLine().getStatusCode() + " response: " + response.toString());
                // Draining the body lets the connection be released before the response and client
                // are closed.
                EntityUtils.consume(response.getEntity());
                response.close();
                httpClient.close();

            }

            // Without an upload URL there is nothing to reference, so the task ends with a null
            // id.
            if (uploadUrl == null) {
                return photoID;
            }

            HttpRequestBase request = new HttpPost(ApiClient.cloud(
                    "https://streetviewpublish.googleapis.com/v1/photo"));

            request.addHeader("authorization", "Bearer " + token);
            request.addHeader("Content-Type", "application/json");
            // Latitude, longitude and capture time are inserted unquoted, so they must be numeric
            // text; the heading is fixed at 180.0. Example: 52.5, 13.4 and 1000 give
            // "latLngPair":{"latitude":52.5, "longitude":13.4} and "captureTime":{"seconds":1000}.
            String jsonParams = "{" +
                    "\"uploadReference\":{" +
                    "\"uploadUrl\":\"" + uploadUrl + "\"" +
                    "}," +
                    "\"pose\":{" +
                    "\"heading\": 180.0," +
                    "\"latLngPair\":{" +
                    "\"latitude\":" + latitude + ", \"longitude\":" + longitude +
                    "}" +
                    "}," +
                    "\"captureTime\":{" + "\"seconds\":" + captureTime + "}" +
                    "}";
            // The Content-Type header set above marks this body as JSON.
            StringEntity bodyEntity = new StringEntity(jsonParams);

            ((HttpPost) request).setEntity(bodyEntity);
            CloseableHttpClient httpClient = HttpClients.createDefault();

            Log.d(TAG, "Execute request: " + request.toString());
            ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse response = httpClient.execute(request);
            Log.d(TAG, "Response code: " + response.getStatusLine().getStatusCode() + " response: " + response.toString());

            if (response.getEntity() != null) {
                try {
                    InputStream is = response.getEntity().getContent();

                    Header contentType;
                    if (response.getLastHeader("Content-Type") == null) {
                        contentType = response.getLastHeader("Content-type");
                    } else {
                        contentType = response.getLastHeader("Content-Type");
                    }
                    if (contentType == null) {
                        contentType = response.getLastHeader("Accept-Ranges");
                    }

                    if (contentType != null) {
                        String responsemime = contentType.getValue();
                        Log.d(TAG, "HTTP Response Header: " + responsemime);

                        if (responsemime.contains("application/json")) {
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null) {
                                if (contentEncoding.getValue().equals("gzip")) {
                                    is = new GZIPInputStream(is);
                                }
                            }

                            String responseBody = readStream(is);
                            Log.d(TAG, "Response body:\n" + responseBody);

                            com.google.api.client.json.JsonParser parser = JSON_FACTORY
                                    .createJsonParser(responseBody);
                            // skipToKey leaves the parser on the photoId value, an object; the two
                            // nextToken calls step to its first field name and then that field's
                            // value, so for {"photoId":{"id":"abc"}} getText yields abc.
                            parser.skipToKey("photoId");
                            parser.nextToken();
                            parser.nextToken();
                            photoID = parser.getText();
                            Log.d(TAG, "Photo Id: " + photoID);
                        }
                    }

                    is.close();
                } catch(IllegalStateException | IOException e) {
                    Log.e(TAG, "Failed to convert response input stream to string");
                }

            }

        } catch(GoogleAuthException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch(ClientProtocolException e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        } catch(IOException e) {
            if (e == null) {
                Log.e(TAG, "There is an exception but it is null!");
            }
            Log.e(TAG, e.toString());
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        }
        return photoID;
    }

    /**
     * Runs on the main thread through onPostExecute and forwards the id, possibly null, to the
     * activity.
     */
    protected void onUploadResult(String photoID) {
        super.onPostExecute(photoID);
        activity.onUploadResult(photoID);
    }

    @Override
    protected String doInBackground(String... params) {
        return uploadPhoto(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onUploadResult(result);
    }

    /**
     * Copies each pair into the HTTP library's own pair type, keeping their order.
     */
    private static List<ch.boye.httpclientandroidlib.NameValuePair> buildParams(
            final ArrayList<FlyParcelableNameValuePair> params) {
        final List<ch.boye.httpclientandroidlib.NameValuePair> pairs = new ArrayList<ch.boye.httpclientandroidlib.NameValuePair>();

        for (FlyParcelableNameValuePair pair : params) {
            pairs.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
        }
        return pairs;
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line, so
     * "a\r\nb" becomes "a\nb\n". A read error is printed and the text read so far is returned; the
     * stream is closed in every case.
     */
    protected static String readStream(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {

            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
