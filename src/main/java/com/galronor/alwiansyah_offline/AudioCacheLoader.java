package com.galronor.alwiansyah_offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file EXTRA_FILE_NAME into a new map, registers it with
 * AudioCacheService under that name and answers LOADED, or FILE_NOT_FOUND, ERROR or CANCELLED.
 * Every answer echoes the request's extras, EXTRA_MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    private static final String BROADCAST = "com.example.offline_app.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILE_NAME);
        // Starts as CANCELLED, so a read that ends without an exception but after a stop reports
        // CANCELLED.
        String result = "CANCELLED";
        try {
            AudioCacheMap cacheMap = readCacheFile(fileName);
            // A loader stopped during the read does not register the map, and the map it read is
            // dropped.
            if (!cancelled) {
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(BROADCAST + result, intent);
    }
}
