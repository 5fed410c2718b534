package com.syvolin.fly360.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.protocol.HttpClientContext;
import ch.boye.httpclientandroidlib.conn.ssl.TrustSelfSignedStrategy;
import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.impl.client.BasicAuthCache;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.HttpResponse;

import com.syvolin.fly360.ApiClient;
import com.syvolin.fly360.http.FlyParcelableNameValuePair;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.FlyConnectionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FlyHTTPRequestService extends IntentService
{
	/* Private constants */

	private static final String TAG = "FlyHTTPRequestService";
	
	/* Public enums */

	public static enum HTTPMethod
	{
		GET, POST, PUT, DELETE
	}
	
	/* HTTP client related members */

	private boolean isCameraRequest = false;
	private String requestUrl, path = "";
	private HTTPMethod method;
	private int timeout = -1;
	private ArrayList<FlyParcelableNameValuePair> parameters = null;
	private ArrayList<FlyParcelableNameValuePair> headers = null;
	private String json = "";
	private ResultReceiver resultReceiver = null;
	private String outputFileName = "", outputPath = "";
	private String flyHostIp = "";
	private int requestId;

	
	/* Constructor */

	public FlyHTTPRequestService()
	{
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent wakefulIntent)
	{
		Log.d(TAG, "onHandleIntent()");
		
		// Make sure the required extras are set in the intent
		if (readRequiredExtras(wakefulIntent) == false)
		{
			Log.e(TAG, "Missing required extras");
			return;
		}
		else // Read the optional extras and issue the request
		{
			if (isCameraRequest)
				requestUrl = "https://" + flyHostIp;
			else
				requestUrl = ApiClient.cloud("https://api.service.example/");
			
			readOptionalExtras(wakefulIntent);
			
			try
			{
				executeRequest();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				// Send the error back via the result receiver
				Bundle resultData = new Bundle();
				resultData.putString("BUNDLE_RESULT_KEY", "HTTP_REQUEST_UNKNOWN_ERROR");
				resultReceiver.send(-1, resultData);
			}
		}
	}
	
	private boolean readRequiredExtras(Intent wakefulIntent)
	{
		// Make sure the intent is valid
		if (wakefulIntent == null)
		{
			Log.e(TAG, "Intent for required extras in null");
			return false;
		}
		
		// Read the IS CAMERA REQUEST extra from the intent
		if (wakefulIntent.hasExtra("HTTP_REQUEST_IS_CAMERA_REQUEST_EXTRA") == true)
			isCameraRequest = wakefulIntent.getBooleanExtra("HTTP_REQUEST_IS_CAMERA_REQUEST_EXTRA", false);
		else
		{
			Log.e(TAG, "Required extra: HTTP_REQUEST_IS_CAMERA_REQUEST_EXTRA is missing");
			return false;
		}
		
		// Read the PATH extra from the intent
		if (wakefulIntent.hasExtra("HTTP_REQUEST_PATH_EXTRA") == true)
			path = wakefulIntent.getStringExtra("HTTP_REQUEST_PATH_EXTRA");
		else
		{
			Log.e(TAG, "Required extra: HTTP_REQUEST_PATH_EXTRA is missing");
			return false;
		}

		// Read the METHOD extra from the intent
		if (wakefulIntent.hasExtra("HTTP_REQUEST_METHOD_EXTRA") == true)
			method = (HTTPMethod) wakefulIntent.getSerializableExtra("HTTP_REQUEST_METHOD_EXTRA");
		else
		{
			Log.e(TAG, "Required extra: HTTP_REQUEST_METHOD_EXTRA is missing");
			return false;
		}

		// Read the FLY HOST IP extra from the intent; it is only required for camera requests
		if (wakefulIntent.hasExtra("HTTP_REQUEST_FLY_HOST_IP_EXTRA") == true)
			flyHostIp = wakefulIntent.getStringExtra("HTTP_REQUEST_FLY_HOST_IP_EXTRA");
		else if (isCameraRequest)
		{
			Log.e(TAG, "Required extra: HTTP_REQUEST_FLY_HOST_URL_EXTRA is missing");
			return false;
		}
		
		// Read the RESULT RECEIVER extra from the intent
		if (wakefulIntent.hasExtra("HTTP_REQUEST_RESULT_RECEIVER_EXTRA") == true)
			resultReceiver = wakefulIntent.getParcelableExtra("HTTP_REQUEST_RESULT_RECEIVER_EXTRA");
		else
		{
			Log.e(TAG, "Required extra: HTTP_REQUEST_RESULT_RECEIVER_EXTRA is missing");
			return false;
		}
		
		return true;
	}
	
	// Reads all those extras which have default values, so they are not mandatory
	private void readOptionalExtras(Intent wakefulIntent)
	{
		timeout = wakefulIntent.getIntExtra("HTTP_REQUEST_TIME_OUT_EXTRA", 60000);
		parameters = wakefulIntent.getParcelableArrayListExtra("HTTP_REQUEST_PARAMETERS_EXTRA");
		if (parameters == null)
			parameters = new ArrayList<FlyParcelableNameValuePair>();
		headers = wakefulIntent.getParcelableArrayListExtra("HTTP_REQUEST_HEADERS_EXTRA");
		if (headers == null)
			headers = new ArrayList<FlyParcelableNameValuePair>();
		outputFileName = wakefulIntent.getStringExtra("HTTP_REQUEST_OUTPUT_FILENAME_EXTRA");
		outputPath = wakefulIntent.getStringExtra("HTTP_REQUEST_OUTPUT_PATH_EXTRA");
		json = wakefulIntent.getStringExtra("HTTP_REQUEST_JSON_EXTRA");
		requestId = wakefulIntent.getIntExtra("HTTP_REQUEST_ID_EXTRA", -1);
	}
	
	private String getRequestUrl()
	{
		return requestUrl;
	}
	
	// Returns a HttpRequestBase object which will GET the required resource
	private HttpRequestBase buildGetRequest()
	{
		String resource;
		
		// Url encode the parameters
		String urlParams = "";
		if (parameters.isEmpty() == false)
		{
			urlParams += "?";
			
			for (FlyParcelableNameValuePair nameValuePair : parameters)
			{
				String currentParam = nameValuePair.getName();
				if (nameValuePair.getValue().equals("") == false)
				{
					try {
						currentParam = nameValuePair.getName() + "=" + URLEncoder.encode(nameValuePair.getValue(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "Unable to create GET request", e);
						return null;
					}
				}
				
				if (urlParams.length() > 1)
					urlParams += "&" + currentParam;
				else
					urlParams += currentParam;
			}
		}

		// The resource to GET consists of the path plus optional URL params
		resource = getRequestUrl() + path + urlParams;
			
		HttpRequestBase httpRequestBase = new HttpGet(resource);
		
		// Add the HTTP headers
		for (FlyParcelableNameValuePair header : headers)
			httpRequestBase.addHeader(header.getName(), header.getValue());
		
		return httpRequestBase;
	}
	
	// Returns a HttpRequestBase object which will POST to the required resource
	private HttpRequestBase buildPostRequest()
	{
		// The resource to POST to consists of the request URL plus the path
		HttpRequestBase httpRequestBase = new HttpPost(getRequestUrl() + path);
		
		// Add the HTTP headers
		for (FlyParcelableNameValuePair header : headers)
			httpRequestBase.addHeader(header.getName(), header.getValue());
		
		// Check if we need to add the parameters
		if (parameters.isEmpty() == false)
		{
			try
			{
				((HttpPost) httpRequestBase).setEntity(new UrlEncodedFormEntity(toNameValuePairs(parameters)));
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "Unable to create POST request", e);
				httpRequestBase = null;
			}
		}

		// The entity to post is an object made from a json string
		if (json != null && json.isEmpty() == false)
		{
			ch.boye.httpclientandroidlib.entity.StringEntity se = null;
			try {
				se = new ch.boye.httpclientandroidlib.entity.StringEntity(json);
			}
			catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Failed to set JSON entity: " + json);
			}
			
			// Attach that entity to the request
			if (se != null)
				((HttpPost) httpRequestBase).setEntity(se);
		}
		
		return httpRequestBase;
	}
	
	// Returns a HttpRequestBase object which will PUT to the required resource
	private HttpRequestBase buildPutRequest()
	{
		// The resource to PUT to consists of the request URL plus the resource path
		HttpRequestBase httpRequestBase = new HttpPut(getRequestUrl() + path);
		
		// Add the HTTP headers
		for (FlyParcelableNameValuePair header : headers)
			httpRequestBase.addHeader(header.getName(), header.getValue());
		
		// Check if we need to add the parameters
		if (parameters.isEmpty() == false)
		{
			try
			{
				((HttpPut) httpRequestBase).setEntity(new UrlEncodedFormEntity(toNameValuePairs(parameters)));
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "Unable to create PUT request", e);
				httpRequestBase = null;
			}
		}
		
		return httpRequestBase;
	}
	
	// Returns a HttpRequestBase object which will DELETE the required resource
	private HttpRequestBase buildDeleteRequest()
	{
		// The resource to DELETE consists of the request URL plus the resource path
		HttpRequestBase httpRequestBase = new HttpDelete(getRequestUrl() + path);
		
		// Add the HTTP headers
		for (FlyParcelableNameValuePair header : headers)
			httpRequestBase.addHeader(header.getName(), header.getValue());
		
		return httpRequestBase;
	}
	
	// Builds the necessary request and sends it over HTTP
	@SuppressLint("NewApi")
	private void executeRequest() throws Exception
	{
		// Check if we only want to execute this request using our mobile connection
		ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network mobile = FlyConnectionUtils.getMobileNetwork();
		if (mobile != null)
		{
			if (Build.VERSION.SDK_INT >= 23)
			{
				// We need to reenforce mobile use if we are switching connections within a process
				if (mobile.equals(conMan.getBoundNetworkForProcess()) == false)
					conMan.bindProcessToNetwork(mobile);
			}
			else if (Build.VERSION.SDK_INT >= 21)
				ConnectivityManager.setProcessDefaultNetwork(mobile);
		}
		
		// The request we will be creating
		HttpRequestBase httpRequestBase = null;
		
		switch (method)
		{
		case GET:
			// Create a GET request to GET the resource specified in extras
			httpRequestBase = buildGetRequest();
			break;
		case POST:
			// Create a POST request to POST the resource specified in extras
			// Note: HTTP POST doesn't really check for the file type or extension
			// files can be posted regardless of file type or extension
			httpRequestBase = buildPostRequest();
			break;
		case PUT:
			// Create a PUT request to PUT the resource specified in extras
			// Note: HTTP PUT doesn't really check for the file type or extension
			// files can be puted regardless of file type or extension
			httpRequestBase = buildPutRequest();
			break;
		case DELETE:
			httpRequestBase = buildDeleteRequest();
			break;
		}
		
		// Execute the request
		if (httpRequestBase != null)
		{
			Log.i(TAG, "Sending REST request: " + httpRequestBase.getURI());
			performRequest(httpRequestBase);
		}
		else
			Log.e(TAG, "Failed to create a request");
	}
	
	// Creates a HttpContext for digest HTTP authentication against the camera
	private final HttpClientContext createHttpContext ()
	{
		HttpHost ho = new HttpHost(flyHostIp);
		
        ch.boye.httpclientandroidlib.client.AuthCache authCache = new BasicAuthCache();
        ch.boye.httpclientandroidlib.impl.auth.DigestScheme ds = new ch.boye.httpclientandroidlib.impl.auth.DigestScheme();
        ds.overrideParamter("realm", "Pinecone Secure");
        ds.overrideParamter("nonce", "af1ffac15022322fc99c949a1031915f");
        authCache.put(ho, ds);

		HttpClientContext localcontext = HttpClientContext.create();
		localcontext.setAuthCache(authCache);
		
		return localcontext;
	}
	
	// Creates a SSL enabled HttpClient
	private final CloseableHttpClient createHttpClient ()
	{
		CloseableHttpClient httpClient = null;
		
		try
		{
			// Set up the SSL context with the trust strategy
			ch.boye.httpclientandroidlib.conn.ssl.SSLContextBuilder sslContext = new ch.boye.httpclientandroidlib.conn.ssl.SSLContextBuilder();
			sslContext.loadTrustMaterial(null, new TrustSelfSignedStrategy());
			
			// Socket factory using that context and the hostname verifier
			ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory sf = new ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory(sslContext.build(),
					ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			// Set up the camera credentials
			ch.boye.httpclientandroidlib.client.CredentialsProvider credsProvider = new ch.boye.httpclientandroidlib.impl.client.BasicCredentialsProvider();
			credsProvider.setCredentials(new ch.boye.httpclientandroidlib.auth.AuthScope(flyHostIp, 443), new UsernamePasswordCredentials("admin", "CAMERA_PASSWORD_PLACEHOLDER"));
			
			// Build the HttpClient with the credentials and the socket factory
			httpClient =
				HttpClients
					.custom()
					.setDefaultCredentialsProvider(credsProvider)
					.setSSLSocketFactory(sf)
					.build();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (KeyStoreException e) {
			e.printStackTrace();
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return httpClient;
	}
	
    // Send the request and process the response
    private final void performRequest (HttpRequestBase httpRequestBase)
    {
    	// Create an HTTP client
		CloseableHttpClient httpClient = null;
		
		if (isCameraRequest)
			httpClient = createHttpClient();
		else
			httpClient = HttpClients.createDefault();

		ch.boye.httpclientandroidlib.client.config.RequestConfig requestConfig = 
        		ch.boye.httpclientandroidlib.client.config.RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).build();

		httpRequestBase.setConfig(requestConfig);
		
		// Set the HTTP protocol version
		httpRequestBase.setProtocolVersion(HttpVersion.HTTP_1_1);
		
    	// Execute the request
        try
        {
			// Response to the request
			CloseableHttpResponse httpResponse;
			
			if (isCameraRequest)
				httpResponse = httpClient.execute(httpRequestBase, createHttpContext());
			else
				httpResponse = httpClient.execute(httpRequestBase);
			
			Log.i(TAG, "Got REST response from: " + httpRequestBase.getURI());
			
			// Process the response back from the server
			processResponse(
					httpResponse);
        }
        catch (ClientProtocolException cpe)
        {
            Log.e(TAG, "ClientProtocolException", cpe);
            
            // Send the error back via the result receiver
            Bundle resultData = new Bundle();
            resultData.putString("BUNDLE_RESULT_KEY", "HTTP_REQUEST_UNKNOWN_ERROR");
            resultReceiver.send(-1, resultData);
        }
        catch (UnknownHostException uhe)
        {
            Log.e(TAG, "UnknownHostException", uhe);
            
            // Send the error back via the result receiver
            Bundle resultData = new Bundle();
            resultData.putString("BUNDLE_RESULT_KEY", "HTTP_REQUEST_UNKNOWN_HOST_ERROR");
            resultReceiver.send(-1, resultData);
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "IOException", ioe);
            
            // Send the error back via the result receiver
            Bundle resultData = new Bundle();
            resultData.putString("BUNDLE_RESULT_KEY", "HTTP_REQUEST_UNKNOWN_ERROR");
            resultReceiver.send(-1, resultData);
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Exception", e);
        	
        	// Send the error back via the result receiver
            Bundle resultData = new Bundle();
            resultData.putString("BUNDLE_RESULT_KEY", "HTTP_REQUEST_UNKNOWN_ERROR");
            resultReceiver.send(-1, resultData);
        }
        finally
        {
        	if (httpClient != null)
        		httpClient.getConnectionManager().shutdown();
        }
    }
    
    // Process the response from the HTTP connectivity
    private final void processResponse (HttpResponse response)
    {
        // Print out the response status
        int status = response.getStatusLine().getStatusCode();
        Log.i(TAG, "Response code is: " + status);
        Log.i(TAG, "Response is: " + response.toString());
        
        response.getStatusLine().getReasonPhrase(); 
        
        // Build a string from the response and print it to the debug output
        InputStream in = null;
        HttpEntity temp = response.getEntity(); 

        if (temp != null)
        {
	        // Try to obtain the response stream
	        try
	        {
	        	in = temp.getContent();
	        	
	        	// Check the type of the response
	        	Header typeHeader =
	        			response
	        			.getLastHeader("Content-type");
	        	
	        	// Without a content type header the body is read as a string
	        	if (typeHeader == null)
	        	{
	        		Log.i(TAG, "header is null");
	        		
	        		Bundle resultData = new Bundle();
	        		resultData.putString("BUNDLE_RESULT_KEY", "");
	        		
	        		// Often we will receive gzip encoded JSON responses
	        		Header contentEncoding = response.getFirstHeader("Content-Encoding");
	        		if (contentEncoding != null && contentEncoding.getValue().equals("gzip"))
        				in = new GZIPInputStream(in);
	        		
	        		String str = readStream(in);

	        		// Send the string response as a bundle value using the result receiver
	        		Log.i(TAG, "Response string in http request is: " + str);
					resultData.putString("BUNDLE_RESULT_KEY", str);
	    			resultReceiver.send(status, resultData);
	        		
	        		in.close();
	        	}
	        	else // Check if we are receiving a file, or an actual string response
	        	{
	        		// Check the content type
	        		String stringHead = typeHeader.getValue();
	        		Log.d(TAG, "Response Header: " + stringHead);
	        		
	        		Bundle resultData = new Bundle();
					resultData.putString("BUNDLE_RESULT_KEY", "");
					
        			/* The response is a file */
	        		if (stringHead.equals("application/octet-stream") ||
	        				stringHead.equals("video/mp4"))
	        		{
	        			// Save the response as a file
		        		saveResponseToFile(temp, in); // Saves the file to outputFileName
	        			
	        			// Notify the result receiver with an empty result value
	        			resultReceiver.send(status, resultData);
	        			
	        			in.close();
	        		}
	        		else /* The response is a string */
	        		{
	        			// Often we will receive gzip encoded JSON responses
	        			Header contentEncoding = response.getFirstHeader("Content-Encoding");
	        			if (contentEncoding != null && contentEncoding.getValue().equals("gzip"))
	        				in = new GZIPInputStream(in);
	        			
	        			String str = readStream(in);
	        			
	        			// Send the string response as a bundle value using the result receiver
	            		Log.i(TAG, "Response string in http request is: " + str);
	    				resultData.putString("BUNDLE_RESULT_KEY", str);
	    				
	        			resultReceiver.send(status, resultData);
	        			
	        			in.close();
	        		}
	        	}
	        }
	        catch (IllegalStateException e)
	        {
				e.printStackTrace();
				sendErrorAndClose(in);
			}
	        catch (IOException e)
	        {
				e.printStackTrace();
				sendErrorAndClose(in);
			}
        }
    }

    private void sendErrorAndClose(InputStream in)
    {
    	if (in != null)
    	{
    		try {
    			in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	Bundle resultData = new Bundle();
    	resultData.putString("BUNDLE_RESULT_KEY", "HTTP_REQUEST_UNKNOWN_ERROR");
    	resultReceiver.send(-1, resultData);
    }

    private void saveResponseToFile(HttpEntity entity, InputStream in)
    {
		Log.d(TAG, "processResponseFile()");
		
    	// Create the file name if needed
    	if (outputFileName == null || outputFileName.isEmpty())
    	{			
			String format = "yyyy_MM_dd_HHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			outputFileName = "Video_" + sdf.format(new Date());
			outputFileName += ".mp4";
    	}
    	
		FileOutputStream out = null;
		boolean failed = false;
		File file = new File(outputPath + outputFileName);
		
    	try {
    		out = new FileOutputStream(file);
			
    		byte[] buffer = new byte[1024];
			int len = 0;
			long totalSize = entity.getContentLength();
			long amountWritten = 0;
			
			double percentDone = -1;

			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
				amountWritten += len;
				
				// Send a broadcast action with the percent complete
				double newPercent = ViewUtils.round((double) amountWritten/totalSize, 3);
				if (totalSize > 0 && newPercent != percentDone)
				{
					percentDone = newPercent;
					Intent broadcastIntent = new Intent("com.eyesee360.fly360.services.FlyHTTPRequestService.PROGRESS");
					broadcastIntent.putExtra("BROADCAST_ACTION_PROGRESS_ID_EXTRA", requestId);
					broadcastIntent.putExtra("BROADCAST_ACTION_PROGRESS_PERCENT_EXTRA", percentDone);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			failed = true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			failed = true;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}
		
    	if (out != null)
    	{
	    	try {
	    		out.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed to close output stream", e);
				failed = true;
			}
    	}
    	
    	if (failed)
    		throw new IllegalStateException("Failed to save " + file.getPath());
    }
    
    /** Helper methods **/

	/* List of name value pairs to list of basic name value pairs */
	
	private static List<ch.boye.httpclientandroidlib.NameValuePair> toNameValuePairs(
			List<FlyParcelableNameValuePair> names) {
		List<ch.boye.httpclientandroidlib.NameValuePair> result = new ArrayList<ch.boye.httpclientandroidlib.NameValuePair>();
		for (FlyParcelableNameValuePair nvp : names) {
			result.add(new BasicNameValuePair(nvp.getName(), nvp.getValue()));
		}
		return result;
	}
	
	private static String readStream(InputStream in)
	{
		BufferedReader reader =
				new BufferedReader(
						new InputStreamReader(in));
		String line;
		StringBuilder total = new StringBuilder();
		
		try {
			while ((line = reader.readLine()) != null) {
				total.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {	// Cleanup in case of error
			try {
				in.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return total.toString();
	}
	    
}
