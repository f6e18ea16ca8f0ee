/*
 * A Volley ImageLoader cache backed by LruCache.
 */
package com.drareza.mobiletoken.utilities;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The image cache RequestManager's ImageLoader is built with: the last 20 bitmaps, by url.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        // sizeOf is not overridden, so each bitmap counts as 1 whatever its size. The 21st
        // distinct url evicts the least recently used entry.
        super(20);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
