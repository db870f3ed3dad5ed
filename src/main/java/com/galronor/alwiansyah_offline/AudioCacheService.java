/*
 * Keeps one audio cache map as the current one, tied to a file name, and runs helper services that
 * load it, save it, download audio into it and update other maps. The helpers report back through
 * local broadcasts, which four inner receivers handle. Commands arrive as intents in
 * onStartCommand or as direct calls on the bound service. Every status change in the current map
 * stamps lastChangeTime and is rebroadcast, and the saver's reply sets lastSaveTime; comparing the
 * two decides whether a save is needed. Downloads hold a foreground notification open through the
 * activeDownloads counter and the pendingDownloads set, and the last download to finish triggers a
 * save and removes the notification.
 */
package com.galronor.alwiansyah_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public item methods pass straight through to cacheMap and check it for null first, because
 * onDestroy sets it to null. The inner receivers use cacheMap without that check.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by getNotificationBuilder and then reused, so text and progress set on it carry
     * over from one build to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set by statusChangeListener and after loads, and compared with lastSaveTime in isModified.
     */
    private long lastChangeTime;
    /**
     * Set only by a SAVED reply from the saver, never by a cancelled or failed save.
     */
    private long lastSaveTime;
    /**
     * Name of the save in progress, or "" when none is running. startSaver refuses to start a
     * second save of the same name while this is set, and every saver reply that matches it clears
     * it.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or "" when none is running. startLoader refuses to start the
     * same name again while this is set, and the loader receiver clears it on LOADED for the
     * current file, on CANCELLED, and on errors.
     */
    private String loadingFileName;
    /**
     * URIs this service queued, or saw start downloading. Set to null instead of being left empty,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloadAudio calls that have not yet reached a terminal event. When it reaches zero,
     * the foreground notification is removed.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder that wraps this instance is made for each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered. Every broadcast helper in this
        // class also sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Channels exist only from O. The builder uses the same NOTIFICATION_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel that is hidden on the lock screen and has no badge, lights
            // or vibration, so download progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Prepare cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            // A fresh map replaces a missing map or the EMPTY_MAP constant, so the listener
            // assignment below never lands on EMPTY_MAP. Each new map gets deleteListener and room
            // for defaultCapacity() entries.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
        }
        // Assigned on every create, even when the map already existed, so its status changes
        // always reach this instance.
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is created and registered only when its field is null, so a receiver is
        // never registered twice.
        if (downloaderReceiver == null) {
            // One filter covers all five downloader actions, and FileDownloaderReceiver tells them
            // apart by the action string. CATEGORY_DEFAULT is added so that intents which carry
            // that category still match the filter.
            IntentFilter filter = new IntentFilter(
                    "com.example.offline_app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.offline_app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.offline_app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.offline_app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.offline_app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // The constructor result cannot be null, so this check always passes.
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(
                        downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.offline_app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.offline_app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.offline_app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, filter);
                // Starts at "" rather than null, so the equals checks in startSaver and the saver
                // receiver have a non-null value to compare against.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.offline_app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.offline_app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.offline_app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.offline_app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, filter);
                // Starts at "" for the same reason as savingFileName: startLoader and the loader
                // receiver compare against it.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.offline_app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.offline_app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.offline_app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(
                        updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is compared with the SERVICE_ constants below. START and SET_ITEM do nothing
        // beyond making sure the service is running.
        String action = intent.getAction();
        if (action.equals(SERVICE_START)) {
            // nothing to do
        } else if (action.equals(SERVICE_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(
                    AudioCacheService.EXTRA_FILE_NAME);
            // When the intent has no file name, the current file name is used. If both are empty,
            // the name stays empty and startSaver ignores it.
            if ((fileName == null || fileName.isEmpty()) &&
                    (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            boolean ifChanged = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_IF_CHANGED, false);
            // If EXTRA_IF_CHANGED is missing or false, the save runs unconditionally. If it is
            // true, the save runs only when a status change came after the last SAVED reply.
            // Either way, startSaver still drops the request if a save of the same name is already
            // running.
            if (!ifChanged || isModified())
                startSave(fileName);
        } else if (action.equals(SERVICE_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(
                    AudioCacheService.EXTRA_FILE_NAME);
            if ((fileName == null || fileName.isEmpty()) &&
                    (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            // Uses the same file name fallback as the save branch. startLoader drops the request
            // if it is empty or already loading.
            startLoader(fileName);
        } else if (action.equals(SERVICE_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(SERVICE_DOWNLOAD)) {
            // Every flag defaults to false when its extra is missing, and the autoplay
            // PendingIntent may be null.
            downloadAudio(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(SERVICE_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    static int defaultCapacity() {
        // Capacity given to every new AudioCacheMap that this class creates.
        return 1024;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so replies to the save started below
        // reach no receiver of this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here lets saveIfModified below start even if an earlier save of
            // the same file never replied.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because startSave hands the current map to the
        // saver and registers it by name.
        saveIfModified();

        // The map may still sit in the static cacheMaps registry, so its listeners are detached to
        // stop calls back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Name of the current map. It is "" until switchCache sets it. It is used as the fallback for
     * save and load, as the tag on downloads, and as the test for whether a reply is current.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    AudioCacheMap cacheMap;
    /**
     * A registry of maps by file name, shared across instances and created on first registration.
     * ConcurrentHashMap accepts no null values, which is why registerCacheMap removes the entry
     * instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private StatusListener statusListener;
    /**
     * A load waiting for the current save to finish. Each saver reply that matches savingFileName
     * starts it and clears it.
     */
    private String pendingLoadFileName = "";

    /**
     * A null or empty name is ignored. A null map removes the entry for that name. For example,
     * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves "a" unregistered.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Stores the boolean key "notfound_" plus the file name, set to true, in the SharedPreferences
     * file named TAG. For example, "b.cache" stores "notfound_b.cache". apply writes
     * asynchronously and returns at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    TAG, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save of the same name is already
     * running. Otherwise it registers the map under the name, so getCacheMap(fileName) returns it,
     * and passes the start time as EXTRA_TIMESTAMP.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 &&
                cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(
                    this,
                    AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra(
                    AudioCacheService.EXTRA_FILE_NAME,
                    fileName);
            intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
            // Set before the saver starts, so a second request in the meantime is refused. A
            // SAVED, CANCELLED or ERROR reply with this name clears it.
            savingFileName = fileName;
            // startForegroundService requires the started service to call startForeground soon
            // after it starts, on Android O and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startSave(String fileName) {
        // Saves the current map under the given name, which may differ from currentFileName.
        startSaver(fileName, cacheMap);
    }

    /**
     * Does nothing for an empty name or a name that is already loading. Unlike the saver, the
     * loader is started with plain startService.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class);
            intent.putExtra(
                    AudioCacheService.EXTRA_FILE_NAME,
                    fileName);
            loadingFileName = fileName;
            startService(intent);

            // If the load just started is the one queued to follow a save, clearing the queue
            // stops the saver receiver from starting it a second time.
            if (fileName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Attached to every map that this service creates or adopts. It turns each map-reported delete
     * outcome into a DELETED broadcast or an ERROR broadcast that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String uri, String path, boolean result) {
                    if (result) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName == null || fileName.length() == 0 || cacheMaps == null) ? null :
                cacheMaps.get(fileName);
    }

    /**
     * If no map is registered for the name, an empty map becomes current, is registered, and a
     * load is started. The LOADED reply then calls back here with autoBind true. If a map is
     * registered, it takes over this service's listeners and becomes current. currentFileName
     * changes in both cases.
     */
    final void switchCache(String fileName, boolean autoBind) {
        AudioCacheMap newAudioCache = getCacheMap(fileName);
        if (newAudioCache == null) {
            cacheMap = new AudioCacheMap(
                    AudioCacheService.defaultCapacity(),
                    deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            newAudioCache.deleteListener = deleteListener;
            newAudioCache.statusListener = statusChangeListener;
            // With autoBind set, the outgoing map is passed to the incoming map's mergeFrom before
            // the swap. The merge is skipped when both are the same object, so a map is never
            // merged into itself.
            if (autoBind && cacheMap != null && newAudioCache != cacheMap) {
                newAudioCache.mergeFrom(cacheMap);
            }
            cacheMap = newAudioCache;
        }
        currentFileName = fileName;
    }

    private boolean isModified() {
        // Strictly greater than, so equal stamps mean unmodified. Before any change both are 0, so
        // the result is false. If a change at 1500 follows a save that started at 1200, the result
        // is true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName. While that is "", startSaver ignores the call.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSave(currentFileName);
        }
    }

    /**
     * Any status change in the current map makes isModified true until a later save. The change is
     * rebroadcast, and also forwarded to statusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri,
                                    CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, newStatus);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, newStatus);
        }
    };

    /**
     * Built only on the first call. Later callers change text and progress on the same builder, so
     * a progress value set during one download is still present when the next download's
     * notification is built.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URI, so adding the same URI twice is harmless.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    private void startForegroundNotification(Notification notification) {
        // Every call adds one to activeDownloads. Terminal downloader and updater events subtract
        // one, and so does stopForegroundNotification.
        activeDownloads++;
        // Uses the same id as the PROGRESS notify in FileDownloaderReceiver, so progress updates
        // replace this notification rather than adding a new one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count of a downloadAudio call that queued nothing, and at zero removes the
     * notification.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamping keeps the counter from going negative when terminal events outnumber
            // starts, so the next start counts from one.
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Also the name of the SharedPreferences file that markNotFound writes to.
     */
    public static final String TAG = AudioCacheService.class.getSimpleName();
    // Actions
    public static final String SERVICE_START =
            "com.example.offline_app.AudioCache.action.START";
    public static final String SERVICE_SAVE_CACHE =
            "com.example.offline_app.AudioCache.action.SAVE_CACHE";
    public static final String SERVICE_LOAD_CACHE =
            "com.example.offline_app.AudioCache.action.LOAD_CACHE";
    /**
     * SET_ITEM and START have no handling beyond starting the service.
     */
    public static final String SERVICE_SET_ITEM =
            "com.example.offline_app.AudioCache.action.SET_ITEM";
    /**
     * onStartCommand reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT with this action.
     */
    public static final String SERVICE_DOWNLOAD =
            "com.example.offline_app.AudioCache.action.DOWNLOAD";
    /**
     * onStartCommand reads only EXTRA_FROM_URI with this action.
     */
    public static final String SERVICE_DELETE =
            "com.example.offline_app.AudioCache.action.DELETE";
    // Extras
    public static final String EXTRA_FILE_NAME =
            "com.example.offline_app.extra.FILENAME";
    /**
     * Read only by the SAVE_CACHE branch of onStartCommand.
     */
    public static final String EXTRA_IF_CHANGED =
            "com.example.offline_app.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY =
            "com.example.offline_app.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.example.offline_app.extra.AUTOPLAY_INTENT";
    /**
     * onStartCommand reads this from callers, but downloadAudio always sends false under this key
     * to the downloader.
     */
    public static final String EXTRA_OVERWRITE =
            "com.example.offline_app.extra.OVERWRITE";
    // Internal for FileDownloader
    protected static final String EXTRA_FROM_URI =
            "com.example.offline_app.extra.FROM_URI";
    /**
     * On downloader intents, this is the temporary path that createTempPath made for the item.
     */
    protected static final String EXTRA_TO_PATH =
            "com.example.offline_app.extra.TO_PATH";
    protected static final String EXTRA_ACCEPT_HEADER =
            "com.example.offline_app.extra.ACCEPT_HEADER";
    /**
     * An ArrayList of MIME types. downloadAudio fills it with "text/html" only.
     */
    protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.offline_app.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Tags each download with the map it was queued for. FileDownloaderReceiver compares it with
     * currentFileName to decide whether a reply is current.
     */
    protected static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.example.offline_app.extra.AUDIO_CACHE_FILENAME";
    /**
     * On saver intents it is the save start time that a SAVED reply sets into lastSaveTime. On
     * downloader intents it is the queue time.
     */
    protected static final String EXTRA_TIMESTAMP =
            "com.example.offline_app.extra.TIMESTAMP";
    /**
     * Read as a long and cast to int for the notification progress bar.
     */
    protected static final String EXTRA_PROGRESS_BYTES =
            "com.example.offline_app.extra.PROGRESS_BYTES";
    protected static final String EXTRA_TOTAL_BYTES =
            "com.example.offline_app.extra.TOTAL_BYTES";
    // Internal for AudioCacheService
    protected static final String EXTRA_STATUS =
            "com.example.offline_app.extra.STATUS";
    protected static final String EXTRA_FILE =
            "com.example.offline_app.extra.FILE";
    /**
     * Names the item URI in updater intents and replies, where downloader intents use
     * EXTRA_FROM_URI instead.
     */
    protected static final String EXTRA_KEY =
            "com.example.offline_app.extra.KEY";
    protected static final String EXTRA_PATH =
            "com.example.offline_app.extra.PATH";
    /**
     * On loader replies it selects the merge-and-remove path for LOADED. For FILE_NOT_FOUND it
     * means only mark the file not found, and for ERROR it means stay silent.
     */
    protected static final String EXTRA_MERGE_AND_DELETE =
            "com.example.offline_app.extra.MERGE_AND_DELETE";

    /**
     * Like the other setters here, this silently does nothing when no map is current.
     */
    public final void setItemInt(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setItemInt(key, value);
        }
    }

    public final void setItemStatusAt(String key, int index, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(key, index, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists, or when the
     * download was queued. Returns false when there is no map, the URI is empty, or there is no
     * connection. For example, two calls for the same URI queue once: the second returns at
     * isPending without touching the counter or the notification.
     */
    public final boolean downloadAudio(String uri, boolean overwrite,
                                       boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        // The counter goes up before any checks. Every path below that queues nothing calls
        // stopForegroundNotification to undo it.
        startForegroundNotification(
                getNotificationBuilder().setContentText("").build());
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                // A cached entry counts only if its file is still on disk. An entry whose file is
                // missing falls through to a new download.
                if (!overwrite && cacheMap.isCached(uri)) {
                    String itemToPath = cacheMap.getItemPath(uri);
                    File file = new File(itemToPath);
                    if (file.exists()) {
                        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(uri, itemToPath);
                        stopForegroundNotification();
                        return true;
                    }
                }
                // Check the network
                if (ConnectivityUtil.isConnected()) {
                    // The QUEUED status goes through statusChangeListener, which stamps
                    // lastChangeTime and so marks the map modified.
                    cacheMap.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
                    String dirName = cacheMap.getDirectory();
                    File dir = new File(dirName);
                    // Makes sure the cache directory exists before the downloader writes into it.
                    // The result is not checked.
                    dir.mkdirs();
                    // The item's path is replaced by a temporary path, and EXTRA_TO_PATH below
                    // reads it back from the map.
                    String tempPath =
                            cacheMap.createTempPath(uri);
                    cacheMap.setItemPath(
                            uri, tempPath);
                    // Data to insert downloader
                    Intent intent = new Intent(this,
                            FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(uri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    // Replies carry this name back, so downloads that finish after the current map
                    // changes are handled as non-current.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(EXTRA_TIMESTAMP,
                            System.currentTimeMillis());
                    // Pass down autoPlay intent if present
                    if (autoplayIntent != null)
                        intent.putExtra(
                                EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    // Mime types that will be rejected
                    ArrayList<String> unacceptableMimes = new ArrayList<>();
                    unacceptableMimes.add("text/html");
                    intent.putStringArrayListExtra(
                            EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimes);
                    // Marked pending only after the downloader has been started, so a repeat call
                    // in between would not see it as pending.
                    startService(intent);
                    addPendingDownload(uri);
                    return true;
                }
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Never overwrites, never autoplays, and sends no autoplay intent.
     */
    public final boolean download(String uri) {
        return downloadAudio(uri, false, false, null);
    }

    /**
     * Needs a connection and a cached item. It returns true in that case even when the path is
     * empty or the file is already gone. An existing file is removed by FileDeleteTask, whose
     * callback reports the result later.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (ConnectivityUtil.isConnected()) {
                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getItemPath(uri);
                        if (path != null && path.length() > 0) {
                            File f = new File(path);
                            if (f.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean result) {
                                        // On success the item is unpinned and reset to READY
                                        // before DELETED is broadcast. On failure the error
                                        // message names the path.
                                        if (result) {
                                            cacheMap.setItemPinned(uri, false);
                                            cacheMap.setItemStatus(
                                                    uri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // The file is already gone, so the item is unpinned and reset to
                                // READY without a DELETED broadcast.
                                cacheMap.setItemPinned(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        // Returned when there is no map, the URI is empty, there is no connection, or the item is
        // not cached.
        return false;
    }

    public final void setItemPinned(String key, boolean isPinned) {
        if (cacheMap != null)
            cacheMap.setItemPinned(key, isPinned);
    }

    public final String getCacheDirectory() {
        // Returns "" rather than null when no map is current. getItemPath and getItemTempPath do
        // the same.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        // Returns CacheItem.empty() rather than null when no map is current.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public final String getItemPath(String uri) {
        return cacheMap != null ? cacheMap.getItemPath(uri) : "";
    }

    public final String getItemTempPath(String uri) {
        return cacheMap != null ? cacheMap.getItemTempPath(uri) : "";
    }

    /**
     * Handles the loader's four replies. It compares the reply's file name with loadingFileName or
     * currentFileName, so replies for other files are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED
            if (
                    "com.example.offline_app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    // Merge path: when the loaded file is not the current one, its registered map
                    // absorbs the current map and becomes current under the current name. The
                    // loaded file and its registry entry are then removed. LOADED is broadcast
                    // only when that merge happened.
                    if (mergeAndDelete) {
                        boolean performDelete = false;
                        // A merge reply for the current file itself changes nothing and broadcasts
                        // nothing.
                        if (!fileName.equals(currentFileName)) {
                            // Merge the loaded cache and remove its file
                            AudioCacheMap newCache = getCacheMap(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusChangeListener;
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                // From now on getCacheMap(currentFileName) returns the merged map,
                                // so the next save writes the merged map under the current name.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file is deleted from.
                                File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The deletion result is ignored here; the steps that follow
                                    // run before it completes.
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean result) {

                                                }
                                            }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The loaded file's own name no longer resolves to the
                                        // merged map.
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                performDelete = true;
                            }
                        }
                        if (performDelete) {
                            // Stamping the change makes isModified true, so the next
                            // saveIfModified writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if the file is still the current one.
                        // switchCache with autoBind true adopts the map registered under that name
                        // and merges the previous current map into it.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared last, so another load of the same file can start once this
                            // one is done.
                            loadingFileName = "";
                        }
                    }
                }
            }
            // CANCELLED
            else if (
                    "com.example.offline_app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                // A cancel counts only for the load in progress. It broadcasts CANCELLED and frees
                // loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // FILE_NOT_FOUND
            else if (
                    "com.example.offline_app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                // With the merge flag set, a missing file is only recorded in preferences. Without
                // it, an error is broadcast, but only if the file is the one being loaded.
                boolean removeNotFound = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                if (removeNotFound) {
                    markNotFound(
                            AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // ERROR
            else if (
                    "com.example.offline_app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are ignored. Other errors are reported only for the load
                // in progress.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * All three saver replies that match savingFileName clear it and start any queued load. Only
     * SAVED updates lastSaveTime, so after a cancelled or failed save isModified stays true and
     * the next saveIfModified tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED
            if (
                    "com.example.offline_app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                // Replies for any name other than the save in progress are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime becomes the time the save started, so isModified stays true for
                    // a status change made while it ran.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A queued load starts only after the save reply arrives.
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            // CANCELLED
            else if (
                    "com.example.offline_app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            // ERROR
            else if (
                    "com.example.offline_app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILE_NAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null &&
                            pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. Each reply is current when its EXTRA_AUDIO_CACHE_FILENAME equals
     * currentFileName, or is accepted when the current map already holds the URI. Terminal events
     * decrement activeDownloads only for counted downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(
                    EXTRA_AUDIO_CACHE_FILENAME);
            // A reply with no cache file name is never treated as current.
            boolean isCurrent = fileName != null ?
                    fileName.equals(currentFileName) : false;
            // DOWNLOADING
            if (
                    "com.example.offline_app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only allow same cacheMap loaded
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download seen first here becomes pending, so its later terminal event
                        // treats it as counted.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // DOWNLOADED
            if (
                    "com.example.offline_app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only allow same cacheMap loaded
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // A finished download is pinned and marked DOWNLOADED, and the status
                        // change stamps lastChangeTime.
                        cacheMap.setItemPinned(uri, true);
                        cacheMap.setItemStatus(
                                uri, CacheItem.CacheStatus.DOWNLOADED);
                        // Check if autoPlay after download
                        boolean autoPlay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        // Autoplay is sent here only when the reply is current or the current map
                        // holds the URI. A cancelled PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Worked out before the URI leaves pendingDownloads, because removing it
                        // first would make isPending false.
                        boolean counted = isCurrent ||
                                isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, toPath);
                        // When the count reaches zero, saveIfModified runs first, saving statuses
                        // changed during the downloads, and then the notification is removed.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Forward downloaded items to AudioCacheUpdater if not the
                    // currently loaded cache.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // An explicit intent with an action, built on the application context,
                            // so it is addressed to AudioCacheUpdater by class.
                            Intent i = new Intent(
                                    "com.example.offline_app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied first, including the autoplay flag
                            // and intent, so the updater's SAVED reply can still fire autoplay.
                            // The explicit puts that follow override any same-named keys. When the
                            // current map holds the uri, autoplay was already sent above.
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            if (cacheMap.hasItem(uri))
                                i.putExtra(EXTRA_AUTOPLAY, false);
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            i.putExtra(EXTRA_KEY, uri);
                            i.putExtra(EXTRA_PATH, toPath);
                            // AudioCacheUpdater must call startForeground soon after starting, on
                            // Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // PROGRESS
            else if (
                    "com.example.offline_app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only allow same cacheMap loaded
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        long progress = intent.getLongExtra(
                                EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(
                                EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // The notification text is the file name part of the path. For example,
                        // "/cache/a/song.tmp" gives "song.tmp", "C:\x\b.tmp" falls back to a
                        // backslash split and gives "b.tmp", a path with no separator is used
                        // whole, and a null path gives "".
                        String text = "";
                        if (path != null) {
                            int p = path.lastIndexOf('/');
                            if (p < 0) {
                                p = path.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                text = path.substring(p + 1);
                            } else {
                                text = path;
                            }
                        }
                        // Progress is shown as determinate, using the int-cast byte counts. For
                        // example, total 4000 and progress 1000 fill a quarter of the bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Updates the foreground notification in place, because the id matches
                        // startForeground's.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // CANCELLED
            else if (
                    "com.example.offline_app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only allow same cacheMap loaded
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        // Unlike DOWNLOADED, a cancel removes the URI from pendingDownloads only
                        // when it was counted.
                        cacheMap.setItemStatus(
                                uri, CacheItem.CacheStatus.CANCELLED);
                        boolean counted = isCurrent ||
                                isPending(uri);
                        if (counted) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // ERROR
            else if (
                    "com.example.offline_app.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only allow same cacheMap loaded
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.ERROR);
                        // The downloader's message goes out under EXTRA_FILE of an ERROR
                        // broadcast. broadcastErrorMessage puts its message under
                        // EXTRA_ERROR_MESSAGE instead.
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        boolean counted = isCurrent ||
                                isPending(uri);
                        if (counted) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which identify items by EXTRA_KEY. All three
     * outcomes decrement activeDownloads and clear the pending entry only when the URI is pending
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED
            if (
                    "com.example.offline_app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // Send the AutoPlay Intent if requested
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent intentAutoplay =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // If pending, perform some housekeeping
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }
            // CANCELLED
            else if (
                    "com.example.offline_app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            // ERROR
            else if (
                    "com.example.offline_app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The status travels as the enum constant's name string, with the URI under EXTRA_FILE.
     */
    private void broadcastStatusChanged(
            final String uri,
            final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(
                AudioCacheService.EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(
            final String uri,
            final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message.
     */
    private void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes under EXTRA_ERROR_MESSAGE and the URI under EXTRA_FILE.
     */
    private void broadcastErrorMessage(
            final String uri, final String message
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(
            final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(
            final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(
            final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(
            final String uri, final String path
    ) {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader and updater receivers with the same extras.
     */
    private void broadcastDownloaded(
            final String uri, final String path
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeleted(
            final String uri, final String path
    ) {
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URI or when no downloads are pending, and otherwise tests
     * membership in the set.
     */
    private boolean isPending(
            final String uri) {
        return pendingDownloads == null ?
                false :
                uri == null ? false :
                        pendingDownloads.contains(uri);
    }

    // Broadcasts
    public static final String BROADCAST_STATUS_CHANGE =
            "com.example.offline_app.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED =
            "com.example.offline_app.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
            "com.example.offline_app.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.example.offline_app.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING =
            "com.example.offline_app.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.example.offline_app.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.example.offline_app.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED =
            "com.example.offline_app.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR =
            "com.example.offline_app.AudioCache.broadcast.ERROR";
    /**
     * Read from downloader ERROR replies, and written by broadcastErrorMessage on this service's
     * ERROR broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.offline_app.extra.ERROR_MESSAGE";
    // Notifications
    public static final String NOTIFICATION_CHANNEL_ID =
            "audio_cache";
}
