/*
 * These Robolectric tests drive AudioCacheService through start intents, its binder and direct
 * calls. setUp gives each test a fresh LocalBroadcastManager and a started service, and it keeps
 * the list of broadcasts that Start.listen returns. Most tests send a request, call
 * Start.runServices, and then check the item, the broadcast actions and the files. writeCache and
 * readCache use AudioCacheMap's own format, so saved cache files can be made and checked directly.
 * serve starts a local HTTP server on a free port, and tearDown stops it.
 */
package com.galronor.alwiansyah_offline;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.galronor.alwiansyah_offline.CacheItem.CacheStatus.CANCELLED;
import static com.galronor.alwiansyah_offline.CacheItem.CacheStatus.DOWNLOADED;
import static com.galronor.alwiansyah_offline.CacheItem.CacheStatus.ERROR;
import static com.galronor.alwiansyah_offline.CacheItem.CacheStatus.QUEUED;
import static com.galronor.alwiansyah_offline.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager keeps a static instance. Clearing mInstance makes getInstance
        // build a new one, so receivers registered in an earlier test receive nothing here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        broadcasts = Start.listen();
        // create and then startCommand run the SERVICE_START request before each test.
        service = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.SERVICE_START)).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        // Only tests that call serve set server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startComesUpEmptyWithChannelAndReceivers() {
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID));
        assertFalse(service.hasItem("song"));
        // mActions maps each action to its receivers. The check needs the service to listen for
        // the worker answers it acts on.
        Map<String, ?> receivers =
                ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
        assertTrue(receivers.keySet().containsAll(Arrays.asList(
                "com.example.offline_app.FileDownloader.broadcast.DOWNLOADED",
                "com.example.offline_app.AudioCacheSaver.broadcast.SAVED",
                "com.example.offline_app.AudioCacheLoader.broadcast.LOADED",
                "com.example.offline_app.AudioCacheUpdater.broadcast.SAVED")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientChangesItemsAndStatusChangesAreBroadcast() {
        // Assigning getService to AudioCacheControl requires AudioCacheService to implement it.
        AudioCacheControl control =
                ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        control.setItemStatus("song", QUEUED);
        control.setItemStatusAt("song", 2, DOWNLOADED);
        control.setItemPinned("song", true);
        control.setItemInt("song", 7);
        // The main looper is run so that queued broadcasts are delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        CacheItem item = control.getItem("song");
        assertEquals(QUEUED, item.status);
        // Index 2 on an empty list pads with READY, which gives [READY, READY, DOWNLOADED].
        assertEquals(Arrays.asList(READY, READY, DOWNLOADED), item.statuses);
        assertEquals(7, item.intValue);
        assertTrue(control.isCached("song"));
        // An unknown uri gives the empty item, whose path is "".
        assertEquals("", control.getItemPath("other"));
        // There are two broadcasts, one for each status setter; the pinned and int setters send
        // none.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_STATUS_CHANGE), actions());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("song", broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void switchCacheLoadsSavedFileOrReportsMissingOne() throws Exception {
        // The saved file holds one pinned item. switchCache with false has the file loaded by the
        // worker that runServices runs.
        writeCache("switch.cache", "song");
        service.switchCache("switch.cache", false);
        Start.runServices();
        assertTrue(service.isCached("song"));
        assertEquals(AudioCacheService.BROADCAST_LOADED, last().getAction());

        // For a file that does not exist, the service answers BROADCAST_ERROR.
        service.switchCache("missing.cache", false);
        Start.runServices();
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
    }

    @Test
    public void mergeAndDeleteLoadFoldsFileIntoCurrentCache() throws Exception {
        writeCache("old.cache", "old song");
        service.setItemStatus("new song", QUEUED);
        // The loader echoes EXTRA_MERGE_AND_DELETE in its answer. The service then folds the
        // file's items into its current map, keeping "new song", and deletes the file.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILE_NAME, "old.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        Start.runServices();

        assertEquals(AudioCacheService.BROADCAST_LOADED, last().getAction());
        assertTrue(service.isCached("old song"));
        assertTrue(service.hasItem("new song"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void saveCacheWritesFileAndSkipsUnchangedCache() throws Exception {
        service.setItemPinned("song", true);
        service.setItemStatus("song", DOWNLOADED);
        Intent save = new Intent(AudioCacheService.SERVICE_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILE_NAME, "save.cache")
                .putExtra(AudioCacheService.EXTRA_IF_CHANGED, true);
        // The items changed since the service started, so a save with EXTRA_IF_CHANGED writes the
        // file.
        start(save);
        assertEquals(AudioCacheService.BROADCAST_SAVED, last().getAction());
        assertTrue(readCache("save.cache").isCached("song"));

        // Nothing has changed since that save, so the same request writes nothing and the deleted
        // file stays gone.
        app.deleteFile("save.cache");
        start(save);
        assertFalse(app.getFileStreamPath("save.cache").exists());

        // A change made while a save runs is still unsaved when that save ends.
        service.onStartCommand(save.putExtra(AudioCacheService.EXTRA_IF_CHANGED, false), 0, 1);
        // The sleep puts the status change at least 2 ms after the save request was taken.
        Thread.sleep(2);
        service.setItemStatus("song", READY);
        Start.runServices();
        app.deleteFile("save.cache");
        start(save.putExtra(AudioCacheService.EXTRA_IF_CHANGED, true));
        assertTrue(app.getFileStreamPath("save.cache").exists());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedUnpinnedItem() throws Exception {
        // A capacity of 3 with items pinned, first and second fills the map. getItem reads the
        // map, so access order becomes pinned, second, first.
        AudioCacheService.registerCacheMap("small.cache", new AudioCacheMap(3, null));
        service.switchCache("small.cache", false);
        File first = File.createTempFile("first", ".mp3");
        File second = File.createTempFile("second", ".mp3");
        service.setItemPinned("pinned", true);
        service.cacheMap.setItemPath("first", first.getPath());
        service.cacheMap.setItemPath("second", second.getPath());
        service.getItem("first");
        // Adding "third" finds 3 of 3. The drop skips the pinned item and removes "second", the
        // least recently used unpinned one, deleting its file.
        service.setItemStatus("third", QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(second.exists());
        assertTrue(first.exists());
        assertTrue(service.hasItem("pinned"));
        assertFalse(service.hasItem("second"));
        // The drop happens before the new item's status is set, so BROADCAST_DELETED comes before
        // the status change.
        Intent deleted = broadcasts.get(0);
        assertEquals(AudioCacheService.BROADCAST_DELETED, deleted.getAction());
        assertEquals("second", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void downloadFetchesIntoCacheAndAgainIsAlreadyCached() throws Exception {
        String uri = serve() + "/song.mp3";
        AudioCacheService.registerCacheMap("download.cache", new AudioCacheMap(8, null));
        service.switchCache("download.cache", false);
        // After the download, the service sends the PendingIntent's "autoplay" broadcast, as
        // checked below.
        Intent download = new Intent(AudioCacheService.SERVICE_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(
                        app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
        start(download);

        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals("audio bytes", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.isCached(uri));
        assertEquals(DOWNLOADED, service.getItem(uri).status);
        assertTrue(actions().containsAll(Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED)));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(readCache("download.cache").isCached(uri));
        // The service leaves the foreground once the download has been saved.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same request for a uri that is now cached answers ALREADY_IN_CACHE and starts no
        // download.
        start(download);
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, last().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
        // The server answers this path as text/html. The request ends in ERROR with no file, and
        // EXTRA_FILE carries the type.
        String uri = serve() + "/page.html";
        start(new Intent(AudioCacheService.SERVICE_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));

        assertEquals(ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
        assertEquals("text/html", last().getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void stoppedDownloadIsCancelledAndLeavesNoFile() throws Exception {
        String uri = serve() + "/song.mp3";
        // download starts FileDownloader. Its request is taken from the started services and run
        // on a service built by hand here.
        service.download(uri);
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create();
        // Destroying the service first sets cancelled, so the copy loop stops before any read. The
        // opened file is then deleted, and CANCELLED is broadcast.
        downloader.destroy();
        downloader.get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughUpdater() throws Exception {
        String uri = serve() + "/song.mp3";
        AudioCacheService.registerCacheMap("queued.cache", new AudioCacheMap(8, null));
        AudioCacheService.registerCacheMap("other.cache", new AudioCacheMap(8, null));
        service.switchCache("queued.cache", false);
        // The download is requested while queued.cache is current and finishes after the switch to
        // other.cache. The result is written to queued.cache's file, not to the current map.
        service.download(uri);
        service.switchCache("other.cache", false);
        Start.runServices();

        assertFalse(service.hasItem(uri));
        assertTrue(readCache("queued.cache").isCached(uri));
        assertTrue(actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void deleteRemovesFileOrReportsWhyItCannot() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        service.cacheMap.setItemPath("song", file.getPath());
        // The item is pinned with a real file, so deleting it removes the file, unpins it and sets
        // READY.
        service.setItemPinned("song", true);
        start(new Intent(AudioCacheService.SERVICE_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "song"));
        assertFalse(file.exists());
        assertFalse(service.isCached("song"));
        assertEquals(READY, service.getItem("song").status);
        assertEquals(AudioCacheService.BROADCAST_DELETED, last().getAction());

        // File.delete fails on a directory that is not empty, so the service answers ERROR with
        // its unable_to_delete_file message.
        File album = Files.createTempDirectory("album").toFile();
        assertTrue(new File(album, "track.mp3").createNewFile());
        service.cacheMap.setItemPath("album", album.getPath());
        service.setItemPinned("album", true);
        start(new Intent(AudioCacheService.SERVICE_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "album"));
        assertEquals(AudioCacheService.BROADCAST_ERROR, last().getAction());
        assertEquals(app.getString(R.string.unable_to_delete_file, album.getPath()),
                last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    private void start(Intent intent) throws Exception {
        // onStartCommand is called directly, then the services it started are run, so results are
        // in place when start returns.
        service.onStartCommand(intent, 0, 1);
        Start.runServices();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            actions.add(broadcast.getAction());
        }
        return actions;
    }

    private void writeCache(String fileName, String pinnedUri) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(8, null);
        cacheMap.setItemPinned(pinnedUri, true);
        try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            cacheMap.writeTo(out);
        }
    }

    private AudioCacheMap readCache(String fileName) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(8, null);
        try (InputStream in = app.openFileInput(fileName)) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }

    /**
     * Serves "audio bytes" on this machine: as text/html for an .html path, else as audio/mpeg.
     */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, and getAddress().getPort() gives the one
        // chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "audio bytes".getBytes();
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The exact length is sent, so the downloader's getContentLengthLong sees 11, the
            // bytes of "audio bytes".
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
