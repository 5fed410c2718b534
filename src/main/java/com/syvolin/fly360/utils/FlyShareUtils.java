/*
 * Offers a share and export chooser for a media file and carries out the chosen target, either
 * directly or by first handing the file to FlyComposeVideoActivity for rendering. share builds
 * ShareItem rows from fixed local and Street View exports plus every activity that accepts
 * ACTION_SEND for the media type, sorts them by ShareType priority and dispatches the clicked row.
 * trackAndShare repeats part of that dispatch after the Street View policy is accepted. When
 * rendering is needed, the launch methods pass the target through intent extras, and
 * handleComposeMessage later receives the render thread's messages, copies, uploads or forwards
 * the output, and stops the thread. Two static fields link these phases: the render thread
 * registered by setRenderThread, and the blindspot mode saved before composing, which the
 * completion and failure codes restore.
 */
package com.syvolin.fly360.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.fly360.R;
import com.syvolin.fly360.activities.FlyComposeVideoActivity;
import com.syvolin.fly360.activities.FlyShareFacebookActivity;
import com.syvolin.fly360.activities.UploadStreetViewPhotoActivity;
import com.syvolin.fly360.activities.UploadStreetViewVideoActivity;
import com.syvolin.fly360.media.ThumbnailManager;
import com.syvolin.fly360.services.FlyMediaCleanUpService;
import com.syvolin.fly360.services.upload.UploadRequest;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.syvolin.library360.offScreenRenderers.OffscreenRenderThread;
import com.syvolin.library360.utils.AutoPilotCsvStore;
import com.syvolin.library360.utils.CameraProfileLoader;
import com.syvolin.library360.utils.FlyConnectionUtils;
import com.syvolin.library360.utils.GoogleAnalyticsUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;
import com.syvolin.library360.utils.PropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlyShareUtils {
    private static final String tag = FlyShareUtils.class.getSimpleName();
    /**
     * Set by setRenderThread; handleComposeMessage reads its labels and paths on completion or
     * failure, and clears it after completion.
     */
    private static OffscreenRenderThread renderThread = null;
    // Original blindspot mode while MAPS is overridden for composing; restored in handleComposeMessage.
    private static BlindSpotRenderer.Mode blindSpotMode = null;

    /**
     * One row of the chooser; toString supplies the text ArrayAdapter shows, and the natural order
     * puts higher priority first.
     */
    static class ShareItem implements Comparable {
        final String label;
        final Drawable icon;
        final String packageName;
        final String className;
        final ShareType type;
        private final int priority;

        private ShareItem(String label, Drawable icon, String packageName, String className, ShareType type,
                          int priority) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
            this.type = type;
            this.priority = priority;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public int compareTo(Object o) {
            return compareByPriority((ShareItem) o);
        }

        public int compareByPriority(ShareItem rhs) {
            // Descending priority, then ascending label: with the values in ShareType, a
            // LocalMovies row (999) comes before Orbicam (998), Facebook (3), WhatsApp (1) and
            // unrecognised apps (0), and two apps of priority 2 are ordered alphabetically.
            return priority > rhs.priority ? -1 : priority < rhs.priority ? 1 : label.compareTo(rhs.label);
        }
    }

    /**
     * Per-target capabilities: the package used to recognise installed apps, which media kinds it
     * accepts as 360° content, whether a connection is checked before use, and the sort priority.
     * Entries with an empty package are chooser rows that share builds itself.
     */
    private enum ShareType {
        Facebook("com.facebook.katana", true, true, true, 3),
        YouTube("com.google.android.youtube", false, true, true, 3),
        Instagram("com.instagram.android", false, false, true, 3),
        WeChat("com.tencent.mm", false, false, true, 3),
        ESFileExplorer("com.estrongs.android.pop", true, true, false, 2),
        GooglePhotos("com.google.android.apps.photos", true, false, true, 2),
        GooglePlus("com.google.android.apps.plus", true, false, true, 2),
        GoogleMaps("com.google.android.apps.maps", true, false, true, 3),
        Flickr("com.yahoo.mobile.client.android.flickr", true, false, true, 2),
        WhatsApp("com.whatsapp", false, false, true, 1),
        Tumblr("com.tumblr", false, false, true, 1),
        LocalMovies("", false, true, false, 999),
        LocalPictures("", true, false, false, 999),
        StreetView("", true, true, true, 3),
        Unknown("", false, false, false, 0),
        ;

        final String packageName;
        final boolean photoSupported, videoSupported, requiresInternet;
        final int priority;

        ShareType(String pkg, boolean photoSupported, boolean videoSupported, boolean requiresInternet, int priority) {
            this.packageName = pkg;
            this.photoSupported = photoSupported;
            this.videoSupported = videoSupported;
            this.requiresInternet = requiresInternet;
            this.priority = priority;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isPhotoSupported() {
            return photoSupported;
        }

        public boolean isVideoSupported() {
            return videoSupported;
        }

        public boolean isInternetRequired() {
            return requiresInternet;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Case-insensitive linear match in declaration order; any package not listed yields
         * Unknown, whose flags are all false and whose priority is 0.
         */
        public static ShareType fromPackageName(String packageName) {
            for (ShareType type : ShareType.values()) {
                if (packageName.equalsIgnoreCase(type.getPackageName())) {
                    return type;
                }
            }

            return Unknown;
        }
    }

    private static OffscreenRenderThread getRenderThread() {
        return renderThread;
    }

    /**
     * Must be given the running composer thread before handleComposeMessage receives completion or
     * failure codes, because those branches read from it.
     */
    public static void setRenderThread(OffscreenRenderThread renderThread) {
        FlyShareUtils.renderThread = renderThread;
    }


    /**
     * videoUrl is the file that is read, copied or scanned, while fileName is used for sound-track
     * lookups, the composer extras and the Orbicam upload. callerContext supplies the export
     * labels and the network check.
     */
    public static void share(final Context context, final String fileName, final String videoUrl, final Context callerContext, String description) {
        String projectionMode = CameraProfileLoader.getProjectionType(context, videoUrl);
        // Projection is compared case-insensitively; anything other than radial or equirectangular
        // leaves both flags false, so the media gets no local export, no Street View row and no
        // (360°) suffixes.
        final boolean isVideo = LibraryCommonUtils.getContentType(videoUrl).equalsIgnoreCase("video");
        final boolean isRadial = projectionMode.equalsIgnoreCase("radial");
        final boolean isEquirectangular = projectionMode.equalsIgnoreCase("equirectangular");

        // The same wildcard type selects installed targets here and is reused as mime2 when the
        // original file is sent directly.
        String mime = isVideo ? "video/*" : "image/*";
        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.setType(mime);


        PackageManager pm = context.getPackageManager();

        // Every activity that can receive an ACTION_SEND of this type becomes a row, including
        // apps not listed in ShareType.
        List<ResolveInfo> matches = pm.queryIntentActivities(msg, 0);

        final List<ShareItem> items = new ArrayList<>();

        if (!"base".equalsIgnoreCase("whitelabeled")) {
            // The Orbicam row appears only for radial video; the click handler recognises it by
            // its label, not by its Unknown type.
            if (isVideo && isRadial)
                items.add(new ShareItem(
                        "Orbicam (360°)",
                        context.getResources().getDrawable(R.drawable.fly_icon_launcher), "", "", ShareType.Unknown, 998));
        }

        // add local export options first
        if (isRadial || isEquirectangular) {

            if (isVideo) {
                items.add(new ShareItem(callerContext.getString(R.string.export_to_local_movies_folder) + " (360°)",
                        context.getResources().getDrawable(R.drawable.fly_icon_launcher), "", "", ShareType.LocalMovies, 999));

                // A Street View video row needs high resolution, GPS data according to
                // hasGpsData, a duration under 300 s and a content_gps property of "true".
                if (LibraryCommonUtils.isHighResolution(videoUrl) && LibraryCommonUtils.hasGpsData(videoUrl) && LibraryCommonUtils.getContentDurationSeconds(videoUrl) < 300) {
                    String value = PropertyUtils.getProperty(videoUrl, "content_gps");
                    if (value != null && Boolean.parseBoolean(value)) {
                        items.add(new ShareItem(callerContext.getString(R.string.export_to_google_streetview) + " (360°)",
                                context.getResources().getDrawable(R.drawable.streetview_icon), "", "", ShareType.StreetView, 3));
                    }
                }
            } else {
                // Photos need no resolution, GPS or duration check; only the content_gps property
                // gates the Street View row.
                items.add(new ShareItem(callerContext.getString(R.string.export_to_local_pictures_folder) + " (360°)",
                        context.getResources().getDrawable(R.drawable.fly_icon_launcher), "", "", ShareType.LocalPictures, 999));

                String value = PropertyUtils.getProperty(videoUrl, "content_gps");
                if (value != null && Boolean.parseBoolean(value)) {
                    items.add(new ShareItem(callerContext.getString(R.string.export_to_google_streetview) + " (360°)",
                            context.getResources().getDrawable(R.drawable.streetview_icon), "", "", ShareType.StreetView, 3));
                }
            }
        }


        for (ResolveInfo ri : matches) {
            String pkg = ri.activityInfo.packageName;
            String activityName = ri.activityInfo.name;
            CharSequence label = ri.loadLabel(pm);
            Drawable icon = ri.loadIcon(pm);
            ShareType type = ShareType.fromPackageName(pkg);
            // mark apps that receive the 360° export
            int priority = type.getPriority();
            String name = label.toString();
            // The suffix marks only apps whose ShareType accepts this media kind; unrecognised
            // apps never get it, because Unknown supports neither kind.
            if ((isRadial || isEquirectangular) &&
                    (!isVideo && type.isPhotoSupported() ||
                            isVideo && type.isVideoSupported())) {
                name = name + " (360°)";
            }
            items.add(new ShareItem(name, icon, pkg, activityName, type, priority));
        }

        // sort
        Collections.sort(items);

        // Shows ShareItem.toString in the given text view and places each item's icon to its left.
        ArrayAdapter<ShareItem> adapter = new ArrayAdapter<ShareItem>(context,
                R.layout.fly_sans_text_view, R.id.fly_sans_regular_text_view, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ShareItem item = items.get(position);

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(R.id.fly_sans_regular_text_view);

                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts 32 dp to pixels with rounding: at density 1.5 this is 48.5, truncated
                // to 48, and the 20 dp padding becomes 30.
                int dpHeightInPx = (int) (32 * scale + 0.5f);

                item.icon.setBounds(0, 0, dpHeightInPx, dpHeightInPx);
                tv.setCompoundDrawables(item.icon, null, null, null);
                tv.setCompoundDrawablePadding((int) (20 * scale + 0.5f));

                return view;
            }
        };

        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ShareDialogStyle);
        builder.setTitle(context.getResources().getString(R.string.share_via));
        final String mime2 = mime;

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // which indexes the sorted list, and it matches the adapter's order because both
                // use the same items list.
                ShareItem item = items.get(which);
                ShareType shareType = item.type;
                // Set when a composer is started, so the direct delivery below is skipped and
                // handleComposeMessage delivers the rendered file later.
                boolean requiresLaunchingTheWorld = false;

                // Only go on if no internet is needed or a connection is available.
                if (!shareType.isInternetRequired() ||
                        NetworkUtils.checkNetworkOrToast(callerContext, R.string.no_internet_connection)) {

                    // The policy dialog is shown only until the user accepts once;
                    // showStreetViewPolicyDialog stores the acceptance under this key.
                    boolean ok = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("STREETVIEW_SHARE_POLICY_CONFIRMED", false);

                    if (shareType == ShareType.StreetView && !ok) {
                        // Dispatch stops here; trackAndShare continues it if the user accepts.
                        showStreetViewPolicyDialog(isVideo, shareType, context, fileName, isRadial, videoUrl, item);
                    } else {
                        // Screen names look like Media/Share/Video/YouTube, built from the media
                        // kind and the enum name.
                        String trackingName = "Media/Share/" + (isVideo ? "Video" : "Photo") + "/" + shareType.name();
                        Log.e(tag, "Tracking name:" + trackingName);
                        GoogleAnalyticsUtils.sendScreenView(context, trackingName);

                        if (isVideo) {
                            trackSoundTrack(context, fileName);
                        }

                        // if video usual rendering is needed
                        if (isRadial) {
                            // Radial content going to a target that accepts its kind is first
                            // rendered as equirectangular, for example a radial video picked for
                            // YouTube, LocalMovies or Street View.
                            if ((isVideo && shareType.isVideoSupported()) ||
                                    (!isVideo && shareType.isPhotoSupported())) {
                                launchVideoComposer(fileName, videoUrl, context, item.packageName, item.className, item.type);
                                requiresLaunchingTheWorld = true;
                            } else {

                                // Radial content for a target that cannot take it: the Orbicam row
                                // uploads the file and returns before the generic handling,
                                // notifying the context if it implements CompletionCallback. Other
                                // video targets get a cropped render, and a photo falls through to
                                // the direct paths below.
                                if (item.label.equalsIgnoreCase("Orbicam (360°)")) {
                                    uploadVideo(context, fileName, LibraryCommonUtils.removeExtension(fileName), description);
                                    if (context instanceof CompletionCallback) {
                                        ((CompletionCallback) context).onComplete();
                                    }

                                    return;
                                } else if (isVideo) {
                                    launchCroppedComposer(fileName, videoUrl, context, item.packageName, item.className, item.type);
                                    requiresLaunchingTheWorld = true;
                                }
                            }
                        }

                        // Equirectangular video needs no spherical render, only a crop for apps
                        // that cannot take 360° video, such as Instagram or WhatsApp.
                        if (isEquirectangular && isVideo && !shareType.isVideoSupported()) {
                            launchCroppedComposer(fileName, videoUrl, context, item.packageName, item.className, item.type);
                            requiresLaunchingTheWorld = true;
                        }
                        // if we have reached end of rendering continue
                        if (!requiresLaunchingTheWorld) {
                            // If it's video and not equirectangular and it's for Facebook, do Facebook share
                            if (isVideo && !isEquirectangular && shareType == ShareType.Facebook) {
                                // Reached only for video that is neither radial nor
                                // equirectangular, because radial Facebook video is composed
                                // above.
                                openFacebookShare(context, videoUrl);
                            } else if (shareType == ShareType.StreetView) {
                                // Street View is reached here only for equirectangular content, so
                                // the original file is passed both as the upload file and as the
                                // fisheye source.
                                Intent intent = new Intent(context, isVideo ? UploadStreetViewVideoActivity.class : UploadStreetViewPhotoActivity.class);
                                intent.putExtra("fileName", videoUrl);
                                intent.putExtra("fishEyeFileName", videoUrl);
                                context.startActivity(intent);

                                trackSoundTrack(context, fileName);

                            } else if (shareType == ShareType.LocalMovies || shareType == ShareType.LocalPictures) {
                                // Reached only for equirectangular media, because radial media was
                                // composed above; the original is copied to a fresh name in the
                                // public Movies or Pictures folder and then scanned so the gallery
                                // lists it.
                                String path = nextSphericalPath(Environment.getExternalStoragePublicDirectory(
                                        shareType == ShareType.LocalMovies ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES).getAbsolutePath(), videoUrl);
                                LibraryCommonUtils.copyFile(new File(videoUrl), new File(path), false);
                                MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
                                showToast(isVideo ? R.string.video_composing_complete : R.string.picture_composing_complete, context);
                            } else {
                                // Any other app receives the original file once the media scanner
                                // returns a content Uri for it; a null Uri is reported with the
                                // upload-failed toast.
                                MediaScannerConnection.scanFile(context, new String[]{videoUrl}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.d(FlyShareUtils.tag, "onScanCompleted exportedVideoUri: " + uri);
                                        if (uri != null) {
                                            sendToApp(context, uri, item.packageName, item.className, mime2);
                                        } else {
                                            showToast(R.string.custom_share_upload_failed, context);
                                        }

                                    }
                                });
                                trackSoundTrack(context, fileName);
                            }
                        }
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the Street View policy as HTML. OK stores the acceptance flag so later shares skip
     * this dialog and then runs trackAndShare; Cancel does nothing.
     */
    private static void showStreetViewPolicyDialog(final boolean isVideo, final ShareType shareType, final Context context, final String fileName, final boolean isRadial, final String videoUrl, final ShareItem item) {
        Spanned spanned;
        // The flags overload of Html.fromHtml exists only from API 24.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // For Android N:
            spanned =  Html.fromHtml(context.getString(R.string.streetview_share_policy), Html.FROM_HTML_MODE_COMPACT);
        } else {
            //noinspection deprecation
            spanned = Html.fromHtml(context.getString(R.string.streetview_share_policy));
        }

        AlertDialog alert = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("STREETVIEW_SHARE_POLICY_CONFIRMED", true).apply();
                        trackAndShare(isVideo, shareType, context, fileName, isRadial, videoUrl, item);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setTitle(R.string.streetview_share_policy_title)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(spanned)
                .create();
        // The message view is looked up after show because the dialog builds its views when shown;
        // the movement method makes the links in the policy text clickable.
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Because StreetView supports both kinds, radial content is always composed here, and only
     * equirectangular content opens an upload activity directly with the original file.
     */
    private static void trackAndShare(boolean isVideo, ShareType shareType, Context context, String fileName, boolean isRadial, String videoUrl, ShareItem item) {
        String trackingName = "Media/Share/" + (isVideo ? "Video" : "Photo") + "/" + shareType.name();
        Log.e(tag, "Tracking name:" + trackingName);
        GoogleAnalyticsUtils.sendScreenView(context, trackingName);

        if (isVideo) {
            trackSoundTrack(context, fileName);
        }

        // if video usual rendering is needed
        boolean requiresLaunchingTheWorld = false;
        if (isRadial) {
            if ((isVideo && shareType.isVideoSupported()) ||
                    (!isVideo && shareType.isPhotoSupported())) {
                launchVideoComposer(fileName, videoUrl, context, item.packageName, item.className, item.type);
                requiresLaunchingTheWorld = true;
            }
        }

        // if we have reached end of rendering continue
        if (!requiresLaunchingTheWorld) {
            if (shareType == ShareType.StreetView) {
                Intent intent = new Intent(context, isVideo ? UploadStreetViewVideoActivity.class : UploadStreetViewPhotoActivity.class);
                intent.putExtra("fileName", videoUrl);
                intent.putExtra("fishEyeFileName", videoUrl);
                context.startActivity(intent);

                trackSoundTrack(context, fileName);
            }
        }
    }

    /**
     * Starts FlyComposeVideoActivity to render radial content as equirectangular video or as a
     * JPEG.
     */
    private static void launchVideoComposer(String fileName, String videoUrl, Context context, String packageName, String className, ShareType shareType) {
        boolean isVideo = LibraryCommonUtils.getContentType(videoUrl).equals("video");
        // A mode other than MAPS is left alone and nothing is stored, so handleComposeMessage then
        // has nothing to restore.
        BlindSpotRenderer.Mode blindSpotMode = PropertyUtils.getBlindSpotMode(videoUrl);


        // Compose in FACETS mode instead of MAPS; the original mode is restored afterwards.
        if(blindSpotMode == BlindSpotRenderer.Mode.MAPS) {
            // Store the original reference.
            FlyShareUtils.blindSpotMode = blindSpotMode;

            // Override
            PropertyUtils.setProperty(videoUrl, "blindspot_mode", BlindSpotRenderer.Mode.FACETS.name());
        }

        Intent intent = new Intent(context, FlyComposeVideoActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("className", className);

        if (isVideo) {
            // spherical composer
            intent.putExtra("mode", OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR);
        } else {
            intent.putExtra("mode", OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR_JPEG);
        }
        // Local and Street View targets have no app package, so the enum name is sent instead;
        // handleComposeMessage compares the render thread's secondary label with these same names.
        if (shareType == ShareType.LocalMovies || shareType == ShareType.LocalPictures || shareType == ShareType.StreetView) {
            intent.putExtra("packageName", shareType.name());
        } else {
            intent.putExtra("packageName", packageName);
        }
        if (context != null) {
            context.startActivity(intent);
        } else {
            Log.e(tag, "activityContext = null!?");
        }
    }

    /**
     * Starts the composer in cropped mode for targets that cannot take 360° video.
     */
    private static void launchCroppedComposer(String fileName, String videoUrl, Context context, String packageName, String className, ShareType type) {
        Intent intent = new Intent(context, FlyComposeVideoActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("className", className);
        intent.putExtra("mode", OffscreenRenderThread.Mode.COMPOSER_CROPPED);

        if (type == ShareType.LocalMovies || type == ShareType.LocalPictures || type == ShareType.StreetView) {
            intent.putExtra("packageName", type.name());
        } else {
            intent.putExtra("packageName", packageName);
        }

        // Try to load coordinate first
        AutoPilotCsvStore store = new AutoPilotCsvStore();
        // When the file has no complete stored autopilot coordinates, the composer is asked to
        // create them.
        if (!store.loadCoordinates(context, videoUrl) || store.isPartial()) {
            intent.putExtra("createAutopilotCoordinates", true);
        }
        context.startActivity(intent);
    }

    /**
     * Handles one message from the offscreen render thread. Code 10100 updates progress for the
     * two composer modes and ADVANCED, whose ids arrive in arg1 as the mode's hashCode; 10010 and
     * 10006 take the completion path, and 10011, 10007 and 10013 take the failure path. Returns
     * true only when a completion message yields no output path.
     */
    public static boolean handleComposeMessage(Message msg, final ProgressDialog progressDialog, final Context context) {

        if (msg.what == 10100) {

            // Check the render mode
            if (msg.arg1 == OffscreenRenderThread.Mode.COMPOSER_EQUIRECTANGULAR.hashCode() ||
                    msg.arg1 == OffscreenRenderThread.Mode.COMPOSER_CROPPED.hashCode() ||
                    msg.arg1 == OffscreenRenderThread.Mode.ADVANCED.hashCode()) {

                updateProgress(msg, progressDialog, context);

            }

        }

        if (msg.what == 10010 || msg.what == 10006) {
            ViewUtils.hideLoadingPanel(context);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Log.d(FlyShareUtils.tag, "360 composer success.");
            // All four values are read before the thread is stopped and unregistered on the next
            // lines.
            final String labelPrimary = getRenderThread().getLabelPrimary();
            final String packageName = getRenderThread().getLabelSecondary();
            final String videoPath = getRenderThread().getOutputPath();
            final String inputPath = getRenderThread().getInputPath();
            OffscreenRenderThread.stopThread(getRenderThread());
            FlyShareUtils.setRenderThread(null);

            // check if exported video uri is available
            if (videoPath == null) {
                Log.e(FlyShareUtils.tag, "videoPath == null!?");
                showToast(R.string.custom_exporting_failed, context);
                if(context instanceof FlyComposeVideoActivity) ((FlyComposeVideoActivity)context).finish();
                return true;
            }

            // The secondary label holds either a LocalMovies, LocalPictures or StreetView enum
            // name or an app package; a null label skips delivery but still finishes the activity
            // and restores the blindspot mode.
            if (packageName != null) {
                if (packageName.equals(ShareType.LocalMovies.name())) {
                    String path = nextSphericalPath(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES).getAbsolutePath(), videoPath);
                    LibraryCommonUtils.copyFile(new File(videoPath), new File(path), true);
                    MediaScannerConnection.scanFile(context, new String[]{path}, null, null);

                    showToast(R.string.video_composing_complete, context);
                } else if (packageName.equals(ShareType.LocalPictures.name())) {
                    String path = nextSphericalPath(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).getAbsolutePath(), videoPath);

                    LibraryCommonUtils.copyFile(new File(videoPath), new File(path), true);

                    MediaScannerConnection.scanFile(context, new String[]{path}, null, null);

                    showToast(R.string.picture_composing_complete, context);
                } else if (packageName.equals(ShareType.StreetView.name())) {
                    // The kind of the source file, not of the output, selects the photo or video
                    // upload activity; the rendered file goes in as fileName and the source as
                    // fishEyeFileName.
                    String contentType = LibraryCommonUtils.getContentType(inputPath);

                    if (!contentType.equals("video")) {
                        Intent intent = new Intent(context, UploadStreetViewPhotoActivity.class);
                        intent.putExtra("fileName", videoPath);
                        intent.putExtra("fishEyeFileName", inputPath);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, UploadStreetViewVideoActivity.class);
                        intent.putExtra("fileName", videoPath);
                        intent.putExtra("fishEyeFileName", inputPath);
                        context.startActivity(intent);
                    }
                } else {
                    // The rendered file reaches the app through its scanner Uri, with labelPrimary
                    // used as the target activity class.
                    MediaScannerConnection.scanFile(context, new String[]{videoPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                            if (uri != null) {
                                sendToApp(context, uri, packageName, labelPrimary, "video/*");
                                // The export is deleted once the other app had 30 minutes to read it
                                context.startService(new Intent(context, FlyMediaCleanUpService.class).putExtra("SPHERICAL_EXPORT_FILE_NAME_EXTRA", path));
                            } else {
                                showToast(R.string.custom_share_upload_failed, context);
                            }
                        }
                    });
                }
            }
            if(context instanceof FlyComposeVideoActivity) ((FlyComposeVideoActivity)context).finish();

            // Restore the blindspot mode overridden for composing.
            if(FlyShareUtils.blindSpotMode != null) {
                String path = inputPath;
                PropertyUtils.setProperty(path, "blindspot_mode", FlyShareUtils.blindSpotMode.name());
                FlyShareUtils.blindSpotMode = null;
            }
        } else if (msg.what == 10011 || msg.what == 10007 || msg.what == 10013) {
            Log.e(FlyShareUtils.tag, "360 Youtube composer failed.");
            showToast(R.string.custom_exporting_failed, context);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String path = getRenderThread().getInputPath();
            if(FlyShareUtils.blindSpotMode != null) {
                PropertyUtils.setProperty(path, "blindspot_mode", blindSpotMode.name());
                FlyShareUtils.blindSpotMode = null;
            }
        } else if (msg.what == 10013) {
            showToast(R.string.custom_exporting_failed, context);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        return false;
    }

    private static void openFacebookShare(Context context, String videoUrl) {
        Intent facebookIntent = new Intent(context, FlyShareFacebookActivity.class);
        facebookIntent.putExtra("video_url", videoUrl);
        facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(facebookIntent);
    }


    /**
     * Targets one activity explicitly with the file as EXTRA_STREAM; setFlags replaces any earlier
     * flags, and the read and persistable grants are then added so the receiver can open the
     * content Uri.
     */
    private static void sendToApp(Context context, Uri uri, String packageName, String className, String mime) {
        Intent msg = new Intent(Intent.ACTION_SEND);
        msg.setType(mime);
        msg.setClassName(packageName, className);
        msg.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        msg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        msg.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        msg.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        msg.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(msg);
    }

    private static void updateProgress(final Message msg, final ProgressDialog progressDialog, final Context context) {
        // arg2 carries the percentage; the dialog text changes on the UI thread, so context must
        // be an Activity or the cast throws.
        final int percent = msg.arg2;

        if (progressDialog != null) {

            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {

                    // Check if it's generating autopilot track
                    if (msg.arg1 == OffscreenRenderThread.Mode.ADVANCED.hashCode()) {
                        progressDialog.setMessage(context.getString(R.string.generating_autopilot_coord) + ": " + percent + "%");

                    } else {
                        progressDialog.setMessage(context.getString(R.string.export_video) + ": " + percent + "%");
                    }
                }
            });
        }
    }


    /**
     * Posting through runOnUiThread lets callers on other threads, such as the media scanner
     * callback, show a toast; context must be an Activity.
     */
    private static void showToast(final int msgId, final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Picks the first unused name in the folder. For a file name clip_SPHERICAL_EXPORT_1.mp4 with
     * extension mp4, the character before SPHERICAL_EXPORT and everything after it are cut and the
     * extension is re-added, giving clip.mp4. The candidates are then clip_spherical_0.mp4,
     * clip_spherical_1.mp4 and so on.
     */
    private static String nextSphericalPath(String moviesPath, String videoPath) {
        String fileName = LibraryCommonUtils.getFileName(videoPath);

        // strip the SPHERICAL_EXPORT part from the file name
        if (fileName.contains("SPHERICAL_EXPORT")) {
            fileName = fileName.substring(0, fileName.indexOf("SPHERICAL_EXPORT") - 1) + "." + LibraryCommonUtils.getFileExtension(fileName);
        }

        int i = 0;
        String path = moviesPath + File.separator + LibraryCommonUtils.removeExtension(fileName) + "_spherical_" + i + "." + LibraryCommonUtils.getFileExtension(fileName);
        File file = new File(path);
        // Counts up from 0 until no file exists at the candidate path.
        while (file.exists()) {
            i++;
            path = moviesPath + File.separator + LibraryCommonUtils.removeExtension(fileName) + "_spherical_" + i + "." + LibraryCommonUtils.getFileExtension(fileName);
            file = new File(path);
        }
        return path;
    }

    /**
     * Enqueues an upload of fileName from the video storage folder together with its thumbnail.
     * Each failed check (no network, no storage folder, missing file, no thumbnail) ends without
     * an upload, and only the network case tells the user.
     */
    private static void uploadVideo(Context context, String fileName, String videoName, String description) {
        if (FlyConnectionUtils.getActiveNetwork() == null) {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            File location = LibraryCommonUtils.getVideoStorageDir();
            if (location == null) {
                Log.e(FlyShareUtils.tag, "Failed to get external storage public directory");
            } else {
                File file = new File(location, fileName);
                if (!file.exists()) {
                    Log.e(FlyShareUtils.tag, "There isn't a video with this name: " + fileName);
                } else {
                    String thumbnailPath = ThumbnailManager.getThumbnailPath(context, videoName);
                    if (thumbnailPath != null) {
                        UploadRequest request = new UploadRequest.Builder(videoName, file.getPath(), thumbnailPath)
                                .setDescription(description)
                                .build();
                        request.enqueue(context);
                    }
                }
            }
        }
    }

    /**
     * Sends an analytics event naming the sound track stored in the file's properties; a file
     * without that property sends nothing.
     */
    private static void trackSoundTrack(Context context, String fileName) {
        String soundTrackName = PropertyUtils.getProperty(fileName, "sound_track_name");
        if (soundTrackName != null) {
            Log.d(FlyShareUtils.tag, "Tracking sound track name is: " + soundTrackName);
            GoogleAnalyticsUtils.sendEvent(context, "Share", "Music", soundTrackName);
        }
    }

    /**
     * Implemented by a share context that wants a call after the Orbicam upload call returns.
     */
    public interface CompletionCallback {
        void onComplete();
    }
}
