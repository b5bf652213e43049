package za.co.solrovel.ofm.listenlive;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The now-playing backgrounds kept in memory, by their image address.
 */
public class BackgroundBitmapCache {

    private static BackgroundBitmapCache instance;

    /** An eighth of the memory the process may use, counted in kilobytes. */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public static synchronized BackgroundBitmapCache getInstance() {
        if (instance == null) {
            instance = new BackgroundBitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmapFromBgMemCache(String key) {
        return key == null ? null : cache.get(key);
    }

    public void addBitmapToBgMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
