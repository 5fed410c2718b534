/*
 * Represents one video clip in a sequence of clips joined by blend transitions, and decodes that
 * clip's video. The constructor reads the MP4 metadata with mp4parser to get frame times, size,
 * duration and whether audio is present. It then checks the requested in and out filters, fits the
 * blend durations into the clip, loads the clip's sensor data and reads the frame rate from a
 * temporary MediaExtractor. The static finalizeTransitions must then run once over the whole list:
 * it shifts frame times onto a shared timeline and merges sensor data. For playback the caller
 * calls getExtractor, then createVideoDecoder, then decodeFrames or decodeUntilOutput; these share
 * the outputReady, formatChanged, sourceEnded, failed and error flags.
 */
package com.syvolin.library360.offScreenRenderers;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.syvolin.library360.playerExport.AudioDataManager;
import com.syvolin.library360.playerFilters.GPUFilters;
import com.syvolin.library360.playerFilters.GPUFilters.FilterType;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static com.syvolin.library360.playerFilters.GPUFilters.FilterType.BLENDING_BLACK;
import static com.syvolin.library360.playerFilters.GPUFilters.FilterType.NONE;
import static com.syvolin.library360.playerFilters.GPUFilters.TransitionType.BLEND_IN_OUT;
import static com.syvolin.library360.playerFilters.GPUFilters.TransitionType.BLEND_OVER;

public class VideoTransition {
    private final static String TAG = VideoTransition.class.getSimpleName();
    private String uri;
    /**
     * Start time of each video sample in seconds, counted from zero within this clip;
     * finalizeTransitions adds the clip's timeline offset in place.
     */
    private float[] frameTimes;
    /**
     * Seconds from the start of the last frame to the end of the track, roughly how long the last
     * frame is shown; used to place the next clip on the timeline.
     */
    private float lastFrameOffset;
    /**
     * Clip length in milliseconds; -1 until parseMetadata succeeds, and the constructor rejects
     * any value of zero or less.
     */
    private long duration = -1;
    private int width = -1;
    private int height = -1;
    /**
     * Index into frameTimes; getExtractor resets it to 0, and only advanceFrame moves it forward.
     */
    private int currentFrame = 0;
    private GPUFilters.FilterType inFilter;
    private GPUFilters.FilterType outFilter;
    private int inDuration;
    private int outDuration;
    /**
     * Value between 0 and 1 written by getFilterAt for its current time; it is left at 1.0
     * whenever no filter applies.
     */
    private float blend = 1.0f;
    /**
     * Merged sensor data for the whole sequence; finalizeTransitions sets it only on the first
     * transition of the list.
     */
    private byte[] sensorBytes = null;
    private SensorDataManager sensorData;
    private int frameRate = 0;
    /**
     * Becomes true only after the metadata checks pass; it is set back to false if the file has no
     * video track.
     */
    private boolean valid = false;
    /**
     * Set by finalizeTransitions so the same clip cannot be finalized twice.
     */
    private boolean finalized = false;
    private AudioDataManager listener;
    private boolean noAudioSamples = true;
    /**
     * Position in the list, assigned by finalizeTransitions and used only in log messages.
     */
    private int transitionIndex;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;

    /**
     * Set by drainOutput when a frame has been rendered; decodeUntilOutput clears it and then
     * polls it.
     */
    private boolean outputReady;
    /**
     * Set by drainOutput when the decoder reports a new output format; decodeFrames loops until it
     * is seen.
     */
    private boolean formatChanged;
    /**
     * True once an end-of-stream input buffer has been queued; after that, decodeStep only drains
     * output.
     */
    private boolean sourceEnded;
    private boolean failed;
    private boolean error;

    public VideoTransition(String uri, GPUFilters.FilterType inFilterType, int inDuration, GPUFilters.FilterType outFilterType, int outDuration) {
        // An early return leaves valid false, and the caller is expected to check isValid before
        // using the clip.
        if (!new File(uri).exists()) {
            Log.e(TAG, "Couldn't find content:" + uri);
            return;
        }

        // Fills width, height, duration, frameTimes, lastFrameOffset and noAudioSamples; on a
        // parse failure these keep their defaults, and the checks below reject the clip.
        parseMetadata(uri);

        if (frameTimes == null) {
            Log.e(TAG, "Unable to get frame times from video:" + uri);
            return;
        }
        if (width <= 0 || height <= 0 || duration <= 0) {
            Log.e(TAG, "Couldn't read meta data from video!");
            return;
        }

        // valid is set before the filter checks, so a wrong filter type only falls back to NONE
        // and does not reject the clip.
        valid = true;
        this.uri = uri;
        this.inDuration = inDuration;
        this.outDuration = outDuration;
        currentFrame = 0;

        inFilter = NONE;
        if (inFilterType != null) {
            // Only a BLEND_IN_OUT filter can fade a clip in; any other type is logged and replaced
            // with NONE.
            if (inFilterType.getTransitionType() != BLEND_IN_OUT) {
                Log.e(TAG, "Blend in/out filter invalid!");
            } else {
                inFilter = inFilterType;
            }
        }
        outFilter = NONE;
        if (outFilterType != null) {
            // An out filter may also be BLEND_OVER, which overlaps the end of this clip with the
            // start of the next one.
            if (outFilterType.getTransitionType() != BLEND_IN_OUT && outFilterType.getTransitionType() != BLEND_OVER) {
                Log.e(TAG, "Blend out filter invalid!");
            } else {
                outFilter = outFilterType;
            }
        }

        // A duration without a filter would still shorten the timeline in getStartTime and
        // getEndTime, so it is zeroed here.
        if (inFilter == NONE) {
            this.inDuration = 0;
        }
        if (outFilter == NONE) {
            this.outDuration = 0;
        }
        //If the in and out durations are longer than the clip, adjust them
        if (duration > 0 && duration - 250 < this.inDuration + this.outDuration) {
            // The durations are not zeroed here; finalizeTransitions zeroes them because the
            // filters are NONE.
            if (duration < 1000) {
                //The clip is less than 1s long. It's too short for any blending.
                inFilter = NONE;
                outFilter = NONE;
            } else {
                // Example: a 3000 ms clip with 2000 ms in and 2000 ms out gives durationDiff =
                // 4000 - 2750 = 1250. Both durations then drop by 625 to 1375, so together they
                // fill exactly duration - 250.
                long durationDiff = (this.inDuration + this.outDuration) - (duration - 250);
                if (this.inDuration > 0 && this.outDuration > 0) {
                    //If there are in and out filters, reduce the duration evenly
                    this.inDuration -= (durationDiff / 2);
                    this.outDuration -= (durationDiff / 2);
                } else if (this.inDuration > 0) {
                    //There is only an in filter so adjust the in duration
                    this.inDuration -= durationDiff;
                } else if (this.outDuration > 0) {
                    //There is only an out filter so adjust the out duration
                    this.outDuration -= durationDiff;
                }
            }
        }

        // Sensor data is read from the video file itself. The time limit is set to the clip length
        // only for this read and is cleared afterwards.
        sensorData = new SensorDataManager(TAG);
        sensorData.setTimeLimitInSec(duration / 1000.0f);
        sensorData.readFromFile(this.uri, false, 0, null);
        sensorData.setTimeLimitInSec(0.0f);

        // Opens an extractor just to fill videoFormat and read the frame rate. It is released
        // right after, so no extractor is held between construction and playback.
        getExtractor("video");
        if (videoFormat == null) {
            Log.e(TAG, "No video format!?");
            valid = false;
        } else {
            // The frame rate stays 0 when the container gives none; getMaxFrameRate then falls
            // back to 30 for the sequence.
            if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                frameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                Log.i(TAG, "FrameRate:" + frameRate);
            }
        }
        releaseExtractor();
        Log.e(TAG, "Added " + toString());
    }

    public String getUri() {
        return uri;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public GPUFilters.FilterType getInFilter() {
        return inFilter;
    }

    public GPUFilters.FilterType getOutFilter() {
        return outFilter;
    }

    public long getDuration() {
        return duration;
    }

    public int getInDuration() {
        return inDuration;
    }

    public int getOutDuration() {
        return outDuration;
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    public MediaCodec getDecoder() {
        return decoder;
    }

    public void setDecoder(MediaCodec decoder) {
        this.decoder = decoder;
    }

    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    public boolean isValid() {
        return valid;
    }

    public AudioDataManager getListener() {
        return listener;
    }

    public void setListener(AudioDataManager listener) {
        this.listener = listener;
    }

    public boolean hasNoAudioSamples() {
        return noAudioSamples;
    }

    public void setNoAudioSamples(boolean noAudioSamples) {
        this.noAudioSamples = noAudioSamples;
    }

    public float getBlend() {
        return blend;
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasFailed() {
        return failed;
    }

    public byte[] getSensorBytes() {
        return sensorBytes;
    }

    /**
     * Converts the stored seconds into the microsecond units MediaExtractor uses; for example, 0.5
     * s becomes 500000. An index past the last frame returns -1.
     */
    public long getFrameTime(int frameIndex) {
        if (frameIndex < frameTimes.length) {
            return (long) (frameTimes[frameIndex] * 1000000); //Into microseconds
        } else {
            return -1;
        }
    }

    public long getCurrentFrameTime() {
        return getFrameTime(currentFrame);
    }

    /**
     * Once the index passes the last frame, getCurrentFrameTime returns -1.
     */
    public void advanceFrame() {
        currentFrame++;
    }

    /**
     * Stores the time when each frame is expected to be rendered
     */
    private float[] computeFrameTimes(Track track) {
        // Note: this is the simple version of computing frame times.
        // This does not take into account possible edit lists.
        long[] sampleDurations = track.getSampleDurations();
        // Each frame's time is the sum of all earlier sample durations divided by the timescale.
        // Example: timescale 30000 with 1001-tick samples gives 0, 0.03337 and 0.06673 s.
        long timescale = track.getTrackMetaData().getTimescale();

        // The value is in seconds
        float[] frameTimes = new float[sampleDurations.length];
        long durationSum = 0;
        for (int i = 0; i < sampleDurations.length; ++i) {
            frameTimes[i] = durationSum / (timescale * 1.0f);
            durationSum += sampleDurations[i];
        }
        return frameTimes;
    }

    /**
     * Goes through every track: a "vide" track gives the size, frame times and duration, and a
     * "soun" track with at least one sample clears noAudioSamples. If there are several video
     * tracks, the last one wins. Any exception is logged and leaves the defaults in place.
     */
    private void parseMetadata(String videoUri) {
        try {
            DataSource dataSource = new FileDataSourceViaHeapImpl(videoUri);
            try {
                List<Track> tracks = MovieCreator.build(dataSource).getTracks();
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    if (track.getHandler().equals("vide")) {
                        width = (int) track.getTrackMetaData().getWidth();
                        height = (int) track.getTrackMetaData().getHeight();

                        frameTimes = computeFrameTimes(track);
                        // The 1f factor forces float division before scaling to milliseconds; for
                        // example, 90090 ticks at timescale 30000 is 3.003 s, which is 3003 ms.
                        duration = (long) (1f * track.getDuration() / track.getTrackMetaData().getTimescale() * 1000);
                        // Example: 90 samples of 1001 ticks at 30000 put the last frame at 2.9696
                        // s, so with 3.003 s the offset is about 0.0334 s.
                        lastFrameOffset = duration / 1000.0f - frameTimes[frameTimes.length - 1];
                    }
                    if (track.getHandler().equals("soun")) {
                        //This is determined by the number of samples being > 0
                        long samples[] = track.getSampleDurations();
                        if (samples != null && samples.length > 0) {
                            noAudioSamples = false;
                        }
                    }
                }
            } finally {
                // Runs even when parsing throws, so the data source is always closed; a failure to
                // close is only logged.
                try {
                    dataSource.close();
                } catch (IOException exception) {
                    android.util.Log.d(TAG, "Exception while closing DataSource", exception);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while parsing metadata of video:" + videoUri, e);
        }
    }

    /**
     * Replaces any current extractor and resets sourceEnded and currentFrame, so decoding starts
     * again from the beginning. It selects the first track whose mime type starts with streamType
     * (for example "video" matches "video/avc") and stores that format. It returns null when the
     * data source fails or no track matches.
     */
    public MediaExtractor getExtractor(final String streamType) {
        Log.d(TAG, "createExtractor() for type:" + streamType + " and transition:" + transitionIndex);

        sourceEnded = false;
        currentFrame = 0;
        // The previous extractor is released first, so each transition holds at most one
        // extractor.
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception e) {

            }
        }
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(uri);
        } catch (IOException e) {
            Log.e(TAG, "getExtractor(): Error setting DataSource based on mVideoUri:" + uri, e);
            return null;
        }
        MediaFormat format = null;
        String mime;
        int numTracks = extractor.getTrackCount();
        Log.d(TAG, "Number of tracks: " + numTracks);
        for (int index = 0; index < numTracks; index++) {
            // Attempt to select the appropriate format
            format = extractor.getTrackFormat(index);
            // Get the mime type of this format
            mime = format.getString(MediaFormat.KEY_MIME);
            // Tracks without a mime type are skipped.
            if (mime != null) {
                // If the mime type is for the requested track type
                if (mime.startsWith(streamType)) {
                    // Select the mime type from the extractor
                    extractor.selectTrack(index);
                    //Assign this format
                    if (streamType.equalsIgnoreCase("audio")) {
                        audioFormat = format;
                    } else if (streamType.equalsIgnoreCase("video")) {
                        videoFormat = format;
                    }
                    // We are finished
                    return extractor;
                }
            }
        }
        // If we didn't get the format, clean up the extractor
        extractor.release();
        extractor = null;
        return null;
    }

    /**
     * Needs getExtractor("video") to have filled videoFormat; otherwise the exception path returns
     * null. The format's width, height, stride and slice height are overwritten with the surface
     * size before configuring.
     */
    public MediaCodec createVideoDecoder(Surface surface, int surfaceWidth, int surfaceHeight) {
        Log.d(TAG, "createVideoDecoder() for transition:" + transitionIndex);
        String decoderName = null;
        if (decoder != null) {
            Log.e(TAG, "A decoder for this transition has already been created!?");
            releaseDecoder();
        }
        try {
            videoFormat.setInteger(MediaFormat.KEY_WIDTH, surfaceWidth);
            videoFormat.setInteger(MediaFormat.KEY_HEIGHT, surfaceHeight);
            videoFormat.setInteger(MediaFormat.KEY_STRIDE, surfaceWidth);
            videoFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, surfaceHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Priority 1 asks for best-effort rather than real-time decoding; the key exists
                // only from API 23.
                videoFormat.setInteger(MediaFormat.KEY_PRIORITY, 1);
            }

            //Query the decoder name but don't keep the reference
            try {
                // A decoder is created by mime type only to learn its name, then released. If this
                // attempt throws, decoderName stays null and the type-based creation below is used
                // instead.
                decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            } catch (Exception e) {
            }

            if (decoder != null) {
                decoderName = decoder.getName();
                decoder.release();
            }
            Log.i(TAG, "createVideoDecoder() using format:" + videoFormat);
            if (decoderName != null) {
                Log.i(TAG, "Forcing video decoder: " + decoderName);
                decoder = MediaCodec.createByCodecName(decoderName);
            } else {
                decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                videoFormat.setInteger(MediaFormat.KEY_PRIORITY, 1);
            }
            Log.i(TAG, "Using decoder:" + decoder.getName());
            // Passing the surface makes each output buffer released with render=true appear on it.
            // There is no crypto, and flag 0 makes this a decoder.
            decoder.configure(videoFormat, surface, null, 0);
            decoder.start();
        } catch (Exception e) {
            // On any failure the partly built codec is released and null is returned, so callers
            // must check the result.
            Log.e(TAG, "createVideoDecoder() failed!", e);
            if (decoder != null) {
                try {
                    decoder.release();
                } catch (Exception re) {
                }
            }
            decoder = null;
        }
        return decoder;
    }

    public boolean decodeFrames() {
        // Returns true without decoding when the extractor or decoder has not been set up yet.
        if (extractor == null || decoder == null) return true;
        formatChanged = false;
        // decodeStep clears formatChanged at its start, so the loop ends only when a step's
        // drainOutput saw INFO_OUTPUT_FORMAT_CHANGED; an error or failure ends it with false.
        while (!formatChanged) {
            decodeStep(false, false);
            if (error || failed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Repeats decodeStep until drainOutput renders a frame or a step returns true. It returns true
     * only in that second case, which is a decoder end-of-stream or a loop seek that still found
     * no data. A rendered frame or an error returns false.
     */
    public boolean decodeUntilOutput(boolean loop) {
        boolean didDecodeFrame = false;
        outputReady = false;
        while (!outputReady) {
            boolean decoderChanged = decodeStep(false, loop);
            if (error || failed) {
                return false;
            }
            if (decoderChanged) {
                didDecodeFrame = true;
                break;
            }
        }
        return didDecodeFrame;
    }

    /**
     * Feeds at most one sample into the decoder, then always drains its output. It returns
     * drainOutput's end-of-stream result, true when a loop seek found no data, and false after
     * setting failed and error on any codec exception.
     */
    private boolean decodeStep(boolean waitForOutput, boolean loop) {
        boolean decoderChanged = false;
        formatChanged = false;

        if (!sourceEnded) {
            ByteBuffer buffers[];
            try {
                buffers = decoder.getInputBuffers();
            } catch (Exception e) {
                Log.e(TAG, "Exception in getInputbuffers", e);
                failed = true;
                error = true;
                return decoderChanged;
            }

            int decoderInputIndex;
            try {
                if (!waitForOutput) {
                    // The timeout is in microseconds, so 50 is a short poll; -1 blocks until an
                    // input buffer is free.
                    decoderInputIndex = decoder.dequeueInputBuffer(50);
                } else {
                    decoderInputIndex = decoder.dequeueInputBuffer(-1);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in dequeueInputBuffer", e);
                failed = true;
                error = true;
                return decoderChanged;
            }
            // A negative index means no input buffer is free right now; output is still drained,
            // because releasing output lets the codec hand back input buffers.
            if (decoderInputIndex >= 0) {
                boolean retry = false;
                ByteBuffer buffer = buffers[decoderInputIndex];
                int sampleSize;
                int flags = 0;
                // When readSampleData returns a negative size, the extractor has no more samples.
                // With loop set, it seeks back to 0 and reads once more; without it, an empty
                // buffer with the end-of-stream flag is queued.
                do {
                    buffer.clear();
                    sampleSize = extractor.readSampleData(buffer, 0); //Place it in buffer
                    if (sampleSize >= 0) {
                        buffer.position(0);
                        buffer.limit(sampleSize);
                    } else {
                        //We need to supply a zero sized buffer to get the EOS state
                        if (!retry) {
                            if (loop) {
                                Log.d(TAG, "Looping track");
                                // Seeking to the closest sync sample makes the decoder restart on
                                // a key frame.
                                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                retry = true;
                            } else {
                                sourceEnded = true;
                                Log.d(TAG, "Pass EOS on to the decoder!");
                                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                sampleSize = 0;
                                break;
                            }
                        } else {
                            //Still no data!?
                            return true;
                        }
                    }
                } while (sampleSize < 0);

                try {
                    // The presentation time comes from the extractor's current sample; at end of
                    // stream getSampleTime returns -1, since no sample is left.
                    decoder.queueInputBuffer(decoderInputIndex, 0, sampleSize, extractor.getSampleTime(), flags);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in decoder.queueInputBuffer", e);
                    failed = true;
                    error = true;
                    return decoderChanged;
                }
                // After the end-of-stream buffer the extractor is not advanced any further.
                if (!sourceEnded) {
                    extractor.advance();
                }
                return drainOutput(waitForOutput);
            } else {
                return drainOutput(waitForOutput);
            }
        } else {
            return drainOutput(waitForOutput);
        }
    }

    /**
     * @return true only when the decoder reported the end of the stream
     */
    private boolean drainOutput(boolean waitForOutput) {
        // Polls dequeueOutputBuffer with a 50 microsecond timeout until a frame is rendered, the
        // format changes, or, when not waiting, nothing is ready. The output buffer array is
        // fetched again after INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer buffers[];
        try {
            buffers = decoder.getOutputBuffers();
        } catch (Exception e) {
            failed = true;
            error = true;
            return false;
        }
        MediaCodec.BufferInfo decoderBufferInfo = new MediaCodec.BufferInfo();
        boolean done = false;
        do {
            int decoderOutputIndex;
            try {
                decoderOutputIndex = decoder.dequeueOutputBuffer(decoderBufferInfo, 50);
            } catch (Exception e) {
                failed = true;
                error = true;
                return false;
            }
            // The end-of-stream flag is checked before the index, so the final buffer returns true
            // without being rendered or passed to the listener.
            if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d(TAG, "Got EOS from the decoder");
                return true;
            } else {
                switch (decoderOutputIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        try {
                            buffers = decoder.getOutputBuffers();
                        } catch (Exception e) {
                            failed = true;
                            error = true;
                            return false;
                        }
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d(TAG, "Decode Format changed: " + newFormat);
                        // Ends this drain and sets the flag that decodeFrames waits for.
                        done = true;
                        formatChanged = true;
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        // With waitForOutput set, TRY_AGAIN_LATER keeps the loop polling until
                        // real output arrives.
                        if (!waitForOutput) {
                            done = true;
                        }
                        break;
                    default:
                        // outputReady is set before the sign check, so any unknown negative status
                        // code also ends decodeUntilOutput's loop, by way of the error flags.
                        outputReady = true;
                        if (decoderOutputIndex < 0) {
                            failed = true;
                            error = true;
                            return false;
                        }
                        //O.K. it's ready!
                        if (listener != null) {
                            // The listener sees only the valid bytes, from offset to offset +
                            // size, before the buffer goes back to the codec.
                            ByteBuffer b = buffers[decoderOutputIndex];
                            b.position(decoderBufferInfo.offset);
                            b.limit(decoderBufferInfo.offset + decoderBufferInfo.size);
                            listener.processBytes(b);
                        }
                        //Clear existing buffer
                        if (buffers[decoderOutputIndex] != null) {
                            buffers[decoderOutputIndex].clear();
                        }
                        try {
                            // Rendering returns the buffer to the codec and shows the frame on the
                            // configured surface, so the buffer must not be used after this call.
                            decoder.releaseOutputBuffer(decoderOutputIndex, true /* render to surface */);
                            done = true;
                        } catch (Exception e) {
                            failed = true;
                            error = true;
                            return false;
                        }
                }
            }
        } while (!done);
        return false;
    }

    /**
     * stop and release are guarded separately, so release still runs if stop throws. Clearing the
     * field lets createVideoDecoder build a new one.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception e) {

            }
            try {
                Log.d(TAG, "releaseDecoder() for transition: " + transitionIndex);
                decoder.release();
            } catch (Exception e) {

            }
            decoder = null;
        }
    }

    private void releaseExtractor() {
        if (extractor != null) {
            try {
                Log.d(TAG, "releaseExtractor() for transition: " + transitionIndex);
                extractor.release();
            } catch (Exception e) {

            }
            extractor = null;
        }
    }

    /**
     * Frees both codec objects and drops the listener; the metadata getters still work, and
     * getExtractor can open a new extractor.
     */
    public void release() {
        Log.d(TAG, "release() for transition: " + transitionIndex);
        releaseDecoder();
        releaseExtractor();
        listener = null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("transition for video:").append(uri);
        sb.append(" using filter in: ").append(inFilter).append(" duration:").append(inDuration);
        sb.append(" out:").append(outFilter).append(" duration:").append(outDuration);
        sb.append(" video width:").append(width).append(" height:").append(height);
        sb.append(" duration:").append(duration);
        sb.append(" frame count:").append(frameTimes.length);
        sb.append(" rate:").append(frameRate);
        sb.append(" hasNoAudioSamples:").append(noAudioSamples);
        // After finalizeTransitions each clip's sensorData is null, so finalized clips report "not
        // available".
        sb.append(" sensor data count:").append((sensorData != null ? sensorData.getSensors(null).size() : "not available"));
        return sb.toString();
    }

    public static boolean finalizeTransitions(ArrayList<VideoTransition> transitions) {
        // The whole list must be finalized in one call. Clips are checked in order; the next
        // clip's in filter is dropped after a BLEND_OVER; the last BLEND_OVER becomes a fade to
        // black; unused durations are zeroed; frame times are shifted onto one timeline; and
        // sensor data is merged. It returns false for an empty list, an invalid clip or a clip
        // finalized before.
        Log.d(TAG, "finalizeTransitions()");
        //Make sure we have at least one transition
        if (transitions == null || transitions.size() < 1) return false;

        //First check if every one of them is valid and not already finalized
        for (int index = 0; index < transitions.size(); index++) {
            VideoTransition transition = transitions.get(index);
            transition.transitionIndex = index; //Use this for debugging only
            if (!transition.isValid()) {
                return false;
            }
            if (transition.finalized) {
                Log.e(TAG, "Transition for video:" + transition.uri + " is already finalized!?");
                return false;
            }
            if (index + 1 < transitions.size()) {    //If we have a next one, check blend over
                // A clip that blends over the next one already provides the transition, so the
                // next clip's own fade-in is cleared.
                if (transitions.get(index).getOutFilter().getTransitionType() == BLEND_OVER) {
                    transitions.get(index + 1).inFilter = NONE;
                }
            }
            // Each clip is marked as soon as it is checked, so a later call that includes it
            // returns false.
            transition.finalized = true;
        }

        // The last clip has nothing to blend over, so BLEND_OVER becomes a fade to black with the
        // same out duration.
        if (transitions.get(transitions.size() - 1).getOutFilter().getTransitionType() == BLEND_OVER) {
            //Make the last one blend to black
            transitions.get(transitions.size() - 1).outFilter = BLENDING_BLACK;
        }

        //Make sure in/out durations are at zero unless filters are set
        for (int index = 0; index < transitions.size(); index++) {
            final VideoTransition transition = transitions.get(index);
            if (transition.getInFilter() == NONE) {
                transition.inDuration = 0;
            }
            if (transition.getOutFilter() == NONE) {
                transition.outDuration = 0;
            }
        }

        //Now update all the frame timings to reflect blend over filters
        for (int index = 0; index < transitions.size(); index++) {
            final VideoTransition transition = transitions.get(index);
            float baseTime = 0;
            if (index > 0) {
                final VideoTransition lastTransition = transitions.get(index - 1);
                baseTime = lastTransition.frameTimes[lastTransition.frameTimes.length - 1];
                baseTime += lastTransition.lastFrameOffset;
                if (lastTransition.getOutFilter().getTransitionType() == BLEND_OVER) {
                    baseTime -= (lastTransition.outDuration / 1000.0f);
                }
            }
            for (int f = 0; f < transition.frameTimes.length; f++) {
                transition.frameTimes[f] += baseTime;
            }
        }

        //Finally merge all the sensor data timings
        transitions.get(0).sensorBytes = mergeSensorData(transitions);

        for (VideoTransition t : transitions) {
            Log.d(TAG, t.transitionIndex + ". " + t.toString());
        }

        return true;
    }

    public static int getMaxFrameRate(ArrayList<VideoTransition> transitions) {
        int frameRate = 0;
        //First find the highest frame rate of all the transitions
        for (VideoTransition t : transitions) {
            // Keeps the highest known rate; clips with an unknown rate count as 0.
            frameRate = (t.frameRate > frameRate ? t.frameRate : frameRate);
        }
        if (frameRate == 0) {
            //Fall back to 30 when no frame rate is known
            Log.e(TAG, "No frame rate available using 30");
            frameRate = 30;
        } else {
            Log.e(TAG, "Highest frame rate:" + frameRate);
        }
        return frameRate;
    }

    public static Point getPreferredResolution(ArrayList<VideoTransition> transitions) {
        Point resolution = new Point(0, 0);
        //First find the highest resolution of all the transitions
        for (VideoTransition t : transitions) {
            //First check if the video is specifically higher than 30fps. If so that use it's
            //resolution exclusively
            if (t.frameRate > 30) {
                resolution.set(t.width, t.height);
                Log.e(TAG, "Video with more than 30fps detected, using it's resolution");
                break;
            }
            // A clip replaces the current choice if either side is larger. For example, 1920x1080
            // followed by 1080x1920 ends as 1080x1920, because 1920 > 1080 in height.
            if (t.width > resolution.x || t.height > resolution.y) {
                resolution.x = t.width;
                resolution.y = t.height;
            }
        }
        Log.e(TAG, "Preferred output resolution is: " + resolution.x + "x" + resolution.y);
        return resolution;
    }

    public static boolean hasBlendOver(ArrayList<VideoTransition> transitions) {
        boolean blendOver = false;
        for (int index = 0; index < transitions.size(); index++) {
            // The last clip is skipped because it has no next clip to blend over.
            if (index + 1 < transitions.size()) {    //If we have a next one, check blend over
                if (transitions.get(index).getOutFilter().getTransitionType() == BLEND_OVER) {
                    blendOver = true;
                    break;
                }
            }
        }
        return blendOver;
    }

    public static long getTotalDuration(ArrayList<VideoTransition> transitions) {
        int last = transitions.size() - 1;
        return getEndTime(transitions, last);
    }

    /**
     * Times are in milliseconds. The start of a clip equals the end time of the previous clip,
     * after any overlap. Example: A 3000 ms with a 1000 ms BLEND_OVER, then B 4000 ms, then C: B
     * starts at 3000, and C starts at 3000 + 4000 - 1000 = 6000.
     */
    public static long getStartTime(ArrayList<VideoTransition> transitions, int index) {
        long ret = 0;
        for (int i = 0; i < index; i++) {
            ret += transitions.get(i).getDuration();
            if (i > 0) {
                if (transitions.get(i - 1).getOutFilter().getTransitionType() == BLEND_OVER) {
                    ret -= transitions.get(i - 1).getOutDuration();
                }
            }
        }
        return ret;
    }

    public static long getEndTime(ArrayList<VideoTransition> transitions, int index) {
        // The overlap with the previous clip is taken off the end; in the example, B ends at 3000
        // + 4000 - 1000 = 6000.
        long ret = getStartTime(transitions, index) + transitions.get(index).getDuration();
        if (index > 0) {
            if (transitions.get(index - 1).getOutFilter().getTransitionType() == BLEND_OVER) {
                ret -= transitions.get(index - 1).getOutDuration();
            }
        }
        return ret;
    }

    /**
     * currentTime is in timeline milliseconds. The out filter covers the last outDuration ms
     * before endTime, with blend falling from 1 to 0; the in filter covers the first inDuration ms
     * after startTime, with blend rising from 0 to 1. The result is also stored in the clip's
     * blend field.
     */
    public static FilterType getFilterAt(ArrayList<VideoTransition> transitions, int index, long currentTime) {
        FilterType filterType = NONE;
        VideoTransition transition = transitions.get(index);
        long startTime = getStartTime(transitions, index);
        long endTime = getEndTime(transitions, index);

        if (transition.getOutFilter() != NONE) {
            if (currentTime > (endTime - transition.getOutDuration())) {
                // Example: endTime 3000, outDuration 1000 and currentTime 2500 give blend = 1 -
                // 500 / 1000 = 0.5.
                transition.blend = 1.0f - ((currentTime - (endTime - transition.getOutDuration())) * 1.0f / transition.getOutDuration());
                filterType = transition.getOutFilter();
            }
        }
        //If we have an out filter, we don't process in filters
        if (filterType == NONE) {
            if (transition.getInFilter() != NONE) {
                if (currentTime < (startTime + transition.getInDuration())) {
                    transition.blend = ((currentTime - startTime) * 1.0f / transition.getInDuration());
                    filterType = transition.getInFilter();
                }
            }
        }
        //Make sure we clamp the end value
        if (transition.blend > 1.0f) transition.blend = 1.0f;
        if (transition.blend < 0.0f) transition.blend = 0.0f;

        if (filterType == NONE) {
            // With no active filter, getBlend reads 1.0 instead of a value left over from an
            // earlier call.
            transition.blend = 1.0f;
        }
        return filterType;
    }

    /**
     * Synchronized on the class, so merges run one at a time. A single clip's data is written out
     * unchanged; otherwise each clip's samples are trimmed around overlaps and re-read into one
     * manager at the clip's timeline offset.
     */
    private synchronized static byte[] mergeSensorData(ArrayList<VideoTransition> transitions) {
        //Need to merge sensor data to use timeline start as zero value
        Log.e(TAG, "mergeSensorData()");
        byte[] sensorBytes = null;
        if (transitions.size() == 1) {
            sensorBytes = transitions.get(0).sensorData.writeSensorDataArray();
            transitions.get(0).sensorData.release(TAG);
            transitions.get(0).sensorData = null;
        } else {
            final SensorDataManager mergedData = new SensorDataManager(TAG);
            int origSensorCount = 0;

            for (int index = 0; index < transitions.size(); index++) {
                VideoTransition t = transitions.get(index);
                List<Sensor> sensors = t.sensorData.getSensors(null);
                origSensorCount += sensors.size();

                //If this one blends over the next one, remove the data after the cut time
                if (t.getOutFilter().getTransitionType() == BLEND_OVER && index < transitions.size() - 1) {
                    //Cut at duration - outDuration / 2, in seconds
                    float flCutTime = ((t.duration * 1.0f) - t.outDuration / 2.0f) / 1000.0f;
                    for (int i = 0; i < sensors.size(); i++) {
                        if (sensors.get(i).getTimeInS() > flCutTime) {
                            // Decrementing i after a removal re-checks the element that moved into
                            // this position.
                            sensors.remove(i);
                            i--;
                        }
                    }
                }
                float sensorTimeOffset = 0;
                // The next clip drops samples before half the previous overlap and shifts the
                // rest back by the overlap, so both clips meet mid-overlap on the timeline.
                if (index > 0 && transitions.get(index - 1).getOutFilter().getTransitionType() == BLEND_OVER) {
                    //Remove everything before the previous video's cut time
                    VideoTransition lastTransition = transitions.get(index - 1);
                    //Cut at half the previous outDuration, in this clip's own time, in seconds
                    float flCutTime = (lastTransition.outDuration / 2.0f) / 1000.0f;
                    for (int i = 0; i < sensors.size(); i++) {
                        if (sensors.get(i).getTimeInS() < flCutTime) {
                            sensors.remove(i);
                            i--;
                        }
                    }
                    // Example: after a 1000 ms overlap the next clip drops samples before 0.5 s
                    // and is shifted by -1.0 s, so with a start of 3.0 s its 0.5 s sample lands at
                    // 2.5 s, where the previous clip's data stops.
                    sensorTimeOffset = -lastTransition.outDuration / 1000.0f;
                }

                long start = getStartTime(transitions, index);
                //Read the sensor data adding the offset of this transition
                byte[] bytes = t.sensorData.writeSensorDataArray();
                // Samples are placed at the clip's start time from getStartTime plus the overlap
                // offset, in seconds.
                mergedData.readSensorDataArray(bytes, true, sensorTimeOffset + start / 1000.0f, null);
                // Each clip's manager is released once its bytes are merged, and the null field
                // tells toString the data is no longer available.
                t.sensorData.release(TAG);
                t.sensorData = null;
            }
            Log.d(TAG, "Final sensor data list size:" + mergedData.getSensors(null).size() + " original size:" + origSensorCount);
            sensorBytes = mergedData.writeSensorDataArray();
            mergedData.release(TAG);
        }
        return sensorBytes;
    }
}
