/*
 * Copies EXIF metadata from one JPEG into another with Apache Sanselan and writes the result
 * without re-encoding the image. rewriteExif reads both files' output sets and merges each source
 * directory's fields into the destination directory of the same type. It writes the updated JPEG
 * to a ".tmp" file beside the target and then swaps that file in for the target. logMetadata only
 * prints a file's metadata.
 */
package com.syvolin.library360.utils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class ExifEditor {

    private static final String TAG = ExifEditor.class.getSimpleName();


    /**
     * Returns true only when the target was replaced by the rewritten copy. Fields whose tag is in
     * tags are removed from the destination instead of copied, so a null list copies everything.
     * Read, write and I/O errors are printed and give false, with the target not yet deleted.
     */
    public static boolean rewriteExif(File srcJpegFile, File jpegFile, List<TagInfo> tags) {
        boolean ret = false;
        OutputStream os = null;
        File tmpFile = null;
        String tmpFileName = jpegFile.getAbsolutePath() + ".tmp";
        try {
            tmpFile = new File(tmpFileName);
            // 73 ('I') is the little endian byte order marker
            TiffOutputSet srcSet = readOutputSet(srcJpegFile, 73);
            // The source's byte order is only the fallback for a target without EXIF. A target
            // whose existing EXIF uses the other order makes the method return false.
            TiffOutputSet dstSet = readOutputSet(jpegFile, srcSet.byteOrder);
            if (srcSet.byteOrder != dstSet.byteOrder) {
                Log.e(TAG, "Wrong byte order!");
                return ret;
            }
            // Makes sure the destination has an EXIF directory before any fields are merged.
            dstSet.getOrCreateExifDirectory();
            List<TiffOutputDirectory> directories = srcSet.getDirectories();
            for (int j = 0; j < directories.size(); j++) {
                TiffOutputDirectory set = directories.get(j);
                TiffOutputDirectory dstDirectory = findOrCreateDirectory(dstSet, set);
                // A directory type that cannot be added is skipped together with all its fields.
                if (dstDirectory == null) {
                    continue;
                }
                List<TiffOutputField> fields = set.getFields();
                for (int i = 0; i < fields.size(); i++) {
                    TiffOutputField field = fields.get(i);
                    if (tags != null && tags.contains(field.tagInfo)) {
                        dstDirectory.removeField(field.tagInfo);  // don't copy
                    } else {
                        // Removing first makes the source field replace any destination field with
                        // that tag instead of sitting beside it.
                        dstDirectory.removeField(field.tagInfo);
                        dstDirectory.add(field);
                    }
                }
            }
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            new ExifRewriter().updateExifMetadataLossless(jpegFile, os, dstSet);
            // Nulling os keeps the finally block from closing it a second time.
            os.close(); os = null;
            if (jpegFile.delete()) {
                ret = tmpFile.renameTo(jpegFile);
                if (!ret) {
                    // The original is already gone, so the new content stays in the ".tmp" file.
                    tmpFile = null;
                }
            }
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            // The temporary file is removed on every path, including when jpegFile could not be
            // deleted for the rename, except when jpegFile was deleted but the rename failed.
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }
        return ret;
    }

    /**
     * Returns the file's EXIF as an editable set. If the file has EXIF that yields no set, it
     * returns an empty set in the file's own byte order; if the file has no EXIF, it returns an
     * empty set in byteOrder.
     */
    private static TiffOutputSet readOutputSet(File file, int byteOrder)
        throws IOException, ImageReadException, ImageWriteException {
        TiffOutputSet ret = null;
        TiffImageMetadata exif = null;

        JpegImageMetadata metadata = (JpegImageMetadata)Sanselan.getMetadata(file);
        if (metadata != null) {
            exif = metadata.getExif();
            if (exif != null) {
                ret = exif.getOutputSet();
            }
        }
        if (ret == null) {
            ret = new TiffOutputSet(exif != null ? exif.contents.header.byteOrder : byteOrder);
        }
        return ret;
    }

    /**
     * Returns outputSet's directory of dir's type, adding an empty one if none exists; returns
     * null if adding fails.
     */
    private static TiffOutputDirectory findOrCreateDirectory(TiffOutputSet outputSet, TiffOutputDirectory dir) {
        TiffOutputDirectory directory = outputSet.findDirectory(dir.type);
        if (directory == null) {
            directory = new TiffOutputDirectory(dir.type);
            try {
                outputSet.addDirectory(directory);
            } catch (ImageWriteException e) {
                directory = null;
            }
        }
        return directory;
    }

    public static void logMetadata(File jpegFile) {
        try {
            IImageMetadata data = Sanselan.getMetadata(jpegFile);
            // A file without metadata logs its path followed by "null".
            Log.i(TAG, jpegFile.getAbsolutePath() + data);
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
