/*
 * Publishes a recorded video to Street View from a background thread, using three HTTP requests
 * that must run in order. A startUpload call returns an upload URL, the video file is sent to that
 * URL, and a photoSequence create call links that URL with a GPS timeline read from the file and
 * returns the new sequence's name. Each request gets a freshly fetched OAuth2 token and a new HTTP
 * client, and the previous client and response are closed first. The name, or null when a step
 * yields nothing, goes to the activity's onUploadResult on the UI thread.
 */
package com.syvolin.fly360.upload;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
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

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.activities.UploadStreetViewVideoActivity;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.google.android.gms.auth.GoogleAuthException;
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

public class StreetViewUploadTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = StreetViewUploadTask.class.getSimpleName();

    /**
     * Supplies the package metadata and the credential context, and receives the result when the
     * task finishes.
     */
    UploadStreetViewVideoActivity activity;
    String accountName;

    /**
     * Created once when the class loads and shared by every task; jsonFactory is used only to scan
     * response bodies for a single key.
     */
    private static HttpTransport httpTransport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
    private static final com.google.api.client.json.JsonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();

    public StreetViewUploadTask(UploadStreetViewVideoActivity activity, String accountName) {
        super();
        this.activity = activity;
        this.accountName = accountName;
    }

    @Override
    protected String doInBackground(String... params) {
        return uploadVideo(params);
    }

    /**
     * params must hold, in order, the video file path, a sequence id, an address and a capture
     * start time that Long.parseLong accepts; fewer than four entries throw.
     */
    protected String uploadVideo(String... params) {
        String filePath = params[0];
        String sequenceId = params[1];
        String address = params[2];
        String startTime = params[3];
        String uploadUrl = null;
        String videoId = null;
        String apiKey;

        try {
            // The API key comes from the application's manifest meta-data; a missing package entry
            // ends the upload with null before any request is sent.
            apiKey = activity.getPackageManager()
                    .getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.google.android.geo.API_KEY");
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // The credential is limited to the Street View Publish scope. getToken below blocks for a
        // network call, which is why this method runs on the background thread.
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential googleAccountCredential =
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(activity,
                Collections.singleton("https://www.googleapis.com/auth/streetviewpublish"));

        CloseableHttpClient httpClient = null;
        ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse response = null;
        try {
            // Use the accountName to get a new token and execute the first request
            Log.d(TAG, "Account name: " + accountName);
            googleAccountCredential.setSelectedAccountName(accountName); // Set the account name
            String token = googleAccountCredential.getToken();
            // The token itself is a credential and is not written to the log
            Log.d(TAG, "token: <redacted>");

            // Step one: ApiClient.cloud wraps the endpoint, and the API key is sent as a
            // form-encoded body.
            HttpRequestBase post = new HttpPost(ApiClient.cloud(
                    "https://streetviewpublish.googleapis.com/v1/photoSequence:startUpload"));
            post.addHeader("authorization", "Bearer " + token);

            ArrayList<FlyParcelableNameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new FlyParcelableNameValuePair("key", apiKey));
            if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
                try {
                    ((HttpPost) post).setEntity(new UrlEncodedFormEntity(toNameValuePairs(nameValuePairs)));
                }
                catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Unable to create POST request", e);
                    post = null;
                }
            }

            httpClient = HttpClients.createDefault();
            Log.d(TAG, "Execute request: " + post.toString());
            response = httpClient.execute(post);

            Log.d(TAG, "Response code: " + response.getStatusLine().getStatusCode() + " response: " + response.toString());

            // Only a JSON body is parsed. The content type is looked up under two spellings, then
            // Accept-Ranges as a last resort, and gzip bodies are unwrapped before reading.
            if (response.getEntity() != null) {
                try {
                    InputStream content = response.getEntity().getContent();
                    Header header = response.getLastHeader("Content-Type");
                    if (header == null)
                        header = response.getLastHeader("Content-type");
                    if (header == null)
                        header = response.getLastHeader("Accept-Ranges");
                    if (header != null) {
                        String headerValue = header.getValue();
                        Log.d(TAG, "HTTP Response Header: " + headerValue);
                        if (headerValue.contains("application/json")) {
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null && contentEncoding.getValue().equals("gzip"))
                                content = new GZIPInputStream(content);
                            String s = readStream(content);
                            Log.d(TAG, "Response body:\n" + s);
                            com.google.api.client.json.JsonParser parser = jsonFactory.createJsonParser(s);
                            // skipToKey stops at the first uploadUrl field and getText reads its
                            // value. If the field is absent, uploadUrl stays null and the two
                            // later steps are skipped.
                            if (parser.skipToKey(Collections.singleton("uploadUrl")) != null)
                                uploadUrl = parser.getText();
                            Log.d(TAG, "Upload Url: " + uploadUrl);
                        }
                    }
                    content.close();
                }
                catch (IllegalStateException | IOException e) {
                    Log.e(TAG, "Failed to convert response input stream to string");
                }
            }

            // Verify if the first request returned an upload url
            if (uploadUrl != null)
            {
                // Step two sends the raw file bytes, marked video/mp4, with a newly fetched token
                // to the URL returned by step one.
                token = googleAccountCredential.getToken();
                Log.d(TAG, "token: <redacted>");
                HttpRequestBase put = new HttpPost(uploadUrl);

                File file = new File(filePath);
                Log.d(TAG, "File length: " + file.length());

                ch.boye.httpclientandroidlib.entity.mime.content.FileBody contentBody =
                        new ch.boye.httpclientandroidlib.entity.mime.content.FileBody(file);

                put.addHeader("authorization", "Bearer " + token);
                put.addHeader("Content-Type", "video/mp4");

                FileEntity fileEntity = new FileEntity(file);
                ((HttpPost) put).setEntity(fileEntity);

                // The step-one response and client are closed before the client is replaced, so
                // that connection is not left open.
                closeQuietly(httpClient, response);
                httpClient = HttpClients.createDefault();
                Log.d(TAG, "Execute request: " + put.toString());
                response = httpClient.execute(put);

                Log.d(TAG, "Response code: " + response.getStatusLine().getStatusCode() + " response: " + response.toString());
            }

            // Stops with null when step one gave no URL or the file transfer did not return 2xx.
            // For example, 201/100 is 2 and continues, while 308/100 is 3 and stops.
            if (uploadUrl == null || response.getStatusLine().getStatusCode() / 100 != 2)
                return null;

            token = googleAccountCredential.getToken();
            Log.d(TAG, "token: <redacted>");
            post = new HttpPost(ApiClient.cloud(
                    "https://streetviewpublish.googleapis.com/v1/photoSequence?inputType=VIDEO"));
            post.addHeader("authorization", "Bearer " + token);
            post.addHeader("Content-Type", "application/json");

            ArrayList<Sensor.Type> sensors = new ArrayList<>();
            sensors.add(Sensor.Type.GPS);

            // Reads only GPS samples from the video file; they become a timeline, built together
            // with the parsed startTime, for the create request.
            SensorDataManager sdm = new SensorDataManager(TAG, filePath, sensors);

            // The body is built by string concatenation, so toRawGpsTimelineJson must return a
            // bare "key":value member for the result to be valid JSON.
            String jsonData = "{\"uploadReference\":{\"uploadUrl\":\"" + uploadUrl + "\"},"
                    + sdm.toRawGpsTimelineJson(sdm.getSensors(Sensor.Type.GPS), Long.parseLong(startTime)) + "}";
            Log.d(TAG, jsonData);

            StringEntity entity = new StringEntity(jsonData);
            ((HttpPost) post).setEntity(entity);
            closeQuietly(httpClient, response);
            httpClient = HttpClients.createDefault();

            Log.d(TAG, "Execute request: " + post.toString());
            response = httpClient.execute(post);
            Log.d(TAG, "Response code: " + response.getStatusLine().getStatusCode() + " response: " + response.toString());

            if (response.getEntity() != null) {
                try {
                    InputStream content = response.getEntity().getContent();
                    Header header = response.getLastHeader("Content-Type");
                    if (header == null)
                        header = response.getLastHeader("Content-type");
                    if (header == null)
                        header = response.getLastHeader("Accept-Ranges");
                    if (header != null) {
                        String headerValue = header.getValue();
                        Log.d(TAG, "HTTP Response Header: " + headerValue);
                        if (headerValue.contains("application/json")) {
                            Header contentEncoding = response.getFirstHeader("Content-Encoding");
                            if (contentEncoding != null && contentEncoding.getValue().equals("gzip"))
                                content = new GZIPInputStream(content);
                            String s = readStream(content);
                            Log.d(TAG, "Response body:\n" + s);
                            com.google.api.client.json.JsonParser parser = jsonFactory.createJsonParser(s);
                            // The sequence's name field becomes the result; a reply that is not
                            // JSON or has no name leaves videoId null.
                            if (parser.skipToKey(Collections.singleton("name")) != null)
                                videoId = parser.getText();
                            Log.d(TAG, "Video Id: " + videoId);
                        }
                    }
                    content.close();
                }
                catch (IllegalStateException | IOException e) {
                    Log.e(TAG, "Failed to convert response input stream to string");
                }
            }

        } catch (GoogleAuthException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (ClientProtocolException e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        } catch (IOException e) {
            if (e == null) Log.e(TAG, "There is an exception but it is null!");
            Log.e(TAG, e.toString());
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        } finally {
            // Closes whichever client and response are current; earlier ones were closed as each
            // step replaced them.
            closeQuietly(httpClient, response);
        }

        return videoId;
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    /**
     * Forwards the sequence name, or null, to the activity; when reached through onPostExecute
     * this runs on the UI thread.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        activity.onUploadResult(result);
    }

    /**
     * Closes the response before its client and skips null arguments. Each close failure is only
     * logged, so the second close still runs.
     */
    private static void closeQuietly(CloseableHttpClient httpClient,
            ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse response) {
        try {
            if (response != null) response.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close response", e);
        }
        try {
            if (httpClient != null) httpClient.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close client", e);
        }
    }


    /**
     * Copies the app's parcelable pairs into the HTTP library's pair type, keeping their order,
     * for UrlEncodedFormEntity.
     */
    private static List<ch.boye.httpclientandroidlib.NameValuePair> toNameValuePairs(ArrayList<FlyParcelableNameValuePair> nameValuePairs)
    {
        List<ch.boye.httpclientandroidlib.NameValuePair> params = new ArrayList<>();
        for (FlyParcelableNameValuePair flyParcelableNameValuePair : nameValuePairs)
        {
            params.add(new BasicNameValuePair(flyParcelableNameValuePair.getName(),
                    flyParcelableNameValuePair.getValue()));
        }
        return params;
    }


    /**
     * Decodes with the platform default charset and ends every line with "\n", so non-empty input
     * gives text ending in a newline. The stream is closed here, and on a read error the text read
     * so far is returned.
     */
    protected static String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
