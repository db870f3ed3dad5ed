package com.galronor.alwiansyah_offline;

/**
 * The item calls of AudioCacheService, as a client bound through LocalBinder sees them.
 */
public interface AudioCacheControl {
    void setItemInt(String key, int value);

    /**
     * index picks one part of an item made of several parts, as in CacheItem.statuses.
     */
    void setItemStatusAt(String key, int index, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemPinned(String key, boolean isPinned);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getItemPath(String uri);

    String getItemTempPath(String uri);
}
