package com.galronor.alwiansyah_offline;

/**
 * Told by AudioCacheMap of every status change of one of its items.
 */
public interface StatusListener {
    /**
     * Called with the item's uri and the status that item has just been given.
     */
    void onStatusChanged(String uri, CacheItem.CacheStatus newStatus);
}
