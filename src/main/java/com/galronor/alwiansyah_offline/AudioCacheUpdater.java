package com.galronor.alwiansyah_offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being the current one: the item
 * EXTRA_KEY gets EXTRA_PATH, pinned and DOWNLOADED in the map of EXTRA_AUDIO_CACHE_FILENAME (the
 * registered one, else the file read back, else a new one), and the file is written. Answers
 * SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    private static final String BROADCAST = "com.example.offline_app.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // A map read from file or made here is not registered, so only the file holds this
            // change.
            if (cacheMap == null) {
                try {
                    cacheMap = readCacheFile(fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map rather than failing.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Adding a new uri to a full map can drop the least recently used unpinned item. On a
            // map made here, with no delete listener, its file is deleted with no one told.
            cacheMap.setItemPath(uri, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cacheMap.setItemPinned(uri, true);
            // On a registered map, its statusListener is called on this worker thread.
            cacheMap.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            writeCacheFile(fileName, cacheMap);
            // As in the saver, a stop still lets the write finish.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(BROADCAST + result, intent);
    }
}
