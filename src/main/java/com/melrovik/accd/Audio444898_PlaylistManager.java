/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each stage is recorded as a
 * PlaylistStatus, both in the status field and in private SharedPreferences under "STATUS", so
 * other components can poll it through readStatus, isLoading, isSaving and isExpanding. The static
 * currentPlaylist is shared state: the loaded and expanded broadcasts set it, an expand uses it as
 * the seed, and a save writes it out. Cancel intents are handled in onStartCommand before they are
 * queued, which flags the active loader or expander as cancelled while the worker is still busy.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio444898_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names; extras use the separate EXTRA_PREFIX
     * string.
     */
    public static String getActionPrefix() {
        return "com.melrovik.accd.Audio444898.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is also matched in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.melrovik.accd.PlaylistManager.";

    /**
     * FILENAME and PLAYLIST_ID keys appear both in request intents and in broadcasts; STATUS
     * appears only in broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of the four string arrays that an expand request passes to addTracks; each
     * reads as 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * setStatus writes the status name into this preferences file under the key "STATUS", and
     * readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.melrovik.accd.Audio444898.PlaylistManager";

    /** Default maximum playlist file age for loading: one day. */
    private static final long MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes it, while onDestroy on the main thread reads it to
	 * decide whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and other classes can reach it through
     * getCurrentPlaylist without a service reference.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader in use: each load creates a new one, and each save replaces it with one that
     * wraps the playlist. It is volatile so that onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and not cleared for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

	public Audio444898_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio444898_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to load the given filename
     * into a Playlist object. The max age is 0, so the file's age is not checked.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this class. A max age of 0 makes loadPlaylist skip the age
        // check; without the extra, the one-day default applies.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio444898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from file synchronously. If max_age_millisecs > 0 and the
     * file is older than that (or its time lies in the future) then give up and return null.
     *
     * @param filename The file to load the playlist from.
     * @param max_age_millisecs The maximum age the file can be in milliseconds.
     * @return The Playlist object that was loaded. Null for bad things happening.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist result = null;
        // Stored in the field before open, so that a cancel arriving on the main thread can mark
        // this loader CANCELLED while it is still opening.
        playlistStore = new Playlist.PlaylistLoader();
        if(playlistStore != null) {
            try {
                Playlist.PlaylistLoader store = playlistStore;
                // Taken before open, so the file's age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                store.open(this, filename);
                store = playlistStore;
                // A cancelled or failed open leaves result null; a failed one sets ERROR_LOADING.
                boolean loadFile = !(store.isCancelled() || store.isFailed());
                if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(loadFile) {
                    // For example, a file stamped one hour ago gives file_age 3600000, which is
                    // within the default 86400000, so it is read. A timestamp in the future gives
                    // a negative age, which counts as STALE unless max_age_millisecs is 0 or less.
                    final long file_age = now - store.timestamp;
                    if ((max_age_millisecs <= 0) || ((file_age >= 0) && (file_age <= max_age_millisecs))) {
                        // AudioService gets the playlist here, before onHandleIntent broadcasts it
                        // and the broadcast helper makes it current.
                        result = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service isn't
     * running. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts here, because an expand request with the save extra ends in
        // savePlaylist.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that later ACTION_EXPAND and ACTION_SAVE requests
     * will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename is checked, so isLoading reports true from the
                // moment the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist p = loadPlaylist(filename, max_age_millisecs);
                    // A cancel takes precedence over the result: even a loaded playlist is then
                    // reported as an error and never becomes current. An expander left over from
                    // an earlier expand in this instance also counts.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING, as well as an
                        // open that reported failure without throwing. The broadcast carries the
                        // status name so receivers can tell these cases apart.
                        if (p != null) {
                            broadcastPlaylistLoaded(p, filename);
                        }
                        else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion starts from whatever playlist is current at this moment.
                Playlist seed = currentPlaylist;
                if (seed != null) {
                    Playlist.PlaylistExpander expander;
                    Playlist playlist = null;
                    String seed_id = seed.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before the work starts ends the request here, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel
                            // it. The seed's description, artwork, category and version are
                            // copied, so the expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(seed.id, seed.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] types = resources.getStringArray(track_types_res_id);
                                expander = playlistExpander;
                                expander.description = seed.description;
                                expander.artwork = seed.artwork;
                                expander.category = seed.category;
                                expander.version = seed.version;
                                // The four arrays are passed in matching order: files, titles,
                                // descriptions and types.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a built playlist is discarded
                    // if the expander was cancelled.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed_id);
                    }
                    else if (playlist != null) {
                        // Order: AudioService gets the expanded playlist, the broadcast makes it
                        // current, then an optional save moves the status on to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, seed_id);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current playlist; if it is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel takes effect at
        // once rather than waiting behind the current request. super still queues the intent,
        // which then reaches the empty ACTION_CANCEL branch.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                // The loader is cancelled by setting its state directly, while the expander is
                // cancelled through its own cancel().
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running, so stopping the service doesn't abandon a save
        // already in progress; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // This flag starts true and is cleared only after a successful save. A null playlist, a
        // null or empty filename, or an IOException therefore all end in ERROR_SAVING and an error
        // broadcast.
        boolean broadcast_error = true;
        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any loader left from an earlier load; the new one wraps the playlist to
                // be written.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcast_error = false;
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (broadcast_error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then persists the value. commit writes synchronously, so a readStatus
     * call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

	private void broadcastPlaylistLoaded(final Playlist playlist,
            final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the send, so receivers that call getCurrentPlaylist get the playlist this
        // broadcast announces.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

	private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the expanded playlist becomes current before receivers are notified.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

	private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as NOT_FOUND or STALE.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	private void broadcastError(final String filename, final String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed or was cancelled. The filename and
        // playlist id are added only when they are non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
