/*
 * A callback with two operations that take a position and a Bitmap: one adds an image, the other
 * replaces it.
 */
package com.galritro.doznut;

import android.graphics.Bitmap;

public interface DoznutInterface {
    void addImage(int index, Bitmap bitmap);

    void changeImage(int index, Bitmap bitmap);
}
