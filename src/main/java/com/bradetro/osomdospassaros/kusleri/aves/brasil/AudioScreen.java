/*
 * Shared base for the sound screens. onCreate registers local receivers, starts and binds
 * AudioCacheService, and asks the screen's playlist manager to load the saved playlist. A
 * PLAYLIST_NOT_LOADED answer creates a new playlist and expands it, and a LOADED or EXPANDED
 * answer fills the list. A tap asks the cache service to download the sound with a PendingIntent
 * that makes AudioService play it, and an ALREADY_IN_CACHE broadcast plays it at once. Track info
 * is fetched with AudioFetcher and comes back on the fetcher's thread, through the subclass's
 * listener, to onTrackDownloaded; progress dialog 3 shows until the info dialog or a toast
 * replaces it.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the sound screens do alike: list the playlist that the screen's playlist manager loads or
 * expands, play a sound through AudioCacheService and AudioService, and show a sound's track info.
 * Each screen names its manager, its callbacks and its info fields.
 */
public abstract class AudioScreen extends Activity {

    /**
     * Same string as CacheWorker.EXTRA, so extras that the cache workers carry are read here under
     * the same names.
     */
    static final String CACHE_EXTRA = "com.example.osomdospassaros.kusleri.aves.brasil.extra.";
    static final String CACHE_BROADCAST = "com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.broadcast.";

    /**
     * Id 1 is the options-menu item. Ids 2 to 4 are context-menu items, and onContextItemSelected
     * treats anything other than 2 and 3 as cancel.
     */
    static final int MENU_CREATE_SHORTCUT = 1;
    static final int MENU_TRACK_INFO = 2;
    static final int MENU_DELETE = 3;
    static final int MENU_CANCEL = 4;

    /** This screen's number, which names its playlist and cache files. */
    final String screenId;
    final int filesResId;
    final int titlesResId;
    final int descriptionsResId;
    final int trackTypesResId;

    /**
     * Null until the cache service is bound, and null again after it disconnects. While it is
     * null, taps and the delete and cancel items do nothing.
     */
    AudioCacheController audioCache;
    /**
     * Kept in step with adapter: list position i shows items.get(i).title. This is how clicks and
     * context-menu positions find their item.
     */
    final List<AudioItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String trackInfoTitle = "";
    private String trackInfoText = "";
    /**
     * Set once onCreateDialog builds the info dialog, so later updates change the dialog that is
     * already made.
     */
    private AlertDialog trackInfoDialog;
    /**
     * Read by onPrepareOptionsMenu to decide whether the shortcut item is shown.
     */
    private boolean createShortcutAttached;

    AudioScreen(String screenId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        this.screenId = screenId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /** The manager's LOAD intent for this screen's playlist file. */
    abstract Intent loadIntent(String fileName);

    /** The manager's EXPAND intent from this screen's four arrays, saving the result. */
    abstract Intent expandIntent(String fileName);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The manager's action prefix: its broadcasts are this plus "broadcast.NAME". */
    abstract String managerPrefix();

    abstract AudioFetcher.DownloadListener newDownloadListener(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newFallbackRunnable(AudioItem item);

    abstract Runnable newErrorRunnable();

    String playlistFileName() {
        // For example, screenId "7" gives Audio7.playlist here and Audio7.cache below.
        return "Audio" + screenId + ".playlist";
    }

    String cacheFileName() {
        return "Audio" + screenId + ".cache";
    }

    /** A sound's address: the sound server setting joined with the item's path. */
    String address(AudioItem item) {
        // Plain concatenation with no separator added, so the setting or the path must supply any
        // slash. The result is also the key used for the cache and for playIntent.
        return getString(R.string.sound_server) + item.path;
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter only admits this manager's three playlist actions, so the suffix alone
            // tells them apart.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist yet: start a new one and expand it from the arrays, saved.
                setCurrentPlaylist(new Playlist(screenId, getTitle().toString()));
                // The expand's PLAYLIST_EXPANDED answer comes back to this receiver and takes the
                // else branch, which shows the list.
                startService(expandIntent(playlistFileName()));
            } else {
                // LOADED and EXPANDED both show whatever the subclass's currentPlaylist returns at
                // that moment.
                showPlaylist(currentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sound that was in the cache already is played at once.
            startService(playIntent(intent.getStringExtra(CACHE_EXTRA + "FROM_URI")));
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            // The service is pointed at this screen's own cache file as soon as it is bound,
            // before any tap can reach it.
            audioCache.switchFile(cacheFileName());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(items.get(position));
            }
        });
        registerForContextMenu(list);

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        // CacheWorker.answer adds CATEGORY_DEFAULT to its broadcasts, so the filter must list it
        // too or nothing would match.
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);

        Intent cacheIntent = new Intent("com.example.osomdospassaros.kusleri.aves.brasil.AudioCache.action.START",
                null, this, AudioCacheService.class);
        // Started as well as bound, so the service keeps running after onDestroy unbinds it. The
        // binding lets this screen call it directly.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // The playlist arrives later through playlistReceiver, not as a return value.
        startService(loadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        // The receivers and the binding that onCreate set up are released before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void showPlaylist(Playlist playlist) {
        // Both lists are cleared first, so a reload never shows duplicates; a null playlist leaves
        // the list empty.
        items.clear();
        adapter.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                items.add(item);
                adapter.add(item.title);
            }
        }
    }

    Intent playIntent(String key) {
        return new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_KEY, key)
                .putExtra(AudioService.EXTRA_CACHE_FILENAME, cacheFileName());
    }

    /** Downloads the sound into the cache; AudioService plays it once it is there. */
    void play(AudioItem item) {
        // Before the cache service is bound, a tap does nothing.
        if (audioCache != null) {
            String key = address(item);
            // The request code is the key's hash, so each sound gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes its extras when the same sound is asked for again, and
            // FLAG_IMMUTABLE stops the receiver from changing them.
            PendingIntent autoplay = PendingIntent.getService(this, key.hashCode(), playIntent(key),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            audioCache.download(key, false, true, autoplay);
        }
    }

    /** Fetches the sound and shows its track info; the screen's download listener reports back. */
    void showTrackInfo(AudioItem item) {
        // Dialog 3 is the indeterminate progress dialog from onCreateDialog. It stays up until one
        // of the screen's result runnables removes it.
        showDialog(3);
        new AudioFetcher(this).fetch(address(item), newDownloadListener(item));
    }

    /**
     * A fetched sound's result, on the fetcher's thread: its track info goes to the screen's
     * track-info callback, a sound without any to its fallback, a failed fetch to its error runnable.
     */
    void onTrackDownloaded(final AudioItem item, DownloadResult result) {
        // A null result or path means the fetch failed, and onError has already reported it. The
        // file is read below on this same fetcher thread, off the main thread; only the UI steps
        // are posted.
        if (result == null || result.path == null) {
            runOnUiThread(newErrorRunnable());
            return;
        }
        final TrackInfo trackInfo = TrackInfo.read(result.path);
        // A file that was fetched but holds no track info goes to the fallback, not to the error
        // runnable.
        if (trackInfo == null) {
            runOnUiThread(newFallbackRunnable(item));
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the UI thread because it may touch views and dialogs.
                newTrackInfoCallback(item).onTrackInfo(trackInfo);
            }
        });
    }

    /**
     * Sets dialog 2's title and message (the three info fields and the description), and keeps
     * them for when the dialog is made.
     */
    void updateTrackInfo(String title, String first, String second, String third, String description) {
        trackInfoTitle = title;
        StringBuilder text = new StringBuilder();
        // Null and empty parts are skipped and the rest are joined by newlines. For example, first
        // "A", second null, third "" and description "D" give "A\nD".
        for (String line : new String[] {first, second, third, description}) {
            if (line != null && line.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        trackInfoText = text.toString();
        // onCreateDialog runs only the first time a dialog id is shown, so a dialog made earlier
        // is updated here directly.
        if (trackInfoDialog != null) {
            trackInfoDialog.setTitle(trackInfoTitle);
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    void removeOptionsMenu() {
        createShortcutAttached = false;
        invalidateOptionsMenu();
    }

    void attachCreateShortcutOptionsMenu() {
        createShortcutAttached = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from the flag every time invalidateOptionsMenu is called.
        menu.clear();
        if (createShortcutAttached) {
            menu.add(Menu.NONE, MENU_CREATE_SHORTCUT, Menu.NONE, R.string.create_shortcut);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != MENU_CREATE_SHORTCUT) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Pins a launcher shortcut that opens this screen.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, getClass().getSimpleName())
                .setShortLabel(getTitle())
                .setIcon(Icon.createWithResource(this, R.drawable.ic_launcher))
                .setIntent(new Intent(Intent.ACTION_MAIN, null, this, getClass()))
                .build();
        // requestPinShortcut needs Android 8.0 (API 26). The shortcut id is the class's simple
        // name, so every pin from the same screen class uses one id.
        getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete_from_cache);
        menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, R.string.cancel_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context-menu position indexes items, which showPlaylist keeps in step with the
        // adapter.
        AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == MENU_TRACK_INFO) {
            showTrackInfo(item);
        } else if (audioCache == null) {
            return false;
        } else if (menuItem.getItemId() == MENU_DELETE) {
            audioCache.deleteCached(address(item));
        } else {
            audioCache.cancelDownload(address(item));
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than 3 builds the track-info dialog from the text kept by updateTrackInfo.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        trackInfoDialog = new AlertDialog.Builder(this)
                .setTitle(trackInfoTitle)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        return trackInfoDialog;
    }
}
