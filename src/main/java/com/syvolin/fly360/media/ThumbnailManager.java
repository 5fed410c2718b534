package com.syvolin.fly360.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.syvolin.fly360.FlyDevice;
import com.syvolin.library360.utils.BitmapUtils;
import com.syvolin.library360.utils.LibraryCommonUtils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Static helpers for thumbnail files under LibraryCommonUtils.getThumbnailDir. Most of them name a
 * thumbnail after the content name with its extension replaced by .png.
 */
public final class ThumbnailManager {
	
	public static String TAG = "FlyThumbnailManager";


	public static String PNG_EXTENSION = "png";
	public static String JPG_EXTENSION = "jpg";
	
	/**
	 * Returns a string with the absolute path to the directory used to store thumbnails.
	 */
	public static String getThumbnailDirPath(Context c) {
		return LibraryCommonUtils.getThumbnailDir(c).getAbsolutePath();
	}
	
	/**
	 * Returns a string with the absolute path to the root directory used to store thumbnails.
	 */

	public static String getThumbnailRootDir(Context c) {
		return LibraryCommonUtils.getThumbnailDir(c).getAbsolutePath();
	}

	/**
	 * The per-device subfolder is named after the device's MAC address. mkdir creates only this
	 * last level, and the path is returned whether or not creation succeeded.
	 */
	public static String getDeviceThumbnailDir(Context c, FlyDevice device) {
		File rootFile = new File(getThumbnailRootDir(c));
		File theme = new File(rootFile, device.getMacAddress());
		if(!theme.exists()){
			theme.mkdir();
		}
		return theme.getAbsolutePath();
	}

		/**
         * Generates the name for a thumbnail given a content name.
         * Returns a string with the path to the thumbnail, or null if no content name is given
         *
         * @param contentName Name for the content file
         */
        public static String getThumbnailPath(Context c, String contentName) {
            String path = null;

            if (contentName != null) {
                // Built from the content's file name with its extension removed, plus .png.
                path = getThumbnailDirPath(c) + File.separator +
                        LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(contentName)) + ".png";
            }

            return path;
        }

        /**
         * Load a thumbnail given a content name
         * Returns a Bitmap of the thumbnail
         *
         * @param context
         * @param contentName
         */
        public static Bitmap loadThumbnail(Context context, String contentName) {
            Bitmap thumbnail = null;
            String path = getThumbnailPath(context, contentName);
            if ((path != null) && new File(path).exists()) {
                thumbnail = BitmapUtils.loadBitmap(path, false);
            }		
            return thumbnail;
        }
        
        /**
         * Load a thumbnail given a content name
         * Returns a Bitmap of the thumbnail
         */
        public static Bitmap loadThumbnailBitmap (Context c, String contentName) {
            return loadBitmapFromDirectory(getThumbnailDirPath(c), contentName);
        }
        
    /**
     * Remove thumbnails from workspace which don't have corresponding content files
     */
    public static void removeDeadMobileThumbnails(Context c) {
        Log.i(TAG, "removeDeadMobileThumbnails()");
        // Get all correspondent LocalContentFiles
        File[] contentFiles = LibraryCommonUtils.listContentFiles(null);

        // Get thumbnail files
        String copyPath = getThumbnailDirPath(c);
        File copyDir = new File(copyPath);
        File[] thumbnailFiles = copyDir.listFiles();
        if (thumbnailFiles != null) {
            for(int i = 0; i < thumbnailFiles.length; i++) {
                File thumbFile = thumbnailFiles[i];
                if(!thumbFile.isDirectory()) {
                    // if not contentFile found, remove thumbnail
                    String thumbFileName = LibraryCommonUtils.removeExtension(thumbFile.getName());
                    boolean found = false;
                    for(int j = 0; j < contentFiles.length; j++) {
                        File contentFile = contentFiles[j];
                        String contentFileName = LibraryCommonUtils.removeExtension(contentFile.getName());
                        if(contentFileName.equals(thumbFileName)) {
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        Log.i(TAG, "Removing dead mobile thumbnail:" + thumbFile.getAbsolutePath());
                        thumbFile.delete();
                    }
                }
            }
        }

    }

    /**
     * returns a thumbnail file if it exists or null otherwise
     * @param thumbDirectory the directory in which the thumbnail exists
     * @param filename
     * @return a filled bitmap or null
     */
    private static Bitmap loadBitmapFromDirectory(String thumbDirectory, String filename) {
        Bitmap thumbnail = null;

        String thumbNameFile = filename;
        // The check matches ".png" anywhere in the name, so "a.png.bak" is left unchanged.
        if (!thumbNameFile.contains("." + PNG_EXTENSION)) {
            thumbNameFile = thumbNameFile + "." + PNG_EXTENSION;
        }

        File thumbFile = new File(thumbDirectory + File.separator + thumbNameFile);
        if (thumbFile.exists()) {
            thumbnail = BitmapUtils.loadBitmap(thumbFile.getAbsolutePath(), false);
        }

        return thumbnail;
    }
    
    /**
     * Deletes warped and unwarped thumbnail files, if they exist.
     */
    public static void deleteThumbnailFiles(Context context, String thumbDir, String contentName){
        //Delete unwarped thumbnail
        File f = new File(LibraryCommonUtils.getThumbnailDir(context.getApplicationContext()), thumbDir + File.separator + contentName);
        if(f.exists()){
            f.delete();
        }
        
        String warpedName = LibraryCommonUtils.removeExtension(contentName) + "." + JPG_EXTENSION;
        warpedName = warpedName.replace("Unwarped_Thumbnail_", "Warped_Thumbnail_");
        File warpedFile = new File(LibraryCommonUtils.getThumbnailDir(context.getApplicationContext()), thumbDir + File.separator + warpedName);
        if(warpedFile.exists()){
            warpedFile.delete();
        }

    }

    /**
     * Looks only in the top-level thumbnail folder, not in a per-device subfolder.
     */
    public static void deleteThumbnail(Context context, String contentName){
        String thumbnailName = LibraryCommonUtils.removeExtension(contentName) + "." + PNG_EXTENSION;
        File thumbnail = new File(LibraryCommonUtils.getThumbnailDir(context.getApplicationContext()), thumbnailName);
        if(thumbnail.exists()){
            thumbnail.delete();
        }
    }
    

	public static void renameThumbnail(Context context, String oldContentName, String newContentName) {
		String thumbsDir = getThumbnailDirPath(context);
		renameThumbnailFile(thumbsDir, oldContentName, newContentName);
	}
	
	/**
	 * Both names lose their extension and gain .png. Nothing happens when no old thumbnail exists.
	 */
	private static void renameThumbnailFile(String thumbsDir, String oldContentName, String newContentName){
		oldContentName = LibraryCommonUtils.removeExtension(oldContentName);
		final File oldThumnailFile = new File(thumbsDir + File.separator + oldContentName + "." + PNG_EXTENSION);
		newContentName = LibraryCommonUtils.removeExtension(newContentName);
		final File newThumbnailFile = new File(thumbsDir + File.separator + newContentName + "." + PNG_EXTENSION);
		if(oldThumnailFile.exists()){
			oldThumnailFile.renameTo(newThumbnailFile);
		}
	}
}
