/*
 * FileDownloader handles one download request on its IntentService worker thread, from first
 * broadcast to last. The stop flag it checks, cancelled, is set by the base class's onDestroy, so
 * stopping the service ends the copy loop at the next chunk. The request intent itself is the
 * message: progress values and the error text are put into it, and every broadcast copies its
 * extras. This lets a listener match an answer to its request by any extra the caller set.
 */
package com.galronor.alwiansyah_offline;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Fetches EXTRA_FROM_URI (http and file uris alike) into EXTRA_TO_PATH, sending EXTRA_ACCEPT_HEADER
 * and refusing an answer whose content type is in EXTRA_UNACCEPTABLE_MIME_TYPES. Broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras; an
 * ended download that is not DOWNLOADED leaves no file.
 */
public class FileDownloader extends AudioCacheWorker {

    private static final String BROADCAST = "com.example.offline_app.FileDownloader.broadcast.";
    /**
     * Progress broadcasts are at most one per 500 ms. The first chunk always reports, because
     * lastProgressTime starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The target file is made before anything can throw, so the catch below can delete it.
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // DOWNLOADING goes out before connecting, so listeners hear of a request even when it
        // fails at once.
        broadcast(BROADCAST + "DOWNLOADING", intent);
        try {
            URLConnection connection =
                    new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // getContentType connects and reads the headers, so the Accept header must be set
            // before this call; after connecting, setRequestProperty throws IllegalStateException.
            String type = connection.getContentType();
            List<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // matches "text/html". Throwing IOException with the full type as its message sends a
            // rejection down the same path as a failed fetch.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // This is -1 when the server gives no length, and it is passed on as it is.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // cancelled is checked before each read, so a stop takes effect after the chunk in
                // hand. read returns -1 at the end of the stream.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        // These extras go into the request intent, so later broadcasts, DOWNLOADED
                        // included, still carry the last progress values.
                        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress);
                        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        broadcast(BROADCAST + "PROGRESS", intent);
                    }
                }
            }
            // The streams are already closed here, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                broadcast(BROADCAST + "CANCELLED", intent);
            } else {
                broadcast(BROADCAST + "DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // If the failure came before the file was opened, there is no file and delete just
            // returns false.
            file.delete();
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(BROADCAST + "ERROR", intent);
        }
    }
}
