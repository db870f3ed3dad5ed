package com.galronor.alwiansyah_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that AudioCacheService starts: each request runs on the worker thread,
 * and a service stopped before its request is done marks it cancelled.
 */
abstract class AudioCacheWorker extends IntentService {

    /**
     * Set in onDestroy on the main thread and read on the worker thread, hence volatile. Once set
     * it stays set for this instance.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The notification has an id of its own, so ending this worker does not remove
     * AudioCacheService's download notification.
     */
    final void startForeground() {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(
                this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    /**
     * Sends action as a local broadcast that carries all of the request's extras.
     */
    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT too, or this intent does not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are copied, so values the worker put on the request, such as progress, travel
        // with every later answer.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the app's private file fileName into a new map; FileNotFoundException when missing.
     */
    final AudioCacheMap readCacheFile(String fileName) throws IOException {
        // Default capacity and no delete listener: items dropped while reading have their files
        // deleted with no one told.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = openFileInput(fileName)) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }

    final void writeCacheFile(String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces an existing file, so it holds only this write.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cacheMap.writeTo(out);
        }
    }
}
