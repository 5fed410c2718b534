/*
 * Copies the callback's downloaded file in 4096-byte chunks into a public photo or video directory
 * chosen by its extension, then stores the media id and the copy's modification time as properties
 * for the destination path through PropertyUtils and reports 1. Any exception other than
 * InterruptedException reports -1. Cancellation through the callback's active flag, or thread
 * interruption during the copy, deletes the partial copy instead.
 */
package com.syvolin.fly360.services.download;

import android.util.Log;

import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A task for handling the destined files move action of a download request.
 */
class ExportWorker implements Runnable {

    private static final String TAG = ExportWorker.class.getSimpleName();

    private ExportCallback callback;

    ExportWorker(ExportCallback exportCallback) {
        super();
        callback = exportCallback;
    }

    @Override
    public void run() {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        File destFile = null;
        File outputFile = null;
        boolean failed = false;
        try {
            outputFile = callback.getOutputFile();
            // A missing or non-regular file throws FileNotFoundException, which the generic
            // handler catches and reports as -1.
            if (outputFile.exists() && outputFile.isFile()) {
                File storageDir = null;
                File directory = LibraryCommonUtils.getVideoStorageDir();
                String extension = LibraryCommonUtils.getFileExtension(outputFile.getName());
                // String.equals is case-sensitive, so only a lowercase "jpg" extension goes to the
                // photo directory; anything else, including "JPG", goes to the video directory.
                if(extension.equals("jpg")){
                    directory = LibraryCommonUtils.getPhotoStorageDir();
                }
                if (directory != null) {
                    storageDir = directory;
                } else {
                    throw new IllegalStateException("Failed to get external storage public directory");
                }
                // The destination keeps the downloaded file's name, and FileOutputStream replaces
                // any file of that name already there.
                destFile = new File(storageDir, outputFile.getName());

                inStream = new FileInputStream(outputFile);
                outStream = new FileOutputStream(destFile);
                byte[] buffer = new byte[4096];
                int length;
                //copy the file content in bytes
                while ((length = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, length);
                    // Thread.interrupted also clears the interrupt flag of the pool thread.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
                // Cancellation is checked only once, after the whole copy, so a cancelled task
                // still copies every byte before it stops.
                if (!callback.isActive()) throw new InterruptedException();
                Properties mediaProps = new Properties();
                mediaProps.setProperty("content_uuid", callback.getMediaId());
                // Stored as milliseconds since the epoch, as returned by File.lastModified.
                mediaProps.setProperty("content_date", String.valueOf(destFile.lastModified()));
                PropertyUtils.storeProperties(destFile.getPath(), mediaProps);

                callback.onExportResult(1);
            } else {
                throw new FileNotFoundException();
            }
        } catch (InterruptedException interruptedException) {
            // destFile is set before every throw of InterruptedException, so it is not null here;
            // the partial copy is deleted and, with failed still false, finally deletes the source
            // without reporting a result.
            if (destFile.exists() && !destFile.delete()) {
                Log.e(TAG, "Couldn't delete the file " + destFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            failed = true;
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A null destFile means no destination was chosen, and a failed export also reports
            // -1 and keeps the source. Otherwise the downloaded source is deleted.
            if (destFile == null || failed) {
                callback.onExportResult(-1);
            } else {
                if (!outputFile.delete()) {
                    Log.e(TAG, "Couldn't delete the file " + outputFile.getAbsolutePath());
                }
            }
        }
    }

    interface ExportCallback {
        String getMediaId();

        File getOutputFile();

        boolean isActive();

        void onExportResult(int result);
    }
}
