/*
 * Lets one listener hear each URL's cache status change, as AudioCacheMap.setStatus reports it.
 */
package com.renrilin.covermusicalbumoffline;

public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
