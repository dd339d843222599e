/*
 * Holds the per-key cache state of one cache file and saves or restores it whole by Java
 * serialization. Readers use getItem, which answers an empty item for an unknown key without
 * storing it. Every setter goes through track, which adds the key on first write. Only status
 * changes reach statusListener. A map returned by read has both transient listeners null until the
 * owner assigns them, because deserialization does not run the constructor.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: the items by key (the sound's address). It is saved to and
 * read from an app-private file by Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Files written earlier are readable only while this value stays the same; a change makes
     * readObject throw InvalidClassException, an IOException.
     */
    private static final long serialVersionUID = 1L;

    public interface MapListener {
        void onItemRemoved ( String key, String path, boolean deleted );
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap ( null );

    //directory of the cached files, set by AudioCacheService when it is created
    static String directory = "";

    public transient MapListener listener;
    public transient StatusCallback statusListener;

    //items are set on the main thread while a saver may be writing the map on its own
    private final Map<String, CacheItem> items = new ConcurrentHashMap<> ();

    public AudioCacheMap ( MapListener listener ) {
        this.listener = listener;
    }

    //takes in the items of another map; an item cached here is kept over one not cached there
    public void merge ( AudioCacheMap other ) {
        // Example: mine cached and theirs not, mine is kept; mine absent or not cached, theirs is
        // taken; both cached, theirs is taken. The other map's CacheItem objects are put as they
        // are, so both maps then share them.
        for ( Map.Entry<String, CacheItem> entry : other.items.entrySet () ) {
            CacheItem mine = items.get ( entry.getKey () );
            if ( mine == null || !mine.cached || entry.getValue ().cached )
                items.put ( entry.getKey (), entry.getValue () );
        }
    }

    public boolean contains ( String key ) {
        return items.containsKey ( key );
    }

    //the item for the key, or an empty one when the key is not tracked
    public CacheItem getItem ( String key ) {
        CacheItem item = items.get ( key );
        // The empty item is never put in the map, so changing it does not change this map; setters
        // use track instead.
        return item != null ? item : CacheItem.empty ();
    }

    //the item for the key, added when missing
    private CacheItem track ( String key ) {
        CacheItem item = items.get ( key );
        if ( item == null ) {
            item = new CacheItem ();
            items.put ( key, item );
        }
        return item;
    }

    public boolean isCached ( String key ) {
        return getItem ( key ).cached;
    }

    public void setCached ( String key, boolean cached ) {
        track ( key ).cached = cached;
    }

    public CacheItem.Status getStatus ( String key ) {
        return getItem ( key ).status;
    }

    //every status set is reported, so the service knows the map has changed
    public void setStatus ( String key, CacheItem.Status status ) {
        track ( key ).status = status;
        // statusListener is null after read and for EMPTY, so the check lets a status be set then
        // without failing.
        if ( statusListener != null )
            statusListener.onStatusChanged ( key, status );
    }

    public void setProgress ( String key, int progress ) {
        track ( key ).progress = progress;
    }

    public String getDirectory () {
        return directory;
    }

    //the same key always gives the same file name
    public String makeCacheFilename ( String key ) {
        // A name-based UUID is a hash of the key's UTF-8 bytes, formatted as 36 characters of hex
        // groups and hyphens, which is usable as a file name.
        return UUID.nameUUIDFromBytes ( key.getBytes ( StandardCharsets.UTF_8 ) ).toString ();
    }

    public void setCacheFilename ( String key, String filename ) {
        track ( key ).cacheFilename = filename;
    }

    //"" until the item has a cache file name
    public String getCachePath ( String key ) {
        String filename = getItem ( key ).cacheFilename;
        // Example: directory "/data/c" and file name "f1" give "/data/c/f1"; the directory is
        // static, so every map shares it.
        return filename.length () > 0 ? new File ( getDirectory (), filename ).getPath () : "";
    }

    //reads the map saved in the app-private file 'filename'
    static AudioCacheMap read ( Context context, String filename ) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException when the file is absent, and the cast throws
        // ClassCastException when it holds another type. The stream is closed on every path.
        try ( ObjectInputStream in = new ObjectInputStream ( context.openFileInput ( filename ) ) ) {
            return (AudioCacheMap) in.readObject ();
        }
    }

    //saves the map to the app-private file 'filename'
    void write ( Context context, String filename ) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name; every tracked item is written, but
        // the transient listeners are not.
        try ( ObjectOutputStream out = new ObjectOutputStream ( context.openFileOutput ( filename, Context.MODE_PRIVATE ) ) ) {
            out.writeObject ( this );
        }
    }
}
