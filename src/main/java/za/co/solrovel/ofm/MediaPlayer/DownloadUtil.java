/*
 * Lazily opens one SimpleCache in a "media" folder under the app's cache directory, evicting the
 * least recently used content beyond 50 * 1024 * 1024 = 52,428,800 bytes. The method is
 * synchronized so two first calls cannot both open the folder. It keeps only the application
 * context, so the static field holds no activity.
 */
package za.co.solrovel.ofm.MediaPlayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The player's one media cache: a cache folder can be opened only once in a process.
 */
public class DownloadUtil {

    private static final long MAX_BYTES = 50 * 1024 * 1024;

    private static Cache cache;

    public static synchronized Cache getCache(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "media"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES), new StandaloneDatabaseProvider(app));
        }
        return cache;
    }
}
