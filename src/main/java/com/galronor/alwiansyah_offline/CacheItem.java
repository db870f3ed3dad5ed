package com.galronor.alwiansyah_offline;

import java.util.ArrayList;
import java.util.List;

/**
 * One cached uri: the file it is kept in, the file its download is written to, its status, and
 * whether it is pinned (kept when the map is full). intValue is free for the app's own use, and
 * statuses holds a status per index for an item made of several parts.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Fields start as "" and READY, so a new item can be written by AudioCacheMap.writeTo as it
     * is.
     */
    public String path = "";
    public String tempPath = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean pinned;
    public int intValue;
    public final List<CacheStatus> statuses = new ArrayList<>();

    /**
     * What a map gives for a uri it does not hold, so callers never see null.
     */
    public static CacheItem empty() {
        // A new item each call: changes made to it never reach a map.
        return new CacheItem();
    }
}
