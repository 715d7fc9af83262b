/*
 * Holds one process-wide Volley request queue, created lazily on the first getInstance call and
 * handed out by getRequestQueue afterward.
 */
package volley;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class DnVolleySingleton {
    private static DnVolleySingleton mInstance;
    private RequestQueue mRequestQueue;

    /**
     * Only the first call's context builds the queue; contexts passed on later calls are ignored.
     */
    public static DnVolleySingleton getInstance(Context context) {
        if (mInstance == null) mInstance = new DnVolleySingleton(context);
        return mInstance;
    }

    private DnVolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        ImageLoader imageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // Bitmaps are keyed by their request URL, so putBitmap and getBitmap must
                    // receive identical strings to hit.
                    private final DnLruBitmapCache mCache = new DnLruBitmapCache(10);

                    public void putBitmap(String url, Bitmap bitmap) {
                        mCache.put(url, bitmap);
                    }

                    public Bitmap getBitmap(String url) {
                        return mCache.get(url);
                    }
                });
    }

    /**
     * Returns the same queue on every call, so all callers share it.
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
