package com.syvolin.fly360.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple image caching class using soft references.
 */
public class BitmapCache {
	/** Map of cached images. */
	private Map<String, SoftReference<Bitmap>> softBitmaps = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

}
