/*
 * A callback that FragmentWeb registers with ActMain to get back key presses.
 */
package com.galritro.doznut;

public interface FragBackPressedListener {
    void onBackKey();
}
