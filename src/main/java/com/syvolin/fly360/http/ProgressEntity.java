/*
 * Wraps an HTTP entity so that writing it reports a running count of bytes sent to a listener.
 * writeTo wraps the output stream in a counting stream unless it already is one. Each write on
 * that stream adds to its total and passes the new total to the listener.
 */
package com.syvolin.fly360.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressEntity extends ch.boye.httpclientandroidlib.entity.HttpEntityWrapper {

    private final ProgressListener listener;

    public ProgressEntity(final ch.boye.httpclientandroidlib.HttpEntity entity, final ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // The check avoids wrapping twice, which would count each byte twice when the stream is
        // already a counting stream.
        if (!(outputStream instanceof ProgressOutputStream)) {
            outputStream = new ProgressOutputStream(outputStream, this.listener);
        }
        // Write the wrapped entity through the counting stream
        wrappedEntity.writeTo(outputStream);
    }

    public interface ProgressListener {
        /**
         * Receives the total so far, not the size of the last write: writes of 4096 and then 1000
         * bytes report 4096 and then 5096.
         */
        void onProgress(long numBytesXfered);
    }

    static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Starts at zero for each stream instance, so each new wrapping counts from zero.
         */
        private long bytesWritten;

        ProgressOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // FilterOutputStream by default writes arrays one byte at a time; passing the whole
            // chunk on gives one underlying write and one report per chunk.
            out.write(buffer, offset, length);
            bytesWritten += length;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            if (listener != null) {
                listener.onProgress(bytesWritten);
            }
        }
    }

}
