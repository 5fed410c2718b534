/*
 * Keeps per-content settings in a properties file placed beside the content, or in a Web folder
 * for web and warped images. Every getter reloads the whole file and every setter rewrites it, so
 * nothing is cached between calls. resolvePropertyPath decides where the file lives for both.
 */
package com.syvolin.library360.utils;

import android.util.Log;

import com.syvolin.library360.modelRenderers.BlindSpotRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PropertyUtils
{
	private static final String LOG_TAG = PropertyUtils.class.getSimpleName();

	@SuppressWarnings("serial")
	static class SortedProperties extends java.util.Properties
	{
		@SuppressWarnings("rawtypes")
		@Override
		public Enumeration keys()
		{
			Enumeration keysEnum = super.keys();
			Vector<String> keyList = new Vector<String>();
			while (keysEnum.hasMoreElements())
			{
				keyList.add((String) keysEnum.nextElement());
			}
			Collections.sort(keyList);
			return keyList.elements();
		}
	}

	/**
	 * Returns an empty set when no path resolves or the file is missing or unreadable, and every
	 * load error is swallowed.
	 */
	public static Properties loadProperties(String contentPath)
	{
		Properties props = new SortedProperties();
		String propPath = resolvePropertyPath(contentPath, ".properties");
		if (propPath != null)
		{
			File file = new File(propPath);
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				props.load(fis);
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}

		return props;
	}

	/**
	 * Overwrites the whole file. Nothing is written when no path resolves.
	 */
	public static void storeProperties(String contentPath, Properties properties)
	{
		String propPath = resolvePropertyPath(contentPath, ".properties");
		if (propPath != null)
		{
			File file = new File(propPath);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(file);
				properties.store(fos, "360fly property file");
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Error storing properties file!", e);
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						Log.e(LOG_TAG, "Error storing properties file!", e);
					}
				}
			}
		}
	}

	public static String getProperty(String contentPath, String name)
	{
		// A null or empty path returns null without touching the disk.
		if ((contentPath != null) && (!contentPath.isEmpty()))
		{
			Properties properties = loadProperties(contentPath);
			return properties.getProperty(name);
		}

		return null;
	}

	/**
	 * A null value removes the key, and the file is rewritten either way.
	 */
	public static void setProperty(String contentPath, String name, String value)
	{
		Properties properties = loadProperties(contentPath);
		if (value != null)
			properties.setProperty(name, value);
		else
		{
			if (properties.containsKey(name))
				properties.remove(name);
		}

		storeProperties(contentPath, properties);
	}

	public static BlindSpotRenderer.Mode getBlindSpotMode(String contentPath)
	{
		String modeString = getProperty(contentPath, "blindspot_mode");
		if (modeString != null)
		{
			BlindSpotRenderer.Mode[] modesArray = BlindSpotRenderer.Mode.values();
			int index;
			// Names are matched case-insensitively. With no match, index ends equal to the length
			// and null is returned, as when the property is absent.
			for (index = 0; index < modesArray.length; index++)
			{
				if (modesArray[index].name().equalsIgnoreCase(modeString))
					break;
			}

			if (index < modesArray.length)
			{
				// CUSTOM needs a .pkm texture at the resolved path. Without one, FACETS is
				// returned instead.
				if (modesArray[index] == BlindSpotRenderer.Mode.CUSTOM)
				{
					String customModeTextureFilePath = resolvePropertyPath(contentPath, ".pkm");
					if ((customModeTextureFilePath == null) || (!new File(customModeTextureFilePath).exists()))
					{
						Log.e(LOG_TAG, "Using CUSTOM mode without custom texture!?");
						return BlindSpotRenderer.Mode.FACETS;
					}
				}

				return modesArray[index];
			}
		}

		return null;
	}

	public static int getMapsType(String contentPath)
	{
		String value = getProperty(contentPath, "maps_type");
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
			}
		}

		// The default when the key is missing or not an integer.
		return 2;
	}

	/**
	 * Returns null when buildContentPath fails. For http paths or names starting with
	 * "Warped_Image_", the file goes in a Web folder beside the resolved path, created if needed,
	 * as .../Web/name.properties. Otherwise the extension is replaced, so clip.mp4 becomes
	 * clip.properties.
	 */
	public static String resolvePropertyPath(String contentPath, String extension)
	{
		String propPath = LibraryCommonUtils.buildContentPath(contentPath);
		if (propPath == null)
		{
			Log.e(LOG_TAG, "Error getting property path!?");
			return null;
		}

		String merged;
		if ((contentPath.startsWith("http")) || (LibraryCommonUtils.getFileName(contentPath).startsWith("Warped_Image_")))
		{
			String webFolderPath = LibraryCommonUtils.getParentPath(propPath) + File.separator + "Web";
			File webFolder = new File(webFolderPath);
			if (!webFolder.exists())
				webFolder.mkdirs();

			merged = webFolderPath + File.separator + LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(propPath)) + extension;
		}
		else
			merged = LibraryCommonUtils.removeExtension(propPath) + extension;

		return merged;
	}
}
