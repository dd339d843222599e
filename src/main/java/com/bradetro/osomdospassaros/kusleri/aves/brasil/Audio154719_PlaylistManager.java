/*
 * Runs playlist loads, expansions and saves on an IntentService worker thread, one request at a
 * time, and reports each outcome by local broadcast under the getActionPrefix names.
 * onHandleIntent sends LOAD to loadPlaylist, EXPAND to an inline expansion plus an optional
 * savePlaylist, and SAVE to savePlaylist. Each state change passes through setStatus, which also
 * persists it so readStatus and the is* helpers can query it from other components. The static
 * currentPlaylist carries results between requests, so EXPAND and SAVE act on whatever the last
 * LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is acted on in onStartCommand, ahead of
 * queued work.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Gereciador de playlists.
 *
 * @see IntentService
 */
public class Audio154719_PlaylistManager extends IntentService {

    /**
     * Prefix for every action name, and also the source of the shared preferences file name that
     * holds STATUS. readStatus and setStatus cut it at lastIndexOf('.'), which is its final
     * character, so the file name is this prefix without the trailing dot.
     */
    public static String getActionPrefix()
    {
        return "com.samplestudio.osomdospassaros.kusleri.aves.brasil.Audio154719.PlaylistManager.";
    }

    /**
     * Created in onCreate. Broadcasts sent through it reach only receivers registered in this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * EXPAND and SAVE read it, and the static accessors share it with callers.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last setStatus value. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark these as cancelled
     * while the worker thread is using them. Each new load or save replaces loader, and each
     * expansion replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so every LOAD or EXPAND this
     * instance handles afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Cria um interpretador de intenção
     */
    public Audio154719_PlaylistManager()
    {
        super("Audio154719_PlaylistManager");
    }

    /**
     * Ler o estado da playlist.
     * @return PlaylistStatus.UNKNOWN, se nenhum estado foi gravado
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Falls back to UNKNOWN when no STATUS key has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Trata as ações LOAD, EXPAND e SAVE na thread de trabalho do serviço.
     *
     * @param intent A intenção
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The default MAX_AGE of 86400000 ms (one day) applies only when the extra is absent;
            // createLoadIntent always sends 0.
            if ((Audio154719_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
                final long max_age_millisecs = intent.getLongExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
                // A missing or empty filename fails at once with ERROR_LOADING, and no read is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                    // Checked after the read, so a CANCEL that arrived during it wins even if a
                    // playlist came back. A still-cancelled expander left from an earlier EXPAND
                    // also makes this load report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent uiIntent = new Intent();
                            uiIntent.setAction(Audio154719_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            uiIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers can fetch the playlist
                            // through getCurrentPlaylist; the broadcast itself carries only the
                            // filename and the id.
                            currentPlaylist = playlist;

                            uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename); // O arquivo a ser lido
                            uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(uiIntent);
                        }
                    } else {
                        // The loader returned null without being cancelled. STATUS carries
                        // whatever loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent uiIntent = new Intent();
                        uiIntent.setAction(Audio154719_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
                        uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(uiIntent);
                    }
                }

            } else if ((Audio154719_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the static currentPlaylist holds. With none, it goes
                // straight to ERROR_EXPANDING and broadcasts with neither filename nor id.
                Playlist playlist = currentPlaylist;
                Playlist expanded_playlist = null;
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    // The four ids must name string-array resources; each defaults to 0 when its
                    // extra is absent.
                    final int files_res_id = intent.getIntExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String export_filename = intent.getStringExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(export_filename) && intent.getBooleanExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received earlier stops the request here, before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {

                            // Assigned to the field before expanding so a CANCEL or onDestroy on
                            // the main thread can call cancel on it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if(expander != null)
                            {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] types = resources.getStringArray(track_types_res_id);

                                // The expander is built from id and name only, so the remaining
                                // metadata is copied across before expand rebuilds the track list
                                // from the four arrays.
                                expander.description = playlist.description;
                                expander.created = playlist.created;
                                expander.author = playlist.author;
                                expander.modified = playlist.modified;

                                expanded_playlist = expander.expand(files, titles, descriptions, types).build();
                            }                        }
                    }

                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING whatever build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, and runs before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded_playlist);


                        if (expanded_playlist != null) {
                            final Intent uiIntent = new Intent();
                            uiIntent.setAction(Audio154719_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            uiIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded_playlist;

                            uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);

                            broadcastManager.sendBroadcast(uiIntent);
                        }

                        // Runs after the PLAYLIST_EXPANDED broadcast and moves the status on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, export_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio154719_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves the static currentPlaylist; savePlaylist sets SAVING again and turns a
                // null playlist or filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((Audio154719_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelamento tratado em onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist, or null. Before returning null it sets NOT_FOUND, ERROR_LOADING
     * or STALE (ERROR_LOADING also for a failed read); a cancelled read leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long max_age) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before the read, so age is measured against when loading began. Example: with
            // max_age 86400000 and a timestamp two hours old, age is 7200000, inside the range, so
            // the result is FRESH; a timestamp ahead of now gives a negative age and STALE.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            final long age = now - loader.timestamp;
            if (max_age > 0L && (age < 0L || age > max_age)) // value was in the future, or too far in the past
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else {
                final Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Notifies AudioService before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Validates its inputs, then writes the playlist through a PlaylistLoader that wraps it,
     * ending in SAVED with a PLAYLIST_SAVED broadcast or in ERROR_SAVING with an ERROR broadcast.
     * Putting the saver in the loader field lets a CANCEL reach it, while onDestroy leaves it
     * alone as long as the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent uiIntent = new Intent();
            uiIntent.setAction(Audio154719_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            uiIntent.addCategory(Intent.CATEGORY_DEFAULT);

            uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(uiIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field at send time, so callers must call setStatus first. The filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent uiIntent = new Intent();
        uiIntent.setAction(Audio154719_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);

        uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            uiIntent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(uiIntent);
    }

    /**
     * Updates the field and writes the name synchronously with commit, so a readStatus from
     * another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", st.name());
                editor.commit();
            }
        }
    }

    /**
     * Cria a intenção de carregar o arquivo de playlist.
     * @param context O contexto
     * @param filename o nome do arquivo com a extensão
     * @return A intenção.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // MAX_AGE is sent as 0, which makes loadPlaylist skip the staleness test and accept a file
        // of any age.
        final Intent load_intent = new Intent(Audio154719_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio154719_PlaylistManager.class);
        load_intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename); // The filename
        load_intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // No max age
        return load_intent;
    }

    /**
     * The filename here is only the export target, used when save is true; expansion itself starts
     * from the static currentPlaylist.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean save) {
        Intent intent = new Intent(Audio154719_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audio154719_PlaylistManager.class);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(Audio154719_PlaylistManager.getActionPrefix() + "action.SAVE", null, context, Audio154719_PlaylistManager.class);
        intent.putExtra("com.samplestudio.osomdospassaros.kusleri.aves.brasil.PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    static Intent createCancelIntent(Context context) {
        return new Intent(Audio154719_PlaylistManager.getActionPrefix() + "action.CANCEL", null, context, Audio154719_PlaylistManager.class);
    }

    /**
     * Lets callers choose the playlist that a later EXPAND or SAVE will use, without running LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Retorna verdadeiro se a lista estiver em expansão.
     * @return flag
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component with a context, whether or not the service is running.
        return (Audio154719_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Se a lista estiver carregando ou expandindo, retornará verdadeiro, senão falso.
     * @return Boolean
     * @see PlaylistStatus#LOADING
     * @see PlaylistStatus#EXPANDING
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio154719_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Se a lista estiver sendo gravada ou expandida, retornará verdadeiro, senão falso.
     * @see PlaylistStatus#SAVING
     * @see  PlaylistStatus#EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio154719_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * 	Trata o pedido de cancelamento logo que chega, antes da fila do serviço.
     * @param intent Intenção recebida
     * @param flags Sinalizadores do início
     * @param startid Identificador do início
     * @return O resultado de IntentService.onStartCommand()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so
        // CANCEL takes effect while earlier work is still in progress. The CANCEL intent is still
        // passed to super.onStartCommand afterwards.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio154719_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
