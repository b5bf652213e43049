/*
 * Produces a background bitmap off the main thread, first from BackgroundBitmapCache and otherwise
 * through Volley's ImageLoader. The worker thread polls the cache once per second. Each time no
 * request is running, it rechecks the cache and posts a new ImageLoader request to the main
 * looper. The response listener writes the bitmap to the cache under the key given to the
 * constructor, then clears the in-flight flag so the loop may poll again.
 */
package za.co.solrovel.ofm.listenlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import za.co.solrovel.ofm.AppController;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private final Context context;
    private final BackgroundBitmapCache cache;
    private final String mProvidedBitmapKey;

    public BitmapWorkerTask(Context context, String providedBitmapKey) {
        this.context = context;
        cache = BackgroundBitmapCache.getInstance();
        mProvidedBitmapKey = providedBitmapKey;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // The first parameter is both the cache key read here and the URL passed to
        // ImageLoader.get.
        final String key = params[0];
        Bitmap bm = cache.getBitmapFromBgMemCache(key);
        // A one-element array lets the anonymous listeners, which run on the main thread, change
        // the flag that this worker loop reads.
        final Boolean fetching[] = new Boolean[1];
        fetching[0] = false;
        // Poll the cache until the image loader has stored the bitmap
        while (bm == null) {
            if (!fetching[0]) {
                bm = cache.getBitmapFromBgMemCache(key);
                fetching[0] = true;
                // ImageLoader requests are posted to the main looper rather than made from this
                // background thread.
                Handler h = new Handler(context.getMainLooper());
                h.post(new Runnable() {

                    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

                    @Override
                    public void run() {

                        imageLoader.get(key, new ImageLoader.ImageListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On error the flag is cleared, so the next loop pass checks the
                                // cache again and issues a new request.
                                fetching[0] = false;
                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                try {
                                    if (response.getBitmap() != null) {
                                        // The bitmap is cached under the constructor's key, not
                                        // under params[0].
                                        cache.addBitmapToBgMemoryCache(mProvidedBitmapKey, response.getBitmap());
                                    }
                                } catch (Exception ignore) {

                                }
                                fetching[0] = false;
                            }
                        });
                    }
                });
            }
            try {
                // One-second wait between passes; when interrupted, the loop just logs the trace
                // and continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return bm;
    }
}
