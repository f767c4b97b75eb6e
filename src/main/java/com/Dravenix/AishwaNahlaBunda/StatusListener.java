/*
 * Callback that receives a cache item's key and its new status.
 */
package com.Dravenix.AishwaNahlaBunda;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
