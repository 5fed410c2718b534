/*
 * Streams the callback's URL through the shared OkHttp client into the callback's output file,
 * reporting a percentage after each chunk of up to 2048 bytes and reporting 1 once the whole body
 * is written and flushed. The callback's active flag is polled before the request, after the
 * response, after each chunk and after the flush; a cleared flag deletes the output file without
 * reporting anything. Failures report -1 when no output file remains.
 */
package com.syvolin.fly360.services.download;

import android.os.Process;
import android.util.Log;

import com.syvolin.fly360.SharedHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A task encapsulating the functionality for downloading and notifying the progress of that process.
 */
class DownloadWorker implements Runnable {

    private static final String TAG = DownloadWorker.class.getSimpleName();

    private final Callback2 callback;

    DownloadWorker(Callback2 callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        // Lowers the priority of the executor thread running this, and the setting stays on that
        // thread for later tasks.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        File outputFile = callback.getOutputFile();

        try {
            // InterruptedException is only a local signal to stop here; the outer finally block
            // then decides between deleting the file and reporting -1.
            if (!callback.isActive()) throw new InterruptedException();

            BufferedSource input = null;
            BufferedSink output = null;
            try {
                Request request = new Request.Builder()
                        .url(callback.getUrl())
                        .build();
                Response response = SharedHttpClient.getInstance().getClient().newCall(request).execute();

                // The response is closed here because the inner finally only closes input and
                // output, which are still null.
                if (!callback.isActive()) {
                    response.close();
                    throw new InterruptedException();
                }

                ResponseBody responseBody = response.body();
                // The source is taken before the success check so the finally block also closes it
                // on a non-2xx response.
                input = responseBody.source();
                if (!response.isSuccessful()) throw new InterruptedException();
                long fileSize = responseBody.contentLength();

                // A length of -1 means the server sent no size, which the percentage below needs.
                if (fileSize == -1) throw new InterruptedException();

                output = Okio.buffer(Okio.sink(outputFile));
                Buffer sinkBuffer = output.buffer();
                long totalBytesRead = 0;
                int progress;
                for (long bytesRead; (bytesRead = input.read(sinkBuffer, 2048)) != -1; ) {
                    output.emit();
                    totalBytesRead += bytesRead;
                    // For example, with a 4096-byte body read in two 2048-byte chunks, progress is
                    // 50 and then 100; the multiplication is done in long arithmetic.
                    progress = (int) (totalBytesRead * 100 / fileSize);
                    // Notify progress
                    callback.onProgress(progress);

                    if (!callback.isActive()) throw new InterruptedException();
                }
                output.flush();

                if (!callback.isActive()) throw new InterruptedException();
            } catch (IOException ex) {
                // An I/O error deletes the partial file and returns before the success report; the
                // outer finally then reports -1 if the task is still active and the file is gone.
                Log.e(TAG, "Could't delete the outputFile");
                if (outputFile.exists() && !outputFile.delete()) {
                    Log.e(TAG, "Could't delete the outputFile");
                }
                return;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            callback.onDownloadResult(1);
        } catch (InterruptedException interruptedException) {
            // Cancellation and failure are reported in the finally block
        } finally {
            if (!callback.isActive()) {
                Log.d(TAG, "Download task was canceled");
                if (outputFile.exists() && !outputFile.delete()) {
                    Log.e(TAG, "Could't delete the outputFile");
                }
            } else if (!outputFile.exists()) {
                Log.d(TAG, "Download task failed");
                callback.onDownloadResult(-1);
            }
        }
    }

    /**
     * Gives the worker its request data and receives its progress and result.
     */
    interface Callback2 {
        void onDownloadResult(int result);

        void onProgress(int progress);

        URL getUrl();

        File getOutputFile();

        boolean isActive();
    }
}
