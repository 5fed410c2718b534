/*
 * Runs one HTTP call on an AsyncTask worker thread. The caller executes the task with one or more
 * parameter maps; doInBackground copies their entries into fields through parseParameters, and
 * sendRequest then normalizes the path, builds a request object for the chosen method and gives it
 * timeouts in executeRequest. handleResponse turns a response into a result string: a JSON body is
 * read into a string for onBodyReceived, while a binary body is streamed to a file by saveFile,
 * which publishes percent progress as it goes. handleResponse and saveFile assign SUCCESS,
 * SERVER_ERROR or CANCELLED to the result field, and onPostExecute hands the returned value to
 * handleResult. Subclasses hook in by overriding the empty onBodyReceived, onResponseStart and
 * onProgressValues methods.
 */
package com.syvolin.fly360.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.syvolin.fly360.FlyApplication;
import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.FlyDeviceManager;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FlyAsyncRequest extends AsyncTask<HashMap<String, Object>, Integer, String>
{
	public enum HTTPMethod
	{
		GET,
		POST,
		PUT,
		DELETE,
		OPTIONS
	}
	
	// Instance variables
	protected Context context = null;
	/**
	 * Read by saveFile to choose between .mp4 and .jpg when the output name contains a slash, so
	 * it must be set before a download on that path.
	 */
	private String requestKey;
	protected ch.boye.httpclientandroidlib.HttpResponse response = null;
	/**
	 * Filled from HTTP_REQUEST_METHOD_KEY in parseParameters and used by the switch in sendRequest
	 * to pick a builder.
	 */
	protected HTTPMethod method = null;
	/**
	 * Prepended to requestPath by every request builder; getHost logs it each time it is read.
	 */
	protected String host = null;
	protected String requestPath = "";
	protected ArrayList< FlyParcelableNameValuePair > parameters = null;
	protected ArrayList< FlyParcelableNameValuePair > headers = null;
	/**
	 * When non-empty, becomes the POST or PUT entity and replaces any form-encoded parameters.
	 */
	protected String jsonBody = "";
	/**
	 * Created anew by executeRequest and closed by saveFile when a download is cancelled.
	 */
	protected ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient httpClient = null;
	protected String outputFileName = "";
	/**
	 * Joined directly to outputFileName, so it needs its own trailing separator.
	 */
	protected String outputPath = "";
	protected String deviceId = "";
	protected String result = "";
	protected FlyDevice device = null;
	protected String baseUrl = "https://";
	/**
	 * Milliseconds. parseParameters replaces the -1 for each parameter map, with 10000 as its
	 * default.
	 */
	protected int timeout = -1;
	protected int responseCode = 0;
	protected ResultCallback listener = null;
	/**
	 * Seconds within the clip, computed in handleResponse from the X-Time headers of a binary
	 * response; they stay 0 until then.
	 */
	protected float progressStart = 0.0F;
	protected float progressEnd = 0.0F;
	/**
	 * When true, saveFile also sends a local PROGRESS broadcast at each percent change.
	 */
	protected boolean broadcastProgress = false;

	public String getRequestKey() {
		return requestKey;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}

	private String getHost()
	{
		Log.i("FlyAsyncRequest", "Host url is: " + this.host);
		return this.host;
	}
	
	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public String getResult()
	{
		return this.result;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public ch.boye.httpclientandroidlib.HttpResponse getResponse()
	{
		return response;
	}
	
	public void setResponse(ch.boye.httpclientandroidlib.HttpResponse response)
	{
		this.response = response;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public void setListener(ResultCallback listener)
	{
		this.listener = listener;
	}

	public FlyAsyncRequest(Context c)
	{
		// Holding the application context rather than c keeps the task from retaining a
		// short-lived context such as an Activity.
		context = c.getApplicationContext();
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected String doInBackground(HashMap<String, Object>... params)
	{
		return runRequest(params);
	}

	/**
	 * Parsing must come before sending, because sendRequest reads the path, method, headers and
	 * timeout from the fields that parseParameters fills. The value returned is whatever result
	 * holds afterwards, and it becomes onPostExecute's argument.
	 */
	protected String runRequest(HashMap<String, Object>... params)
	{
		parseParameters(params);
		sendRequest();
		return getResult();
	}

	@Override
	protected void onProgressUpdate(Integer... percent)
	{
		onProgressValues(percent);
	}

	protected void onProgressValues(Integer... percent)
	{

	}

	@Override
	protected void onPostExecute(String result)
	{
		handleResult(result);
	}

	/**
	 * Overrides should call this first, so that getResult matches the value they then branch on.
	 */
	protected void handleResult(String result)
	{
		this.setResult(result);
	}

	/**
	 * Broadcasts the cancellation and cancels the AsyncTask
	 */
	@Override
	protected void onCancelled()
	{
		// Broadcasts REQUEST_CANCELLED_ACTION, so listeners hear of any cancel(true) raised by
		// parseParameters or saveFile.
		Log.i("FlyAsyncRequest", "onCancelled() called");
		FlyDeviceManager.sendBroadcast(context, "REQUEST_CANCELLED_ACTION");
		super.cancel(true);
	}
		
	protected String sendRequest()
	{
		// requestPath is split into parent path, file name and extension, so the last segment can
		// be re-encoded on its own.
		String file = LibraryCommonUtils.getFileName(requestPath);
		String ext = LibraryCommonUtils.getFileExtension(requestPath);	
		String path = LibraryCommonUtils.getParentPath(requestPath);

		// Decoding before encoding keeps an already escaped name from being escaped twice: both my
		// clip.mp4 and my%20clip.mp4 come out as my%20clip.mp4.
		file = Uri.encode(Uri.decode(file));

		// Media files (mp4 or jpg in any case) are fetched from resource instead of
		// 360fly/media/file; for example, a parent path x/360fly/media/file becomes x/resource.
		if(ext.equalsIgnoreCase("mp4")|| ext.equalsIgnoreCase("jpg") )
		{

			path = path.replace("360fly/media/file","resource");
		}

		// requestPath is overwritten here, and every request builder reads this rewritten value.
		requestPath = path +  "/" + file;

		ch.boye.httpclientandroidlib.client.methods.HttpRequestBase req = null;
		// Each builder returns null when it cannot encode its parameters; that case is logged
		// below and nothing is executed.
		switch (method)
		{
		case GET:
			req = buildGetRequest();
			break;

		case POST:
			req = buildPostRequest();
			break;

		case PUT:
			req = buildPutRequest();
			break;

		case DELETE:
			req = buildDeleteRequest();
			break;
			
		case OPTIONS:
			req = buildOptionsRequest();
			break;

		default:
			req = null;
			break;
		}
		
		if (req != null)
		{
			Log.i("FlyAsyncRequest", "Sending REST " + method + " request: " + req.getURI());
			executeRequest(req);
		}
		else
		{
			Log.e("FlyAsyncRequest", "Failed to create a request");
		}

		return getResult();
	}


	/**
	 * Maps are applied in order, so a key in a later map overrides the same key from an earlier
	 * one. A missing path or method cancels the task, but parsing still continues. The unchecked
	 * casts require each key to hold the type shown, otherwise a ClassCastException is thrown.
	 */
	protected void parseParameters(HashMap<String, Object>... params)
	{
		for (HashMap<String, Object> paramMap : params)
		{
			if (paramMap.containsKey("HTTP_REQUEST_PATH_KEY"))
			{
				this.requestPath = (String) paramMap.get("HTTP_REQUEST_PATH_KEY");
			}
			else
			{
				Log.e("FlyAsyncRequest", "HTTP_REQUEST_PATH is missing!");
				cancel(true);
			}

			if (paramMap.containsKey("HTTP_REQUEST_METHOD_KEY"))
			{
				this.method = (HTTPMethod) paramMap.get("HTTP_REQUEST_METHOD_KEY");
			}
			else
			{
				Log.e("FlyAsyncRequest", "HTTP_METHOD is missing!");
				cancel(true);
			}

			if (paramMap.containsKey("HTTP_REQUEST_FLY_DEVICE_ID_KEY"))
			{
				this.deviceId = (String) paramMap.get("HTTP_REQUEST_FLY_DEVICE_ID_KEY");
				// The device is resolved from the application cache by id rather than being passed
				// in the map.
				device = FlyApplication.getCache(context).getDevice(this.deviceId);
			}
			else
			{
				Log.d("FlyAsyncRequest", "FLY_DEVICE_ID_KEY is missing!");
			}

			if (paramMap.containsKey("HTTP_REQUEST_TIME_OUT_KEY"))
			{
				this.timeout = (Integer) paramMap.get("HTTP_REQUEST_TIME_OUT_KEY");
			}
			else
			{
				// A map without a timeout resets it to 10000 ms, even if an earlier map supplied
				// one.
				this.timeout = 10000;
		
			}

			if (paramMap.containsKey("HTTP_REQUEST_PARAMETERS_KEY"))
			{
				this.parameters = (ArrayList<FlyParcelableNameValuePair>) paramMap.get("HTTP_REQUEST_PARAMETERS_KEY");
			}

			if (paramMap.containsKey("HTTP_REQUEST_HEADERS_KEY"))
			{
				this.headers = (ArrayList<FlyParcelableNameValuePair>) paramMap.get("HTTP_REQUEST_HEADERS_KEY");
			}

			if (paramMap.containsKey("HTTP_REQUEST_JSON_KEY"))
			{
				this.jsonBody = (String) paramMap.get("HTTP_REQUEST_JSON_KEY");
			}

			if (paramMap.containsKey("HTTP_REQUEST_OUTPUT_FILENAME_KEY"))
			{
				this.outputFileName = (String) paramMap.get("HTTP_REQUEST_OUTPUT_FILENAME_KEY");
			}
			
			if (paramMap.containsKey("HTTP_REQUEST_OUTPUT_PATH_KEY"))
			{
				this.outputPath = (String) paramMap.get("HTTP_REQUEST_OUTPUT_PATH_KEY");
			}	
			
		}
	}

	/**
	 * Parameters become a query string. Each pair is written as name=URL-encoded value, or as the
	 * bare name when the value is empty. The lone ? has length 1, so the first pair gets no
	 * leading &: (a, x y) and (flag, empty) give ?a=x+y&flag.
	 */
	private ch.boye.httpclientandroidlib.client.methods.HttpRequestBase buildGetRequest()
	{
		String query = "";
		if (parameters != null && !parameters.isEmpty())
		{
			query += "?";
			for (FlyParcelableNameValuePair param : parameters)
			{
				String queryParams = param.getName();
				if (!param.getValue().equals(""))
				{
					try
					{
						queryParams = param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
					}
					catch (UnsupportedEncodingException uee)
					{
						Log.e("FlyAsyncRequest", "Unable to create GET request", uee);
						return null;
					}
				}

				query += query.length() > 1 ? "&" + queryParams : queryParams;
			}
		}

		// Headers are copied one by one with addHeader, so duplicate names produce repeated
		// headers.
		ch.boye.httpclientandroidlib.client.methods.HttpRequestBase getRequest = new ch.boye.httpclientandroidlib.client.methods.HttpGet(getHost() + requestPath + query);
		if (headers != null)
		{
			for (FlyParcelableNameValuePair nvp : headers)
			{
				getRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}

		return getRequest;
	}

	/**
	 * Headers are added first, then the body. The form entity from parameters is set before the
	 * JSON entity, so when both are present the JSON string replaces the form body. A
	 * form-encoding failure returns null, which sendRequest logs as a failed build.
	 */
	protected ch.boye.httpclientandroidlib.client.methods.HttpRequestBase buildPostRequest()
	{
		ch.boye.httpclientandroidlib.client.methods.HttpRequestBase postRequest = new ch.boye.httpclientandroidlib.client.methods.HttpPost(getHost() + requestPath);

		if (headers != null)
		{
			for (FlyParcelableNameValuePair nvp : headers)
			{
				postRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}

		if (parameters != null && !parameters.isEmpty())
		{
			try
			{
				((ch.boye.httpclientandroidlib.client.methods.HttpPost) postRequest).setEntity(new ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity(toBasicPairs(parameters)));
			}
			catch (UnsupportedEncodingException uee)
			{
				Log.e("FlyAsyncRequest", "Unable to create POST request", uee);
				postRequest = null;
			}
		}

		ch.boye.httpclientandroidlib.entity.StringEntity jsonBodyEntity = null;
		if (jsonBody != null && !jsonBody.isEmpty())
		{
			try
			{
				jsonBodyEntity = new ch.boye.httpclientandroidlib.entity.StringEntity(jsonBody);
			}
			catch (UnsupportedEncodingException uee)
			{
				Log.e("FlyAsyncRequest", "Failed to set JSON entity: " + jsonBody);
			}

			if (jsonBodyEntity != null )
			{
				 if (postRequest != null)
				 {
					 ((ch.boye.httpclientandroidlib.client.methods.HttpPost) postRequest).setEntity(jsonBodyEntity);
				 }
			}
		}

		return postRequest;
	}

	/**
	 * Mirrors buildPostRequest with HttpPut: headers, then form parameters, then a non-empty JSON
	 * body that overrides them.
	 */
	private ch.boye.httpclientandroidlib.client.methods.HttpRequestBase buildPutRequest()
	{
		ch.boye.httpclientandroidlib.client.methods.HttpRequestBase putRequest = new ch.boye.httpclientandroidlib.client.methods.HttpPut(getHost() + requestPath);

		if (headers != null)
		{
			for (FlyParcelableNameValuePair nvp : headers)
			{
				putRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}

		if (parameters != null && !parameters.isEmpty())
		{
			try
			{
				((ch.boye.httpclientandroidlib.client.methods.HttpPut) putRequest).setEntity(new ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity(toBasicPairs(parameters)));
			}
			catch (UnsupportedEncodingException uee)
			{
				Log.e("FlyAsyncRequest", "Unable to create PUT request", uee);
				putRequest = null;
			}
		}

		ch.boye.httpclientandroidlib.entity.StringEntity jsonBodyEntity = null;
		if (jsonBody != null && !jsonBody.isEmpty())
		{
			try
			{
				jsonBodyEntity = new ch.boye.httpclientandroidlib.entity.StringEntity(jsonBody);
			}
			catch (UnsupportedEncodingException uee)
			{
				Log.e("FlyAsyncRequest", "Failed to set JSON entity: " + jsonBody);
			}

			if (jsonBodyEntity != null )
			{
				 if (putRequest != null)
				 {
					 ((ch.boye.httpclientandroidlib.client.methods.HttpPut) putRequest).setEntity(jsonBodyEntity);
				 }
			}
		}

		return putRequest;
	}

	/**
	 * Builds the same query string as buildGetRequest and appends it to the DELETE URL; no body is
	 * attached.
	 */
	private ch.boye.httpclientandroidlib.client.methods.HttpRequestBase buildDeleteRequest()
	{
		String query = "";
		if (parameters != null && !parameters.isEmpty())
		{
			query += "?";
			for (FlyParcelableNameValuePair param : parameters)
			{
				String queryParams = param.getName();
				if (!param.getValue().equals(""))
				{
					try
					{
						queryParams = param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
					}
					catch (UnsupportedEncodingException uee)
					{
						Log.e("FlyAsyncRequest", "Unable to create GET request", uee);
						return null;
					}
				}

				query += query.length() > 1 ? "&" + queryParams : queryParams;
			}
		}

		ch.boye.httpclientandroidlib.client.methods.HttpRequestBase deleteRequest = new ch.boye.httpclientandroidlib.client.methods.HttpDelete(getHost() + requestPath + query);
		if (headers != null)
		{
			for (FlyParcelableNameValuePair nvp : headers)
			{
				deleteRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}

		return deleteRequest;
	}

	
	/**
	 * Same query-string building as buildGetRequest, for an OPTIONS request with headers and no
	 * body.
	 */
	private ch.boye.httpclientandroidlib.client.methods.HttpRequestBase buildOptionsRequest()
	{
		String query = "";
		if (parameters != null && !parameters.isEmpty())
		{
			query += "?";
			for (FlyParcelableNameValuePair param : parameters)
			{
				String queryParams = param.getName();
				if (!param.getValue().equals(""))
				{
					try
					{
						queryParams = param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
					}
					catch (UnsupportedEncodingException uee)
					{
						Log.e("FlyAsyncRequest", "Unable to create OPTIONS request", uee);
						return null;
					}
				}

				query += query.length() > 1 ? "&" + queryParams : queryParams;
			}
		}

		ch.boye.httpclientandroidlib.client.methods.HttpRequestBase optionsRequest = new ch.boye.httpclientandroidlib.client.methods.HttpOptions(getHost() + requestPath + query);
		if (headers != null)
		{
			for (FlyParcelableNameValuePair nvp : headers)
			{
				optionsRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}

		return optionsRequest;
	}
	
	protected void executeRequest(ch.boye.httpclientandroidlib.client.methods.HttpRequestBase req)
	{
		// One timeout value serves all three limits: socket read, connection setup and waiting for
		// a pooled connection. For example, 10000 gives each limit 10 seconds.
		ch.boye.httpclientandroidlib.client.config.RequestConfig requestConfig = ch.boye.httpclientandroidlib.client.config.RequestConfig.custom()
                .setSocketTimeout(this.timeout)
                .setConnectTimeout(this.timeout)
                .setConnectionRequestTimeout(this.timeout)
                .build();

		// A new default client replaces httpClient on every call; saveFile relies on this field
		// when it closes the client on cancellation.
		httpClient = ch.boye.httpclientandroidlib.impl.client.HttpClients.createDefault();
		req.setConfig(requestConfig);
	}

	public float getProgressStart()
	{
		return this.progressStart;
	}
	
	public float getProgressEnd()
	{
		return this.progressEnd;
	}
	
	public void setBroadcastProgress(boolean value)
	{
		this.broadcastProgress = value;
	}
	
	public boolean isBroadcastProgress()
	{
		return this.broadcastProgress;
	}
	
	/**
	 * Returns the integer value of a header with the given name,
	 * or returns 0 if the header is missing or if the value is
	 * not a number
	 */
	protected int readIntHeader(ch.boye.httpclientandroidlib.HttpResponse resp, String headerName)
	{
    	int intValue = 0;
    	// Only the first header with this name is considered.
    	Header headerValue = resp.getFirstHeader(headerName);
    	String headerValueString = null;
    	if( headerValue != null && headerValue.getValue() != null)
    	{
    		headerValueString = headerValue.getValue();
    		try
    		{
    			intValue = Integer.parseInt( headerValueString );
    		}
    		catch(Exception e)
    		{
    			// Not a number; keep 0
    		}
    	}
		return intValue;
	}
	
    /**
     * Records the status code, then chooses how to read the entity from its content type. The
     * result becomes SUCCESS for codes 200 to 299 and SERVER_ERROR otherwise; it is left unchanged
     * when the response has no entity.
     */
    protected void handleResponse( ch.boye.httpclientandroidlib.HttpResponse resp )
    {
    	int nResponseCode = resp.getStatusLine().getStatusCode();
    	setResponseCode( nResponseCode );
    	
    	Log.d("FlyAsyncRequest", "Response code: " + nResponseCode);
    	
    	resp.getStatusLine().getReasonPhrase();
    	String responseString = "";
    	ch.boye.httpclientandroidlib.HttpEntity entity = resp.getEntity();
    	
    	if (entity == null)
    	{
    		Log.d("FlyAsyncRequest", "entity is null");
    	}
    	
    	Header contentTypeHeader = null;
    	try
		{
    		if (entity != null)
    		{
				InputStream entityInputStream = entity.getContent();

				// When several content-type headers are present, the last one wins.
				if(resp.getLastHeader("Content-Type") == null) {
					contentTypeHeader = resp.getLastHeader("Content-type");
				} else {
					contentTypeHeader = resp.getLastHeader("Content-Type");
				}
				if (contentTypeHeader == null)
				{
					contentTypeHeader = resp.getLastHeader("Accept-Ranges"); // Check to see if the media response comes without a Content-Type
				}
				// When only Accept-Ranges is found, its value (commonly bytes) is treated as the
				// content type, which is why bytes appears in the binary branch below.
				if (contentTypeHeader != null)
				{
					String contentType = contentTypeHeader.getValue();
					Log.d("FlyAsyncRequest", "HTTP Response Header: " + contentType);

					if( contentType.contains("application/json") )
					{ // The response is expected to be JSON
						Header contentEncoding = resp.getFirstHeader("Content-Encoding");
						// Only an exact gzip value triggers decompression; otherwise the JSON body
						// is read as sent.
						if( contentEncoding != null && contentEncoding.getValue().equals("gzip") )
						{
							// decompress the response
							entityInputStream = new GZIPInputStream( entityInputStream );
						}
						responseString = readStream(entityInputStream);
					}
					else if( contentType.equals("application/octet-stream") || contentType.equals("video/mp4") || contentType.equals("bytes") || contentType.equals("image/jpeg"))
					{ // The response is NOT expected to be JSON
				
						// Headers that are absent or non-numeric read as 0.
						int numBytes = readIntHeader(resp,  "X-Content-length-expected");
						int timeStart = readIntHeader(resp, "X-Time-start");
						int duration = readIntHeader(resp, "X-Time-duration");
						int timeUnitsPerSecond = readIntHeader(resp, "X-Time-scale");
				
						// The guard keeps a missing time scale from dividing by zero, and progress
						// then keeps its previous values. For example, start 3000, duration 6000
						// and scale 1000 give 3.0 to 9.0 seconds.
						if( timeUnitsPerSecond != 0 )
						{	
			    			this.progressStart = ((float)timeStart) * 1.0f / (((float)timeUnitsPerSecond) * 1.0f);
			    			this.progressEnd = ((float)(timeStart + duration)) * 1.0f / ((float)(timeUnitsPerSecond) * 1.0f);
						}

						saveFile( entity, entityInputStream, numBytes);
					}
				}
				// Closed here for every content type, including types matched by neither branch,
				// whose body is left unread.
				entityInputStream.close();
				
				if (nResponseCode == 204)
				{
					Log.d("FlyAsyncRequest", "test");
				}
				if( nResponseCode >= 0 && nResponseCode >= 200 && nResponseCode <= 299 )
				{
					// Got success response
					setResult("SUCCESS");
					// onBodyReceived runs only for a 2xx response with a non-empty string, and
					// only the JSON branch fills that string.
					if(!responseString.isEmpty()) {
						this.onBodyReceived(responseString);
					}
				}
				else
				{
					Log.e("FlyAsyncRequest", "Got server response: " + responseString);
					setResult("SERVER_ERROR");
				}
    		}
		}
    	catch(IllegalStateException ise)
    	{
    		Log.e("FlyAsyncRequest", "Failed to convert response input stream to string");
    	}
    	catch (IOException ioe)
    	{
    		Log.e("FlyAsyncRequest", "Failed to convert response input stream to string");
    		// Releases the rest of the entity so the connection is not left holding unread
    		// content.
    		ch.boye.httpclientandroidlib.util.EntityUtils.consumeQuietly(entity);
    		setResult("SERVER_ERROR");
    	}
    }

    protected void onBodyReceived(String responseString) {}

    /**
     * Streams the body to outputPath plus outputFileName in 1 KB chunks and stops early when the
     * task is cancelled. It sets result to CANCELLED or SUCCESS; open or write errors cancel the
     * task instead.
     */
    protected void saveFile( ch.boye.httpclientandroidlib.HttpEntity entity, InputStream inputStream, int contentLengthExpected )
    {
    	Log.d("FlyAsyncRequest", "processResponseFile()");
    	
    	OutputStream fos = null;
    	if (this.outputFileName.isEmpty())
    	{ // Use the default file name, based on current time
    		// The default name is Video_ followed by the local year, month, day and HHmmss, then
    		// .mp4.
    		outputFileName = "Video_" + new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
    		outputFileName += ".mp4";
    	}

    	// A name containing slashes is flattened. DCIM/100/clip with a request key containing mp4
    	// becomes DCIM_100_clip.mp4 in outputPath; with any other key it becomes DCIM_100_clip.jpg
    	// in the photo storage directory.
    	if( outputFileName.contains("/") )
    	{ // Replace "/" with "_" in the file name and add an extension
    		outputFileName = outputFileName.replace("/", "_");
    		if (! ( getRequestKey().contains("mp4")||getRequestKey().contains("MP4") ) )
			{
				outputFileName += ".jpg";
				outputPath = LibraryCommonUtils.getPhotoStorageDir().getAbsolutePath() + "/";
			}
    		else
			{
				outputFileName += ".mp4";
			}

    	}
    	
    	// Prepare a new file to write to
    	File outputFile = new File( outputPath + outputFileName );

    	try
		{
			fos = new FileOutputStream(outputFile);
			
			int bytesRead = 0;
        	byte[] buffer = new byte[1024];
        	// getContentLength is negative when the length is unknown, so the
        	// X-Content-length-expected value passed in is used instead.
        	long totalTransferAmount = entity.getContentLength();
        	long totalTransferProgress = 0;
        	if( totalTransferAmount <= 0 )
        	{
        		totalTransferAmount = contentLengthExpected;
        	}
        	int lastReportedPercent = -1;
        	while( (bytesRead = inputStream.read(buffer)) > 0  && !isCancelled())
        	{
        		fos.write(buffer, 0, bytesRead);
        		totalTransferProgress += bytesRead;
        		
           		// The percent is capped at 100: 512 of 2048 bytes gives 25. If no size is known
           		// the total is 0, the float division yields infinity, and the first chunk already
           		// reads 100.
           		int percentComplete = Math.min((int) ((totalTransferProgress * 100.0f) / totalTransferAmount), 100);
        		// Progress is logged, broadcast and published only when the whole-number percent
        		// changes, which limits the updates to about 101.
        		if( percentComplete != lastReportedPercent )
        		{
        			lastReportedPercent = percentComplete;

        			Log.d("FlyAsyncRequest", "Clip download percentage:" + percentComplete);
        			
        			if(broadcastProgress)
        			{		
        				// Broadcast the progress only when the percentage changes
        				Intent progressIntent = new Intent("com.eyesee360.fly360.services.FlyHTTPRequestService.PROGRESS");
        				progressIntent.putExtra("BROADCAST_ACTION_PROGRESS_ID_EXTRA", -1);
        				progressIntent.putExtra("BROADCAST_ACTION_PROGRESS_PERCENT_EXTRA", lastReportedPercent);
        				LocalBroadcastManager.getInstance(this.context).sendBroadcast(progressIntent);
        			}
        			// When the size is unknown, passing progress as its own total avoids dividing
        			// by zero and reports 100.
        			publishPercent( totalTransferProgress, totalTransferAmount > 0 ? totalTransferAmount : totalTransferProgress );
        		}
        		lastReportedPercent = percentComplete;
        	}
        	
        	// Set the result
        	if (isCancelled()) {
        		Log.i("FlyAsyncRequest", "Request cancelled");
        		// httpClient is set in executeRequest, which must have run before a cancelled
        		// download reaches this line.
        		httpClient.close();
        		setResult("CANCELLED");
        	} else {
				Log.i("FlyAsyncRequest", "Set Success result");
        		setResult("SUCCESS");
        	}
		}
		catch (FileNotFoundException e)
		{
			Log.e("FlyAsyncRequest", "File not found", e);
			// cancel(true) marks the task cancelled, so AsyncTask later calls onCancelled instead
			// of onPostExecute, and onCancelled broadcasts the cancellation.
			cancel(true);
		}
		catch (NumberFormatException e)
		{
			Log.e("FlyAsyncRequest", "Invalid value passed to String-to-Number conversion", e);
			cancel(true);
		}
		catch (IOException e)
		{
			Log.e("FlyAsyncRequest", "Error writing to stream", e);
			cancel(true);
		}
		
		// Closed after the try, so the stream is released whether writing succeeded or failed.
		if (fos != null)
		{
			try
			{
				fos.close();
			} 
	    	catch (IOException ioe)
	    	{
	    		Log.e("FlyAsyncRequest", "Failed to close output stream", ioe);
	    		cancel(true);
	    	}
		}
    }
    
    protected void onResponseStart() {}
    
    protected void publishPercent(double progress, double total)
    {
        // Rounds to a whole percent for publishProgress, which reaches onProgressValues through
        // onProgressUpdate on the UI thread; 1 of 3 gives 33.
        publishProgress((int) Math.round(100.0 * (progress / total)));
    }
	
	/**
	 * Convenience method to convert the input stream to a string
	 * @param is InputStream
	 * @return String
	 */
    protected static String readStream(InputStream is)
    {
    	// Reads with the platform default charset and ends every line with a newline, so CRLF
    	// bodies come back with LF and a non-empty body always ends in a newline. I/O errors are
    	// only printed, the text read so far is kept, and the stream is closed in every case.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	StringBuilder sb = new StringBuilder();

    	String line = null;
    	try 
    	{
    		while ((line = reader.readLine()) != null)
    		{
    			sb.append(line).append("\n");
    		}
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		try 
    		{
    			is.close();
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
    	}

    	return sb.toString();
    }

	// Convenience method to convert from FlyParcelableNameValuePair to BasicNameValuePair
	private static List< ch.boye.httpclientandroidlib.NameValuePair > toBasicPairs(ArrayList< FlyParcelableNameValuePair > pairList)
	{
		// Order is preserved, so form fields are encoded in the caller's order.
		List< ch.boye.httpclientandroidlib.NameValuePair > newPairs = new ArrayList< ch.boye.httpclientandroidlib.NameValuePair >();
		for (FlyParcelableNameValuePair p : pairList)
		{
			newPairs.add(new BasicNameValuePair(p.getName(), p.getValue()));
		}

		return newPairs;
	}

}
