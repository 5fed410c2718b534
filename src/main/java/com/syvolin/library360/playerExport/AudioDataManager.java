package com.syvolin.library360.playerExport;

import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioDataManager {
    private static final String TAG = "AudioDataManager";
    private int mOutputSampleRate = 0;
    private int mOutputChannels = 0;
    private int mInputSampleRate = 0;
    private int mInputChannels = 0;
    private ShortBuffer channelBuffers[] = null;
    private long totalInputSamples = 0;
    private long lastOutputPosition = 0;

    public AudioDataManager(MediaFormat inputFormat, int outputSampleRate, int outputChannels)
    {
        mOutputSampleRate = outputSampleRate;
        mOutputChannels = outputChannels;
        
        if (inputFormat.containsKey("channel-count"))
            mInputChannels = inputFormat.getInteger("channel-count");
        else {
            // Defaults used when the format does not carry the value, so the split and rate math
            // below still has a non-zero divisor.
            mInputChannels = 1;
            Log.e(TAG, "No number of channels information available!? Using 1 channel!");
        }
        if (inputFormat.containsKey("sample-rate"))
            mInputSampleRate = inputFormat.getInteger("sample-rate");
        else {
            mInputSampleRate = 48000;
            Log.e(TAG, "No sample rate information available!? Using:48000");
        }
        
        // One buffer per input channel, all null until processSamples fills them.
        channelBuffers = new ShortBuffer[mInputChannels];
        Log.i(TAG, "mInputSampleRate:" + mInputSampleRate);
        Log.i(TAG, "mOutputSampleRate:"+mOutputSampleRate);

        Log.i(TAG, "mInputChannels:" + mInputChannels);
        Log.i(TAG, "mOutputChannels:"+mOutputChannels);
    }

    private int getInputChannels() {
        return this.mInputChannels;
    }

    /**
     * Returns a ShortBuffer of audio data for a given channel, rewound to position 0
     */
    public ShortBuffer getChannelBuffer(int channelNum) {
        // Buffers stay null until the first processSamples call, so the result may be null.
        // Position is reset on every call, but reads elsewhere in this class use absolute
        // get(index).
        if (channelNum < channelBuffers.length) {
            if (channelBuffers[channelNum] != null) {
                channelBuffers[channelNum].position(0);
            }
            return channelBuffers[channelNum];
        } else if (mInputChannels == 1 && channelNum > 0) {
            //If only single channel input, then use first channel for all
            channelBuffers[0].position(0);
            return channelBuffers[0];
        } else {
            return null;
        }
    }
    
    /**
     * Appends samples after the buffer's current limit and returns the buffer to keep, which may
     * be a new one. On return position is 0 and limit equals the total number of buffered samples.
     */
    private ShortBuffer appendSamples(short[] samples, ShortBuffer inBuffer) {
        ShortBuffer resultBuffer;
        
        if (inBuffer == null) {                     //Null - allocate channel buffer capacity to fit in samples
            resultBuffer = ShortBuffer.allocate(samples.length);  
        } else if (inBuffer.limit()+samples.length > (inBuffer.capacity()-inBuffer.limit())) { //Not enough space
            int oldLimit = inBuffer.limit();
            // The new buffer is sized exactly to the old data plus the new samples. put(inBuffer)
            // copies inBuffer's remaining range, from position to limit.
            resultBuffer = ShortBuffer.allocate(inBuffer.limit() + samples.length);  
            
            resultBuffer.limit(oldLimit + samples.length);  
            resultBuffer.put(inBuffer);
            
            inBuffer.clear();                   //Old - get rid of old one
        } else {                                //Enough space - set params to fit in samples
            int oldLimit = inBuffer.limit();
            inBuffer.limit(oldLimit + samples.length);
            // Writing starts at the old limit, so existing samples are kept and the new ones
            // follow them in the spare capacity.
            inBuffer.position(oldLimit);
            resultBuffer = inBuffer;
        }
        
        resultBuffer.put(samples);              //Add new decoded data
        resultBuffer.position(0);               //Reset position so to indicate new data
        return resultBuffer;
    }

    /**
     * Process the supplied ByteBuffer of audio samples, converts to short and calls processSamples
     */
    public void processBytes(ByteBuffer samples) {
        // The ShortBuffer view takes its byte order from this call, so the order must be set
        // before asShortBuffer(). The order change also stays on the caller's buffer.
        samples.order(ByteOrder.LITTLE_ENDIAN);
        processSamples(samples.asShortBuffer());
    }

    /**
     * Process the supplied Short audio samples.
     * Sorts incoming stream into one buffer per input channel
     * Resamples if needed
     */
    public void processSamples(ShortBuffer samples) {
        //Split interleaved samples into individual channels
        short[][] split = new short[mInputChannels][samples.limit() / mInputChannels];
        for (int s = 0; s < split[0].length; s++) {
            for (int offset = 0; offset < mInputChannels; offset++) {
                split[offset][s] = samples.get(s * mInputChannels + offset);
            }
        }

        totalInputSamples += split[0].length;
        // The running output position is rounded from the total input count, so rounding error
        // never builds up across calls. At 44100 to 48000 Hz, the first 1024 frames give
        // round(1114.56) = 1115 output samples; after 2048 frames the position is round(2229.12) =
        // 2229, so the second call yields 1114.
        long newPosition = Math.round((double) totalInputSamples / (double) mInputSampleRate * (double) mOutputSampleRate);
        int outputSamples = (int) (newPosition - lastOutputPosition);
        lastOutputPosition = newPosition;

        for (int channel = 0; channel < mInputChannels; channel++) {
            if (mInputSampleRate != mOutputSampleRate) {
                //Resample
                split[channel] = resample(outputSamples, split[channel]);
            }
            channelBuffers[channel] = appendSamples(split[channel], channelBuffers[channel]);
        }
    }

    // Remove fed samples in one go.
    public void removeSamples(int samplePerChannel) {
        for (int channel = 0; channel < mInputChannels; channel++) {
            ShortBuffer buffer = channelBuffers[channel];
            if (samplePerChannel >= buffer.limit()) { //Remove all
                buffer.position(0);
                buffer.limit(0);
            } else {
                int bufferSamples = buffer.limit() - samplePerChannel; // Get new bufferSamples
                buffer.position(samplePerChannel);
                // compact() moves the unread samples to index 0 but leaves position at the
                // remaining count and limit at capacity. Both are reset below so that limit again
                // equals the number of buffered samples. Example: limit 1500 minus 1024 leaves 476
                // samples at indices 0 to 475.
                buffer.compact();
                buffer.position(0);         //Reset position
                buffer.limit(bufferSamples);    //Reset limit
            }
        }
    }

    /**
     * Drains the channel buffers, mixing with specified AudioDataManager and returns an interleaved ByteBuffer
     * @param inVolume
     * @param bufferB for mixing
     * @param mixVolume
     * @return a ByteBuffer containing interleaved audio
     */
    public ByteBuffer mixWith(float inVolume, AudioDataManager bufferB, float mixVolume) {
        ByteBuffer result = null;
        if (bufferB.getChannelBuffer(0) != null) {
            if (getChannelBuffer(0) != null) {
                // Output is produced only when both sources hold at least 1024 samples, checked on
                // channel 0. Otherwise the method returns null and neither source's buffers are
                // touched.
                if (bufferB.getChannelBuffer(0).limit() >= 1024 && getChannelBuffer(0).limit() >= 1024) {
                    // 1024 frames of 16-bit samples, interleaved. Stereo gives 2 * 1024 * 2 = 4096
                    // bytes.
                    result = ByteBuffer.allocate(mOutputChannels * 1024 * 2);
                    result.order(ByteOrder.LITTLE_ENDIAN);
                    ShortBuffer resultShorts = result.asShortBuffer();
                    resultShorts.position(0);
                    resultShorts.limit(resultShorts.capacity());

                    if (bufferB.getInputChannels() == getInputChannels()) {                 //Same channels both
                        //Interleave samples for each channel
                        for (int channel = 0; channel < mOutputChannels; channel++) {
                            for (int sample = 0; sample < 1024; sample++) { //Go through max 1024 samples
                                short bSample = (short) (bufferB.getChannelBuffer(channel).get(sample) * mixVolume);
                                short aSample = (short) (getChannelBuffer(channel).get(sample) * inVolume);
                                // Interleaved index is frame * channels + channel. In stereo,
                                // frame 3 of channel 1 lands at index 7.
                                resultShorts.put((sample * mOutputChannels) + channel, mixSamples(bSample, aSample)); //Interleaved format
                            }
                        }
                    } else if (getInputChannels() == 1) {                                   //One (mono) & more
                        for (int channel = 0; channel < mOutputChannels; channel++) {           //Outchannels
                            for (int sample = 0; sample < 1024; sample++) { //Go through max 1024 samples
                                if (channel < 2) {                                     //Only 1st/2nd channel are mixed
                                    short bSample = (short) (bufferB.getChannelBuffer(channel).get(sample) * mixVolume); //Mix in
                                    short aSample = (short) (getChannelBuffer(0).get(sample) * inVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, mixSamples(bSample, aSample)); //Interleaved format
                                } else {                                                    //Others copy directly
                                    short bSample = (short) (bufferB.getChannelBuffer(channel).get(sample) * mixVolume); //Mix in
                                    resultShorts.put((sample * mOutputChannels) + channel, bSample); //Interleaved format
                                }
                            }
                        }
                    } else if (bufferB.getInputChannels() == 1) {                           //More & one (mono)
                        for (int channel = 0; channel < mOutputChannels; channel++) {           //Outchannels
                            for (int sample = 0; sample < 1024; sample++) { //Go through max 1024 samples
                                if (channel < 2) {                                      //Only 1st/2nd channel are mixed
                                    short bSample = (short) (bufferB.getChannelBuffer(0).get(sample) * mixVolume); //Mix in
                                    short aSample = (short) (getChannelBuffer(channel).get(sample) * inVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, mixSamples(bSample, aSample)); //Interleaved format
                                } else {
                                    short aSample = (short) (getChannelBuffer(channel).get(sample) * inVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, aSample); //Interleaved format
                                }                     
                            }
                        }
                    } else if (getInputChannels() < bufferB.getInputChannels()){           //Other (bufferB has more channels)
                        for (int channel = 0; channel < mOutputChannels; channel++) {           //Outchannels
                            for (int sample = 0; sample < 1024; sample++) {                 //Go through max 1024 samples
                                if (channel < getInputChannels()){                        //Channels present in both are mixed
                                    short bSample = (short) (bufferB.getChannelBuffer(channel).get(sample) * mixVolume);
                                    short aSample = (short) (getChannelBuffer(channel).get(sample) * inVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, mixSamples(bSample, aSample)); //Interleaved format
                                } else {
                                    short bSample = (short) (bufferB.getChannelBuffer(channel).get(sample) * mixVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, bSample); //Interleaved format
                                }                    

                            }
                        }
                    } else {                                                                //Other (aBuffer has more channels)
                        for (int channel = 0; channel < mOutputChannels; channel++) {           //Outchannels
                            for (int sample = 0; sample < 1024; sample++) {                 //Go through max 1024 samples
                                if (channel < bufferB.getInputChannels()){
                                    short bSample = (short) (bufferB.getChannelBuffer(channel).get(sample) * mixVolume);
                                    short aSample = (short) (getChannelBuffer(channel).get(sample) * inVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, mixSamples(bSample, aSample)); //Interleaved format
                                } else {
                                    short aSample = (short) (getChannelBuffer(channel).get(sample) * inVolume);
                                    resultShorts.put((sample * mOutputChannels) + channel, aSample); //Interleaved format
                                }
                            }
                        }
                    }
                    // Both sources drop the same 1024 samples, so they stay aligned for the next
                    // mix.
                    bufferB.removeSamples(1024);
                    removeSamples(1024);
                    result.position(0);                 //Reset position
                    result.limit(mOutputChannels * 1024 * 2);
                }
            }
        }
        return result;
    }

    /**
     * Return an interleaved ByteBuffer containing mOutputChannels, max 1024 samples
     * Adjusts volume
     * Removes drained samples from buffers
     */
    public ByteBuffer drainOutput(float volume) {
        ByteBuffer result = null;
        if (getChannelBuffer(0) != null) {
            // Returns null until a full 1024-sample block is buffered, so a shorter tail stays in
            // the buffers.
            if (getChannelBuffer(0).limit() >= 1024) {   //Enough samples present
                result = ByteBuffer.allocateDirect(mOutputChannels * 1024 * 2);                     //Allocate enough - 1024 max
                result.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer resultShorts = result.asShortBuffer();                                  //Get short view
                resultShorts.position(0);                                                           //Reset positions of this short array
                resultShorts.limit(resultShorts.capacity());

                if (this.mOutputChannels == getInputChannels()) {                                       //Same channels both - just interleave streams
                    //Interleave samples for each channel
                    for (int channel = 0; channel < mOutputChannels; channel++) {
                        for (int sample = 0; sample < 1024; sample++) {                             //Go through max 1024 samples
                            short aSample = (short) (getChannelBuffer(channel).get(sample) * volume);
                            resultShorts.put((sample * mOutputChannels) + channel, aSample);        //Interleaved format
                        }
                    }
                } else if (getInputChannels() == 1) {                                                   //One (mono) & more
                    for (int channel = 0; channel < mOutputChannels; channel++) {
                        for (int sample = 0; sample < 1024; sample++) {                             //Go through max 1024 samples
                            // Mono input is copied to every output channel.
                            short aSample = (short) (getChannelBuffer(0).get(sample) * volume);     //Only 1 (single) channel set - get it
                            resultShorts.put((sample * mOutputChannels) + channel, aSample);        //Interleaved format
                        }
                    }
                } else {                                                                                //Differing channel counts
                    for (int channel = 0; channel < mOutputChannels; channel++) {
                        for (int sample = 0; sample < 1024; sample++) {     //Go through max 1024 samples
                            // Input channels beyond the output count are dropped, and output
                            // channels beyond the input count are filled with silence.
                            if (channel < getInputChannels()){
                                short aSample = (short) (getChannelBuffer(channel).get(sample) * volume);
                                resultShorts.put((sample * mOutputChannels) + channel, aSample);//Interleaved format
                            }
                            else { //Output channel without input - pad with 0
                                short aSample = (short) 0;
                                resultShorts.put((sample * mOutputChannels) + channel, aSample);//Interleaved format
                            }
                        }
                    }
                }
                removeSamples(1024); //Remove processed samples
                result.position(0); //Reset position
                result.limit(result.capacity());
            }
        }
        return result;
    }

    /**
     * Resamples the supplied samples to the required number of outputSamples
     */
    private short[] resample(int outputSamples, short[] samples) {
        if (outputSamples != samples.length) {
            float ratio = (float) outputSamples / (float) samples.length;
            short[] output = new short[outputSamples];
            for (int i = 0; i < outputSamples; i++) {
                // Linear interpolation between input neighbours b and b+1. For 4 inputs to 8
                // outputs the ratio is 2, so i = 3 gives idx 1.5 and the result is s[1] + 0.5 *
                // (s[2] - s[1]).
                float idx = ((float) i) / ratio;
                int a = ((int) idx) + 1;
                // Clamping to the last input makes the tail of the output repeat the final input
                // sample instead of reading past the array.
                if (a >= samples.length) {
                    a = samples.length - 1;
                }
                int b = ((int) idx);
                if (b >= samples.length) {
                    b = samples.length - 1;
                }
                float fraction = idx - b;
                float result = ((float) samples[a]);
                result = result - (float) samples[b];
                result = result * fraction;
                result = result + (float) samples[b];
                output[i] = (short) result;
            }
            return output;
        } else {
            return samples;
        }
    }

    /**
     * Mixes two float values together, soft-clipping the sum
     */
    public static short mixSamples(float a, float b) {
        float fixedA = a/32768.0f;
        float fixedB = b/32768.0f;
        float output;
        output = fixedA + fixedB;
        if (output<=-1.25f) {
            output = -0.984375f;
        } else if (output>=1.25f) {
            output = 0.984375f;
        } else {
            // Soft clip 1.1x - 0.2x^3 rises steadily over (-1.25, 1.25) and reaches 0.984375 at x
            // = 1.25. The clamps above therefore join the curve without a jump, and the peak
            // output of 0.984375 * 32768 = 32256 fits in a short.
            output = 1.1f * output - (0.2f * output * output * output);
        }
        return (short) (output * 32768.0f);
    }
}
