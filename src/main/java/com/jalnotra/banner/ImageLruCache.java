package com.jalnotra.banner;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * The splash's pictures by ad id, sized in bytes.
 */
final class ImageLruCache extends LruCache<String, Bitmap> {
	ImageLruCache(SpreadAdView view, int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
