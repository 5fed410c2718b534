/*
 * Base for camera REST requests: it binds the app process to the camera's network, picks the host,
 * sends the request with digest credentials and passes the response on for parsing. AsyncTask
 * drives the sequence. onPreExecute binds the network and sets the parent host path.
 * doInBackground runs runRequest, which returns getResult, and onPostExecute hands that string to
 * handleResult. Subclasses override onBodyReceived to parse the body and handleResult to react to
 * status strings such as SUCCESS or SERVER_ERROR. parseParameters makes every request carry a
 * Content-Type header, defaulting to JSON.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import com.syvolin.library360.utils.FlyConnectionUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class DeviceRequest extends FlyAsyncRequest
{
    private static final String TAG = DeviceRequest.class.getSimpleName();

    /**
     * Camera address chosen in executeRequest; onPreExecute reads it before that runs, so it is
     * empty there unless setHost was called earlier.
     */
    private String host = "";

    @Override
    protected String doInBackground(HashMap<String, Object>... params)
    {
        // Runs on the executor thread; the returned status string becomes the argument of
        // onPostExecute.
        String result = runRequest((HashMap<String, Object>[])params);
        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        handleResult((String)result);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        onProgressValues((Integer[])values);
    }

    public DeviceRequest(Context context)
    {
        super(context);
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    @Override
    protected void parseParameters(HashMap<String, Object>... args)
    {
        super.parseParameters(args);

        // Only the header name is matched, ignoring case, so a caller's own content type is kept
        // and no second one is added.
        if(headers != null)
        {
            boolean found = false;
            for(FlyParcelableNameValuePair header : headers)
            {
                if(header.getName().equalsIgnoreCase("Content-Type"))
                {
                    found = true;
                    break;
                }
            }
            if(found == false)
            {
                headers.add(new FlyParcelableNameValuePair("Content-Type", "application/json"));
            }
        }
        else
        {
            headers = new ArrayList<>();
            headers.add(new FlyParcelableNameValuePair("Content-Type", "application/json"));
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Binding sends the process's sockets over the camera network. From API 23 the process is
        // bound unless it is already on that network; API 21 and 22 use the older static call;
        // below 21 nothing is bound.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network flyNetwork = FlyConnectionUtils.getFlyNetwork();

        if(flyNetwork != null)
        {
            if(Build.VERSION.SDK_INT >= 23)
            {
                if(!flyNetwork.equals(cm.getBoundNetworkForProcess()))
                {
                    cm.bindProcessToNetwork(flyNetwork);
                }
            }
            else if(Build.VERSION.SDK_INT >= 21)
            {
                ConnectivityManager.setProcessDefaultNetwork(flyNetwork);
            }
        }

        // At this point host is usually still empty, so the parent's host is just the base URL.
        String path = getBaseUrl() + getHost();
        super.host = path;
    }

    @Override
    protected String runRequest(HashMap<String, Object>... args)
    {
        // getResult returns whatever status the parent run and the response handlers stored, such
        // as SUCCESS or one of the HTTP_REQUEST error codes.
        super.runRequest(args);

        return getResult();
    }

    @Override
    protected void onProgressValues(Integer... values)
    {
        super.onProgressValues(values);
    }

    @Override
    protected void handleResult(String result)
    {
        super.handleResult(result);
    }

    // Override in subclass
    public boolean buildGetRequest()
    {
        // Returning false marks a request that HttpManager cancels while the device is recording;
        // subclasses that may run during recording return true.
        return false;
    }

    @Override
    protected void executeRequest(ch.boye.httpclientandroidlib.client.methods.HttpRequestBase urlRequest)
    {
        super.executeRequest(urlRequest);

        // The device's own connection address wins; with no device or no connection, the shared
        // camera host is used.
        if(device != null && device.getConnection() != null)
        {
            this.setHost(device.getConnection().getAddress());
        }
        else
        {
            this.setHost(FlyConnectionUtils.getCameraHost());
        }

        // With no host there is nowhere to send, so the task is cancelled and returns before any
        // client is built.
        if(this.getHost() == null || this.getHost().equals(""))
        {
            this.cancel(true);
            // Nothing is sent, so the no-response step still runs as it would for a failed send.
            onResponseStart();
            return;
        }

        httpClient = buildHttpClient();

        try
        {
            urlRequest.setProtocolVersion(HttpVersion.HTTP_1_1);
            // cameraUrl rewrites the request's current URI before sending.
            urlRequest.setURI(java.net.URI.create(FlyConnectionUtils.cameraUrl(urlRequest.getURI().toString())));
            Log.i(TAG, "Request execute before");
            setResponse(httpClient.execute(urlRequest, buildAuthContext()));
            Log.i(TAG, "Got REST response from: " + urlRequest.getURI());
        }
        catch(ClientProtocolException e)
        {
            // Each failure sets an error status and cancels the task, so AsyncTask calls
            // onCancelled instead of onPostExecute, and handleResult does not see the status.
            setResult("HTTP_REQUEST_UNKNOWN_ERROR");
            Log.e(TAG, "ClientProtocolException", e);
            cancel(true);
        }
        catch(UnknownHostException e)
        {
            // Caught before IOException, its superclass, so that this case gets its own status.
            setResult("HTTP_REQUEST_UNKNOWN_HOST_ERROR");
            Log.e(TAG, "UnknownHostException", e);
            cancel(true);
        }
        catch(IOException e)
        {
            setResult("HTTP_REQUEST_UNKNOWN_ERROR");
            Log.e(TAG, "Request timeout IOException", e);
            cancel(true);
        }
        catch(Exception e)
        {
            setResult("HTTP_REQUEST_UNKNOWN_ERROR");
            Log.e(TAG, "Exception", e);
            cancel(true);
        }
        finally
        {
            // Runs after success or failure alike: a response goes to handleResponse, and without
            // one onResponseStart still runs, letting subclasses set placeholder values, as
            // DiskStatusRequest does with "?".
            if(getResponse() != null)
            {
                handleResponse(getResponse());
            }
            else
            {
                onResponseStart();
            }

            try
            {
                // A new client is built for each request and closed here once the response has
                // been handled.
                httpClient.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    // Client with TLS settings and the camera's stored admin credentials
    private ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient buildHttpClient()
    {
        ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient client = null;

        try
        {
            ch.boye.httpclientandroidlib.conn.ssl.SSLContextBuilder sf = new ch.boye.httpclientandroidlib.conn.ssl.SSLContextBuilder();
            // Accepts self-signed server certificates; the socket factory limits protocols to TLS
            // 1.0 through 1.2 with two AES cipher suites and turns off host name checks.
            sf.loadTrustMaterial(null, new ch.boye.httpclientandroidlib.conn.ssl.TrustSelfSignedStrategy());
            ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory mySf = new ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory(sf.build(), new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"}, new String[] {"AES256-SHA", "AES128-SHA"}, ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String pwd = "00000000";
            if(device != null)
            {
                // The password is stored under a key made of a fixed prefix and the device name;
                // the default is used when none is stored or there is no device.
                pwd = sp.getString("cameraPW_" + device.getName(), "00000000");
            }

            ch.boye.httpclientandroidlib.client.CredentialsProvider credentialsProvider = new ch.boye.httpclientandroidlib.impl.client.BasicCredentialsProvider();
            // Port -1 in AuthScope matches any port on the host.
            credentialsProvider.setCredentials(new ch.boye.httpclientandroidlib.auth.AuthScope(this.getHost(), -1), new UsernamePasswordCredentials("admin", pwd));

            client = ch.boye.httpclientandroidlib.impl.client.HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).setSSLSocketFactory(mySf).build();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure the task is cancelled and null is returned.
            this.cancel(true);
        }
        return client;
    }

    private ch.boye.httpclientandroidlib.client.protocol.HttpClientContext buildAuthContext()
    {
        // The host string alone keys the auth cache.
        HttpHost target = new HttpHost(this.getHost());

        ch.boye.httpclientandroidlib.client.AuthCache authCache = new ch.boye.httpclientandroidlib.impl.client.BasicAuthCache();
        // Digest scheme with a known realm and nonce, cached for the target host
        ch.boye.httpclientandroidlib.impl.auth.DigestScheme digestAuth = new ch.boye.httpclientandroidlib.impl.auth.DigestScheme();
        digestAuth.overrideParamter("realm", "Pinecone Secure");
        digestAuth.overrideParamter("nonce", "af1ffac15022322fc99c949a1031915f");
        // With a scheme cached for the host, the client sends digest credentials on the first
        // attempt instead of waiting for a 401 challenge.
        authCache.put(target, digestAuth);

        // Add the auth cache to the execution context
        ch.boye.httpclientandroidlib.client.protocol.HttpClientContext localContext = ch.boye.httpclientandroidlib.client.protocol.HttpClientContext.create();
        localContext.setAuthCache(authCache);

        return localContext;
    }
}
