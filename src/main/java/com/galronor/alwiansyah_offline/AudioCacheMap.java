package com.galronor.alwiansyah_offline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The uri -> CacheItem map of one cache file. Setting anything on a uri that the map does not
 * hold adds it; when that takes the map past its capacity, the least recently used unpinned item
 * is dropped and its file deleted. The methods are synchronized because the workers read a map
 * off the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Called while the map's lock is held, on whichever thread changed the status.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        // containsKey is not an access, so checking a uri leaves the usage order as it is.
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // get counts as an access and moves the uri to the most recently used end.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A held and pinned item: a downloaded file that is kept.
     */
    public synchronized boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getItemTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setItemPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized void setItemInt(String uri, int value) {
        item(uri).intValue = value;
    }

    public synchronized void setItemStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setItemStatusAt(String uri, int index, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        // Pads with READY up to index. With 1 status and index 3, READY is added at 1, 2 and 3,
        // then 3 is set. A negative index throws.
        while (item.statuses.size() <= index)
            item.statuses.add(CacheItem.CacheStatus.READY);
        item.statuses.set(index, status);
        // The listener hears the status but not the index it was set at.
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    /**
     * A fresh path in getDirectory() for the download of uri, named after its last segment. It is
     * recorded as the item's temp path.
     */
    public synchronized String createTempPath(String uri) {
        String path = new File(getDirectory(),
                System.nanoTime() + "_" + uri.substring(uri.lastIndexOf('/') + 1)).getPath();
        item(uri).tempPath = path;
        return path;
    }

    /**
     * Downloaded audio goes to the app's cache, which is where Android points java.io.tmpdir.
     */
    public String getDirectory() {
        // The directory is not created here. Not synchronized: it reads no map state.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Copies of other's items are put into this map; other is left as it is.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copying under other's lock lets the loop below run without holding it.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            CacheItem from = entry.getValue();
            // New uris are added in other's usage order and may push out unpinned items of this
            // map once it is full.
            CacheItem to = item(entry.getKey());
            to.path = from.path;
            to.tempPath = from.tempPath;
            to.status = from.status;
            to.pinned = from.pinned;
            to.intValue = from.intValue;
            // Values and lists are copied into this map's own items, so later changes to other's
            // items do not show here.
            to.statuses.clear();
            to.statuses.addAll(from.statuses);
        }
    }

    /**
     * Writes the items, least recently used first, so that readFrom restores their order too.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        // Iterating the entries is not an access, so writing keeps the order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF throws on a null path or temp path.
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.intValue);
            out.writeInt(item.statuses.size());
            for (CacheItem.CacheStatus status : item.statuses)
                out.writeUTF(status.name());
        }
        out.flush();
    }

    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Each new uri is appended, so entries come back in the written order. More entries than
        // capacity drop the earliest unpinned ones and delete their files.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            // An unknown status name throws IllegalArgumentException, not an IOException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.intValue = in.readInt();
            item.statuses.clear();
            for (int statuses = in.readInt(); statuses > 0; statuses--)
                item.statuses.add(CacheItem.CacheStatus.valueOf(in.readUTF()));
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // Making room first keeps the size at capacity or below, except when every item is
            // pinned and nothing can be dropped.
            if (items.size() >= capacity)
                dropLeastRecentlyUsed();
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void dropLeastRecentlyUsed() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned) {
                iterator.remove();
                // The file is deleted only if it exists, and the listener hears only of files that
                // existed.
                File file = new File(entry.getValue().path);
                if (file.exists()) {
                    boolean result = file.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleteResult(entry.getKey(), file.getPath(), result);
                }
                // At most one item is dropped for each uri added.
                return;
            }
        }
    }
}
