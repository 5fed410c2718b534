/*
 * Asks a server which firmware updates exist for a connected FlyDevice, keeps the chosen update's
 * details and downloaded file in a LATEST_FIRMWARE folder under the app cache directory, and
 * reports results to one FirmwareListener. checkVersion posts device details through
 * HTTPRequestLauncher. VersionCheckHandler weighs the reply against the cached details and the
 * device's installed BLE firmware version, then reports ready, up to date or failure, and saves
 * details with SaveDetailsTask for a newer update. download then runs DownloadTask, which streams
 * the file to a .fly name and renames it to .hex when complete. All cache files share one base
 * name from firmwareFileName, and unbindNetwork uses the static ConnectivityManager set by the
 * constructor after failures, up-to-date results and finished downloads.
 */
package com.syvolin.fly360.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.fly360.UpdateInfo;
import com.syvolin.fly360.auth.AuthStore;
import com.syvolin.fly360.handlers.HTTPRequestLauncher;
import com.syvolin.fly360.services.FlyHTTPRequestService;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Utility for managing firmware updates.
 */
public class FirmwareManager {

    private static final String TAG = "FlyFirmwareManager";
    /**
     * Weak reference to this manager handed to each VersionCheckHandler; if get() returns null
     * when a reply arrives, the handler only rebinds the network and reports nothing.
     */
    private WeakReference<FirmwareManager> managerRef;

    /**
     * Callbacks for checkVersion and download, each checked against a null listener before use. In
     * this class onFirmwareReady is only called with force false, onProgress receives a whole
     * percentage, and onDownloaded receives the Content-Length header value, which is -1 when the
     * server sends none.
     */
    public interface FirmwareListener {
        void onFirmwareReady(UpdateInfo firmware, boolean force);

        void onDownloaded(String filePath, int expectedSize);

        void onProgress(int progress);

        void onFailure();

        void onUpToDate();
    }

    private Context context;
    private FirmwareListener listener;

    /**
     * Static, so unbindNetwork uses the service from the last constructed FirmwareManager;
     * networkCallback is unregistered there only when it is non-null.
     */
    private static ConnectivityManager connectivityManager = null;
    private static ConnectivityManager.NetworkCallback networkCallback = null;

    /**
     * Must run before any path reaches unbindNetwork, since that static method dereferences
     * connectivityManager on API 21 and above.
     */
    public FirmwareManager(Context context) {
        this.context = context;
        this.managerRef = new WeakReference<>(this);

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Posts a JSON description of the device to /versionChecks, and a VersionCheckHandler holding
     * only weak references to this manager and the device handles the reply later, so a listener
     * should be set first. If a device getter or the package lookup throws, onFailure is reported
     * at once instead.
     */
    public void checkVersion(FlyDevice flyDevice) {
        VersionCheckHandler versionCheckHandler = new VersionCheckHandler(managerRef, new WeakReference<>(flyDevice));
        HTTPRequestLauncher requestLauncher = new HTTPRequestLauncher(
                this.context,
                versionCheckHandler,
                false,
                "/versionChecks",
                FlyHTTPRequestService.HTTPMethod.POST,
                5000);

        requestLauncher.addHeader("Content-Type", "application/json");

        AuthStore authStore = new AuthStore(this.context);

        // Authorization, Accept-Language and User-Agent headers are only sent when a UUID is
        // stored; the token header also needs a non-empty token.
        if (!TextUtils.isEmpty(authStore.getUuid())) {

            if (!TextUtils.isEmpty(authStore.getToken())) {
                requestLauncher.addHeader("Authorization", "Token " + authStore.getToken());
            }

            requestLauncher.addHeader("Accept-Language", Locale.getDefault().getLanguage());
            String userAgent = WebSettings.getDefaultUserAgent(this.context);
            // Caps the User-Agent at 128 characters: a 200-character agent sends its first 128,
            // and a 90-character one is sent whole.
            requestLauncher.addHeader("User-Agent", userAgent.substring(0, Math.min(128, userAgent.length())));

        }

        JSONObject requestMap = new JSONObject();

        try {

            String board = flyDevice.getBoardRevision();
            // A null or whitespace-only board revision is sent as Unknown rather than left empty.
            requestMap.put("hardware", (board == null || board.trim().isEmpty() ? "Unknown" : board));
            requestMap.put("model", flyDevice.getSerialNumber());
            requestMap.put("firmware", flyDevice.getBleFirmwareVersion());
            requestMap.put("bluetooth", flyDevice.getHardwareVersion());
            requestMap.put("mac_address", flyDevice.getMacAddress());
            requestMap.put("serial", flyDevice.getFirmwareVersion());
            // getPackageInfo can throw NameNotFoundException, which lands in the catch below and
            // reports failure.
            requestMap.put("app", this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
            requestMap.put("app_platform", "Android");

            String bodyString = requestMap.toString();

            Log.d(TAG, "Sending version check " + bodyString);

            requestLauncher.setJsonBody(bodyString);
            requestLauncher.execute();

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            notifyFailure();
        }

    }

    /**
     * On API 21 and above, unregisters networkCallback if set and then, when FlyConnectionUtils
     * reports a Fly network, binds the whole process to it, using bindProcessToNetwork from API 23
     * and setProcessDefaultNetwork on 21 and 22. Below API 21 it does nothing.
     */
    private static void unbindNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }

            Network fly = FlyConnectionUtils.getFlyNetwork();
            if (fly != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(fly);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ConnectivityManager.setProcessDefaultNetwork(fly);
                }
            }
        }
    }

    /**
     * Starts a new DownloadTask for the given update; results reach the listener on the main
     * thread through onProgress, then onDownloaded or onFailure.
     */
    public void download(UpdateInfo updateInfo) {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.execute(updateInfo);
    }

    /**
     * Streams the firmware file on a background thread, publishing progress as percentage strings
     * and returning the absolute path of the written file. If the task is cancelled, AsyncTask
     * calls onCancelled instead of onPostExecute, so no listener callback fires.
     */
    private class DownloadTask extends AsyncTask<UpdateInfo, String, String> {
        /**
         * Server-reported size in bytes: 0 before the connection opens and -1 when the header is
         * absent; passed unchanged to onDownloaded.
         */
        private int contentLength = 0;
        /**
         * Set on the background thread on any exception and read in handleResult after the task
         * completes.
         */
        private boolean failed = false;
        /**
         * Points at the .fly file while writing and at the renamed .hex file after a complete
         * download.
         */
        private File outputFile;

        @Override
        protected String doInBackground(UpdateInfo... updateInfo) {
            return downloadFirmware(updateInfo);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(String filePath) {
            handleResult(filePath);
        }

        /**
         * Only the first UpdateInfo argument is used.
         */
        protected String downloadFirmware(UpdateInfo... updateInfo) {
            int count;
            InputStream input = null;
            OutputStream output = null;

            try {

                //Create firmware url
                UpdateInfo firmwareInfo = updateInfo[0];
                URL firmwareUrl = new URL(firmwareInfo.getUrl());

                //Get connection object to url and verify size
                URLConnection connection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && FlyConnectionUtils.getMobileNetwork() != null ? FlyConnectionUtils.getMobileNetwork().openConnection(firmwareUrl) : firmwareUrl.openConnection());
                contentLength = connection.getContentLength();

                //Open input stream on url and get ready to output stream to disk
                input = new BufferedInputStream(connection.getInputStream(), 8192);

                File cacheDir = context.getCacheDir();
                File latestFirmwareDir = new File(cacheDir.getAbsolutePath(), "LATEST_FIRMWARE");
                // mkdir creates only this last folder; the Context supplies the cache directory
                // itself.
                if (!latestFirmwareDir.exists()) {
                    latestFirmwareDir.mkdir();
                }

                // Written under a .fly name first, so a partial file never matches the .hex names
                // that getCachedFirmwareFile and readCachedFirmware look for. Example: local path
                // SN1 and version 1.2 give SN11.2.fly.
                outputFile = new File(latestFirmwareDir, firmwareFileName(firmwareInfo) + ".fly");
                output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];

                long total = 0;

                // Checks for cancellation before each read of up to 1024 bytes; a cancelled task
                // leaves the partial .fly file in place.
                while (!isCancelled() && (count = input.read(data)) != -1) {
                    total += count;
                    // Progress is only published when the size is known. total is a long, so total
                    // * 100 cannot overflow: 512 of 2048 bytes publishes 25.
                    if (contentLength > 0) {
                        publishProgress("" + (int) ((total * 100) / contentLength));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // Only an uncancelled, exception-free download reaches the rename to .hex, and the
                // file keeps its base name, e.g. SN11.2.hex.
                if (!isCancelled()) {
                    File firmwareFile = new File(latestFirmwareDir, firmwareFileName(firmwareInfo) + ".hex");
                    outputFile.renameTo(firmwareFile);
                    outputFile = firmwareFile;
                }

            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
                // outputFile may already point at the .fly file here, so the returned path can be
                // non-empty; handleResult checks failed before using it.
                failed = true;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to close firmware file", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to close firmware stream", e);
                    }
                }
            }

            // Empty string when the failure happened before outputFile was assigned.
            return (outputFile != null ? outputFile.getAbsolutePath() : "");
        }

        protected void reportProgress(String... values) {
            if (listener != null) {
                // Turns the published percentage string back into an int, e.g. "25" into 25.
                listener.onProgress(Integer.parseInt(values[0]));
            }
        }

        /**
         * Rebinds the network before either callback, then reports failure or the file path
         * together with the header size.
         */
        protected void handleResult(String filePath) {
            unbindNetwork();

            if (failed) {
                notifyFailure();
            } else {
                if (listener != null) {
                    listener.onDownloaded(filePath, contentLength);
                }
            }
        }
    }

    /**
     * Returns the first .hex or .HEX file in LATEST_FIRMWARE, or null when the folder is missing,
     * unreadable or holds none. File.list gives no order guarantee, so with several matches the
     * pick is not defined.
     */
    public File getCachedFirmwareFile() {
        File cacheDir = this.context.getCacheDir();
        File latestFirmwareDir = new File(cacheDir.getAbsolutePath(), "LATEST_FIRMWARE");
        String[] firmwareFiles = latestFirmwareDir.list(new FilenameFilter() {
            @SuppressWarnings("StringEquality")
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".hex") || name.endsWith(".HEX");
            }
        });

        return (firmwareFiles != null && firmwareFiles.length > 0 ? new File(latestFirmwareDir, firmwareFiles[0]) : null);
    }

    /**
     * Deletes the whole LATEST_FIRMWARE folder, removing the JSON details, partial .fly files and
     * finished .hex files together.
     */
    public void clearCache() {
        File cacheDir = this.context.getCacheDir();
        File latestFirmwareDir = new File(cacheDir.getAbsolutePath() + "/LATEST_FIRMWARE");
        LibraryCommonUtils.deleteRecursively(latestFirmwareDir);
    }

    /**
     * Accepts the cached details only when the matching .hex file is also present.
     */
    public UpdateInfo getCachedFirmware(FlyDevice flyDevice) {
        return readCachedFirmware(flyDevice, true);
    }

    /**
     * Reads the single cached JSON details file and returns its UpdateInfo, or null. Zero or
     * several JSON files return null and leave the cache alone. If the details do not match the
     * device, or requireFirmwareFile is true and their .hex file is missing, the whole cache is
     * cleared before null is returned.
     */
    public UpdateInfo readCachedFirmware(FlyDevice flyDevice, boolean requireFirmwareFile) {
        UpdateInfo updateInfo = null;

        File cacheDir = this.context.getCacheDir();
        File latestFirmwareDir = new File(cacheDir.getAbsolutePath(), "LATEST_FIRMWARE");

        String[] files = latestFirmwareDir.list(new FilenameFilter() {
            @SuppressWarnings("StringEquality")
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json") || name.endsWith(".JSON");
            }
        });

        // Exactly one details file is expected, which VersionCheckHandler arranges by clearing the
        // folder before SaveDetailsTask writes a new one.
        if (files != null && files.length == 1) {
            StringBuilder details = new StringBuilder();
            BufferedReader bufferedReader = null;

            try {
                File file = new File(latestFirmwareDir, files[0]);
                bufferedReader = new BufferedReader(new FileReader(file));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators; JSON does not depend on line breaks.
                    details.append(line);
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to read cached FlyFirmware: ", e);
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to close file reader", e);
                    }
                }

            }

            Log.i(TAG, "Latest FlyFirmware: " + details.toString());
            // After an IOException this parses whatever text was read; if fromJson returns null,
            // matchesDevice fails and the cache is cleared.
            updateInfo = UpdateInfo.fromJson(details.toString());

            if (!matchesDevice(flyDevice, updateInfo)) {
                clearCache();
                updateInfo = null;
            } else {
                if (requireFirmwareFile) {

                    boolean firmwareFileExists = false;

                    if (updateInfo != null) {
                        File firmwareFile = new File(latestFirmwareDir, firmwareFileName(updateInfo) + ".hex");
                        firmwareFileExists = firmwareFile.exists();
                    }

                    if (!firmwareFileExists) {
                        clearCache();
                        updateInfo = null;
                    }
                }
            }
        }

        return updateInfo;
    }

    /**
     * True only when all six values are non-null and, ignoring case, the update's download path
     * equals the device's BLE firmware version and its local path equals the device serial number.
     * handleMessage stores exactly those device values into each update, so details saved for one
     * device fail this check for another. Example: download path V1.0 and local path sn1 match a
     * device reporting v1.0 and SN1.
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private static boolean matchesDevice(FlyDevice flyDevice, UpdateInfo updateInfo) {
        return flyDevice != null
                && updateInfo != null
                && updateInfo.getDownloadPath() != null
                && updateInfo.getLocalPath() != null
                && flyDevice.getBleFirmwareVersion() != null
                && flyDevice.getSerialNumber() != null
                && updateInfo.getDownloadPath().equalsIgnoreCase(flyDevice.getBleFirmwareVersion())
                && updateInfo.getLocalPath().equalsIgnoreCase(flyDevice.getSerialNumber());
    }

    /**
     * Writes the update's toJson text to a .json details file named by firmwareFileName, replacing
     * any file of that name. It has no onPostExecute, so the Boolean result is not reported
     * anywhere.
     */
    private class SaveDetailsTask extends AsyncTask<UpdateInfo, Void, Boolean> {

        @Override
        protected Boolean doInBackground(UpdateInfo... updateInfo) {
            return saveDetails(updateInfo);
        }

        protected Boolean saveDetails(UpdateInfo... updateInfo) {
            Boolean saved = false;
            UpdateInfo firmwareInfo = updateInfo[0];

            if (firmwareInfo != null) {

                File cacheDir = context.getCacheDir();
                File latestFirmwareDir = new File(cacheDir.getAbsolutePath(), "LATEST_FIRMWARE");
                if (!latestFirmwareDir.exists()) {
                    latestFirmwareDir.mkdir();
                }

                File detailsFile = new File(latestFirmwareDir, firmwareFileName(firmwareInfo) + ".json");

                // An existing file of the same name is removed so createNewFile starts from an
                // empty file.
                if (detailsFile.exists()) {
                    detailsFile.delete();
                }

                OutputStreamWriter outputStreamWriter = null;

                try {
                    detailsFile.createNewFile();
                    outputStreamWriter = new OutputStreamWriter(new FileOutputStream(detailsFile));

                    outputStreamWriter.write(firmwareInfo.toJson());

                    saved = true;
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create FlyFirmware details file", e);
                } finally {
                    if (outputStreamWriter != null) {
                        try {
                            outputStreamWriter.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to close FlyFirmware details file", e);
                            // The writer buffers encoded text until close, so a failed close
                            // counts as not saved.
                            saved = false;
                        }
                    }
                }
            }

            return saved;
        }

    }

    /**
     * Base name shared by the .fly, .hex and .json files: the local path followed directly by the
     * version with no separator, e.g. SN1 and 1.2 give SN11.2.
     */
    private String firmwareFileName(UpdateInfo updateInfo) {
        return updateInfo.getLocalPath() + updateInfo.getVersion();
    }

    /**
     * Replaces any earlier listener; null is allowed, since every notify path checks for it.
     */
    public void setListener(FirmwareListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the up-to-date and failure paths, this one does not rebind the network.
     */
    private void notifyFirmwareAvailable(UpdateInfo updateInfo) {
        if (listener != null) {
            listener.onFirmwareReady(updateInfo, false);
        }
    }

    private void notifyUpToDate() {
        unbindNetwork();
        if (listener != null) {
            listener.onUpToDate();
        }
    }

    /**
     * Shared by checkVersion, DownloadTask and the handler, so each failure rebinds the network
     * before the callback.
     */
    private void notifyFailure() {
        unbindNetwork();
        if (listener != null) {
            listener.onFailure();
        }
    }

    /**
     * Receives the version check reply. It is created with the no-argument Handler constructor, so
     * it is bound to the Looper of the thread calling checkVersion, which must have one.
     */
    private class VersionCheckHandler extends Handler {
        private WeakReference<FirmwareManager> managerRef;
        private WeakReference<FlyDevice> deviceRef;

        VersionCheckHandler(WeakReference<FirmwareManager> managerRef, WeakReference<FlyDevice> deviceRef) {
            this.managerRef = managerRef;
            this.deviceRef = deviceRef;
        }

        @Override
        @SuppressWarnings({"unchecked"})
        public void handleMessage(Message msg) {
            Log.d(TAG, msg.toString());

            FirmwareManager firmwareManager = this.managerRef.get();

            // If either weak reference has been cleared, only the network is rebound and no
            // callback fires.
            if (firmwareManager == null) {
                Log.e(TAG, "Firmware manager not available during the processing of check version response");
                unbindNetwork();

            } else {
                FlyDevice flyDevice = this.deviceRef.get();

                if (flyDevice == null) {
                    Log.e(TAG, "Target fly device not available during the processing of check version response");
                    unbindNetwork();

                } else {
                    ArrayList<UpdateInfo> available = new ArrayList<>();

                    // msg.obj holds the response text or an error marker, and arg1 holds the HTTP
                    // status code.
                    String responseMessage = (String) msg.obj;
                    // Either marker reports failure before the status code in arg1 is looked at.
                    if (responseMessage.equalsIgnoreCase("HTTP_REQUEST_UNKNOWN_HOST_ERROR") || responseMessage.equalsIgnoreCase("HTTP_REQUEST_UNKNOWN_ERROR")) {
                        notifyFailure();

                    } else {

                        //Process response
                        if (msg.arg1 == 201) {
                            try {
                                available = UpdateInfo.parseUpdateList(responseMessage);
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to parse firmware version check response: " + responseMessage, e);
                                notifyFailure();
                                return;
                            }

                        } else if (msg.arg1 == 400) {
                            Log.e(TAG, "Code: 400, Unable to parse firmware version check response: " + responseMessage);
                            notifyFailure();
                            return;
                        } else {
                            Log.e(TAG, "Code: " + msg.arg1 + ", firmware version check failed: " + responseMessage);
                            notifyFailure();
                            return;
                        }

                        // Null unless exactly one details file matches this device and its .hex
                        // file exists; the mismatch and missing-file cases have already cleared
                        // the cache.
                        UpdateInfo cachedUpdate = firmwareManager.getCachedFirmware(flyDevice);
                        if (cachedUpdate != null && !FirmwareManager.matchesDevice(flyDevice, cachedUpdate)) {
                            firmwareManager.clearCache();
                            cachedUpdate = null;
                        }

                        for (UpdateInfo updateInfo : available) {
                            Log.i(TAG, updateInfo.toString());
                            // Stamps the device's BLE firmware version and serial number into each
                            // update, so details saved below pass matchesDevice only for this
                            // device.
                            updateInfo.setDownloadPath(flyDevice.getBleFirmwareVersion());
                            updateInfo.setLocalPath(flyDevice.getSerialNumber());
                        }

                        //Remove any updates with no download url
                        Iterator<UpdateInfo> iterator = available.iterator();
                        // DownloadTask opens getUrl(), so entries with a null or blank url cannot
                        // be candidates.
                        while (iterator.hasNext()) {
                            UpdateInfo updateInfo = iterator.next();
                            if (updateInfo.getUrl() == null || updateInfo.getUrl().trim().isEmpty()) {
                                Log.w(TAG, "Download url is not available for: " + updateInfo.getVersion());
                                iterator.remove();
                            }
                        }

                        VersionComparator versionComparator = new VersionComparator();

                        if (available.size() > 0) {
                            // The first entry is taken as the latest. The list is not sorted here,
                            // so its order comes from parseUpdateList.
                            UpdateInfo latestUpdate = available.get(0);

                            // The cache is stale when it is empty or older than the server's
                            // latest: cached 1.2 against latest 1.3 compares below zero and takes
                            // this branch.
                            if (cachedUpdate == null || versionComparator.compareVersions(cachedUpdate.getVersion(), latestUpdate.getVersion()) < 0) { //Latest update not in cache
                                // Clearing happens synchronously before SaveDetailsTask runs, so
                                // the new details file ends up the only one in the folder, as
                                // readCachedFirmware requires.
                                firmwareManager.clearCache();

                                // Only the details are saved here, and the .hex file arrives after
                                // the listener calls download. Until then getCachedFirmware treats
                                // this cache as empty and clears it.
                                if (versionComparator.compareVersions(flyDevice.getBleFirmwareVersion(), latestUpdate.getVersion()) < 0) { //Latest update not installed - download
                                    SaveDetailsTask saveTask = firmwareManager.new SaveDetailsTask();
                                    saveTask.execute(latestUpdate);
                                    firmwareManager.notifyFirmwareAvailable(latestUpdate);

                                } else { //Latest update is installed
                                    firmwareManager.notifyUpToDate();
                                }

                            } else { //Latest update is in cache

                                // Installed 1.3 against cached 1.3 compares to 0, so the device is
                                // current and the cache is dropped.
                                if (versionComparator.compareVersions(flyDevice.getBleFirmwareVersion(), cachedUpdate.getVersion()) >= 0) { //Latest update is installed. We shouldn't have this cached
                                    firmwareManager.clearCache();
                                    firmwareManager.notifyUpToDate();
                                } else {
                                    firmwareManager.notifyFirmwareAvailable(cachedUpdate);
                                }
                            }
                        } else {
                            // With no usable server entry, a valid cache still decides: an
                            // installed version older than the cached one reports the cached
                            // update.
                            if (cachedUpdate != null) {
                                if (versionComparator.compareVersions(flyDevice.getBleFirmwareVersion(), cachedUpdate.getVersion()) < 0) { //Latest update not installed - apply
                                    firmwareManager.notifyFirmwareAvailable(cachedUpdate);

                                } else { //Latest update is installed hmm. We shouldn't have this cached
                                    firmwareManager.clearCache();
                                    firmwareManager.notifyUpToDate();
                                }
                            } else {
                                firmwareManager.notifyUpToDate();
                            }
                        }
                    }

                }

            }
        }
    }
}
