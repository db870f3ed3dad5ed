package com.galronor.alwiansyah_offline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILE_NAME to the app's private
 * file of that name, and answers SAVED, or ERROR (no map, write failed) or CANCELLED.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    private static final String BROADCAST = "com.example.offline_app.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground before writing, so the system is less likely to kill the service part way
        // through the write.
        startForeground();
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILE_NAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a name with no registered map and a failed write.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                writeCacheFile(fileName, cacheMap);
                // A stop does not cut the write short; the file is written in full and only the
                // answer differs.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(BROADCAST + result, intent);
    }
}
