/*
 * Wraps another request body so the bytes it writes pass through a counting sink. Each chunk
 * reports the running total and the length to the upload job. The write is aborted with
 * InterruptedIOException once the job is no longer active.
 */
package com.syvolin.fly360.services.upload;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A request body that keeps track of how many bytes have been written.
 */
class ProgressRequestBody extends RequestBody {

    private RequestBody delegate;

    private VideoUploader.UploadJob listener;

    ProgressRequestBody(RequestBody requestBody, VideoUploader.UploadJob listener) {
        this.delegate = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        // -1 when the delegate throws or does not know its length, and this same value is handed
        // to onProgress as the total.
        long contentLength = -1;
        try {
            contentLength = delegate.contentLength();
        } catch(IOException e){
            // NOOP
        }
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink countingSink;
        // The delegate writes into a buffer over CountingSink, so counts arrive per flushed chunk
        // rather than per byte.
        countingSink = Okio.buffer(new CountingSink(sink));
        delegate.writeTo(countingSink);
        // Pushes bytes still held in the buffer through CountingSink to the real sink. Without it,
        // the tail would be neither sent nor counted.
        countingSink.flush();
    }

    private final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Counted only after super.write returns, so a failing write is not reported. For a
            // 20000-byte body sent as 8192, 8192 and 3616, the reports are 8192, 16384 and 20000.
            bytesWritten += byteCount;
            listener.onProgress(bytesWritten, contentLength());
            // Abort the write once the job has been cancelled
            if (!listener.isActive()) {
                throw new InterruptedIOException();
            }
        }
    }
}
