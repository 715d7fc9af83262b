/*
 * An LruCache of Bitmaps keyed by String. sizeOf isn't overridden, so maxSize counts entries, not
 * bytes.
 */
package volley;

import android.graphics.Bitmap;
import android.util.LruCache;

public class DnLruBitmapCache extends LruCache<String, Bitmap> {
    public DnLruBitmapCache(int maxSize) {
        super(maxSize);
    }
}
