/*
 * Finds, creates and cleans the app's storage folders, and manages each media item together with
 * the side files that share its base name: a .properties file and a .pkm file next to the media,
 * and a .csv file in the private autopilot folder. Filename filters feed listContentFiles, which
 * cleanupFiles and migrateFilesAndDirectories use to find and delete orphaned or outdated files;
 * renameContentItem, deleteContentItem and copyContentProperties keep the side files in step with
 * their media file. checkContent reads an item's resolution, duration, partial SHA-1 and GPS
 * position and caches them in its properties, so a later call can skip the work while the stored
 * size still matches. The file also has big-endian byte helpers, MP4 creation-time readers, a
 * connectivity probe and a small HTTP stream wrapper.
 */
package com.syvolin.library360.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.syvolin.library360.accelData.Sensor;
import com.syvolin.library360.accelData.SensorDataManager;
import com.syvolin.library360.modelRenderers.BlindSpotRenderer;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceViaHeapImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

@SuppressWarnings("SameParameterValue")
public class LibraryCommonUtils
{
	private static final String TAG = "LibraryCommonUtils";

	public enum VolumeMix
	{
		HALF,
		FULL
	}

	/**
	 * Context.getDir creates the folder in app-private storage if it is missing, so callers always
	 * get a directory back; the application context is used so the call does not depend on the
	 * lifetime of the passed context.
	 */
	public static File getThumbnailDir(Context context)
	{
		return context.getApplicationContext().getDir("thumbnails", Context.MODE_PRIVATE);
	}

	public static File getAutopilotDir(Context context)
	{
		return context.getApplicationContext().getDir("autopilot", Context.MODE_PRIVATE);
	}

	/**
	 * The folder is the app's subfolder of the public Movies directory; mkdirs also creates
	 * missing parents, and null is returned only when creation fails, which callers must check.
	 */
	public static File getVideoStorageDir()
	{
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly");
		// Create the storage directory if it does not exist
		if(!mediaStorageDir.exists())
		{
			if(!mediaStorageDir.mkdirs())
			{
				Log.e(TAG, "Failed to create " + "360fly" + " directory");
				return null;
			}
		}
		return mediaStorageDir;
	}

	/**
	 * Same rule as getVideoStorageDir but under the public Pictures directory; a null result means
	 * the folder could not be created.
	 */
	public static File getPhotoStorageDir()
	{
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "360fly");
		// Create the storage directory if it does not exist
		if(!mediaStorageDir.exists())
		{
			if(!mediaStorageDir.mkdirs())
			{
				Log.e(TAG, "Failed to create " + "360fly" + " directory");
				return null;
			}
		}
		return mediaStorageDir;
	}

	/**
	 * Before returning the music folder in internal app storage, removes the legacy Music
	 * subfolder of the public Music directory if it is there.
	 */
	public static File getMusicDir(Context context)
	{
		String oldMusicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + File.separator + "Music";
		File oldMusicDir = new File(oldMusicPath);
		// File.delete removes a directory only when it is empty, so a legacy folder that still
		// holds files stays and only the error is logged.
		if(oldMusicDir.exists())
		{
			// remove old music directory
			if(!oldMusicDir.delete())
				Log.e(TAG, "Failed to delete 360fly soundtrack directory under Music");
		}

		// mkdir's result is not checked, so the returned File may name a folder that does not
		// exist if creation failed.
		File mediaStorageDir = new File(context.getApplicationContext().getFilesDir(), "Music");
		// Create the storage directory if it does not exist
		if(!mediaStorageDir.exists())
			mediaStorageDir.mkdir();

		return mediaStorageDir;
	}

	/**
	 * Drops the legacy export folder directly under Movies (only possible when it is empty) and
	 * returns the export folder inside the app's movies subfolder.
	 */
	public static File getSphericalExportDir()
	{
		String oldExportPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "Spherical Export";
		File oldExportDir = new File(oldExportPath);
		if(oldExportDir.exists())
		{
			// remove old spherical export directory
			oldExportDir.delete();
		}

		File exportStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "360fly", "Spherical Export");
		if(!exportStorageDir.exists())
		{
			// mkdir does not create parents, so if the app's movies subfolder is missing this
			// fails and the returned path names no existing folder.
			exportStorageDir.mkdir();
		}

		return exportStorageDir;
	}

	/**
	 * Keeps only the last path segment and joins it to the photo or video folder chosen by
	 * getContentType, e.g. "/x/y/pic.jpg" becomes "<pictures folder>/pic.jpg"; returns null for
	 * unknown types or when the target folder cannot be created.
	 */
	public static String buildContentPath(String itemPath)
	{
		String storagePath = null;
		String contentType = getContentType(itemPath);
		if(contentType.equalsIgnoreCase("photo"))
		{
			File picturesStorageDir = getPhotoStorageDir();
			if(picturesStorageDir != null)
			{
				// build the path of the content item inside the device's photo directory
				String itemName = getFileName(itemPath);
				storagePath = picturesStorageDir.getAbsolutePath() + File.separator + itemName;
			}
		}
		else if(contentType.equalsIgnoreCase("video"))
		{
			File moviesStorageDir = getVideoStorageDir();
			if(moviesStorageDir != null)
			{
				// build the path of the content item inside the device's movies directory
				String itemName = getFileName(itemPath);
				storagePath = moviesStorageDir.getAbsolutePath() + File.separator + itemName;
			}
		}
		else
		{
			Log.e(TAG, "Unknown content item:" + itemPath);
		}

		return storagePath;
	}

	/**
	 * Builds the same location as getVideoDirectory but as a string ending in a separator, so
	 * callers can append a file name directly; neither method creates the folder.
	 */
	public static String getMediaPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + "360fly" + File.separator;
	}

	public static File getVideoDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "360fly");
	}

	/**
	 * The leading dot makes the content filter treat this file as hidden, so a temporary video
	 * never shows up in content listings.
	 */
	public static String getTempVideoName()
	{
		return ".temp.video.mp4";
	}

	/**
	 * Accepts only regular, non-hidden files whose name getContentType classes as photo or video;
	 * a name starting with a dot is treated as hidden even where the file system does not report
	 * it that way.
	 */
	public static FilenameFilter getContentFilenameFilter()
	{
		return new FilenameFilter()
		{
			@Override
			public boolean accept(final File dir, final String name)
			{
				File item = new File(dir, name);
				if(item.isDirectory())
				{
					// skip directories
					return false;
				}

				// Check if the file is hidden
				if(item.isHidden() || name.startsWith("."))
				{
					return false;
				}

				// Check if the file is a media file.
				String contentType = LibraryCommonUtils.getContentType(name);
				return contentType.equalsIgnoreCase("photo") || contentType.equalsIgnoreCase("video");
			}
		};
	}

	/**
	 * Same directory and hidden-file rules as the content filter, but matches a case-insensitive
	 * ".properties" ending, so "CLIP.PROPERTIES" is accepted.
	 */
	public static FilenameFilter getPropertiesFilenameFilter()
	{
		return new FilenameFilter()
		{
			@Override
			public boolean accept(final File dir, final String name)
			{
				File item = new File(dir, name);
				if(item.isDirectory())
				{
					// skip directories
					return false;
				}

				// Check if the file is hidden
				if(item.isHidden() || name.startsWith("."))
				{
					return false;
				}

				return item.getAbsolutePath().toLowerCase().endsWith(".properties");
			}
		};
	}

	/**
	 * Compares the text after the last dot without regard to case, so "a.PKM" is accepted and a
	 * name without a dot gets an empty extension and is rejected.
	 */
	public static FilenameFilter getPkmFilenameFilter()
	{
		return new FilenameFilter()
		{
			@Override
			public boolean accept(final File dir, final String name)
			{
				File item = new File(dir, name);
				if(item.isDirectory())
				{
					// skip directories
					return false;
				}

				// Check if the file is hidden
				if(item.isHidden() || name.startsWith("."))
				{
					return false;
				}

				return getFileExtension(name).equalsIgnoreCase("pkm");
			}
		};
	}

	/**
	 * Lists the video folder first and then the photo folder into one array, using the content
	 * filter when none is given; cleanupFiles relies on this to gather media and side files from
	 * both folders.
	 */
	public static File[] listContentFiles(FilenameFilter filenameFilter)
	{
		File[] result = null;
		File videoStorageDir = getVideoStorageDir();
		File photoStorageDir = getPhotoStorageDir();

		// Without a video folder nothing is listed at all, even if the photo folder exists.
		if(videoStorageDir == null)
		{
			result = new File[0];
		}
		else
		{
			// set filter if necessary
			if(filenameFilter == null)
			{
				filenameFilter = LibraryCommonUtils.getContentFilenameFilter();
			}

			File[] videoFiles = videoStorageDir.listFiles(filenameFilter);
			File[] photoFiles;

			if(photoStorageDir != null)
			{
				// list content files in photo storage dir
				photoFiles = photoStorageDir.listFiles(filenameFilter);
			}
			else
			{
				photoFiles = null;
			}

			// When the photo folder gives nothing, the video array is returned as is and no copy
			// is made.
			if(photoFiles == null || photoFiles.length == 0)
			{
				result = videoFiles;
			}
			else
			{
				// we put photo and video files into one array
				result = new File[videoFiles.length + photoFiles.length];
				// add video files
				System.arraycopy(videoFiles, 0, result, 0, videoFiles.length);
				// add photo files
				System.arraycopy(photoFiles, 0, result, videoFiles.length, photoFiles.length);
			}
		}

		return result;
	}

	/**
	 * Removes legacy thumbnail and autopilot folders from the app's movies subfolder, deletes the
	 * .csv files there that are older than 1 ms (in effect all of them), then moves photo files
	 * into the pictures folder.
	 */
	public static void migrateFilesAndDirectories()
	{
		Log.i(TAG, "migrateFilesAndDirectories()");

		File moviesStorageDir = getVideoStorageDir();
		File picturesStorageDir = getPhotoStorageDir();

		// delete old thumbnails, fthumbnails and autopilot folder under movies/360fly
		if(moviesStorageDir != null)
		{
			File thumbnailDir = new File(moviesStorageDir, "mthumbnails");
			if(thumbnailDir.exists())
			{
				deleteRecursively(thumbnailDir);
			}
			File fThumbnailDir = new File(moviesStorageDir, "fthumbnails");
			if(fThumbnailDir.exists())
			{
				deleteRecursively(fThumbnailDir);
			}
			File autopilotDir = new File(moviesStorageDir, "autopilot");
			if(autopilotDir.exists())
			{
				deleteRecursively(autopilotDir);
			}

			// Clean up csv files
			deleteOldFiles(moviesStorageDir.getAbsolutePath(), ".csv", 1, false, false);
		}

		// move photos from the movies directory into the pictures directory
		if((moviesStorageDir != null) && (picturesStorageDir != null))
		{
			// Each call moves the files of one extension; moveOldFiles renames when it can and
			// falls back to copy-and-delete.
			moveOldFiles(moviesStorageDir, picturesStorageDir, "png");
			moveOldFiles(moviesStorageDir, picturesStorageDir, "jpg");
			moveOldFiles(moviesStorageDir, picturesStorageDir, "jpeg");
			moveOldFiles(moviesStorageDir, picturesStorageDir, "jpeg");
		}
	}

	/**
	 * Uses physical pixels and the real per-axis dpi; e.g. 1080x1920 pixels at 480 dpi give 2.25
	 * by 4 inches, so sqrt(5.0625 + 16) is about 4.59 inches.
	 */
	public static double getScreenDiagonalInches(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);

		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		double widthInches = (double)widthPixels / metrics.xdpi;
		double heightInches = (double)heightPixels / metrics.ydpi;

		double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

		return diagonalInches;
	}

	/**
	 * Returns true for mp4 or mov extensions, sdp, rtsp URLs, Android resource URIs and any URL
	 * containing "mp4", but only once a dot exists after the first character.
	 */
	public static boolean isVideoUrl(String fileUrl)
	{
		if(fileUrl == null)
		{
			Log.e(TAG, "urlIsVideo() called with null url!?");
			return false;
		}

		int index = fileUrl.lastIndexOf('.');
		// Without a dot past index 0 the method returns false, so an rtsp or resource URL with no
		// dot anywhere is not seen as video.
		if(index > 0)
		{
			String extension = fileUrl.substring(index + 1);
			if(extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("mov") || (fileUrl.startsWith("android.resource")) || (fileUrl.startsWith("rtsp://") || extension
			                                                                                                                                                     .equalsIgnoreCase("sdp") || fileUrl
					                                                                                                                                                                                 .contains("mp4")))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Matches the extension together with its dot, ignoring case: "a.JPG" with "jpg" is true, but
	 * "jpg" on its own is false because it has no dot; null or empty paths give false.
	 */
	public static boolean hasExtension(String filepath, String extension)
	{
		if(filepath == null || filepath.isEmpty())
		{
			return false;
		}
		else
		{
			return filepath.toLowerCase().endsWith((".").concat(extension.toLowerCase()));
		}
	}

	/**
	 * Takes everything after the last dot in the whole string, without looking at separators, and
	 * returns an empty string when no dot exists.
	 */
	public static String getFileExtension(String itemPath)
	{
		int extensionPos = itemPath.lastIndexOf('.');
		String extension;

		if(extensionPos < 0)
		{
			extension = "";
		}
		else
		{
			extension = itemPath.substring(extensionPos + 1);
		}
		return extension;
	}

	/**
	 * Splits only on '/', so a path without a slash is returned unchanged as its own file name.
	 */
	public static String getFileName(String itemPath)
	{
		int pathSeparatorPos = itemPath.lastIndexOf('/');
		String fileName;

		if(pathSeparatorPos < 0)
		{
			fileName = itemPath;
		}
		else
		{
			fileName = itemPath.substring(pathSeparatorPos + 1);
		}
		return fileName;
	}

	/**
	 * Returns the text before the last '/', or an empty string when there is none; callers add
	 * File.separator back when they rebuild paths.
	 */
	public static String getParentPath(String itemPath)
	{
		int pathSeparatorPos = itemPath.lastIndexOf('/');
		String parentPath;

		if(pathSeparatorPos < 0)
		{
			parentPath = "";
		}
		else
		{
			parentPath = itemPath.substring(0, pathSeparatorPos);
		}
		return parentPath;
	}

	/**
	 * The regex drops the last dot and the non-dot characters after it: "clip.tar.gz" becomes
	 * "clip.tar", while "name." stays unchanged because at least one character must follow the
	 * dot.
	 */
	public static String removeExtension(String fileName)
	{
		if(fileName.contains("."))
		{
			fileName = fileName.replaceFirst("[.][^.]+$", "");
		}
		return fileName;
	}

	/**
	 * Finds the first free "<filename>_<n>" in the pictures folder, starting at 0, and compares
	 * base names without case or extension, so "pano_0.png" also blocks a jpg with that name.
	 */
	public static String createUniqueStoragePath(String filename, String extension)
	{
		/*Check the given root folder for files with the requested name*/
		File picturesStorageDir = LibraryCommonUtils.getPhotoStorageDir();
		if(picturesStorageDir != null)
		{
			int duplicates = 0;
			int tries = 0;
			String tempName = "";
			File[] fList = picturesStorageDir.listFiles();

			/*Search for filenames with duplicates, increment postfix, rebuild filename*/
			while(tries >= 0)
			{
				// Every try scans the full listing again; e.g. with "pano_0.jpg" and "pano_1.jpg"
				// present, tries 0 and 1 find a match and the result is "<pictures
				// folder>/pano_2.<extension>".
				tempName = filename + "_" + tries;
				for(File item : fList)
				{
					if(item.isFile())
					{
						String name = removeExtension(item.getName());
						if(name.equalsIgnoreCase(tempName))
						{
							++duplicates;
						}
					}
				}
				if(duplicates == 0)
				{
					break;
				}
				else
				{
					// Possible duplicates found, go on searching....
					duplicates = 0;
					tries++;
				}
			}
			Log.e(TAG, "Storing into:" + picturesStorageDir + File.separator + filename + "_" + tries + "." + extension);
			return picturesStorageDir + File.separator + filename + "_" + tries + "." + extension;
		}
		else
		{
			Log.d(TAG, "picturesStorageDir can't be null!!!");
			return null;
		}
	}

	/**
	 * Deletes side files whose base name matches no media file: .properties and .pkm files in the
	 * content folders and files in the autopilot folder; names are compared with equals, so case
	 * must match exactly.
	 */
	public static void cleanupFiles(Context context)
	{
		Log.i(TAG, "cleanupLeftoverFiles()");
		// get all property files in the content directories
		File[] folderContent = listContentFiles(getPropertiesFilenameFilter());
		// The autopilot folder is app-private, so its files are listed directly instead of through
		// listContentFiles.
		File[] autopilotFiles = getAutopilotDir(context).listFiles();

		int count = 0;

		// Passing null makes listContentFiles use the content filter, so this array holds only
		// photo and video files to match against.
		File[] contentFiles = listContentFiles(null);

		File[] compressedFiles = listContentFiles(getPkmFilenameFilter());

		// check for leftover property files
		for(File file : folderContent)
		{
			if(file.isDirectory())
			{
				//skip directories
				continue;
			}

			String propertyFileName = removeExtension(file.getName());
			boolean foundVideo = false;

			for(File videoFile : contentFiles)
			{
				String videoFileName = removeExtension(videoFile.getName());

				if(propertyFileName.equals(videoFileName))
				{
					foundVideo = true;
					break;
				}
			}

			if(!foundVideo)
			{
				// remove property file
				Log.e(TAG, "Deleting leftover property file:" + file.getAbsolutePath());
				file.delete();
				++count;
			}
		}

		// check for leftover autopilot files
		for(File file : autopilotFiles)
		{
			// Files whose name starts with "web_" (any case) stay, whether or not any media file
			// matches them.
			if(file.isDirectory() || file.getName().toLowerCase().startsWith("web_"))
			{
				//skip directories and web content
				continue;
			}

			String autopilotFileName = removeExtension(file.getName());
			boolean foundVideo = false;

			for(File videoFile : contentFiles)
			{
				String videoFileName = removeExtension(videoFile.getName());

				if(autopilotFileName.equals(videoFileName))
				{
					foundVideo = true;
					break;
				}
			}

			if(!foundVideo)
			{
				// remove autopilot file
				Log.e(TAG, "Deleting leftover autopilot file:" + file.getAbsolutePath());
				file.delete();
				++count;
			}
		}

		// check for leftover compressed blind spot files
		for(File file : compressedFiles)
		{
			if(file.isDirectory())
			{
				//skip directories
				continue;
			}

			String compressedFileName = removeExtension(file.getName());
			boolean foundVideo = false;

			for(File videoFile : contentFiles)
			{
				String videoFileName = removeExtension(videoFile.getName());

				if(compressedFileName.equals(videoFileName))
				{
					foundVideo = true;
					break;
				}
			}

			if(!foundVideo)
			{
				// remove compressed file
				Log.e(TAG, "Deleting leftover compressed blindspot file:" + file.getAbsolutePath());
				file.delete();
				++count;
			}
		}
		if(count > 0)
		{
			Log.i(TAG, "Deleted " + count + " leftover files");
		}
	}

	/**
	 * Wrapper that logs how many zero-length files deleteEmptyFilesIn removed, if it removed any.
	 */
	public static void deleteEmptyFiles(String folderPath, String fileNamePart, boolean includeSubDirs)
	{
		Log.i(TAG, "cleanupEmptyFiles() path:" + folderPath + " filter:" + fileNamePart + " recursive:" + includeSubDirs);
		int deletedFiles = deleteEmptyFilesIn(folderPath, fileNamePart, includeSubDirs);
		if(deletedFiles > 0)
		{
			Log.i(TAG, "Deleted " + deletedFiles + " empty files");
		}
	}

	/**
	 * Deletes zero-length regular files whose name contains fileNamePart (case-insensitive; null
	 * matches all), descending into subfolders only when includeSubDirs is set; the return value
	 * is the total across all levels.
	 */
	private static int deleteEmptyFilesIn(String folderPath, String fileNamePart, boolean includeSubDirs)
	{
		int count = 0;
		File[] folderContent = new File(folderPath).listFiles();
		if(folderContent != null && folderContent.length != 0)
		{
			for(File file : folderContent)
			{
				// A subfolder is searched before the name filter is applied, so a folder whose own
				// name does not match still has its contents checked.
				if(file.isDirectory())
				{
					if(includeSubDirs)
						count += deleteEmptyFilesIn(file.getAbsolutePath(), fileNamePart, true);
				}

				if(fileNamePart != null)
				{
					String fileName = file.getName();
					fileName = fileName.toLowerCase();

					if(!fileName.contains(fileNamePart.toLowerCase()))
						continue;
				}

				if(file.isFile())
				{
					// Only empty files are removed; directories are never deleted here because of
					// the isFile check.
					if(file.length() == 0 && file.exists())
					{
						Log.i(TAG, "Deleting empty file:" + file.getAbsolutePath());
						file.delete();
						++count;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Wrapper around deleteFilesIn that logs the number of deleted files when it is above zero;
	 * maxAge is in milliseconds.
	 */
	public static void deleteOldFiles(String folderPath, String fileNamePart, long maxAge, boolean excludeHidden, boolean includeSubDirs)
	{
		Log.i(TAG, "cleanupFiles() path:" + folderPath + " filter:" + fileNamePart + " timeoutInMs:" + maxAge + " skipHidden:" + excludeHidden + " recursive:" + includeSubDirs);
		int deletedFiles = deleteFilesIn(folderPath, fileNamePart, maxAge, excludeHidden, includeSubDirs);
		if(deletedFiles > 0)
		{
			Log.i(TAG, "Deleted " + deletedFiles + " files");
		}
	}

	/**
	 * Deletes regular files that pass the hidden, name and age filters and returns how many it
	 * deleted, adding counts from subfolders when includeSubDirs is set.
	 */
	private static int deleteFilesIn(String folderPath, String fileNamePart, long maxAge, boolean excludeHidden, boolean includeSubDirs)
	{
		int count = 0;
		File[] folderContent = new File(folderPath).listFiles();
		if(folderContent == null || folderContent.length == 0)
		{
			return count;
		}
		for(File file : folderContent)
		{
			if(file.isDirectory())
			{
				if(includeSubDirs)
					count += deleteFilesIn(file.getAbsolutePath(), fileNamePart, maxAge, excludeHidden, true);
			}

			if(excludeHidden)
			{
				if(file.isHidden())
					continue;

				if(file.getName().startsWith("."))
					continue;
			}

			if(fileNamePart != null)
			{
				String filePath;
				// A filter containing '/' is matched against the lowercased absolute path, so it
				// can pick files by folder; otherwise only the file name is matched.
				if(fileNamePart.contains("/"))
					filePath = file.getAbsolutePath().toLowerCase();
				else
					filePath = file.getName().toLowerCase();

				if(!filePath.contains(fileNamePart.toLowerCase()))
					continue;
			}

			// maxAge 0 deletes regardless of age; otherwise a file qualifies when it is at least
			// maxAge ms old, e.g. maxAge 60000 deletes files modified a minute or more ago.
			if(maxAge == 0 || file.lastModified() <= (System.currentTimeMillis() - maxAge))
			{
				if(file.isFile() && file.exists())
				{
					Log.i(TAG, "Deleting file:" + file.getAbsolutePath());
					file.delete();
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * Moves every regular file with the given extension into destination under the same name;
	 * failures are only logged, and the loop carries on with the next file.
	 */
	public static void moveOldFiles(File folder, File destination, String fileExtension)
	{
		Log.i(TAG, "Move " + fileExtension + " files from:" + folder.getAbsolutePath() + " to:" + destination.getAbsolutePath());
		File[] folderContent = folder.listFiles();
		File targetFile;

		for(File file : folderContent)
		{
			if(file.isFile() && LibraryCommonUtils.hasExtension(file.getAbsolutePath(), fileExtension))
			{
				targetFile = new File(destination.getPath() + File.separator + file.getName());
				Log.e(TAG, "Moving old file: " + file.getAbsolutePath() + " to: " + targetFile.getAbsolutePath());
				if(!copyFile(file, targetFile, true))
				{
					Log.e(TAG, "Error copying " + file.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns true on success; with move set it tries a rename first and otherwise copies and then
	 * deletes the source, and any exception gives false.
	 */
	public static boolean copyFile(File sourceFile, File destFile, boolean move)
	{
		try
		{
			if(!sourceFile.exists())
			{
				Log.e(TAG, "copyFile() sourceFile:" + sourceFile.getAbsolutePath() + " does not exist!?");
				return false;
			}

			// delete destination file if it exists
			if(destFile.exists())
			{
				// An existing destination is removed first, so it is replaced and so that both
				// renameTo and createNewFile can succeed.
				destFile.delete();
			}

			// if just moving, use rename, should work fine so long as we are on the same filesystem
			if(move == true)
			{
				// renameTo can fail, for example across file systems; in that case the code falls
				// through to a byte copy.
				if(sourceFile.renameTo(destFile))
				{
					return true;
				}
			}

			// otherwise copy file
			if(!destFile.createNewFile())
			{
				return false;
			}

			// try-with-resources closes both channels even when the transfer throws, and the catch
			// below then turns the exception into false.
			try(FileChannel source = new FileInputStream(sourceFile).getChannel(); FileChannel destination = new FileOutputStream(destFile).getChannel())
			{
				destination.transferFrom(source, 0, source.size());
			}

			// The source is deleted only after the copy block has finished, so a failed copy
			// leaves the original in place.
			if(move == true)
			{
				sourceFile.delete();
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Depth-first delete: children go first because a directory can only be deleted once it is
	 * empty; the first child that cannot be deleted stops the walk and false is returned.
	 */
	public static boolean deleteRecursively(File locationPath)
	{
		boolean success = false;
		if(locationPath.exists())
		{
			if(locationPath.isDirectory())
			{
				String[] children = locationPath.list();
				for(String aChildren : children)
				{
					success = deleteRecursively(new File(locationPath, aChildren));
					if(!success)
					{
						Log.e(TAG, "Couldn't delete file/dir:" + locationPath.getAbsolutePath() + File.separator + aChildren + " -> aborting!");
						return false;
					}
				}
			}
			// either file or an empty directory
			success = locationPath.delete();
		}
		// A path that does not exist gives false, not true.
		return success;
	}

	/**
	 * Renames a media file within its folder, keeping its extension, and then renames its
	 * autopilot, properties and pkm side files to the new base name.
	 */
	public static void renameContentItem(Context context, String oldPath, String newName)
	{
		Log.e(TAG, "renameContentItem() path:" + oldPath + " new name:" + newName);
		File oldVideoFile = new File(oldPath);

		String filepath = getParentPath(oldPath);
		String extension = getFileExtension(oldPath);
		String oldFileName = removeExtension(getFileName(oldPath));
		// Only the base name is compared, so asking for the same name again does nothing.
		if(oldFileName.equals(newName))
		{
			Log.e(TAG, "Old and new content item names are equal!?");
			return;
		}

		String newVideoName = filepath + File.separator + newName + "." + extension;
		File newVideoFile = new File(newVideoName);

		// Side files are touched only after the media file has been renamed; their own rename
		// results are not checked.
		if(oldVideoFile.renameTo(newVideoFile))
		{
			// set new content name in property file before renaming
			PropertyUtils.setProperty(oldPath, "content_name", newName);

			// rename any matching autopilot file
			File oldAutopilotFile = new File(getAutopilotDir(context), oldFileName + ".csv");
			// Autopilot files live in the private autopilot folder and use the media base name
			// with a .csv extension, so they are found by name rather than by path.
			File newAutopilotFile = new File(getAutopilotDir(context), newName + ".csv");
			if(oldAutopilotFile.exists())
			{
				oldAutopilotFile.renameTo(newAutopilotFile);
			}

			File oldPropertiesFile = new File(filepath + File.separator + oldFileName + ".properties");
			File newPropertiesFile = new File(filepath + File.separator + newName + ".properties");
			if(oldPropertiesFile.exists())
			{
				oldPropertiesFile.renameTo(newPropertiesFile);
			}

			File oldCompressedFile = new File(filepath + File.separator + oldFileName + ".pkm");
			File newCompressedFile = new File(filepath + File.separator + newName + ".pkm");
			if(oldCompressedFile.exists())
			{
				oldCompressedFile.renameTo(newCompressedFile);
			}
		}
		else
		{
			Log.e(TAG, "Error renaming file:" + oldVideoFile.getAbsolutePath() + " to:" + newVideoFile.getAbsolutePath());
		}
	}

	/**
	 * Deletes the media file and then any autopilot, properties and pkm files that share its base
	 * name.
	 */
	public static void deleteContentItem(Context context, String itemPath)
	{
		Log.e(TAG, "deleteContentItem() for content item:" + itemPath);
		// delete video file
		File videoFile = new File(itemPath);
		if(!videoFile.exists())
		{
			Log.e(TAG, "Error deleting not existing content item:" + itemPath);
			return;
		}
		// A failed delete is only logged; the side files are still removed, so they can outlive a
		// media file that could not be deleted.
		if(!videoFile.delete())
		{
			Log.e(TAG, "Error deleting content item:" + itemPath);
		}

		String filepath = getParentPath(itemPath);
		String itemName = removeExtension(getFileName(itemPath));

		// delete autopilot file
		File autopilotFile = new File(getAutopilotDir(context), itemName + ".csv");
		if(autopilotFile.exists())
		{
			autopilotFile.delete();
		}
		File propertiesFile = new File(filepath + File.separator + itemName + ".properties");

		if(propertiesFile.exists())
		{
			propertiesFile.delete();
		}

		File compressedFile = new File(filepath + File.separator + itemName + ".pkm");
		if(compressedFile.exists())
		{
			compressedFile.delete();
		}
	}

	/**
	 * Copies the properties file and, only when that exists, the pkm file from the source item to
	 * the destination item, replacing any copies the destination already has.
	 */
	public static void copyContentProperties(String srcPath, String destPath)
	{
		// copy properties file
		File oldPropertiesFile = new File(removeExtension(srcPath) + ".properties");
		File newPropertiesFile = new File(removeExtension(destPath) + ".properties");

		File oldCompressedFile = new File(removeExtension(srcPath) + ".pkm");
		File newCompressedFile = new File(removeExtension(destPath) + ".pkm");

		// Stale destination side files are deleted before the copy, so a source without properties
		// leaves the destination with neither file.
		if(newPropertiesFile.exists())
		{
			newPropertiesFile.delete();
		}
		if(newCompressedFile.exists())
		{
			newCompressedFile.delete();
		}

		if(oldPropertiesFile.exists())
		{
			copyFile(oldPropertiesFile, newPropertiesFile, false);
			Log.d(TAG, "Copied " + oldPropertiesFile.getAbsolutePath() + " to:" + newPropertiesFile.getAbsolutePath());

			if(oldCompressedFile.exists())
			{
				copyFile(oldCompressedFile, newCompressedFile, false);
				Log.d(TAG, "Copied " + oldCompressedFile.getAbsolutePath() + " to:" + newCompressedFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns "video", "photo" or "unknown"; the check for "mp4" anywhere in the path and the rtsp
	 * prefix runs before the image extensions, and Android resource URIs count as video.
	 */
	public static String getContentType(String path)
	{
		// The default type is "unknown"
		String contentType = "unknown";

		String filePath = path.toLowerCase();

		// Check if the file is of video type
		if(filePath.contains("mp4") || filePath.startsWith("rtsp://"))
		{
			contentType = "video";
		}
		// Check if the file is of picture type
		else if(hasExtension(filePath, "png") || hasExtension(filePath, "jpg") || hasExtension(filePath, "jpeg"))
		{
			contentType = "photo";
		}

		// Check if the file is a resource file
		else if(filePath.startsWith("android.resource"))
		{
			contentType = "video";
		}

		return contentType;
	}

	/**
	 * Validates an item and refreshes its cached properties, returning whether its content looked
	 * usable; a missing path or a non-file gives false.
	 */
	public static boolean checkContent(Context context, String itemPath)
	{
		boolean result = false;
		File file = new File(itemPath);

		//Check if it's existing file
		if(file.exists() && file.isFile())
		{
			// load the properties of the content item
			Properties properties = PropertyUtils.loadProperties(itemPath);

			// read version from properties
			int version = 0;
			String versionString = properties.getProperty("version", "0");
			try
			{
				version = Integer.parseInt(versionString);
			}
			catch(NumberFormatException e)
			{
			}

			// if the stored size matches the file size and valid flag is
			// set then the file's been verified
			long propertyFileSize = 0;
			String sizeString = properties.getProperty("content_size", "0");
			try
			{
				propertyFileSize = Long.parseLong(sizeString);
			}
			catch(NumberFormatException e)
			{
			}

			// if we have matching and valid results from a previous check of the file then we don't
			// need to check the file again
			boolean previouslyValid = false;
			// The cached answer is used only for version 3 or higher with a nonzero stored size
			// that equals the current file length, so any size change forces a full check.
			if((propertyFileSize != 0) && (propertyFileSize == file.length()) && (version >= 3))
			{
				String valid = properties.getProperty("content_valid");
				if(valid != null)
				{
					try
					{
						previouslyValid = Boolean.parseBoolean(valid);
						// Boolean.parseBoolean gives false for any value other than "true" (any
						// case), so a corrupted flag counts as invalid and is not checked again
						// while the size still matches.
						return previouslyValid;
					}
					catch(NumberFormatException e)
					{
					}
				}
			}

			// Figure out the type of content
			String contentType = getContentType(itemPath);
			// Unknown types return before anything is written, so no properties are stored for
			// them.
			if(contentType.equals("unknown"))
			{
				return false;
			}

			// do a quick check on the resolution of the content file
			boolean resolutionOK = false;
			// A null resolution leaves resolutionOK false; the properties are still stored below
			// with content_valid set to false.
			Point resolution = getContentResolution(itemPath);
			if(resolution != null)
			{
				switch(contentType)
				{
					case "photo":
						resolutionOK = true;
						break;
					case "video":
						// do the simple check first,
						// then do the more time consuming check via mediaextractor
						MediaExtractor extractor = new MediaExtractor();
						try
						{
							extractor.setDataSource(itemPath);
						}
						catch(Exception e)
						{
							extractor.release();
							return false;
						}

						// A video counts as valid only when MediaExtractor can open it and finds
						// at least one track; the extractor is released on both paths.
						int trackCount = extractor.getTrackCount();
						extractor.release();

						// if there's at least one track then the resolution is OK
						resolutionOK = (trackCount > 0);
						break;
					default:
						return false;
				}

			}
			// The timing covers only the SHA-1, which reads at most the first 5 MB.
			long startTime = System.currentTimeMillis();

			// Generate Sha1 checksum for the item
			String fileSHA1 = computeSha1(itemPath);

			if(fileSHA1 == null)
			{
				Log.e(TAG, "Unable to generate sha1 for file:" + itemPath + "!?");
				fileSHA1 = "unknown";
			}
			else
			{
				long checkTime = System.currentTimeMillis() - startTime;
				String contentName = getFileName(itemPath);
				Log.d(TAG, "SHA1 creation for " + contentName + " took " + checkTime + " ms SHA1:" + fileSHA1);
			}

			// Writing version 3 and the current size here is what lets the fast path above skip
			// this work next time.
			properties.setProperty("sha1", fileSHA1);
			properties.setProperty("version", "3");
			properties.setProperty("content_valid", "" + resolutionOK);
			properties.setProperty("content_type", contentType);
			// re-check the size of the file!
			properties.setProperty("content_size", "" + file.length());

			boolean hasGPS = false;

			// if the video resolution is good, then
			// extract other parameters and store them in the properties
			if(resolution != null && resolutionOK)
			{
				// Duration and GPS are only extracted for content that passed the resolution
				// check.
				String projectionType = CameraProfileLoader.getProjectionType(context, itemPath);
				float durationSeconds = getContentDurationSeconds(itemPath);

				properties.setProperty("content_projection", projectionType);

				properties.setProperty("content_resolution_x", "" + resolution.x);
				properties.setProperty("content_resolution_y", "" + resolution.y);
				properties.setProperty("content_duration_in_seconds", "" + durationSeconds);

				// A radial item twice as wide as it is high, e.g. 3840x1920, is marked 3D.
				if(projectionType.equals("radial"))
				{
					// is this a 3D video?
					if((resolution.y * 2) == resolution.x)
					{
						properties.setProperty("content_3d", "true");
					}
				}
				else
				{
					// Non-radial items lose any stored orientation_string.
					if(properties.containsKey("orientation_string"))
					{
						properties.remove("orientation_string");
					}
				}

				double latitude = Double.NaN;
				double longitude = Double.NaN;

				switch(contentType)
				{
					case "photo":
						PointF gpsLocation = BitmapUtils.readGpsLocation(itemPath);
						if(gpsLocation != null)
						{
							hasGPS = true;
							latitude = gpsLocation.x;
							longitude = gpsLocation.y;
						}
						break;
					case "video":
						ArrayList<Sensor.Type> sensorNames = new ArrayList<>();
						sensorNames.add(Sensor.Type.GPS);
						SensorDataManager sensorDataManager = new SensorDataManager(TAG, itemPath, sensorNames);
						// The GPS sample is taken at the middle of the video, e.g. 45 s into a 90
						// s clip.
						Sensor.GpsSensor gpsCoordinate = (Sensor.GpsSensor)sensorDataManager.getSensorEntryForTimeInS(Sensor.Type.GPS, durationSeconds / 2.0f, true);
						if(gpsCoordinate != null)
						{
							hasGPS = true;
							latitude = gpsCoordinate.getLatitude();
							longitude = gpsCoordinate.getLongitude();
						}
						sensorDataManager.release(TAG);
						break;
				}

				if(hasGPS)
				{
					properties.setProperty("content_gps_latitude", "" + latitude);
					properties.setProperty("content_gps_longitude", "" + longitude);
				}
				properties.setProperty("content_gps", "" + hasGPS);

				// set default blind spot settings if none are set yet
				if((projectionType.equals("radial")))
				{
					// Blind spot defaults are only added when missing, so values already stored
					// are kept: with GPS the mode is MAPS and active, without GPS it is MIRROR and
					// inactive.
					if(!properties.containsKey("blindspot_mode"))
					{
						if(hasGPS)
						{
							// maps by default
							properties.setProperty("blindspot_mode", BlindSpotRenderer.Mode.MAPS.name());
							properties.setProperty("maps_type", "2");
						}
						else
						{
							//mirror by default
							properties.setProperty("blindspot_mode", BlindSpotRenderer.Mode.MIRROR.name());
							properties.setProperty("maps_type", "" + -1);
						}
					}

					if(!properties.containsKey("blindspot_active"))
					{
						if(hasGPS)
						{
							properties.setProperty("blindspot_active", "true");
						}
						else
						{
							properties.setProperty("blindspot_active", "false");
						}
					}
				}
			}

			// and update the property file
			PropertyUtils.storeProperties(itemPath, properties);

			// The stored content_valid and the returned value are the same resolutionOK.
			result = resolutionOK;
		}
		else
		{
			Log.e(TAG, "checkContent(): Unknown file:" + itemPath);
		}
		return result;
	}

	/**
	 * Returns the resolution of the content item, or null if it can't be determined.
	 *
	 * @param path path to the content item
	 */
	public static Point getContentResolution(String path)
	{
		int videoWidth = 0;
		int videoHeight = 0;

		// Videos are measured with MediaMetadataRetriever; anything else is decoded as an image
		// with bounds only, so no pixel data is loaded.
		if(getContentType(path).equalsIgnoreCase("video"))
		{
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try
			{
				mediaMetadataRetriever.setDataSource(path);
				videoWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				videoHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			}
			catch(Exception e)
			{
				// fall back to reading the resolution from the mp4 metadata
				Point resolution = Mp4MetadataReader.readVideoResolution(path);
				// The mp4 metadata reader is used only when the retriever throws, and its result
				// is kept only when both dimensions are nonzero.
				if(resolution != null && resolution.x != 0 && resolution.y != 0)
				{
					videoWidth = resolution.x;
					videoHeight = resolution.y;
				}
			}

			try { mediaMetadataRetriever.release(); } catch (IOException e) { }
		}
		else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A path that does not start with '/' is treated as a URL and read over HTTP through
			// UrlInputStream.
			if(!path.startsWith("/"))
			{
				UrlInputStream urlInputStream = new UrlInputStream(path);

				InputStream inStream = urlInputStream.getStream();

				if(inStream != null)
				{
					BitmapFactory.decodeStream(inStream, null, options);
					urlInputStream.close();
				}
			}
			else
			{
				BitmapFactory.decodeFile(path, options);
			}
			videoWidth = options.outWidth;
			videoHeight = options.outHeight;
		}

		// sanity check
		if(videoHeight > 0 && videoWidth > 0)
		{
			// Null is returned unless both sides are positive, which covers failed decodes where
			// BitmapFactory reports -1.
			return new Point(videoWidth, videoHeight);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the video duration in second.
	 *
	 * @param path path to the content item
	 */
	public static float getContentDurationSeconds(String path)
	{
		// Converts the millisecond duration, e.g. 90500 ms gives 90.5 s; it is 0 when the duration
		// cannot be read.
		return getContentDurationMs(path) * 0.001f;
	}

	/**
	 * Returns the video duration in milliseconds.
	 *
	 * @param path path to the content item
	 */
	public static long getContentDurationMs(String path)
	{
		long resultMs = 0;

		// Non-video paths and any read or parse failure give 0.
		if(getContentType(path).equalsIgnoreCase("video"))
		{
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try
			{
				mediaMetadataRetriever.setDataSource(path);
				resultMs = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			}
			catch(Exception e)
			{
			}
			try { mediaMetadataRetriever.release(); } catch (IOException e) { }
		}

		return resultMs;
	}

	public static int dpToPx(Context context, int dp)
	{
		float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
		// Scales by the display density and rounds, e.g. 16 dp at density 2.625 gives 42 px.
		return Math.round(dp * density);
	}

	/**
	 * True only for a 204 reply with an empty body. Any other reply, or an I/O error, gives false.
	 * Blocks for up to about 2 s to connect plus 2 s to read. The fly360.connectivity.url setting
	 * (a system property) replaces the checked address, as fly360.cloud.url does for the cloud.
	 */
	public static boolean hasInternetConnection()
	{
		try
		{
			// The request is a plain GET with a 2000 ms connect and 2000 ms read limit, so on the
			// calling thread it blocks for up to about 4 s.
			URL url = new URL(System.getProperty("fly360.connectivity.url", "http://clients3.google.com/generate_204"));
			HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
			urlc.setRequestProperty("User-Agent", "Test");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(2000);
			urlc.setReadTimeout(2000);
			urlc.connect();
			if((urlc.getResponseCode() == 204) && (urlc.getContentLength() == 0))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch(IOException e)
		{
		}
		return false;
	}

	public static void forceGarbageCollection()
	{
		// System.gc only requests a collection; finalizers are then run and the thread sleeps 10
		// ms before returning.
		System.gc();
		System.runFinalization();
		try
		{
			Thread.sleep(10);
		}
		catch(Exception ignored)
		{
		}
	}

	// reads an unsigned byte
	public static short readUnsignedByte(byte[] in, int off)
	{
		// Masking with 0xff removes sign extension, so byte -1 reads as 255.
		return (short) ((short)in[off] & (short)0xff);
	}

	// writes a single byte
	public static int writeByte(short in, byte[] out, int off)
	{
		// The write helpers return the number of bytes written, so callers can add it to the
		// offset.
		out[off] = (byte)((in) & 0xff);
		return 1;
	}

	// reads a big-endian short
	public static short readShort(byte[] in, int off)
	{
		// Combines two bytes high byte first, so 0x12 0x34 gives 4660 and 0xFF 0xFE gives -2 after
		// the cast to short.
		return (short) (((short)(in[off] & 0xff) << 8) | ((short)(in[off + 1] & 0xff)));
	}

	// writes a big-endian short
	public static int writeShort(short in, byte[] out, int off)
	{
		// Stores the high byte first; writing -2 puts 0xFF then 0xFE.
		out[off] = (byte)((in >> 8) & 0xff);
		out[off + 1] = (byte)((in) & 0xff);
		return 2;
	}

	// reads an unsigned big-endian short
	public static int readUnsignedShort(byte[] in, int off)
	{
		// Same as readShort but kept in an int, so 0xFF 0xFE gives 65534.
		return (((short)in[off] & 0xff) << 8) | ((short)in[off + 1] & 0xff);
	}

	// writes an unsigned big-endian short
	public static int writeUnsignedShort(int in, byte[] out, int off)
	{
		// Only the low 16 bits of the value are written, high byte first.
		out[off] = (byte)((in >> 8) & 0xff);
		out[off + 1] = (byte)((in) & 0xff);
		return 2;
	}

	// reads a big-endian int
	public static long readInt(byte[] in, int off)
	{
		// The first shift is done in int, so a top byte of 0x80 or more gives a negative result
		// after widening; FF FF FF FE reads as -2.
		long tmp0 = ((short)in[off] & 0xff) << 24;
		long tmp1 = ((short)in[off + 1] & 0xff) << 16;
		long tmp2 = ((short)in[off + 2] & 0xff) << 8;
		long tmp3 = ((short)in[off + 3] & 0xff);

		return tmp0 | tmp1 | tmp2 | tmp3;
	}

	// reads an unsigned big-endian int
	public static long readUnsignedInt(byte[] in, int off)
	{
		// Masks off the sign extension of readInt, e.g. FF FF FF FE gives 4294967294.
		return readInt(in, off) & 0xffffffffL;
	}

	/**
	 * Writes the low 32 bits high byte first and returns 4; higher bits of the long are dropped.
	 */
	public static int writeInt(long in, byte[] out, int off)
	{
		out[off] = (byte)((in >> 24) & 0xff);
		out[off + 1] = (byte)((in >> 16) & 0xff);
		out[off + 2] = (byte)((in >> 8) & 0xff);
		out[off + 3] = (byte)((in) & 0xff);

		return 4;
	}

	public static float readFloat(byte[] in, int off)
	{
		// Reinterprets the four big-endian bytes as IEEE 754 bits, e.g. 3F 80 00 00 gives 1.0f.
		int intValue = (int)readInt(in, off);
		return Float.intBitsToFloat(intValue);
	}

	public static int writeFloat(float in, byte[] out, int off)
	{
		// Writes the raw float bits through writeInt, so readFloat at the same offset gives the
		// value back.
		int numInt = Float.floatToIntBits(in);
		return writeInt((long)numInt, out, off);
	}

	/**
	 * Parses the file with mp4parser and returns the creation time of the first track whose
	 * handler is "vide"; it is null when no such track exists or parsing fails.
	 */
	public static Date getVideoCreationTime(String videoPath)
	{
		Date created = null;
		DataSource dataSource = null;
		try
		{
			dataSource = new FileDataSourceViaHeapImpl(videoPath);
			Movie movie = MovieCreator.build(dataSource);
			List<Track> tracks = movie.getTracks();
			for(int i = 0; i < tracks.size(); i++)
			{
				Track t = tracks.get(i);
				if(t.getHandler().equals("vide"))
				{
					created = t.getTrackMetaData().getCreationTime();
					break;
				}
			}

			try
			{
				dataSource.close();
			}
			catch(IOException e)
			{
				Log.d(TAG, "Exception while closing DataSource", e);
			}
		}
		catch(Exception e)
		{
			// The source is closed on the error path as well before null is returned.
			if(dataSource != null)
			{
				try
				{
					dataSource.close();
				}
				catch(IOException ignored)
				{
				}
			}
			return null;
		}
		return created;
	}

	/**
	 * Same as getVideoCreationTime but picks the first "soun" track; if parsing throws, the data
	 * source is not closed on that path.
	 */
	public static Date getAudioCreationTime(String audioPath)
	{
		Date created = null;
		try
		{
			DataSource dataSource = new FileDataSourceViaHeapImpl(audioPath);
			Movie movie = MovieCreator.build(dataSource);
			List<Track> tracks = movie.getTracks();
			for(int i = 0; i < tracks.size(); i++)
			{
				Track t = tracks.get(i);
				if(t.getHandler().equals("soun"))
				{
					created = t.getTrackMetaData().getCreationTime();
					break;
				}
			}

			try
			{
				dataSource.close();
			}
			catch(IOException e)
			{
				Log.d(TAG, "Exception while closing DataSource", e);
			}
		}
		catch(Exception e)
		{
			return null;
		}
		return created;
	}

	/**
	 * Hashes at most the first 5 MB in 1 MB reads and returns upper-case hex, or null on any
	 * failure; equal values mean equal first 5 MB, not equal files.
	 */
	public static String computeSha1(String filepath)
	{
		String sha1Value = null;
		InputStream fis = null;
		try
		{
			MessageDigest digester = MessageDigest.getInstance("SHA-1");

			// read 1 MB at a time
			int readAmount = 1024 * 1024;

			// no need to check the whole file, only the first 5 MB
			int bytesToRead = readAmount * 5;

			byte[] buffer = new byte[readAmount];
			int bytesJustRead = 0;
			int readTotal = 0;
			fis = new FileInputStream(filepath);

			while(bytesJustRead != -1)
			{
				// read can return fewer bytes than the buffer holds; readTotal tracks what has
				// actually been read.
				bytesJustRead = fis.read(buffer);
				if(bytesJustRead > 0)
				{
					// make sure to respect the amount of data to check
					if(bytesJustRead + readTotal < buffer.length * 5)
					{
						digester.update(buffer, 0, bytesJustRead);
					}
					else
					{
						// Trims the final chunk to the 5 MB limit, e.g. after 4.5 MB a full 1 MB
						// read hashes only 0.5 MB.
						digester.update(buffer, 0, (buffer.length * 5) - readTotal);
					}
					readTotal += bytesJustRead;
				}

				// check if we are still in the limit of data to check
				if((bytesJustRead == -1) || (readTotal >= bytesToRead))
				{
					break;
				}
			}
			// Data read past the limit is never hashed, because the loop stops once readTotal
			// reaches 5 MB.
			byte[] shabytes = digester.digest();

			sha1Value = toHexString(shabytes);
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(IOException ignored)
				{
				}
			}
		}

		return sha1Value;
	}

	public static String toHexString(byte[] array)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : array)
		{
			// Each byte becomes two upper-case hex digits, with negative bytes printed as unsigned
			// (-1 gives "FF"), so a 20-byte SHA-1 gives 40 characters.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static boolean isHighResolution(String contentPath)
	{
		// want at least a resolution of 2880x2880 or 4k!
		Point resolution = getContentResolution(contentPath);
		if(resolution == null)
			return false;
		// At least 2880x2880 or at least 3840x1920 counts: 3840x1920 is true and 3840x1080 is
		// false; content with no known resolution is false.
		return ((resolution.x >= 2880 && resolution.y >= 2880) || (resolution.x >= 3840 && resolution.y >= 1920));
	}

	/**
	 * Loads the GPS sensor track through SensorDataManager and returns what isResampled reports
	 * afterwards, releasing the manager before it returns.
	 */
	public static boolean hasGpsData(String contentPath)
	{
		final float durationSeconds = LibraryCommonUtils.getContentDurationSeconds(contentPath);
		ArrayList<Sensor.Type> sensorNames = new ArrayList<>();
		sensorNames.add(Sensor.Type.GPS);
		SensorDataManager sensorDataManager = new SensorDataManager(TAG, contentPath, sensorNames);
		sensorDataManager.getSensors(Sensor.Type.GPS);
		boolean resampled = sensorDataManager.isResampled();
		sensorDataManager.release(TAG);
		return resampled;
	}


	/**
	 * Opens an HTTP stream for a URL in the constructor; getStream is null when opening failed,
	 * and close releases both the stream and the connection.
	 */
	public static class UrlInputStream
	{
		private InputStream stream = null;
		private HttpURLConnection conn;

		public UrlInputStream(String URLPath)
		{
			try
			{

				// permitAll lifts every StrictMode thread check for the calling thread, which
				// allows this network access on the main thread, and the policy stays set after
				// the constructor returns.
				StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(threadPolicy);


				URL url;
				url = new URL(URLPath);

				conn = (HttpURLConnection)url.openConnection();

				// A chunk length of 0 asks HttpURLConnection to use its default chunk size.
				conn.setChunkedStreamingMode(0);

				// Any exception leaves stream null, which getContentResolution checks before
				// decoding.
				stream = new BufferedInputStream(conn.getInputStream());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		public InputStream getStream()
		{
			return stream;
		}

		public void close()
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			// Fields are cleared after closing, so calling close again does nothing.
			stream = null;

			if(conn != null)
			{
				conn.disconnect();
			}
			conn = null;
		}
	}


}
