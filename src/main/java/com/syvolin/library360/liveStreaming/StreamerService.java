/*
 * Runs an RTMP stream in a bound service driven by Messenger messages. A client registers a reply
 * Messenger (1001), clears it (1002) or sends stream settings (1003). The handler copies those
 * settings into static fields and may first wait for a cellular network and bind the process to
 * it; startStreaming then builds a muxer client and publishes to the url. The static rtmpClient
 * guards against a second stream: it stays non-null from creation until stopStreaming clears it,
 * which also runs on unbind and destroy. Muxer errors go back to a registered client as message
 * 1004.
 */
package com.syvolin.library360.liveStreaming;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;

import net.ossrs.yasea.rtmp.RtmpPublisher;

public class StreamerService extends Service
{
	private static final String logTag = StreamerService.class.getSimpleName();

	private Messenger messenger = new Messenger(new IncomingHandler());
	private Messenger replyMessenger = null;
	/**
	 * Read at message 1003 to choose between waiting for a cellular network and starting at once;
	 * set on every bind from the USE_CELLULAR extra.
	 */
	private static boolean useCellular = true;	
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	public static int defaultHeight = 720;
	public static int defaultFps = 1;
	public static String defaultPrivacy = "public";
	
	private static int resolution = 1440;	//initialised to defaults, updated when a stream starts
	private static String projection = "360";
	private static String direction;

	/**
	 * Set true once start(url) returns and on onRtmpConnected, and false on stop, disconnect or
	 * stopped callbacks; isStreaming reports it, but the start guard checks rtmpClient instead.
	 */
	private static boolean streaming = false;
	private static int bitrate = 1;
	private static net.ossrs.yasea.SrsFlvMuxer rtmpClient = null;

	private static int resolutionOverride = 0;
	private static int pendingResolution = 0;	//used when no override resolution is set
	private static int pendingFps = 0;
	
	
	
	public static boolean isStreaming()
	{
		return streaming;
	}
	
	public static String getDirection()
	{
		return direction;
	}

	/**
	 * Maps resolution and projection to a frame width: 360 frames are twice as wide as they are
	 * high, and others use 16:9 widths. For example, 720 with "360" gives 1440 and with any other
	 * projection 1280. An unlisted resolution such as 2160 falls to the default, giving 2880 for
	 * "360" and 2560 otherwise.
	 */
	public static int computeStreamWidth()
	{
		int width = 2880;
		switch (resolution)
		{
		case 240: if (projection.equals("360"))
					width = 480;
				else
					width = 426;
				break;
		case 360: if (projection.equals("360"))
						width = 720;
					else
						width = 640;
					break;
		case 480: if (projection.equals("360"))
						width = 960;
					else
						width = 854;
					break;
		case 720: if (projection.equals("360"))
						width = 1440;
					else
						width = 1280;
					break;
		case 1080: if (projection.equals("360"))
						width = 2160;
					 else
						width = 1920;
					break;
		case 1440: if (projection.equals("360"))
						width = 2880;
					else
						width = 2560;
				    break;
		default: if (!projection.equals("360"))
					 width = 2560;
		}
		return width;
	}

	public static int getResolution()
	{
		return resolution;
	}
	public static int getBitrate()
	{
		return bitrate;
	}

	public static int getResolutionOverride()
	{
		return resolutionOverride;
	}

	public static void setPendingResolution(int res)
	{
		pendingResolution = res;
	}
	/**
	 * A non-zero override wins; otherwise the pending value is returned. For example, override 0
	 * with pending 480 gives 480, while override 1080 gives 1080.
	 */
	public static int getEffectiveResolution()
	{
		if (resolutionOverride == 0)
			return pendingResolution;
		else
			return resolutionOverride;
	}

	public static void setPendingFps(int fps)
	{
		pendingFps = fps;
	}

	
	public static net.ossrs.yasea.SrsFlvMuxer getRtmpClient()
	{
		return rtmpClient;
	}
	
	
	//handles messages from bound clients
	private class IncomingHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            // 1001 stores the sender's replyTo as the target for error replies, 1002 forgets it,
            // and 1003 starts a stream; other codes go to the base Handler.
            switch(msg.what)
            {
	        	case 1001:
	        	{
	        		replyMessenger = msg.replyTo;
	        		break;
	        	}
	        	case 1002:
	        	{
	        		replyMessenger = null;
	        		break;
	        	}
	        	case 1003:
	        	{
	        		// Ignored while any muxer client exists, so a second 1003 during a stream or
	        		// connection attempt does nothing.
	        		if (!isClientActive())
	        		{
		        		Bundle data = msg.getData();
		
		        		// Without StreamInfoParcel's class loader the Bundle cannot unparcel the
		        		// custom type.
		        		data.setClassLoader(StreamInfoParcel.class.getClassLoader());
		        		final StreamInfoParcel streamInfo = data.getParcelable("StreamInfo");
		        		
		        		android.util.Log.d(logTag, "Start streaming id: " + streamInfo.getId() + " url: " + streamInfo.getUrl() + " projection: " +
		        				streamInfo.getProjection() + " resolution: " + streamInfo.getResolution() + " bitrate: " + streamInfo.getBitrate() + 
		        				" privacy: " + streamInfo.getPrivacy());
		        		
		        		// Copied into statics before connecting, so computeStreamWidth and the
		        		// getters describe this stream.
		        		resolution = streamInfo.getResolution();
		        		projection = streamInfo.getProjection();
		        		bitrate = streamInfo.getBitrate();
		        		direction = streamInfo.getDirection();


		        		if (useCellular)
		        		{
		        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		        			{	            		
								connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
								// Drops the callback from an earlier start so only one cellular
								// request stays registered.
								if (networkCallback != null)
									connectivityManager.unregisterNetworkCallback(networkCallback);

								NetworkRequest.Builder builder = new NetworkRequest.Builder();
								builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
								builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
								NetworkRequest request = builder.build();
								// On this path the stream begins only after a cellular network
								// with internet capability becomes available; if onAvailable runs
								// again, isClientActive prevents a second start.
								networkCallback = new ConnectivityManager.NetworkCallback() 
								{
									@Override
									public void onAvailable(Network network) 
									{
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
										{
											// Binding routes the process's sockets, including the
											// RTMP connection opened next, over the cellular
											// network instead of WiFi.
											boolean bound = connectivityManager.bindProcessToNetwork(network);
											connectivityManager.getNetworkCapabilities(network);
											connectivityManager.getNetworkInfo(network);
											android.util.Log.d(logTag, "Cellular network bound to process:" + bound);
										}
										//before Marshmallow, set the process default network instead
										else 
										{
											ConnectivityManager.setProcessDefaultNetwork(network);
										}

										//start the rtmp stream on the bound cellular network, so it's not locked to WiFi
										if (!isClientActive() && streamInfo != null)
										{
											if (streamInfo.getUrl() != null)
											{
												startStreaming(streamInfo.getUrl());
											}
											else
												android.util.Log.e(logTag, "RTMP url is null");
										}
									}	//end onAvailable
								};
				
								try
								{
									// requestNetwork asks the system to bring up cellular; if it
									// throws, registerNetworkCallback only listens for a matching
									// network that is or becomes available.
									connectivityManager.requestNetwork(request, networkCallback);
								}
								catch (SecurityException | IllegalArgumentException e) 
								{
									connectivityManager.registerNetworkCallback(request, networkCallback);
								}
		        			}	//end Lollipop
		        		}	//end use Cellular
		        		else
		        		{
		        			if (!isClientActive() && streamInfo != null)
		        			{
		        				if (streamInfo.getUrl() != null)
								{
									startStreaming(streamInfo.getUrl());
								}
		        				else
									android.util.Log.e(logTag, "RTMP url is null");
		        			}
		        		}	
	        		}	//end if not streaming already
	        		
	        		break;
	        	}
            default:
                    super.handleMessage(msg);
            }
        }
    }
	
	@Override
	public void onCreate() 
    {
		android.util.Log.d(logTag, "Service created");

		super.onCreate();

        streaming = false;
        rtmpClient = null;
    }
	
	@Override
	public void onDestroy() 
    {
		android.util.Log.d(logTag, "onDestroy");

		if (streaming)	
		{
			streaming = false;
		}
		if (rtmpClient != null)
		{			
			stopStreaming();
		}
		
		// Undoes the binding made in onAvailable so the process returns to the system default
		// network.
		if (networkCallback != null && connectivityManager != null)
		{
			connectivityManager.unregisterNetworkCallback(networkCallback);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				connectivityManager.bindProcessToNetwork(null);
			else
				ConnectivityManager.setProcessDefaultNetwork(null);
		}
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		android.util.Log.d(logTag, "Service onBind");

		Bundle extras = intent.getExtras();
		if(extras != null)
		{		
			// Only the exact string "FALSE" turns cellular off; a missing extra, a missing key or
			// any other value leaves it on.
			String useCellStr = (String) extras.get("USE_CELLULAR");
			if (useCellStr != null && useCellStr.equals("FALSE"))
				useCellular = false;
			else
				useCellular = true;
		}
		else
			useCellular = true; //default

        return messenger.getBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		android.util.Log.d(logTag, "onUnbind");
		
		// Stops any stream once the clients have unbound, so streaming does not outlive the
		// bindings.
		if (streaming)	
		{
			streaming = false;
		}
		if (rtmpClient != null)
		{			
			stopStreaming();
		}
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
        
	public void startStreaming(String url)
	{
		android.util.Log.d(logTag, "startStreaming " + url);

		if(rtmpClient == null)	//only set up a new rtmp client if there was no existing rtmp client
		{
			rtmpClient = new net.ossrs.yasea.SrsFlvMuxer(
					new RtmpPublisher.EventHandler()
			{							
				@Override
				public void onRtmpConnecting(String msg) 
				{
					android.util.Log.d(logTag, "onRtmpConnecting() msg:" + msg);
				}
				
				@Override
				public void onRtmpConnected(String msg) 
				{
					streaming = true;
					
					android.util.Log.e(logTag, "onRtmpConnected() msg:" + msg);
				}
				
				@Override
				public void onRtmpVideoStreaming(String msg) 
				{
				}
				
				@Override
				public void onRtmpAudioStreaming(String msg) 
				{
				}
				
				@Override
				public void onRtmpStopped(String msg) 
				{
					streaming = false;

					android.util.Log.e(logTag, "onRtmpStopped() msg:" + msg);
				}
				
				@Override
				public void onRtmpDisconnected(String msg) 
				{
					streaming = false;
					android.util.Log.e(logTag, "onRtmpDisconnected() msg:" + msg);
				}
				
				@Override
				public void onRtmpOutputFps(double fps) 
				{
					android.util.Log.e(logTag, "Rtmp FPS:" + fps);
				}
				
				@Override
				public void onRtmpError(Exception e) 
				{
					android.util.Log.e(logTag, "onRtmpError occured:");
					
					try
					{
						// Message 1004 carries a two-element "error" array: a fixed tag and the
						// exception's localized message.
						Message msg = Message.obtain();	
	    	        	msg.what = 1004;	
	    	        	Bundle bundle = new Bundle();	    	        	
	    	        	bundle.putStringArray("error", new String[] {"STREAMING_ERROR", e.getLocalizedMessage()});
	    	        	msg.setData(bundle);
	    
	    	        	//no client may be connected to receive the error
	    	        	if (replyMessenger != null)
	    	        		replyMessenger.send(msg);
					}
					catch (RemoteException  e1) 
					{
						android.util.Log.e(logTag, "Sending the error reply failed", e1);
					}
				}
			}
			);	
			
			try 
			{			
				rtmpClient.start(url);
				// Set as soon as start returns without throwing, before onRtmpConnected confirms
				// the connection.
				streaming = true;
			}
			catch (IOException e) 
			{
				android.util.Log.e(logTag, "Exception starting Rtmp client!?", e);
				// Any failure tears the client down and clears rtmpClient, so a later 1003 can try
				// again.
				stopStreaming();
			}
			catch(IllegalStateException e1)
			{
				android.util.Log.e(logTag, "Illegal state", e1);
				stopStreaming();
			}
			catch(Exception e1)
			{
				android.util.Log.e(logTag, "Exception during streaming", e1);
				stopStreaming();
			}
		}
	}

	public void stopStreaming()
	{
		android.util.Log.d(logTag, "stopStreaming");

		// Cleared first, so isStreaming reports false while the client is still stopping.
		streaming = false;
		
		if (rtmpClient != null)
		{
			try
			{
				rtmpClient.stop();
			}
			catch (Exception | Error e1) 
			{
				//failures while stopping the client are ignored
			}
			
		}
		// Cleared even when stop() throws, so the service never keeps a half-stopped client.
		rtmpClient = null;	
	}
	/**
	 * A client counts as active from its construction in startStreaming until stopStreaming clears
	 * it, whether or not it is connected.
	 */
	public boolean isClientActive()
	{
		if (rtmpClient != null)
			return true;
		else
			return false;
	}
}
