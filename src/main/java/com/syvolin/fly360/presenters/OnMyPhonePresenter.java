/*
 * Lists the photos or videos saved on the phone and routes per-file actions from the list fragment
 * to a MediaFileManager. scan runs a FileScanTask on its own thread, which filters the content
 * files by type, sorts them newest first and reports their names; the result is posted back to the
 * main thread before the fragment is touched. Only one scan runs at a time, and setMediaType must
 * be called before the first scan. Progress callbacks from the file manager go to the fragment's
 * progress dialog, and onFinished triggers a quiet rescan.
 */
package com.syvolin.fly360.presenters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvolin.fly360.R;
import com.syvolin.fly360.controls.FlyRefreshableListView;
import com.syvolin.fly360.fragments.FlyMediaListFragment;
import com.syvolin.fly360.services.upload.events.CancelUploadEvent;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.Preconditions;
import com.syvolin.fly360.utils.ProgressListener;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OnMyPhonePresenter implements FlyRefreshableListView.OnListRefreshListener, ProgressListener {

    /**
     * Bound to the main looper so scan results are applied to the fragment on the UI thread, not
     * on the scan thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private FlyMediaListFragment view;
    private MediaFileManager fileManager;

    private String mediaType;
    private Thread scanThread;

    public OnMyPhonePresenter(FlyMediaListFragment view) {
        this.view = view;

        fileManager = new MediaFileManager(view.getActivity(), this);
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void refresh() {
        // The profile videos are fetched before the rescan, which shows its progress message.
        fileManager.fetchProfileVideos();
        scan(true);
    }

    public void stopScan() {
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
        }
    }

    public void onPause() {
        fileManager.releaseRenderThread();
    }

    public void onResume() {
        fileManager.releaseRenderThread();
    }

    public void scan(final boolean showProgress) {
        // A scan requested while another runs is dropped, its progress flag included, so a file
        // change during a scan only shows up with the next scan.
        if (scanThread != null && scanThread.isAlive()) {
            // The thread is already running
            return;
        }
        if (showProgress) {
            view.showProgressMessage(R.string.probing_preparing);
        }

        // A null mediaType makes this constructor fail, at the latest at mediaType.equals.
        FileScanTask scanTask = new FileScanTask(view.getActivity(), mediaType,
                new ScanCallback() {
                    @Override
                    public void onFilesScanned(final List<String> files) {
                        // onFilesScanned is called on the scan thread, so the UI work is posted to
                        // the main handler.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // By the time the post runs the fragment may have been removed;
                                // then the list is not touched and the progress message is not
                                // hidden.
                                if (!view.isAdded()) {
                                    // Fragment is not visible
                                    return;
                                }
                                if (showProgress) {
                                    view.hideProgress();
                                }
                                showFiles(files);
                            }
                        });
                    }
                });

        scanThread = new Thread(scanTask);
        scanThread.start();
    }

    public void refreshAfterChange(String fileName) {
        // The file manager handles the file first; the rescan that follows shows no progress
        // message.
        fileManager.deleteMediaFile(fileName);
        scan(false);
    }

    private void showFiles(List<String> files) {
        if (files.isEmpty()) {
            // Show a error state
            view.showNoMediaMessage();
        } else {
            view.showMediaList(files);
        }
    }

    @Override
    public void onListRefresh(FlyRefreshableListView refreshableListView) {

    }

    @Override
    public void showProgress(String title, String message) {
        view.showProgressDialog(title, message);
    }

    @Override
    public void setProgress(int value) {
        view.setProgressValue(value);
    }

    @Override
    public void onSuccess() {
        view.hideProgressDialog();
    }

    @Override
    public void onFailure() {
        view.hideProgressDialog();
    }

    @Override
    public void onFinished() {
        // Rescans without the progress message.
        scan(false);
    }

    public void playFile(String fileName) {
        File file;
        // The test covers only two spellings: "clip.MP4" goes to the video folder, while
        // "clip.Mp4" falls through to the photo folder.
        if (fileName.contains("mp4") || fileName.contains("MP4")) {
            file = LibraryCommonUtils.getVideoStorageDir();
        } else {
            file = LibraryCommonUtils.getPhotoStorageDir();
        }
        // Nothing opens if the storage folder is unavailable or the fragment is not added.
        if (file != null && view != null && view.isAdded()) {
            view.openVideoPlayer(file.getAbsolutePath(), fileName);
        }
    }

    public void openFile(String fileName) {
        File file;
        String filePath = null;
        // Videos are looked up only in the video folder; other names try the photo folder first.
        if (LibraryCommonUtils.isVideoUrl(fileName)) {
            file = LibraryCommonUtils.getVideoStorageDir();
            if (file != null && file.exists() && file.isDirectory()) {
                filePath = file.getAbsolutePath() + "/" + fileName;
            }
        } else {
            file = LibraryCommonUtils.getPhotoStorageDir();
            if (file != null && file.exists() && file.isDirectory()) {
                filePath = file.getAbsolutePath() + "/" + fileName;
                File objFile = new File(filePath);
                // A non-video name missing from the photo folder, such as "img.jpg", is retried in
                // the video folder.
                if (!objFile.exists()) {
                    objFile = LibraryCommonUtils.getVideoStorageDir();
                    if (objFile != null && objFile.exists() && objFile.isDirectory()) {
                        filePath = objFile.getAbsolutePath() + "/" + fileName;
                    }
                }
            }
        }
        // Sharing happens only when the final path exists; otherwise the call does nothing.
        if (filePath != null) {
            File objFile = new File(filePath);
            if (objFile.exists()) {
                view.shareMedia(fileName, filePath);
            }
        }
    }

    public boolean isSelected(String fileName) {
        // Reports whether the file manager holds a CSV for this file.
        return fileManager.hasCsv(fileName);
    }

    public boolean isChecked(String fileName) {
        // Reports the file manager's busy state for this file.
        return fileManager.isBusy(fileName);
    }

    public String getTitle(String fileName) {
        return fileManager.getFileUri(fileName);
    }

    public void select(String fileName) {
        // Generates the autopilot CSV with true as the second argument; unselect removes the CSV
        // again.
        fileManager.generateAutopilotCsv(fileName, true);
    }

    public void unselect(String fileName) {
        fileManager.deleteCsv(fileName);
    }

    public void rename(String fileName) {
        fileManager.generateObjectTrackingCoords(fileName);
    }

    public void delete(String fileName) {
        fileManager.changeVideoOrientation(fileName);
    }

    public void requestUpload(String fileName) {
        // Posts a CancelUploadEvent for the file on the default EventBus.
        EventBus.getDefault().post(new CancelUploadEvent(fileName));
    }

    /**
     * Runs on the scan thread; it lists content files through the chosen filter and reports file
     * names, not paths, to the callback.
     */
    private static class FileScanTask implements Runnable {

        private final Context context;
        private final FilenameFilter filter;
        private final ScanCallback callback;

        /**
         * Field initializers run before the constructor body, so both filters exist when one is
         * chosen. They keep regular, non-hidden files of the matching content type that also pass
         * checkContent.
         */
        private FilenameFilter photoFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // accept reads the context field, which the constructor has assigned by the time
                // the filter is used, although this initializer runs first.
                File file = new File(dir, filename);
                // Ignore sub-folder
                if (file.isDirectory()) {
                    return false;
                }
                // Ignore hidden files
                if (file.isHidden() || filename.startsWith(".")) {
                    return false;
                }

                String path = file.getAbsolutePath();
                // Only files whose content type is "photo", in any letter case, go on;
                // checkContent must then also succeed, and a rejection is logged.
                if (!LibraryCommonUtils.getContentType(path).equalsIgnoreCase("photo")) {
                    // Ignore invalid file type
                    return false;
                }

                boolean succeed = LibraryCommonUtils.checkContent(context, path);
                if (!succeed) {
                    Log.e("OnMyPhonePresenter", "Filtering invalid photo:" + filename);
                }

                return succeed;
            }
        };

        private FilenameFilter videoFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                // Ignore sub-folder
                if (file.isDirectory()) {
                    return false;
                }
                // Ignore hidden files
                if (file.isHidden() || filename.startsWith(".")) {
                    return false;
                }

                String path = file.getAbsolutePath();
                // Same chain as the photo filter, but for the "video" content type.
                if (!LibraryCommonUtils.getContentType(path).equalsIgnoreCase("video")) {
                    // Ignore invalid file type
                    return false;
                }

                boolean succeed = LibraryCommonUtils.checkContent(context, path);
                if (!succeed) {
                    Log.e("OnMyPhonePresenter", "Filtering invalid video:" + filename);
                }

                return succeed;
            }
        };

        FileScanTask(Context context, String mediaType, ScanCallback callback) {
            this.context = Preconditions.requireNonNull(context);
            this.callback = Preconditions.requireNonNull(callback);

            Preconditions.requireNonNull(mediaType);
            // Only the exact value "vid" selects videos; any other type string scans photos.
            this.filter = mediaType.equals("vid") ? videoFilter : photoFilter;
        }

        @Override
        public void run() {

            File[] files = LibraryCommonUtils.listContentFiles(filter);

            // An empty result still calls back, with an empty list, so the caller can show the
            // no-media state.
            if (files.length == 0) {
                callback.onFilesScanned(new ArrayList<String>(0));
                return;
            }

            // Sorts by modification time, newest first: files modified at 200 and 100 come out as
            // 200 then 100, and equal times keep their listing order because Arrays.sort on
            // objects is stable.
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                        return -1;
                    } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                        return +1;
                    } else {
                        return 0;
                    }
                }
            });

            List<String> fileNameList = new ArrayList<>(files.length);
            for (File file : files) {
                fileNameList.add(file.getName());
            }

            callback.onFilesScanned(fileNameList);
        }
    }

    /**
     * Implemented by scan and called from the scan thread once per run.
     */
    interface ScanCallback {
        void onFilesScanned(List<String> files);
    }
}
