/*
 * Decodes images from files or resources with a fallback ladder that trades colour depth and
 * resolution for memory. It also compresses bitmaps to ETC1 textures, checks a 16:9 size and reads
 * EXIF GPS coordinates from JPEG files. The static methods need no instance. An instance only
 * holds a native byte buffer, which must be handed back through releaseBuffer, with finalize as a
 * logged backstop.
 */
package com.syvolin.library360.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;

public class BitmapUtils
{
	ByteBuffer nativeBuffer;

	static
	{
		// Runs once when the class is first initialised, so the native jniFreeBitmapData is bound
		// before it can be called.
		System.loadLibrary("live555");
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// A live buffer here means releaseBuffer was never called. The memory is freed now, but
		// only when the collector reaches this object.
		if (nativeBuffer != null)
		{
			Log.e("BitmapUtils", "Bitmap wasn't freed properly!");
			releaseBuffer();
		}
	}

	private native void jniFreeBitmapData(ByteBuffer nativeData);

	public void releaseBuffer()
	{
		if (nativeBuffer != null)
		{
			// The bitmap data lives in native memory and has to be freed through JNI.
			jniFreeBitmapData(nativeBuffer);
			// Clearing the field makes any later call, including the one from finalize, a no-op.
			nativeBuffer = null;
		}
	}

	public static Bitmap loadBitmap(String resourcePath, boolean highQuality)
	{
		return loadBitmapInternal(null, -1, resourcePath, highQuality);
	}

	public static Bitmap loadBitmap(Context context, int resourceId, boolean highQuality)
	{
		return loadBitmapInternal(context, resourceId, null, highQuality);
	}

	/**
	 * Stops at the first non-null bitmap from up to four decodes: full-size ARGB_8888, full-size
	 * RGB_565, half-size ARGB_8888, then half-size RGB_565. Without highQuality, only the two
	 * RGB_565 steps run. For a 4000x2000 image the four steps need about 32, 16, 8 and 4 MB. A
	 * null decode moves on just like a caught OutOfMemoryError, and null is returned if every step
	 * fails. A non-null resourcePath takes precedence over context and resourceId.
	 */
	private static Bitmap loadBitmapInternal(Context context, int resourceId, String resourcePath, boolean highQuality)
	{
		LibraryCommonUtils.forceGarbageCollection();
		Bitmap bitmap = null;

		try
		{
			if (highQuality)
			{
				if (resourcePath != null)
					bitmap = decodeFile(resourcePath, Bitmap.Config.ARGB_8888, 1);
				else
					bitmap = decodeResource(context, resourceId, Bitmap.Config.ARGB_8888, 1);
			}
			else
			{
				if (resourcePath != null)
					bitmap = decodeFile(resourcePath, Bitmap.Config.RGB_565, 1);
				else
					bitmap = decodeResource(context, resourceId, Bitmap.Config.RGB_565, 1);
			}
		}
		// Intentionally ignore exception here, and try lower bitmap quality
		catch (OutOfMemoryError e)
		{
		}

		if (bitmap == null)
		{
			// Intentionally ignore exception here, and try resample if applicable
			try
			{
				// Only high-quality requests change config here; otherwise the RGB_565 attempt
				// that just failed would simply be repeated.
				if (highQuality)
				{
					if (resourcePath != null)
						bitmap = decodeFile(resourcePath, Bitmap.Config.RGB_565, 1);
					else
						bitmap = decodeResource(context, resourceId, Bitmap.Config.RGB_565, 1);
				}
			}
			catch (OutOfMemoryError e)
			{
			}

			if (bitmap != null)
			{
				if (resourcePath != null)
					Log.w("BitmapUtils", "loadBitmapAndScaleIfNeeded() used lower quality for " + resourcePath);
				else
					Log.w("BitmapUtils", "loadBitmapAndScaleIfNeeded() used lower quality resource:" + resourceId);
			}
			else
			// Intentionally ignore exception here, and try scale down
			{
				try
				{
					// inSampleSize 2 halves both dimensions, which cuts the pixel count and memory
					// to a quarter.
					if (highQuality)
					{
						if (resourcePath != null)
							bitmap = decodeFile(resourcePath, Bitmap.Config.ARGB_8888, 2);
						else
							bitmap = decodeResource(context, resourceId, Bitmap.Config.ARGB_8888, 2);
					}
					else
					{
						if (resourcePath != null)
							bitmap = decodeFile(resourcePath, Bitmap.Config.RGB_565, 2);
						else
							bitmap = decodeResource(context, resourceId, Bitmap.Config.RGB_565, 2);
					}
				}
				catch (OutOfMemoryError e)
				{
				}

				if (bitmap != null)
				{
					if (resourcePath != null)
						Log.w("BitmapUtils", "loadBitmapAndScaleIfNeeded() scaled down for " + resourcePath);
					else
						Log.w("BitmapUtils", "loadBitmapAndScaleIfNeeded() scaled down for resource:" + resourceId);
				}
				else
				// Intentionally ignore exception here, and fail if can't do
				{
					try
					{
						if (highQuality)
						{
							if (resourcePath != null)
								bitmap = decodeFile(resourcePath, Bitmap.Config.RGB_565, 2);
							else
								bitmap = decodeResource(context, resourceId, Bitmap.Config.RGB_565, 2);
						}
					}
					catch (OutOfMemoryError e)
					{
					}

					if (bitmap != null)
					{
						if (resourcePath != null)
							Log.w("BitmapUtils", "loadBitmapAndScaleIfNeeded() scaled down and used lower quality for " + resourcePath);
						else
							Log.w("BitmapUtils", "loadBitmapAndScaleIfNeeded() scaled down and used lower quality for resource:" + resourceId);
					}

					else
					{
						if (resourcePath != null)
							Log.e("BitmapUtils", "Not enough memory to load bitmap " + resourcePath);
						else
							Log.e("BitmapUtils", "Not enough memory to load bitmap from resource:" + resourceId);
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Copies the pixels into a direct native-order buffer and encodes them at 2 bytes per pixel
	 * with a stride of width*2. The bitmap is therefore expected to be 16-bit, with rows exactly
	 * width*2 bytes long. Returns null if either buffer cannot be allocated.
	 */
	public static ETC1Util.ETC1Texture compressToEtc1(Bitmap bitmap)
	{
		ETC1Util.ETC1Texture etc1Texture;
		try
		{
			ByteBuffer rawBuffer = ByteBuffer.allocateDirect(bitmap.getRowBytes() * bitmap.getHeight());
			rawBuffer.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(rawBuffer);
			((Buffer) rawBuffer).position(0);
			ByteBuffer compressedImage = ByteBuffer.allocateDirect(ETC1.getEncodedDataSize(bitmap.getWidth(), bitmap.getHeight())).order(ByteOrder.nativeOrder());
			ETC1.encodeImage(rawBuffer, bitmap.getWidth(), bitmap.getHeight(), 2, bitmap.getWidth() * 2, compressedImage);
			etc1Texture = new ETC1Util.ETC1Texture(bitmap.getWidth(), bitmap.getHeight(), compressedImage);
		}
		catch (OutOfMemoryError e)
		{
			Log.e("BitmapUtils", "Can't compress texture, not enough memory!");
			etc1Texture = null;
		}

		return etc1Texture;
	}

	/**
	 * Integer division drops the remainder. 1920x1080 gives 120*9 = 1080, which is true. 1000x562
	 * gives 62*9 = 558, which is false. A zero side returns false.
	 */
	public static boolean isAspectRatio16x9(int width, int height)
	{
		return width != 0 && height != 0 && (width / 16) * 9 == height;
	}

	/**
	 * BitmapFactory returns null when the file cannot be decoded. A too-large image throws
	 * OutOfMemoryError, which loadBitmapInternal catches.
	 */
	public static Bitmap decodeFile(String fileName, Bitmap.Config config, int inSampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = config;
		options.inDither = true;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(fileName, options);
	}

	public static Bitmap decodeResource(Context context, int resourceId, Bitmap.Config config, int inSampleSize)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = config;
		options.inDither = true;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
	}

	/**
	 * Gives latitude as x and longitude as y, in signed degrees with north and east positive,
	 * taken from EXIF GPS data. Any other extension, unreadable metadata or missing GPS data gives
	 * null, and read errors are swallowed.
	 */
	public static PointF readGpsLocation(String filePath)
	{
		String extension = LibraryCommonUtils.getFileExtension(filePath);
		if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
		{
			IImageMetadata metadata = null;
			try
			{
				metadata = Sanselan.getMetadata(new File(filePath));
			}
			catch (ImageReadException | IOException e)
			{
			}

			if ((metadata != null) && (metadata instanceof JpegImageMetadata))
			{
				TiffImageMetadata.GPSInfo gpsInfo = null;
				JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
				try
				{
					gpsInfo = jpegMetadata.getExif().getGPS();
				}
				catch (ImageReadException e)
				{
				}
				if (gpsInfo != null)
				{
					try
					{
						return new PointF((float) gpsInfo.getLatitudeAsDegreesNorth(), (float) gpsInfo.getLongitudeAsDegreesEast());
					}
					catch (ImageReadException e)
					{
					}
				}
			}
		}

		return null;
	}
}
