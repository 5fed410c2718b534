/*
 * Runs video uploads in the background, one ShareRequest per start command. Each request is built
 * from intent extras: title, description, tags, a PNG thumbnail and optional social shares. It is
 * stored in a 100-slot ring at currentIndex and then uploaded in stages. A POST creates the video
 * record, and createVideoHandler reads a presigned URL and uuid from the reply and PUTs the file
 * on a new thread. handleVideoUploadResponse then asks for a thumbnail URL, and thumbnailHandler
 * PUTs the PNG bytes. Progress and outcome go out as notifications whose id is the slot index and
 * as local broadcasts keyed by filename, while static maps of in-flight PUTs let the failure and
 * cancel paths abort them by filename.
 */
package com.syvolin.fly360.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.CloseableHttpResponse;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.FileEntity;
import ch.boye.httpclientandroidlib.entity.InputStreamEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.syvolin.fly360.R;
import com.syvolin.fly360.auth.AuthStore;
import com.syvolin.fly360.auth.ShareData;
import com.syvolin.fly360.auth.ShareRequest;
import com.syvolin.fly360.dialog.DialogUtils;
import com.syvolin.fly360.handlers.HTTPRequestLauncher;
import com.syvolin.fly360.http.ProgressEntity;
import com.syvolin.fly360.json.JsonResponseParser;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.utils.MediaFileManager;
import com.syvolin.fly360.utils.ViewUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlyVideoUploadService extends Service {
  /**
   * Filename-to-PUT maps written under the service lock by the upload threads. handleUploadFailure
   * and the cancel receiver look uploads up here to abort them; onCreate replaces both maps with
   * empty ones.
   */
  static HashMap<String, HttpPut> videoUploads = null;
  private static HashMap<String, HttpPut> thumbnailUploads = null;
  /**
   * Opened lazily by markFileBusy or clearFileBusy and kept static, so those static helpers work
   * without a service instance.
   */
  private static SharedPreferences busyFilePrefs = null;

  Context context = null;
  private AuthStore authManager = null;
  private HTTPRequestLauncher apiRequest = null;
  private NotificationManager notificationManager = null;
  private NotificationCompat.Builder notificationBuilder = null;
  private WorkerHandler workerHandler = null;

  /**
   * Slot used by the latest request, and the slot that uploadNextVideo and createVideoRecord act
   * on. It wraps after 99, so a 101st request reuses slot 0 and overwrites its request and
   * filename.
   */
  int currentIndex = -1; // initialize so that first increment makes this 0
  /**
   * Filename per slot: null means never used and "" means failed. handleUploadFailure's search
   * relies on both.
   */
  String[] uploadFilenames = new String[100];
  SparseArray<ShareRequest> pendingUploads = new SparseArray<>();

  ProgressEntity uploadEntity = null;

  @Override
  public void onCreate() {
    context = this;
    authManager = new AuthStore(context.getApplicationContext());
    // One message per start command reaches this thread, but onQueuedWork is empty, so the upload
    // steps themselves start from onStartCommand.
    HandlerThread handlerThread =
        new HandlerThread("FlyUploadVideoService", Thread.MAX_PRIORITY);
    handlerThread.start();
    Looper looper = handlerThread.getLooper();
    this.workerHandler = new WorkerHandler(looper);

    videoUploads = new HashMap<String, HttpPut>();
    thumbnailUploads = new HashMap<String, HttpPut>();

    // Cancel requests arrive as local broadcasts; the receiver is removed again in onDestroy.
    LocalBroadcastManager.getInstance(context.getApplicationContext())
        .registerReceiver(uploadCancelReceiver, new IntentFilter("BROADCAST_ACTION_UPLOAD_CANCEL"));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Pass startId to the worker handler.
    Message msg = workerHandler.obtainMessage();
    msg.arg1 = startId;
    workerHandler.sendMessage(msg);

    // With no cached thumbnail the stream stays empty, so the request gets a zero-length byte
    // array and size 0. The PNG quality argument is ignored by Android for this lossless format.
    ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
    // Assumes a non-null intent.
    String filename = intent.getStringExtra("upload_filename");
    Bitmap thumbnail = ThumbnailManager.loadThumbnail(context, filename);
    if (thumbnail != null) {
      thumbnail.compress(Bitmap.CompressFormat.PNG, 0, imageOutputStream);
    } else {
      Log.w("FlyVideoUploadService", "onStartCommand, cached thumbnail NOT available");
    }

    ShareRequest request = new ShareRequest(
        intent.getStringExtra("upload_filename"),
        intent.getStringExtra("upload_name"),
        intent.getStringExtra("upload_description"),
        intent.getStringExtra("upload_tags"),
        imageOutputStream.toByteArray(),
        (int) imageOutputStream.size());

    // Social network stuff
    boolean shareTwitter = intent.getBooleanExtra("upload_share_twitter", false);
    boolean shareFacebook = intent.getBooleanExtra("upload_share_facebook", false);
    boolean shareBreak = intent.getBooleanExtra("upload_share_break", false);
    String breakRating = intent.getStringExtra("upload_share_break_rating");
    String shareMessage = intent.getStringExtra("upload_share_message");

    // shareMessage must be non-null when this flag is set, because its length is read. For
    // example, a 150-character message is cut to its first 116 characters.
    if (shareTwitter) {
      // Twitter message is cut to at most 116 characters
      request.addShare(ShareData.forTwitter(
          authManager.getTwitterToken(),
          authManager.getTwitterSecretToken(),
          shareMessage.length() > 116 ? shareMessage.substring(0, 116) : shareMessage
      ));
    }
    if (shareFacebook) {
      request.addShare(ShareData.forFacebook(
          authManager.getFacebookToken(),
          shareMessage
      ));
    }
    if (shareBreak) {
      request.addShare(ShareData.forBreakcom(
          shareMessage,
          breakRating
      ));
    }

    // Advance before storing, so the first request, with the field at -1, lands in slot 0. A value
    // of 99 becomes 100 and wraps to 0.
    currentIndex++;
    if (currentIndex >= 100) currentIndex = 0;
    pendingUploads.put(currentIndex, request);

    // Acts on currentIndex, the slot just filled.
    uploadNextVideo();

    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops only the worker looper; upload threads that are already running keep going.
    workerHandler.getLooper().quit();
    LocalBroadcastManager.getInstance(context.getApplicationContext())
        .unregisterReceiver(uploadCancelReceiver);
  }

  private final class WorkerHandler extends Handler {
    public WorkerHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      onQueuedWork();
    }

    private void onQueuedWork() {

    }
  }

  /**
   * Presence of the filename as a key, with an empty value, marks the file busy; apply writes
   * asynchronously.
   */
  public static void markFileBusy(Context context, String filename) {
    if (busyFilePrefs == null) {
      busyFilePrefs = context.getApplicationContext()
          .getSharedPreferences("busyFilesPrefs", 0);
    }
    SharedPreferences.Editor editor = busyFilePrefs.edit();
    editor.putString(filename, "");
    editor.apply();
  }

  /**
   * Removing a key that is absent does nothing, so the failure paths that call this before
   * handleUploadFailure, which clears it again, are harmless.
   */
  public static void clearFileBusy(Context context, String filename) {
    if (busyFilePrefs == null) {
      busyFilePrefs = context.getApplicationContext()
          .getSharedPreferences("busyFilesPrefs", 0);
    }
    SharedPreferences.Editor editor = busyFilePrefs.edit();
    editor.remove(filename);
    editor.apply();
  }

  /**
   * Without a stored uuid it only shows a toast, and the request stays in pendingUploads without
   * being uploaded. Otherwise it records the slot's filename, marks it busy and broadcasts status
   * 0. It then posts the "uploading" notification and starts the record-creating POST.
   */
  public synchronized void uploadNextVideo() {

    Log.d("FlyVideoUploadService", "loginAndUploadVideo()");

    if (!authManager.hasUuid()) {
      Toast.makeText(context, R.string.login_to_upload, Toast.LENGTH_SHORT).show();
    } else {

      ShareRequest request = pendingUploads.get(currentIndex);
      uploadFilenames[currentIndex] = request.getUrl();
      markFileBusy(context, uploadFilenames[currentIndex]);

      Toast.makeText(context, R.string.upload_started, Toast.LENGTH_SHORT).show();

      Intent intent = new Intent("BROADCAST_ACTION_UPLOAD_PROGRESS");
      intent.putExtra("BROADCAST_EXTRA_UPLOAD_FILENAME", uploadFilenames[currentIndex]);
      intent.putExtra("BROADCAST_EXTRA_UPLOAD_STATUS", 0);
      LocalBroadcastManager.getInstance(context.getApplicationContext())
          .sendBroadcast(intent);

      // Created on the first upload only. handleUploadFailure, updateProgress and
      // handleThumbnailUploadResponse use these without a null check, so they rely on an upload
      // having started.
      if (notificationManager == null) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);
      }
      notificationBuilder.setContentTitle(uploadFilenames[currentIndex]);
      notificationBuilder.setContentText(context.getString(R.string.uploading));
      notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
      notificationBuilder.setWhen(System.currentTimeMillis());
      notificationBuilder.setOnlyAlertOnce(true);
      // Using the slot index as the notification id lets later progress, failure and completion
      // updates replace this notification.
      notificationManager.notify(currentIndex, notificationBuilder.build());

      createVideoRecord();
    }
  }

  /**
   * An index of -1 means "first slot with a non-empty filename". For example, slots holding "" and
   * then "a.mp4" pick slot 1. The chosen slot is blanked, its PUTs are aborted and status 3 is
   * broadcast.
   */
  private synchronized void handleUploadFailure(boolean displayDialog, int index) {
    if (displayDialog) {
      DialogUtils.showMessageDialog(context,
          context.getString(R.string.server_error_title),
          context.getString(R.string.server_error_msg));
    }

    if (index == -1) {
      // The loop condition ends the search as soon as an index is found.
      for (int i = 0; i < uploadFilenames.length && index == -1; i++) {
        if (uploadFilenames[i] != null && !uploadFilenames[i].isEmpty()) {
          index = i;
        }
      }
    }

    if (index != -1) {

      String uploadFilename = uploadFilenames[index];
      // Blanking the name keeps this slot out of later -1 searches.
      uploadFilenames[index] = "";
      clearFileBusy(context, uploadFilename);

      notificationBuilder.setContentTitle(uploadFilename);
      notificationBuilder.setContentText(context.getString(R.string.upload_failed));
      notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
      notificationBuilder.setOnlyAlertOnce(true);
      notificationManager.notify(index, notificationBuilder.build());
      if (videoUploads != null && videoUploads.containsKey(uploadFilename)) {
        videoUploads.get(uploadFilename).abort();
      }
      if (thumbnailUploads != null && thumbnailUploads.containsKey(uploadFilename)) {
        thumbnailUploads.get(uploadFilename).abort();
      }

      Intent intent = new Intent("BROADCAST_ACTION_UPLOAD_PROGRESS");
      intent.putExtra("BROADCAST_EXTRA_UPLOAD_FILENAME", uploadFilename);
      intent.putExtra("BROADCAST_EXTRA_UPLOAD_STATUS", 3);
      LocalBroadcastManager.getInstance(context.getApplicationContext())
          .sendBroadcast(intent);
    }
  }

  /**
   * progress is a fraction, so 0.37 shows as 37 on a bar whose maximum is 100.
   */
  private synchronized void updateProgress(int index, double progress) {
    int percentage = (int) (progress * 100);
    notificationBuilder.setContentTitle(uploadFilenames[index]);
    notificationBuilder.setContentText(getString(R.string.uploading_progress, percentage));
    notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
    notificationBuilder.setProgress(100, percentage, false);
    notificationBuilder.setOnlyAlertOnce(true);
    notificationManager.notify(index, notificationBuilder.build());
  }

  /**
   * The slot index given to HTTPRequestLauncher comes back as msg.arg2 in createVideoHandler. That
   * is how the reply finds its request even after currentIndex has moved on.
   */
  private void createVideoRecord() {
    apiRequest = new HTTPRequestLauncher(context, createVideoHandler, false,
        "videos", FlyHTTPRequestService.HTTPMethod.POST, currentIndex, 5000);

    apiRequest.addHeader("Authorization", "Token " + authManager.getToken());
    apiRequest.addHeader("Content-Type", "application/json");

    JSONObject postJson = new JSONObject();
    ShareRequest request = pendingUploads.get(currentIndex);
    // A JSON error is only logged; execute still runs.
    try {
      postJson.put("title", request.getTitle());
      postJson.put("description", request.getMessage());
      // The request fields map as written: tags come from getLink, and each share sends its
      // getTitle as access_token, getCaption as secret_token and getLink as message.
      postJson.put("tags", request.getLink());
      postJson.put("media_type", "video/mp4");

      JSONArray sharing = new JSONArray();
      for (ShareData share : request.getShares()) {
        JSONObject shareJson = new JSONObject();
        shareJson.put("provider", share.getProvider());
        shareJson.put("access_token", share.getTitle());
        shareJson.put("secret_token", share.getCaption());
        shareJson.put("message", share.getLink());
        shareJson.put("rating", share.getExtra());
        sharing.put(shareJson);
      }
      // The sharing array is sent only when at least one share flag was set.
      if (sharing.length() > 0) {
        postJson.put("sharing", sharing);
      }

      Log.d("FlyVideoUploadService", ">>>creating video");
      apiRequest.setJsonBody(postJson.toString());
    } catch (Exception e) {
      Log.d("FlyVideoUploadService", e.getMessage());
    }
    apiRequest.execute();
  }

  @SuppressLint("HandlerLeak")
  private final Handler createVideoHandler = new Handler() {
    public void handleMessage(Message msg) {
      // A negative arg1 marks a failed request. Both presigned_url and uuid must be present before
      // the file PUT starts.
      final int index = msg.arg2;
      if (msg.arg1 < 0) {
        clearFileBusy(context, uploadFilenames[index]);
        handleUploadFailure(false, index);
      } else {
        Log.d("FlyVideoUploadService", msg.toString());


        String responseBytes = (String) msg.obj;
        ByteArrayInputStream bin = new ByteArrayInputStream(responseBytes.getBytes());
        final ShareRequest request = pendingUploads.get(index);

        try {
          Hashtable<String, Object> vals = JsonResponseParser.parseStream(bin);
          final String signedUrl = (String) vals.get("presigned_url");
          if (signedUrl == null || signedUrl.isEmpty()) {
            clearFileBusy(context, uploadFilenames[index]);
            handleUploadFailure(false, index);
            Log.e("FlyVideoUploadService", "Upload video response did not contain a signed url");
          } else {
            Log.d("FlyVideoUploadService", "Got presigned url");

            final String uuid = (String) vals.get("uuid");
            if (uuid == null || uuid.isEmpty()) {
              clearFileBusy(context, uploadFilenames[index]);
              handleUploadFailure(false, index);
              Log.e("FlyVideoUploadService", "Upload video response did not contain a video uuid");
            } else {
              Log.d("FlyVideoUploadService", "filename: " + uploadFilenames[index]);
              // Runs before the PUT, so the file is recorded with its uuid whether or not the PUT
              // later succeeds.
              MediaFileManager.markFileAsUploaded(context, uploadFilenames[index], uuid);

              Log.d("FlyVideoUploadService", "Got uuid");

              // The PUT runs on its own thread instead of the handler's thread.
              new Thread(new Runnable() {
                public void run() {
                  HttpPut videoUpload = new HttpPut(signedUrl);

                  final String videoFilePathname = LibraryCommonUtils.getVideoStorageDir() +
                      File.separator + uploadFilenames[index];
                  final File videoFile = new File(videoFilePathname);
                  FileEntity entity = new FileEntity(videoFile, ContentType.create("video/mp4"));

                  final ProgressEntity uploadEntity = new ProgressEntity(entity, new ProgressEntity.ProgressListener() {
                    // With a 1,000,000-byte file and getDuration of 0, sending 500,000 bytes gives
                    // 0.5. Rounding to two decimals means at most about 100 broadcasts and
                    // notification updates per upload.
                    private final double totalLength = entity.getContentLength() + request.getDuration();
                    private double lastProgress = 0;

                    @Override
                    public void onProgress(long transferredBytes) {
                      double progress = ViewUtils.round((double) transferredBytes / totalLength, 2);
                      // Only strictly increasing values are reported; the log line prints the
                      // previous value.
                      if (progress > lastProgress) {
                        Log.d("FlyVideoUploadService", "transfered " + lastProgress + "%");
                        lastProgress = progress;

                        Intent intent = new Intent("BROADCAST_ACTION_UPLOAD_PROGRESS");
                        intent.putExtra("BROADCAST_EXTRA_UPLOAD_FILENAME", uploadFilenames[index]);
                        intent.putExtra("BROADCAST_EXTRA_UPLOAD_STATUS", 1);
                        intent.putExtra("BROADCAST_EXTRA_UPLOAD_PROGRESS", (int) (progress * 100));
                        LocalBroadcastManager.getInstance(context.getApplicationContext())
                            .sendBroadcast(intent);

                        updateProgress(index, progress);
                      }
                    }
                  });

                  videoUpload.setEntity(uploadEntity);
                  // Uses the same lock as the cancel receiver and the synchronized methods, so an
                  // abort sees a complete map entry.
                  synchronized (FlyVideoUploadService.this) {
                    videoUploads.put(uploadFilenames[index], videoUpload);
                  }

                  Log.d("FlyVideoUploadService", ">>>uploading video "+videoFilePathname);
                  CloseableHttpResponse httpResponse = null;
                  DefaultHttpClient httpClient = new DefaultHttpClient();
                  try {
                    // Any exception, including one from an abort, goes to the failure path; the
                    // finally block closes the response and client either way.
                    httpResponse = httpClient.execute(videoUpload);
                    handleVideoUploadResponse(httpResponse, uuid, index);
                  } catch (Exception e) {
                    clearFileBusy(context, uploadFilenames[index]);
                    handleUploadFailure(false, index);
                    Log.e("FlyVideoUploadService", "Unable to upload video file to server "+videoFilePathname, e);
                  } finally {
                    try {
                      if (httpResponse != null) httpResponse.close();
                      httpClient.close();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }).start();
            }
          }
        } catch (IOException e) {
          clearFileBusy(context, uploadFilenames[index]);
          handleUploadFailure(false, index);
          Log.e("FlyVideoUploadService", "Erro while processing response from upload video request", e);
        }
      }
    }
  };


  /**
   * Any status outside 200..299 counts as failure. The slot given by index is then failed.
   */
  final void handleVideoUploadResponse(HttpResponse response, String uuid, int index) {
    final int statusCode = response.getStatusLine().getStatusCode();
    Log.d("FlyVideoUploadService", "statusCode=" + statusCode);

    if (statusCode < 200 || statusCode > 299) {
      clearFileBusy(context, uploadFilenames[index]);
      handleUploadFailure(false, index);
    } else {
      Log.d("FlyVideoUploadService", "successfully uploaded video");

      // Status 2 is broadcast before the thumbnail step, so listeners see completion even if the
      // thumbnail upload later fails.
      Intent intent = new Intent("BROADCAST_ACTION_UPLOAD_COMPLETE");
      intent.putExtra("BROADCAST_EXTRA_UPLOAD_FILENAME", uploadFilenames[index]);
      intent.putExtra("BROADCAST_EXTRA_UPLOAD_STATUS", 2);
      LocalBroadcastManager.getInstance(context.getApplicationContext())
          .sendBroadcast(intent);

      requestThumbnailUpload(uuid, index);
    }
  }

  /**
   * Overwrites the apiRequest field. The slot index travels through the launcher as msg.arg2, as
   * it does for the video record.
   */
  private void requestThumbnailUpload(final String uuid, final int index) {
    String endpoint = "videos/" + uuid + "/thumbnails";
    apiRequest = new HTTPRequestLauncher(context, thumbnailHandler, false,
        endpoint, FlyHTTPRequestService.HTTPMethod.POST, index, 5000);

    apiRequest.addHeader("Authorization", "Token " + authManager.getToken());
    apiRequest.addHeader("Content-Type", "application/json");

    JSONObject postJson = new JSONObject();
    try {
      postJson.put("media_type", "image/png");
      postJson.put("format", "Thumbnail 65x65");
      apiRequest.setJsonBody(postJson.toString());
    } catch (Exception e) {
      Log.d("FlyVideoUploadService", e.getMessage());
    }
    apiRequest.execute();
  }

  @SuppressLint("HandlerLeak")
  private final Handler thumbnailHandler = new Handler() {
    public void handleMessage(Message msg) {

      // handleUploadFailure also clears the busy flag, so no separate clear is needed here.
      if (msg.arg1 < 0) {
        handleUploadFailure(false, msg.arg2);
      } else {
        Log.d("FlyVideoUploadService", msg.toString());

        String responseBytes = (String) msg.obj;
        ByteArrayInputStream bin = new ByteArrayInputStream(responseBytes.getBytes());

        final int index = msg.arg2;
        final ShareRequest request = pendingUploads.get(index);

        try {
          Hashtable<String, Object> vals = JsonResponseParser.parseStream(bin);
          final String signedUrl = (String) vals.get("presigned_url");

          // With no presigned_url nothing further happens for this slot: no broadcast, no
          // notification change, no busy clear.
          if (signedUrl != null && !signedUrl.isEmpty()) {
            Log.d("FlyVideoUploadService", "Got presigned url");
            new Thread(new Runnable() {
              public void run() {
                HttpPut thumbnailUpload = new HttpPut(signedUrl);

                ByteArrayInputStream bais = new ByteArrayInputStream(request.getThumbnail());
                // The stream length declared for the entity is request.getDuration(), while the
                // bytes come from getThumbnail.
                InputStreamEntity entity = new InputStreamEntity(bais, request.getDuration());
                entity.setContentType("image/png");
                thumbnailUpload.setEntity(entity);
                synchronized (FlyVideoUploadService.this) {
                  thumbnailUploads.put(uploadFilenames[index], thumbnailUpload);
                }

                Log.d("FlyVideoUploadService", ">>>uploading thumbnail");
                CloseableHttpResponse httpResponse = null;
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                  httpResponse = httpClient.execute(thumbnailUpload);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // Called even when execute threw, in which case the response is null.
                handleThumbnailUploadResponse(httpResponse, index);
                try {
                  if (httpResponse != null) httpResponse.close();
                  httpClient.close();
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }).start();
          }
        } catch (IOException e) {
          e.printStackTrace();
          handleUploadFailure(false, index);
        }
      }
    }
  };

  private synchronized void handleThumbnailUploadResponse(HttpResponse response, int index) {

    // a missing response (request failed) is treated as an error status
    int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;

    Log.d("FlyVideoUploadService", "statusCode=" + statusCode);

    if (statusCode < 200 || statusCode > 299) {
      clearFileBusy(context, uploadFilenames[index]);
      handleUploadFailure(false, index);
    } else {
      Log.d("FlyVideoUploadService", "successfully uploaded thumbnail");
      // On success the notification shows completion and the busy flag is cleared. The badge
      // broadcast is sent only here, after both PUTs succeed.
      notificationBuilder.setContentTitle(uploadFilenames[index]);
      notificationBuilder.setContentText(context.getString(R.string.upload_complete));
      notificationBuilder.setSmallIcon(R.drawable.fly_icon_logo);
      notificationBuilder.setOnlyAlertOnce(true);
      notificationManager.notify(index, notificationBuilder.build());
      clearFileBusy(context, uploadFilenames[index]);

      Intent intent = new Intent("BADGE_PROFILE_REQUEST_DONE_ACTION");
      LocalBroadcastManager.getInstance(context.getApplicationContext())
          .sendBroadcast(intent);
    }
  }


  /**
   * The busy flag is cleared at once, on the thread that delivers the broadcast. The aborts run on
   * a new thread under the service lock, and status 3 is broadcast with the uuid when one was
   * given. Only uploads already in the maps can be aborted.
   */
  private BroadcastReceiver uploadCancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {

      Log.d("FlyVideoUploadService", "mUploadCancelReceiver");

      clearFileBusy(FlyVideoUploadService.this.context, intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_FILENAME"));

      new Thread(new Runnable() {
        @Override
        public void run() {
          synchronized (FlyVideoUploadService.this) {
            if (videoUploads != null && videoUploads.containsKey(intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_FILENAME"))) {
              videoUploads.get(intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_FILENAME")).abort();
            }
            if (thumbnailUploads != null && thumbnailUploads.containsKey(intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_FILENAME"))) {
              thumbnailUploads.get(intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_FILENAME")).abort();
            }
          }

          Intent msg = new Intent("BROADCAST_ACTION_UPLOAD_PROGRESS");
          msg.putExtra("BROADCAST_EXTRA_UPLOAD_FILENAME", intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_FILENAME"));
          // getExtras is non-null here because the intent carries at least the filename extra.
          if (intent.getExtras().containsKey("BROADCAST_EXTRA_UPLOAD_UUID")) {
            msg.putExtra("BROADCAST_EXTRA_UPLOAD_UUID", intent.getStringExtra("BROADCAST_EXTRA_UPLOAD_UUID"));
          }
          msg.putExtra("BROADCAST_EXTRA_UPLOAD_STATUS", 3);
          LocalBroadcastManager.getInstance(FlyVideoUploadService.this.context.getApplicationContext())
              .sendBroadcast(msg);
        }
      }).start();
    }
  };
}
