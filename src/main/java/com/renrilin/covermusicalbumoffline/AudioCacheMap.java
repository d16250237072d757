/*
 * Keeps one CacheItem per audio URL in a HashMap. Lookups return CacheItem.empty() for unknown
 * URLs, while setters create a READY item with an empty file name on first use. setStatus notifies
 * statusListener only on a real change, and merge folds in another map, deleting a duplicate
 * downloaded file and reporting it to deleteListener. read and write move the whole map to and
 * from a private app file as a JSON array of objects with url, fileName, status, offset and
 * downloaded.
 */
package com.renrilin.covermusicalbumoffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cached audio files by URL. Setters create the item of an unknown URL. Saved to and read from a
 * file in app storage as a JSON array of items.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * Shared instance with no delete listener, holding no items until a setter adds one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Only setStatus calls it; null means nobody is told.
     */
    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Keyed by URL, so each URL has at most one item; merge replaces whole items.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own music folder on external storage, the one Context.getExternalFilesDir gives.
     */
    public String getDirectory() {
        // For example, an external storage root of /sdcard gives
        // /sdcard/Android/data/com.renrilin.covermusicalbumoffline/files/Music.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renrilin.covermusicalbumoffline/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A new name on each call, with the URL's extension, so that a new download never lands on an
     * older file.
     */
    public String createFileName(String url) {
        // The extension comes without its dot, or empty; e.g. a URL ending in song.mp3 gives a
        // UUID plus .mp3, and a URL without an extension gives the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension);
    }

    /**
     * Unlike getItem, this stores a new item for an unknown URL, so after any setter contains
     * returns true for it.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            // Defaults: empty file name, READY, offset 0, not downloaded.
            item = new CacheItem(url, "", CacheItem.Status.READY, 0, false);
            items.put(url, item);
        }
        return item;
    }

    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Unknown URLs are not added, so isCached, getStatus and getPath answer from an empty item
        // without changing the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String url) {
        return items.containsKey(url);
    }

    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public String getPath(String url) {
        String fileName = getItem(url).fileName;
        // An empty file name gives an empty path rather than the directory; otherwise, e.g., a.mp3
        // becomes the music directory plus /a.mp3.
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // Setting the same status again does nothing, so the listener hears only real changes, on
        // the caller's thread.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    public void setOffset(String url, int offset) {
        // Like the other plain setters, this creates the item if needed and never notifies.
        item(url).offset = offset;
    }

    public void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    /**
     * Takes in the other map's items, except where this map holds a downloaded file: that file is
     * kept, and a different file the other map holds for the same URL is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Three cases per incoming item. If it is absent or not downloaded here, the other map's
        // item object replaces it. If both are downloaded, this map keeps its item and may delete
        // the other's file. If it is downloaded here but not there, nothing changes.
        for (CacheItem otherItem : other.items.values()) {
            CacheItem item = items.get(otherItem.url);
            if (item == null || !item.downloaded) {
                items.put(otherItem.url, otherItem);
            } else if (otherItem.downloaded) {
                String path = other.getPath(otherItem.url);
                File file = new File(path);
                // Both paths are built on getDirectory, so a matching file name means the same
                // file and nothing is deleted; e.g. a.mp3 there and b.mp3 here deletes a.mp3. An
                // empty file name gives an empty path, which does not exist, so nothing is
                // deleted.
                if (!path.equals(getPath(otherItem.url)) && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        // Reported after every deletion attempt, with false when delete failed.
                        deleteListener.onDeleteResult(otherItem.url, path, deleted);
                    }
                }
            }
        }
    }

    public static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for an absent file, which AudioCacheLoader
        // reports separately.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        // The whole file is decoded as UTF-8 before parsing. Malformed JSON or a missing key
        // throws JSONException, and an unknown status name throws IllegalArgumentException from
        // valueOf.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The map that is read has no listeners; a caller that needs them must set them.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String url = o.getString("url");
            // If a URL appears twice, the later entry overwrites the earlier one.
            map.items.put(url, new CacheItem(url, o.getString("fileName"),
                    CacheItem.Status.valueOf(o.getString("status")), o.getInt("offset"), o.getBoolean("downloaded")));
        }
        return map;
    }

    public void write(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The array follows the HashMap's iteration order, which can differ between writes.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                    .put("status", item.status.name()).put("offset", item.offset).put("downloaded", item.downloaded));
        }
        // MODE_PRIVATE replaces any existing file, so every write saves the full map rather than
        // appending.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
