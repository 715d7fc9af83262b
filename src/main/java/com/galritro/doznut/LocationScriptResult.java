/*
 * Callback that receives a location's latitude and longitude in degrees.
 */
package com.galritro.doznut;

public interface LocationScriptResult {
    void locationResult(double lat, double lng);
}
