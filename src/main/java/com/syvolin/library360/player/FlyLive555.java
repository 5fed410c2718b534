/*
 * Plays an RTSP stream through the native live555 library, decoding H.264 video to a Surface and
 * AAC audio to an AudioTrack with MediaCodec. run() starts a DecoderThread, then blocks in
 * nativeRunRTSP, during which frameAvailableFromNative receives frames, creates the decoders on
 * demand and adds each frame to a sorted queue. The decoder thread polls the head of that queue
 * every 5 ms, feeds the matching decoder, and removes the sample only when it was accepted or
 * discarded; it then drains both decoders. The shared stopped flag ends the loop, and run() joins
 * that thread before releasing the codecs. Status and statistics reach the owner as Handler
 * messages.
 */
package com.syvolin.library360.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.syvolin.library360.liveStreaming.StreamerService;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The RTSP call blocks run(), so all decoding happens on the inner DecoderThread. The fields below
 * are read and written by this thread, the native frame callback and the decoder thread.
 */
public class FlyLive555 extends Thread
{
    /**
     * Runs once, when the class is first initialized, so nativeRunRTSP can be bound before any
     * instance starts.
     */
    static
    {
        System.loadLibrary( "live555" );
    }

    // Handler message codes
    private static final int LIVE555_ERROR                  = 55873;
    private static final int LIVESTREAM_RENDERING_STARTED   = 55874;
    private static final int RTSP_TIMEOUT                   = 55875;
    private static final int RTSP_AUTHENTICATION_FAILED     = 55876;
    /**
     * Sent with arg1 set to the new width and arg2 to the new height.
     */
    private static final int LIVESTREAM_RESOLUTION_CHANGED  = 55877;
    /**
     * Sent once per wall-clock second, with arg1 set to the pictures processed and arg2 to the
     * frames rendered in the previous second.
     */
    private static final int LIVESTREAM_DECODED_FPS         = 55878;

    /**
     * Timeout passed to nativeRunRTSP, in seconds.
     */
    private static final int RTSP_TIMEOUT_SECONDS   = 10;
    /**
     * Pause in milliseconds before run() makes its single retry.
     */
    private static final long RTSP_RETRY_WAIT       = 500;
    /**
     * resetRenderDelay pushes the rendering start this many milliseconds into the future, and
     * feedVideoDecoder waits for an I-frame that arrives after that moment.
     */
    private static final long VIDEO_RENDERING_DELAY = 1001;

    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

    /**
     * Number of audioBufferSize chunks the AudioTrack buffer must hold, and the most chunks
     * writeAudioTrack hands over in one call.
     */
    private static final int AUDIO_TRACK_BUFFERS    = 2;
    /**
     * The staging audioBuffer grows one chunk at a time until its limit reaches this many chunks;
     * after that, the oldest chunk is dropped to make room.
     */
    private static final int AUDIO_MAX_BUFFERS      = 16;

    // AAC audio specific config: sampling frequency index 0-12 and channel configuration 0-7
    private final static int[] sampleRateTable = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Indexed by the 4-bit channel configuration, so index 7 gives eight channels, which matches
     * case 8 in initAudioTrack.
     */
    private final static int[] channelConfigTable = {0, 1, 2, 3, 4, 5, 6, 8};

    /**
     * Used to reach the Wi-Fi service and to construct OffscreenRenderThread instances.
     */
    private Context context = null;

    private String url = null;
    private String username = null;
    private String password = null;

    /**
     * May be null; every send checks it first.
     */
    private Handler handler = null;

    /**
     * Decoded video is rendered here. If it is null or no longer valid when a feed or drain runs,
     * the player stops.
     */
    private Surface surface = null;

    /**
     * Size of one chunk in bytes. initAudioTrack recomputes it as channels × 2048, so stereo gives
     * 4096.
     */
    private int audioBufferSize = 4096;
    private AudioTrack audioTrack      = null;
    private MediaCodec audioDecoder     = null;
    /**
     * Input format built in initAudioDecoder; it is also passed to the offscreen renderer.
     */
    private MediaFormat audioFormat;
    /**
     * Set only when the decoder reports an output format change. initAudioTrack prefers its rate
     * and channel count over the values read from the config.
     */
    private MediaFormat audioDecoderFormat = null;
    /**
     * Defaults that are used when the stream supplies no usable audio config.
     */
    private int audioSampleRate     = 48000;
    private int audioChannels       = 2;
    /**
     * Once this is true, audio samples are no longer queued, fed or drained. The shown code never
     * sets it back to false.
     */
    private boolean                 mAudioDisabled  = false;
    /**
     * Staging buffer for PCM between decoder output and AudioTrack. Its position marks the end of
     * the data that has not yet been written.
     */
    private ByteBuffer audioBuffer  = null;

    private MediaCodec videoDecoder    = null;
    /**
     * The constructor's values configure the decoder. They are replaced when the decoder reports a
     * different output size.
     */
    private int videoWidth             = 0;
    private int videoHeight            = 0;

    /**
     * The native callback adds to this list and the decoder thread reads and removes its head. It
     * is re-sorted after every add and guarded by synchronizing on the list itself.
     */
    private final ArrayList<MediaSample> sampleQueue = new ArrayList<>();
    /**
     * Incremented by each MediaSample constructor to give a tiebreak in arrival order.
     */
    private long sampleCounter  = 0;

    /**
     * Shared stop flag, set by release(), by any codec failure and by run() once the native
     * session returns. It ends the decoder loop and makes the frame callback answer 1.
     */
    private boolean stopped             = false;
    /**
     * This flag and authFailed are set before their own message is posted, so the generic
     * LIVE555_ERROR is then skipped.
     */
    private boolean timedOut            = false;
    private boolean authFailed          = false;
    private boolean released            = false;
    /**
     * Becomes true once any decoded audio has been drained; from then on, a missing input buffer
     * is logged.
     */
    private boolean audioInputWaiting   = false;
    /**
     * While this is false, P-frames are discarded. The message-sent flag below makes sure
     * LIVESTREAM_RENDERING_STARTED goes out only once.
     */
    private boolean videoRenderingActive= false;
    private boolean videoRenderStartSend= false;
    /**
     * The drain methods do nothing until at least one input buffer has been queued.
     */
    private boolean audioFed            = false;
    private boolean videoFed            = false;
    private long videoRenderingDelayUntil = 0;

    private int totalVideoFramesProcessed   = 0;
    private int totalVideoFramesRendered    = 0;
    private int totalConfigFrames           = 0;

    /**
     * Current epoch second of the statistics window; 0 means no window has started yet.
     */
    private long windowStart                     = 0;
    private int windowVideoFramesProcessed      = 0;
    private int windowVideoFramesRendered       = 0;
    private int windowConfigFrames              = 0;
    private int windowSyncFrames                = 0;

    /**
     * Exists only while StreamerService reports streaming. It is started lazily and stopped when
     * streaming ends or when run() finishes.
     */
    private OffscreenRenderThread offscreenRenderer = null;

    // Call back functions called from native code:
    private void initRTSPDoneFromNative()
    {
    }

    /**
     * The flag is set before posting, so run() and the decoder thread see it and do not also
     * report LIVE555_ERROR.
     */
    private void timeoutFromNative()
    {
        Log.i( "", "timeoutFromNative()" );
        timedOut = true;

        if (handler != null) {
            handler.sendMessage( handler.obtainMessage( RTSP_TIMEOUT ) );
        }
    }

    /**
     * Like a timeout, this sets its flag first, which suppresses the generic error message.
     */
    private void authenticationFailedFromNative()
    {
        Log.i( "", "authenticationFailedFromNative()" );
        authFailed = true;

        if (handler != null) {
            handler.sendMessage( handler.obtainMessage( RTSP_AUTHENTICATION_FAILED ) );
        }
    }

    /**
     * Does not stop the native session itself. Setting stopped makes the frame callback answer 1
     * and the decoder loop exit, and released suppresses the error message.
     */
    public void release()
    {
        Log.i( "", "release()" );
        released    = true;
        stopped     = true;
    }

    /**
     * Returns to waiting for a sync frame. Until an I-frame arrives after now + 1001 ms, P-frames
     * are dropped and only I-frames and other non-P NAL units reach the decoder.
     */
    public void resetRenderDelay()
    {
        videoRenderingActive        = false;
        videoRenderingDelayUntil    = System.currentTimeMillis() + VIDEO_RENDERING_DELAY;
    }

    /**
     * Returns an IPv4 address packed with the first octet in the lowest byte, the same layout as
     * WifiInfo.getIpAddress(). If Wi-Fi is enabled, its value is returned without looking at other
     * interfaces; if nothing is found, the result is 0.
     */
    public int getLocalIpAddress(){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    Log.d("","Using wifi!");
                    return connectionInfo.getIpAddress();
                }
            }
        }
        //Try mobile ip
        try {
            // Takes the first non-loopback IPv4 address, in enumeration order, across all
            // interfaces.
            for (Enumeration<NetworkInterface> en = NetworkInterface .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if(inetAddress instanceof Inet4Address) {
                            Log.d("", "inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
                            byte[] bytes = inetAddress.getAddress();
                            if(bytes.length == 4) {
                                int ip = 0;
                                Log.d("","Using cellular!");
                                ip |= (bytes[0] & 0xFF);
                                ip |= (bytes[1] & 0xFF) << 8;
                                ip |= (bytes[2] & 0xFF) << 16;
                                ip |= (bytes[3] & 0xFF) << 24;
                                return ip;
                            }else {
                                Log.e("", "IP has wrong size!? : "+bytes.length);
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("", "Unable to get cellular ip!?", ex);
        }
        return 0;
    }

    /**
     * Only stores its arguments; nothing runs until start() is called.
     */
    public FlyLive555( Context context, Surface surface, Handler handler, String url, String username, String password, int videoWidth, int videoHeight )
    {
        Log.i( "", "FlyLive555() url:"+url );
        this.context    = context;
        this.surface    = surface;
        this.handler    = handler;
        this.url        = url;
        this.username   = username;
        this.password   = password;
        this.videoWidth = videoWidth;
        this.videoHeight= videoHeight;
    }

    @Override
    public void run()
    {
        // The decoder thread is started before the blocking native call so that it can consume
        // samples as soon as they are queued.
        DecoderThread decoderThread = new DecoderThread();
        decoderThread.start();

        // Stream the url
        int localip = getLocalIpAddress();

        // Unpacks the octets starting from the lowest byte, so 0x1401A8C0 prints as 192.168.1.20.
        Log.i("","Using IP address:"+(localip&0xFF)+"."+((localip >> 8)&0xFF)+"."+((localip >> 16)&0xFF)+"."+(localip>>24 & 0xFF));

        // Blocks until the session ends. A result of 0 or more leads to one retry, unless the
        // session ended through release, a timeout or failed authentication.
        int result  = nativeRunRTSP(url, RTSP_TIMEOUT_SECONDS, localip, username, password);

        if (result >= 0 && !released && !timedOut && !authFailed) {
            // Don't retry right away
            Log.i("","Retrying to start the stream");

            try {
                Thread.sleep(RTSP_RETRY_WAIT);
            } catch (Exception e) {}

            // Clear queue and retry if a reset hasn't been called

            synchronized (sampleQueue) {
                // Drops samples left from the first session before the retry. The decoders are
                // kept, so the frames from the retry go straight to them.
                sampleQueue.clear();
            }

            nativeRunRTSP(url, RTSP_TIMEOUT_SECONDS, localip, username, password);  // Retry once
        }

        // Any end of the session not caused by release, a timeout or failed authentication is
        // reported as an error.
        if (!released && !timedOut && !authFailed && handler != null) {
            Log.e("","Sending live555 error!");
            handler.sendMessage( handler.obtainMessage( LIVE555_ERROR ) );
        }

        // The decoder thread must exit before the codecs are released below, so stopped is set and
        // then joined.
        stopped = true;
        try {
            decoderThread.join();
        }
        catch (Exception e) {}

        sampleQueue.clear();    // release samples

        // Stop and release each have their own try block, so a failing stop still lets release
        // run.
        if (videoDecoder != null) {
            try {
                videoDecoder.stop();
            } catch (Exception e) {
            }
            try
            {
                videoDecoder.release();
            }
            catch( Exception e ) {}
        }
        videoDecoder    = null;

        if (audioDecoder != null) {
            try {
                audioDecoder.stop();
            } catch (Exception e) {
            }
            try {
                audioDecoder.release();
            } catch (Exception e) {}
        }
        audioDecoder    = null;

        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch( Exception e ) {}
            try
            {
                audioTrack.release();
            }
            catch( Exception e ) {}
        }
        audioTrack      = null;
        audioBuffer     = null;

        if (offscreenRenderer != null) {
            OffscreenRenderThread.stopThread(offscreenRenderer);
            offscreenRenderer = null;
        }

        if( totalVideoFramesRendered > 0 )
        {
            Log.i( "", "Video overall processed: "+totalVideoFramesProcessed+" rendered: "+totalVideoFramesRendered+" configs: "+totalConfigFrames);
        }

        Log.i( "", "Done." );
    }

    /**
     * The sps and pps arguments are not put into the format. frameAvailableFromNative queues them
     * as the first samples right after this call returns. Any failure sets stopped.
     */
    private void initVideoDecoder( byte[] sps, byte[] pps )
    {
        Log.i("","getVideoDecoder()");

        try
        {
            videoDecoder = MediaCodec.createDecoderByType( VIDEO_MIME_TYPE );
            MediaFormat format = MediaFormat.createVideoFormat( VIDEO_MIME_TYPE, videoWidth, videoHeight);
            // Because the decoder is configured with the surface, releasing an output buffer with
            // render=true displays it directly.
            videoDecoder.configure( format, surface, null, 0);
            videoDecoder.start();
        }
        catch( Exception e ) {
            Log.e( "", "Failed to create MediaCodec for Video!" , e );
            stopped = true;
        }

    }

    /**
     * The configuration bytes are an AAC AudioSpecificConfig. For example, 0x11 0x90 gives index
     * ((0x11&7)<<1)|1 = 3, which is 48000 Hz, and channel config (0x90>>3)&0xf = 2, which is two
     * channels. Without at least two bytes, the default rate and channel count stay in place.
     */
    private void initAudioDecoder( byte[] configuration )
    {
        Log.i("","getAudioDecoder()");

        try {
            if (configuration != null && configuration.length >= 2) {

                // Sample rate index and channel configuration from the audio specific config
                int sampleRateIndex = (((configuration[0] & 0x07)<<1) | ((configuration[1]>>7) & 0x01));
                int channelConfiguration = ((configuration[1] >> 3) & 0xf);

                audioSampleRate = sampleRateTable[sampleRateIndex];
                audioChannels = channelConfigTable[channelConfiguration];

                Log.i("","Audio config sampleRate: " + audioSampleRate + " channels: " + audioChannels);
            }

            audioDecoder = MediaCodec.createDecoderByType( AUDIO_MIME_TYPE );
            audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, audioSampleRate, audioChannels);
            if (configuration != null) {
                // The raw config is handed to the decoder as codec-specific data csd-0.
                audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(configuration));
            } else {
                Log.e("","Warning: missing audio configuration!");
            }

            // No surface is given, so output arrives as PCM in byte buffers that drainAudioDecoder
            // copies out.
            audioDecoder.configure( audioFormat, null, null, 0);

            audioDecoder.start();

        }
        catch( Exception e ) {
            // The caller checks audioDecoder for null and disables audio when it is.
            Log.e( "", "Failed to create audio decoder!" , e );
        }

    }

    /**
     * Channel counts 1 to 8 map to output masks; 8 is mapped only on API 23 and later. Any other
     * count disables audio and leaves audioTrack null.
     */
    private void initAudioTrack()
    {
        Log.i("","getAudioTrack()");

        int audioSampleRate = this.audioSampleRate;
        int audioChannels = this.audioChannels;

        final MediaFormat mpediaFormat = audioDecoderFormat;
        if (mpediaFormat != null) {
            Log.d( "", "Initializing AudioTrack based on decoder format: "+mpediaFormat );

            if (mpediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                audioSampleRate = mpediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }

            if (mpediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                audioChannels = mpediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }
        }

        int channelConfig   = 0;
        switch( audioChannels )
        {
            case 1:
                channelConfig   = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig   = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 3:
                channelConfig   = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4:
                channelConfig   = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 5:
                channelConfig   = AudioFormat.CHANNEL_OUT_QUAD |
                        AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 6:
                channelConfig   = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 7:
                channelConfig   = AudioFormat.CHANNEL_OUT_5POINT1 |
                        AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                if( Build.VERSION.SDK_INT >= 23 )
                {
                    channelConfig = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                }
                break;
        }

        if( channelConfig == 0 )
        {
            Log.e( "", "Unknown channel configuration: "+audioChannels+" channels -> audio disabled!" );
            mAudioDisabled  = true;

            return;
        }

        Log.d( "", "Initializing AudioTrack using SampleRate:"+audioSampleRate+" and ChannelFormat:"+channelConfig);

        // The platform minimum is raised to two chunks when it is smaller. For example, stereo
        // gives 4096-byte chunks and a track buffer of at least 8192 bytes.
        int minBufferSize   = AudioTrack.getMinBufferSize( audioSampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT );

        // 2048 bytes per channel for each buffer
        audioBufferSize = (audioChannels * 2048);

        if (minBufferSize < audioBufferSize*AUDIO_TRACK_BUFFERS) {
            minBufferSize = audioBufferSize*AUDIO_TRACK_BUFFERS;
        }

        Log.d( "", "AudioTrackBufferSize: "+audioBufferSize+" AUDIO_TRACK_BUFFERS: "+AUDIO_TRACK_BUFFERS+" AUDIO_MAX_BUFFERS: "+AUDIO_MAX_BUFFERS );

        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA )
                        .setContentType( AudioAttributes.CONTENT_TYPE_MOVIE )
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding( AudioFormat.ENCODING_PCM_16BIT )
                        .setSampleRate( audioSampleRate )
                        .setChannelMask( channelConfig )
                        .build() )
                .setBufferSizeInBytes( minBufferSize )
                .build();
        audioTrack.setVolume( 1.0f );   // Full volume
    }

    /**
     * Returns true when the sample may leave the queue, either because it was queued or because
     * audio is now disabled. It returns false when no input buffer is free, so the sample stays at
     * the head and is retried on the next pass.
     */
    private boolean feedAudioDecoder( MediaSample sample )
    {
        if( stopped || audioDecoder == null ) {
            mAudioDisabled  = true;
            return true;    // disabled
        }

        ByteBuffer[] audioBuffers   = null;
        int index   = -1;
        try
        {
            audioBuffers    = audioDecoder.getInputBuffers();

            index   = audioDecoder.dequeueInputBuffer( 0 );
        }
        catch( Exception e )
        {
            Log.e( "", "Exception queueInputBuffer()", e );
            mAudioDisabled    = true;
            return true;
        }

        if (index >= 0) {
            ByteBuffer buffer = audioBuffers[index];
            buffer.clear();
            buffer.put( sample.data, 0, sample.data.length );

            buffer.position( 0 );

            try {
                // The presentation time is the current monotonic time in microseconds, not the
                // sample's stream timestamp.
                audioDecoder.queueInputBuffer( index, 0, sample.data.length, System.nanoTime()/1000, 0 );
            }
            catch( Exception e )
            {
                Log.e( "", "Exception queueInputBuffer()", e );
                mAudioDisabled    = true;
                return true;
            }

            audioFed    = true;
            return true;
        }
        else
        {
            if( audioInputWaiting )
            {
                Log.i( "", "No audio input buffers?" );
            }
            return false;   // No input available
        }
    }

    /**
     * A format change returns at once, and its output is picked up on a later pass. The track is
     * created on the first drain that does not report a format change, even if no output is ready
     * yet, so it follows the decoder format only when that change was seen first.
     */
    private void drainAudioDecoder()
    {
        if( !audioFed || stopped || audioDecoder == null )
        {
            return;
        }

        MediaCodec.BufferInfo info  = new MediaCodec.BufferInfo();

        int index   = -1;

        try
        {
            index   = audioDecoder.dequeueOutputBuffer( info, 0 );
        }
        catch( Exception e )
        {
            mAudioDisabled    = true;
            return;
        }

        if( index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
        {
            audioDecoderFormat  = audioDecoder.getOutputFormat();

            Log.d( "", "mAudioDecoderFormat:"+ audioDecoderFormat );

            return;
        }

        // Create the audio track on the first decoded output
        if( audioTrack == null )
        {
            initAudioTrack();
            if( audioTrack == null )
            {
                mAudioDisabled    = true;
                return;
            }
            if( audioBuffer == null )
            {
                // The staging buffer starts at two chunks, for example 8192 bytes for stereo.
                audioBuffer = ByteBuffer.allocate( audioBufferSize * 2 );
            }
        }

        if( index < 0 )
        {
            return; // nothing to do
        }


        ByteBuffer[] buffers    = audioDecoder.getOutputBuffers();
        while( index >= 0 )
        {
            audioInputWaiting   = true;

            ByteBuffer buffer   = buffers[index];

            // Only the valid region [offset, offset+size) is copied out of the codec buffer.
            buffer.position( info.offset );
            buffer.limit( info.offset + info.size );

            byte[] temp = new byte[info.size];

            buffer.get( temp, 0, temp.length );

            // copy into our temp buffer:
            try {
                // Growth adds one chunk and copies [0, position) into the new buffer. For stereo,
                // capacity goes 8192, 12288 and so on until the limit reaches 65536; then dropping
                // 4096 bytes turns a position of 65000 into 60904.
                if (audioBuffer.limit() - audioBuffer.position() < temp.length) {
                    // Not enough space left, grow the buffer up to its maximum
                    if (audioBuffer.limit() < audioBufferSize * AUDIO_MAX_BUFFERS) {
                        ByteBuffer tempBuffer = ByteBuffer.allocate(audioBuffer.capacity() + audioBufferSize);
                        int oldPos = audioBuffer.position();
                        audioBuffer.position(0);
                        audioBuffer.limit(oldPos);
                        tempBuffer.put(audioBuffer);
                        tempBuffer.position(oldPos);    // reset
                        Log.d( "", "Increased mAudioBuffer from:"+audioBuffer.capacity()+""+tempBuffer.capacity());
                        audioBuffer = tempBuffer;
                    } else {
                        int oldPos = audioBuffer.position();
                        // Overflow: drop the oldest audioBufferSize bytes
                        Log.e("", " *** AudioBuffer Overflow!!!");
                        audioBuffer.position(audioBufferSize);
                        audioBuffer.compact();
                        audioBuffer.position(oldPos - audioBufferSize);
                    }
                }

                audioBuffer.put(temp, 0, info.size);

                // While streaming is active, each decoded PCM chunk is also forwarded to the
                // offscreen renderer, which is created with the decoder's input format.
                if (StreamerService.isStreaming()) {
                    if (offscreenRenderer == null) {
                        Log.d("", "Starting audio decoding");
                        offscreenRenderer = new OffscreenRenderThread(context, OffscreenRenderThread.Mode.LIVESTREAM_AUDIO);
                        offscreenRenderer.setAudioFormat(audioFormat);
                        offscreenRenderer.start();
                    }
                    offscreenRenderer.queueAudioData(temp);
                } else {
                    if (offscreenRenderer != null) {
                        OffscreenRenderThread.stopThread(offscreenRenderer);
                        offscreenRenderer = null;
                    }
                }

                // The buffer is released without rendering because its PCM has already been
                // copied.
                audioDecoder.releaseOutputBuffer( index, false );
            }
            catch( Exception e )
            {
                Log.e( "", "Exception releaseOutputBuffer()", e );
                mAudioDisabled    = true;
                return;
            }
            try {
                index = audioDecoder.dequeueOutputBuffer(info, 0);
            }
            catch( Exception e )
            {
                Log.e( "", "Exception dequeueOutputBuffer()", e );
                mAudioDisabled    = true;
                return;
            }
        }
    }

    /**
     * Writes from the start of the buffer, at most two chunks and without blocking, then moves the
     * unwritten bytes to the front. For example, with 10000 pending and 4096-byte chunks, 8192
     * bytes are requested; if 3000 are accepted, 7000 remain. audioBuffer exists only after
     * audioTrack was created.
     */
    private void writeAudioTrack()
    {
        if( audioBuffer == null || audioBuffer.position() <= 0 )
        {
            return; // return if no data
        }

        int remaining   = audioBuffer.position();
        audioBuffer.position( 0 );  // write from start

        int written = audioTrack.write( audioBuffer, remaining > audioBufferSize * AUDIO_TRACK_BUFFERS ? audioBufferSize * AUDIO_TRACK_BUFFERS : remaining, AudioTrack.WRITE_NON_BLOCKING );
        if( written > 0 )
        {
            audioBuffer.position( written );
            audioBuffer.compact();
            remaining   -= written;
        }

        audioBuffer.position( remaining );

        // Playback starts only after the first write, so the track begins with data in its buffer.
        if( audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING )
        {
            audioTrack.play();
        }
    }

    /**
     * Returns true when the sample may be removed (fed, or deliberately skipped) and false when it
     * must stay, either because no input buffer is free or because a failure set stopped.
     */
    private boolean feedVideoDecoder( MediaSample sample )
    {
        if( stopped || videoDecoder == null || surface == null || !surface.isValid() )
        {
            Log.e( "", "feedVideoDecoder() Surface or video decoder not valid!?" );
            stopped = true;
            return false;
        }

        // The H.264 NAL unit type is the low five bits of the first byte. For example, 0x65 gives
        // 5 (IDR), 0x41 gives 1, 0x67 gives 7 (SPS) and 0x68 gives 8 (PPS).
        int codeCheck   = (int)(sample.data[0] & (short)0x1f); // Lower 5 bits

        if( codeCheck == 5 )
        { // I-frame
            windowSyncFrames++;
        }

        if( !videoRenderingActive )
        {
            if( codeCheck == 5 )
            {
                // An I-frame before the render delay has passed is still fed, but rendering stays
                // inactive, so the following P-frames keep being dropped.
                if( System.currentTimeMillis() > videoRenderingDelayUntil )
                {
                    videoRenderingActive = true;
                }
                if( !videoRenderStartSend && handler != null )
                {
                    Log.i( "", "Sending rendering started!" );
                    handler.sendMessage( handler.obtainMessage( LIVESTREAM_RENDERING_STARTED ) );
                }
                videoRenderStartSend = true;
            }
            else if( codeCheck == 1 )   // P-frame
            {
                return true;    // don't render stuff that isn't I or SPS or PPS yet
            }
        }
        // Once rendering is active, SPS and PPS samples are discarded; the decoder already
        // received the pair queued when it was created.
        if( !videoRenderingActive || ( codeCheck != 7 && codeCheck != 8 ) )  // SPS/PPS are skipped once rendering is active
        {
            // Feed videoDecoder
            ByteBuffer[] videoBuffers    = null;
            int index   = -1;

            try {
                videoBuffers = videoDecoder.getInputBuffers();
                index = videoDecoder.dequeueInputBuffer(0);
            }
            catch( Exception e )
            {
                Log.e( "", "Exception queueInputBuffer()", e );
                stopped    = true;
                return false;
            }

            if( index >= 0 )
            {
                ByteBuffer buffer   = videoBuffers[index];
                buffer.clear();

                // Annex B start code
                buffer.put( 0, (byte)0 );
                buffer.put( 1, (byte)0 );
                buffer.put( 2, (byte)0 );
                buffer.put( 3, (byte)1 );

                buffer.position( 4 );

                buffer.put( sample.data, 0, sample.data.length );

                buffer.position( 0 );

                try
                {
                    videoDecoder.queueInputBuffer( index, 0, sample.data.length + 4, System.nanoTime()/1000, 0 );
                }
                catch( Exception e )
                {
                    Log.e( "", "Exception queueInputBuffer()", e );
                    stopped    = true;
                    return false;
                }

                videoFed    = true;

                return true;
            }
            else
            {
                if( totalVideoFramesRendered > 0 )
                {
                    Log.i( "", "No video input buffers?" );
                }
                return false;
            }
        }
        else
        {
            return true;    // Remove old samples
        }

    }

    /**
     * When there is no audio decoder, this also starts or stops a mic-fed livestream renderer to
     * follow StreamerService. It renders every output buffer that is ready, then handles a
     * resolution change.
     */
    private void drainVideoDecoder()
    {
        if( !videoFed || stopped )
        {
            return; // nothing was fed yet
        }
        if( surface == null || !surface.isValid() )
        {
            Log.e( "", "drainVideoDecoder() Surface not valid!?" );
            stopped = true;
            return;
        }

        if( audioDecoder == null )
        {
            if( StreamerService.isStreaming() )
            {
                if( offscreenRenderer == null )
                {
                    Log.d( "", "Starting audio livestreaming using mic" );
                    offscreenRenderer   = new OffscreenRenderThread( context, OffscreenRenderThread.Mode.LIVESTREAM_AUDIO );
                    offscreenRenderer.setRealtimeAudio( true );
                    offscreenRenderer.start();
                }
            }
            else
            {
                if( offscreenRenderer != null )
                {
                    OffscreenRenderThread.stopThread( offscreenRenderer );
                    offscreenRenderer   = null;
                }
            }
        }

        MediaCodec.BufferInfo info  = new MediaCodec.BufferInfo();

        int index   = -1;

        try {
            index = videoDecoder.dequeueOutputBuffer(info, 0);
        }
        catch( Exception e )
        {
            Log.e( "", "Exception dequeueOutputBuffer()", e );
            stopped = true;
            return;
        }

        // Releasing with render=true displays each frame on the surface. The loop ends on the
        // first negative index.
        while( index >= 0 )
        {
            totalVideoFramesRendered++;
            windowVideoFramesRendered++;

            try
            {
                videoDecoder.releaseOutputBuffer( index, true );
            }
            catch( Exception e )
            {
                Log.e( "", "Exception releaseOutputBuffer()", e );
                stopped = true;
                return;
            }

            try
            {
                index   = videoDecoder.dequeueOutputBuffer( info, 0 );
            }
            catch( Exception e )
            {
                Log.e( "", "Exception dequeueOutputBuffer()", e );
                stopped = true;
                return;
            }

        }

        // Only a size that differs from the stored one updates the fields and notifies the
        // handler; any exception here is ignored.
        if( index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
        {
            try
            {
                final MediaFormat format   = videoDecoder.getOutputFormat();

                Log.i( "", "Video encoder format changed:"+format );

                if( format.containsKey( MediaFormat.KEY_WIDTH ) && format.containsKey( MediaFormat.KEY_HEIGHT ) )
                {
                    int width   = format.getInteger( MediaFormat.KEY_WIDTH );
                    int height  = format.getInteger( MediaFormat.KEY_HEIGHT );

                    if( width == videoWidth && height == videoHeight )
                    {
                        return;
                    }
                    videoWidth  = width;
                    videoHeight = height;

                    Log.i( "", "Setting new video resolution: "+videoWidth+""+videoHeight  );

                    if( handler != null )
                    {
                        Log.i( "", "Sending resolution changed!" );
                        handler.sendMessage( handler.obtainMessage( LIVESTREAM_RESOLUTION_CHANGED, videoWidth, videoHeight ) );
                    }
                }
            }
            catch( Exception e )
            {
            }
        }

    }

    private enum Type
    {
        Audio, Video, Unknown
    }

    /**
     * Collections.sort uses this natural order to keep the queue in stream order. SPS and PPS are
     * queued with timestamp 0 and sub indexes 0 and 1, so they sort ahead of frames with positive
     * timestamps.
     */
    private class MediaSample
            implements Comparable
    {
        Type CODEC;
        long timestamp;
        long subIndex;
        byte[] data;
        long arrivalOrder;

        @Override
        public int compareTo( Object another )
        {
            return compareOrder( (MediaSample)another );
        }

        public MediaSample( Type CODEC, long timestamp, long subIndex, byte[] data )
        {
            this.CODEC = CODEC;
            this.timestamp = timestamp;
            this.subIndex = subIndex;
            this.data = data;

            // Reads and increments the outer instance's counter, so later samples get larger
            // values.
            this.arrivalOrder   = sampleCounter++;
        }

        // Orders by timestamp, then sub index, then arrival
        public int compareOrder( MediaSample other )
        {
            // Int timestamps widened to long cannot overflow when subtracted, and the difference
            // is reduced to -1, 0 or 1.
            long result = timestamp - other.timestamp;
            if( result == 0 )
            {
                result  = subIndex - other.subIndex;

                if( result == 0 )
                {
                    result  = arrivalOrder - other.arrivalOrder;
                }
            }

            return result < 0 ? -1 : result > 0 ? 1 : 0;
        }
    }

    /**
     * Each pass handles at most the head sample and then sleeps 5 ms, so at most 200 samples per
     * second are fed. The decoders are drained on every pass, even when the queue is empty.
     */
    private class DecoderThread
            extends Thread
    {
        @Override
        public void run()
        {
            //  Parse the queue and feed the decoders:
            while( !stopped )
            {
                // render samples
                if( sampleQueue.size() > 0 )
                {
                    MediaSample sample  = null;

                    synchronized( sampleQueue )
                    {
                        sample  = sampleQueue.get( 0 );
                    }

                    if( sample == null )
                    {
                        continue;
                    }

                    boolean feedReturn  = true;

                    switch( sample.CODEC )
                    {
                        case Audio:
                        {
                            // Only feed if we have a decoder after all
                            if( !mAudioDisabled && audioDecoder != null )
                            {
                                feedReturn  = feedAudioDecoder( sample );
                            }
                            break;
                        }
                        case Video:
                        {
                            // The window is one wall-clock second. When the second changes, the
                            // counts of the finished window are logged and sent, then reset; the
                            // very first video sample only opens a window.
                            if( ( System.currentTimeMillis() / 1000 ) != windowStart )
                            {
                                if( windowStart != 0 )
                                {
                                    int audioUnderrun   = 0;
                                    // getUnderrunCount exists only from API 24.
                                    if( Build.VERSION.SDK_INT >= 24 && audioTrack != null )
                                    {
                                        audioUnderrun   = audioTrack.getUnderrunCount();
                                    }
                                    Log.i( "", "Video fps processed: "+windowVideoFramesProcessed+" rendered: "+windowVideoFramesRendered+" configs: "+windowConfigFrames + " sync frames:"+windowSyncFrames+" audio buffer underrun count:"+audioUnderrun );

                                    if( handler != null )
                                    {
                                        handler.sendMessage( handler.obtainMessage( LIVESTREAM_DECODED_FPS, windowVideoFramesProcessed, windowVideoFramesRendered ) );
                                    }
                                }
                                windowStart                 = System.currentTimeMillis() / 1000;
                                windowVideoFramesProcessed  = 0;
                                windowVideoFramesRendered   = 0;
                                windowConfigFrames          = 0;
                                windowSyncFrames            = 0;
                            }

                            // count config and picture frames here
                            if( sample.data.length < 64 )
                            {
                                // Config
                                totalConfigFrames++;
                                // Samples shorter than 64 bytes are counted as config and all
                                // others as pictures. This affects only the statistics, not the
                                // feeding.
                                windowConfigFrames++;
                            }
                            else
                            {
                                totalVideoFramesProcessed++;
                                windowVideoFramesProcessed++;
                            }

                            feedReturn = feedVideoDecoder( sample );
                            break;
                        }
                        default:
                            break;
                    }

                    if( feedReturn )
                    {
                        synchronized( sampleQueue )
                        {
                            // MediaSample does not override equals, so this removes exactly the
                            // head instance, even if the list was re-sorted in the meantime.
                            sampleQueue.remove( sample );
                        }
                    }
                }

                if( !mAudioDisabled && audioDecoder != null )
                {
                    drainAudioDecoder();
                    writeAudioTrack();
                }
                if( videoDecoder != null )
                {
                    drainVideoDecoder();
                }

                // Add a sleep of 5ms
                try
                {
                    Thread.sleep( 5 );
                }
                catch( Exception e )
                {
                }
            }

            // Something went wrong or a release() happened.. just send error in case the player didn't stop yet.
            if( !released && !authFailed && !timedOut && handler != null )
            {
                // After the loop ends, an error is reported whenever none of the three flags
                // explains the stop.
                Log.e( "","Sending live555 error!" );
                handler.sendMessage( handler.obtainMessage( LIVE555_ERROR ) );
            }
        }
    }

    /**
     * Synchronized on this, so frames are processed one at a time. It returns 1 once stopped or
     * when the video decoder cannot be created, and 0 otherwise, including for frames that are
     * dropped. Audio is dropped until the video decoder exists.
     */
    synchronized private int frameAvailableFromNative( String type, String subsession, byte[] frame, int timestamp, int timestamp_additional, byte[] sps, byte[] pps )
    {
        Type    CODEC   = Type.Unknown;

        if( type.equalsIgnoreCase( "video" ) )
        {
            CODEC   = Type.Video;
        }
        else if( type.equalsIgnoreCase( "audio" ) )
        {
            CODEC   = Type.Audio;
        }

        if( CODEC == Type.Unknown )
        {
            Log.e( "", "Unknown Type:"+type );
        }

        if (stopped) {
            return 1;
        } else {
            // We need the SPS/PPS
            if (CODEC == Type.Video) {
                // Video frames are dropped until the callback supplies both SPS and PPS.
                if (sps == null || pps == null) {
                    // wait for sps / pps
                    return 0;
                }
            }

            if (!mAudioDisabled && audioDecoder == null && CODEC == Type.Audio) {
                Log.i("", "First audio sample received");
                // For audio, the sps argument carries the AAC config.
                initAudioDecoder( sps );
                if( audioDecoder == null )
                {
                    Log.e( "", "Audio decoder or track initialization failed!? -> disabling audio!" );
                    // Disabling audio here also stops later audio frames from being queued.
                    mAudioDisabled  = true; // prevent re-running initialization every time
                }
            }

            if (videoDecoder == null && CODEC == Type.Audio) {
                Log.i("", "Ignoring leading audio frame");
                return 0; // ignore leading audio until video
            }

            // We need at least 1 video frame before we start rendering our media
            if (videoDecoder == null) {
                Log.i("", "First video frame received");
                initVideoDecoder(sps, pps);
                if (videoDecoder == null) {
                    Log.e("", "Video decoder initialization failed!? -> shutting down!");
                    return 1;
                }

                // Add the config to the queue
                if( sps != null && sps.length > 1 )
                {
                    synchronized( sampleQueue )
                    {
                        sampleQueue.add( new MediaSample( Type.Video, 0, 0, sps ) );
                        if( pps != null && pps.length > 1 )
                        {
                            sampleQueue.add( new MediaSample( Type.Video, 0, 1, pps ) );
                        }
                        Collections.sort( sampleQueue );
                    }
                }
            }

            if( CODEC == Type.Audio && mAudioDisabled )
            {
                return 0;   // don't queue audio samples
            }

            if( CODEC == Type.Audio || CODEC == Type.Video )
            {
                synchronized( sampleQueue )
                {
                    // timestamp_additional becomes the sub index that orders samples sharing a
                    // timestamp.
                    sampleQueue.add( new MediaSample( CODEC, (long)timestamp, timestamp_additional, frame ) );
                    Collections.sort( sampleQueue );
                }
            }
        }
        return 0;
    }

    /**
     * Blocks while the session runs. run() retries once when the result is 0 or more.
     */
    private native int nativeRunRTSP( String rtspURL, int timeout, int localip, String username, String password );
}
