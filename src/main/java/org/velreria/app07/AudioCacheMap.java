package org.velreria.app07;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache map: one CacheItem per remote audio address (the key). Entries are kept in
 * least-recently-used order; once the map holds more than its maximum size, the eldest entry is
 * dropped and its downloaded file deleted, and the LruDeletedListener is told the outcome. The
 * map is written to and read from a private file of the app (Context.openFileOutput), and the
 * downloaded files live in the cache folder on external storage. All methods may be called from
 * any thread.
 */
public class AudioCacheMap implements AudioCache
{
    /**
     * Told, on the main thread, whether the file of an entry dropped for size was deleted.
     */
    public interface LruDeletedListener
    {
        void onDeleted(String key, String path, boolean isDeleted);
    }

    /**
     * A map standing for "no map yet". AudioCacheService replaces it with a fresh map.
     */
    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap();

    private static final String PACKAGE_NAME = "org.velreria.app07";
    private static final String CACHE_FOLDER_NAME = "AudioCache";
    private static final String DEFAULT_FILENAME = "audio";

    private static final String JSON_ITEMS = "items";
    private static final String JSON_KEY = "key";
    private static final String JSON_FILE = "file";
    private static final String JSON_CACHED = "cached";
    private static final String JSON_STATUS = "status";
    private static final String JSON_SEEK = "seek";

    private final int mMaxSize;
    private LruDeletedListener mLruDeletedListener;
    private OnStatusChangeListener mOnStatusChangeListener;

    private final LinkedHashMap<String, CacheItem> mItems = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if ((mMaxSize > 0) && (size() > mMaxSize))
            {
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    /**
     * A map with the size limit AudioCacheService gives every map, and no listener.
     */
    public AudioCacheMap()
    {
        this(AudioCacheService.getMaxSize(), null);
    }

    /**
     * A maxSize of 0 or less means no limit.
     */
    public AudioCacheMap(int maxSize, LruDeletedListener lruDeletedListener)
    {
        mMaxSize = maxSize;
        mLruDeletedListener = lruDeletedListener;
    }

    public synchronized void setLruDeletedListener(LruDeletedListener listener)
    {
        mLruDeletedListener = listener;
    }

    @Override
    public synchronized void setOnStatusChangeListener(OnStatusChangeListener listener)
    {
        mOnStatusChangeListener = listener;
    }

    /**
     * An entry dropped for size takes its downloaded file with it. The delete runs off the main
     * thread and its outcome goes to the LruDeletedListener set at that time.
     */
    private void onEvicted(final String key, CacheItem item)
    {
        String name = (item != null) ? item.getCacheFile() : "";
        if ((name == null) || (name.length() <= 0))
        {
            return;
        }

        final String path = new File(getCacheFolder(), name).getAbsolutePath();
        if (!new File(path).exists())
        {
            return;
        }

        new DeleteFileTask(new DeleteFileTask.OnCompletedListener()
        {
            @Override
            public void onCompleted(boolean deleted)
            {
                LruDeletedListener listener;
                synchronized (AudioCacheMap.this)
                {
                    listener = mLruDeletedListener;
                }
                if (listener != null)
                {
                    listener.onDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * Returns the entry for the key, creating it when missing. Callers hold the lock.
     */
    private CacheItem getOrCreate(String id)
    {
        CacheItem item = mItems.get(id);
        if (item == null)
        {
            item = new CacheItem();
            mItems.put(id, item);
        }
        return item;
    }

    /**
     * The listener is told outside the lock, so it may call back into the map.
     */
    private void notifyStatusChange(OnStatusChangeListener listener, String id, CacheItem.Status status)
    {
        if (listener != null)
        {
            listener.onStatusChange(id, status);
        }
    }

    /**
     * Puts every entry of the other map into this one. Entries of the other map replace entries
     * of this one with the same key.
     */
    public void putAll(AudioCacheMap other)
    {
        if ((other == null) || (other == this))
        {
            return;
        }

        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                mItems.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A copy of the entries, eldest first.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        return new ArrayList<Map.Entry<String, CacheItem>>(new LinkedHashMap<String, CacheItem>(mItems).entrySet());
    }

    @Override
    public synchronized boolean containsKey(String id)
    {
        return (id != null) && mItems.containsKey(id);
    }

    /**
     * Never null: a key not in the map gives an empty item that is not stored.
     */
    @Override
    public synchronized CacheItem get(String id)
    {
        CacheItem item = (id != null) ? mItems.get(id) : null;
        return (item != null) ? item : CacheItem.emptyItem();
    }

    /**
     * NONE for a key not in the map.
     */
    @Override
    public CacheItem.Status getStatus(String id)
    {
        return get(id).getStatus();
    }

    /**
     * Creates the entry when missing. The listener is told only when the status changes.
     */
    @Override
    public void setStatus(String id, CacheItem.Status status)
    {
        setSeekAndStatus(id, null, status);
    }

    @Override
    public void setSeekAndStatus(String id, int seek, CacheItem.Status status)
    {
        setSeekAndStatus(id, Integer.valueOf(seek), status);
    }

    private void setSeekAndStatus(String id, Integer seek, CacheItem.Status status)
    {
        if (id == null)
        {
            return;
        }

        OnStatusChangeListener listener = null;
        synchronized (this)
        {
            CacheItem item = getOrCreate(id);
            if (seek != null)
            {
                item.setSeek(seek);
            }
            if (item.getStatus() != status)
            {
                item.setStatus(status);
                listener = mOnStatusChangeListener;
            }
        }
        notifyStatusChange(listener, id, status);
    }

    @Override
    public boolean isCached(String id)
    {
        return get(id).isCached();
    }

    @Override
    public synchronized void setIsCached(String id, boolean isCached)
    {
        if (id != null)
        {
            getOrCreate(id).setIsCached(isCached);
        }
    }

    /**
     * 0 for a key not in the map.
     */
    @Override
    public int getSeek(String id)
    {
        return get(id).getSeek();
    }

    @Override
    public synchronized void setSeek(String id, int seek)
    {
        if (id != null)
        {
            getOrCreate(id).setSeek(seek);
        }
    }

    /**
     * The folder the downloads are written to: the app's own folder on external storage.
     */
    @Override
    public String getCacheFolder()
    {
        File root = Environment.getExternalStorageDirectory();
        return new File(root, "Android/data/" + PACKAGE_NAME + "/files/" + CACHE_FOLDER_NAME).getAbsolutePath();
    }

    /**
     * The name of the entry's file in the cache folder, "" when it has none.
     */
    @Override
    public String getCacheFile(String id)
    {
        return get(id).getCacheFile();
    }

    /**
     * The full path of a file in the cache folder. The argument is a key of the map (its entry's
     * file is used) or else a plain file name in the cache folder. "" when it is neither.
     */
    @Override
    public String getCacheFilePath(String id)
    {
        if (id == null)
        {
            return "";
        }

        String name;
        synchronized (this)
        {
            CacheItem item = mItems.get(id);
            name = (item != null) ? item.getCacheFile() : id;
        }

        if ((name == null) || (name.length() <= 0) || (name.indexOf('/') >= 0))
        {
            return "";
        }
        return new File(getCacheFolder(), name).getAbsolutePath();
    }

    /**
     * The cache file path as a file:// URI string, "" when there is none.
     */
    @Override
    public String getCacheFileUri(String id)
    {
        String path = getCacheFilePath(id);
        return (path.length() > 0) ? Uri.fromFile(new File(path)).toString() : "";
    }

    @Override
    public synchronized void setCacheFile(String id, String value)
    {
        if (id != null)
        {
            getOrCreate(id).setCacheFile(value);
        }
    }

    /**
     * Sets the entry's file from a full path in the cache folder: only the name is kept.
     */
    public void setCacheFileFromPath(String id, String path)
    {
        setCacheFile(id, (path != null) ? new File(path).getName() : "");
    }

    /**
     * The closest copy to play: the cached file when the entry is cached and its file exists,
     * otherwise the address itself.
     */
    @Override
    public String getNearestFilePath(String filename)
    {
        if (isCached(filename))
        {
            String path = getCacheFilePath(filename);
            if ((path.length() > 0) && new File(path).exists())
            {
                return path;
            }
        }
        return filename;
    }

    /**
     * A name for the key's download in the cache folder, taken from the last segment of the
     * address (characters other than letters, digits, '.', '-' and '_' become '_'). When a file
     * of that name exists or another entry uses it, "_1", "_2" ... is put before the extension.
     */
    @Override
    public synchronized String getUniqueCacheFilename(String id)
    {
        String base = null;
        if (id != null)
        {
            base = Uri.parse(id).getLastPathSegment();
        }
        if ((base == null) || (base.length() <= 0))
        {
            base = DEFAULT_FILENAME;
        }
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");

        String stem = base;
        String extension = "";
        int dot = base.lastIndexOf('.');
        if (dot > 0)
        {
            stem = base.substring(0, dot);
            extension = base.substring(dot);
        }

        File folder = new File(getCacheFolder());
        String name = base;
        for (int i = 1; isFilenameTaken(folder, name, id); i++)
        {
            name = stem + "_" + i + extension;
        }
        return name;
    }

    private boolean isFilenameTaken(File folder, String name, String id)
    {
        if (new File(folder, name).exists())
        {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : mItems.entrySet())
        {
            if (!entry.getKey().equals(id) && name.equals(entry.getValue().getCacheFile()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the map to the app's private file of that name, through a temporary file that
     * replaces it at the end. When the canceller is cancelled, nothing is written.
     */
    public void writeToFile(Context context, String filename, Cancellable canceller) throws IOException
    {
        JSONArray items = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : entries())
            {
                if ((canceller != null) && canceller.isCancelled())
                {
                    return;
                }

                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put(JSON_KEY, entry.getKey());
                json.put(JSON_FILE, item.getCacheFile());
                json.put(JSON_CACHED, item.isCached());
                json.put(JSON_STATUS, item.getStatus().name());
                json.put(JSON_SEEK, item.getSeek());
                items.put(json);
            }
        }
        catch (JSONException je)
        {
            throw new IOException(je);
        }

        String text;
        try
        {
            text = new JSONObject().put(JSON_ITEMS, items).toString();
        }
        catch (JSONException je)
        {
            throw new IOException(je);
        }

        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try
        {
            out.write(text.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }

        if ((canceller != null) && canceller.isCancelled())
        {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to write " + file.getAbsolutePath());
        }
    }

    /**
     * Reads the app's private file of that name into this map; its entries replace entries with
     * the same key. A missing file throws FileNotFoundException. When the canceller is cancelled,
     * the map is left as it was.
     */
    public void readFromFile(Context context, String filename, Cancellable canceller) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                if ((canceller != null) && canceller.isCancelled())
                {
                    return;
                }
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        LinkedHashMap<String, CacheItem> read = new LinkedHashMap<String, CacheItem>();
        try
        {
            JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray(JSON_ITEMS);
            for (int i = 0; i < items.length(); i++)
            {
                if ((canceller != null) && canceller.isCancelled())
                {
                    return;
                }

                JSONObject json = items.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.setCacheFile(json.optString(JSON_FILE, ""));
                item.setIsCached(json.optBoolean(JSON_CACHED, false));
                item.setStatus(parseStatus(json.optString(JSON_STATUS, "")));
                item.setSeek(json.optInt(JSON_SEEK, 0));
                read.put(json.getString(JSON_KEY), item);
            }
        }
        catch (JSONException je)
        {
            throw new IOException(je);
        }

        synchronized (this)
        {
            mItems.putAll(read);
        }
    }

    private static CacheItem.Status parseStatus(String name)
    {
        try
        {
            return CacheItem.Status.valueOf(name);
        }
        catch (IllegalArgumentException iae)
        {
            return CacheItem.Status.NONE;
        }
    }
}
