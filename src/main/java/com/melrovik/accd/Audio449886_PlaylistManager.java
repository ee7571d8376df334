/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the status in a field and also writes it to private preferences. The static helpers
 * read those preferences, so other components can query progress without a service instance. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * use as input. CANCEL is handled in onStartCommand on the main thread, using the volatile
 * storage, builder and cancelled fields to reach work already running.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio449886_PlaylistManager extends IntentService {
    // actions
    private static final String ACTION_LOAD = "com.melrovik.accd.Audio449886.PlaylistManager.action.LOAD";
    /**
     * EXPAND and SAVE are package-visible so other classes in the package can build those intents
     * directly. LOAD intents come from createLoadIntent, and CANCEL is acted on only in
     * onStartCommand.
     */
    static final String ACTION_EXPAND = "com.melrovik.accd.Audio449886.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.melrovik.accd.Audio449886.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.melrovik.accd.Audio449886.PlaylistManager.action.CANCEL";
    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.melrovik.accd.Audio449886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrovik.accd.Audio449886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrovik.accd.Audio449886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.melrovik.accd.Audio449886.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for cancellations, failed saves and expansions, and a LOAD with no filename. Other load
     * failures go out as PLAYLIST_NOT_LOADED instead.
     */
    private static final String BROADCAST_ERROR = "com.melrovik.accd.Audio449886.PlaylistManager.broadcast.ERROR";
    // extra parameters
    public static final String EXTRA_FILENAME = "com.melrovik.accd.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.melrovik.accd.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melrovik.accd.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrovik.accd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrovik.accd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private, so createLoadIntent is the only place that sets it, always to 0. An intent without
     * it gets a one-day limit in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrovik.accd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrovik.accd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.melrovik.accd.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file name and key under which setStatus stores the status name for the static
     * helpers.
     */
    private static final String PREFS_KEY = "com.melrovik.accd.Audio449886.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Mirrors the last value given to setStatus. Broadcast extras read it on the worker thread,
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by all service instances. It is replaced by a successful uncancelled
     * load or expand, or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Hold the most recent loader and expander so that onStartCommand and onDestroy, on the main
     * thread, can cancel work the worker thread is doing.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;

    // creates an Intent for the LOAD action
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio449886_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 fails the maxAgeMs > 0 test in loadPlaylist, so playlists loaded through
        // this intent are never rejected as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // returns null if the stored playlist is cancelled, stale, missing or unreadable
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Assigned to the field before reading, so a cancel arriving during open or
        // read can reach this loader.
        storage = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = storage;
        Playlist p = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Because now is taken before open, the time spent opening is not counted in the
                // age.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long age = now - storage.timestamp;
                    // Example: with a one-day limit of 86,400,000 and a timestamp two days old,
                    // age is 172,800,000 and exceeds the limit. The status becomes STALE and
                    // nothing is read. A negative age, from a timestamp later than now, is also
                    // stale.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    p = storage.read(this);
                    // FRESH is stored and AudioService notified here, but currentPlaylist is
                    // assigned only later by onHandleIntent, and only if no cancel was seen.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                    return p;
                }
                // When the loader is cancelled, no status is set here, so status stays at what
                // the caller set, LOADING; a failed loader sets ERROR_LOADING.
                if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return p;
    }

    // reads the last stored status
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. Returns UNKNOWN until a status has been stored. Because
        // setStatus stores s.name(), the saved string maps back through valueOf.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, 0);
        return prefs != null && prefs.contains(PREFS_KEY_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                : playlistStatus;
    }

    public static String getPrefix() {
        return PREFS_KEY + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio449886_PlaylistManager() {
        super("Audio449886_PlaylistManager");
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast carrying the filename, which may be null.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with a loader around p lets a CANCEL during the save reach it.
            // onDestroy leaves it alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(p);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected input and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_KEY_STATUS, s.name());
                // commit() writes synchronously, so once setStatus returns, readStatus sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus last stored, so every caller sets the failure status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // This and the next two helpers read the stored status rather than the field, so they work
        // from any context and reflect the last value written by any service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. The service is created before any intent is
        // delivered, so it is set before onHandleIntent runs.
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly. This is skipped while SAVING, so
        // destroying the service does not mark an ongoing save as cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Checked after loading, so a cancel that arrives after the file was read
                    // still discards the result as CANCELLED_LOADING, even though
                    // AudioService.onPlaylistLoaded may already have been called.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // not loaded so broadcast status
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // The input is whatever currentPlaylist holds, so EXPAND needs an earlier load,
                // expand or setCurrentPlaylist. Without one it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    String id = p.id;
                    // Each resource id defaults to 0 when its extra is missing. All four are read
                    // below as string arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this empty-string test, and
                    // savePlaylist then stores ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist expanded;
                    // Checked before any resources are read, so a cancel already received skips
                    // the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in builder before the arrays are read, so a cancel from
                                // onStartCommand can reach it during addTracks or build.
                                builder = new Playlist.PlaylistExpander(p.id, p.name);
                                if (builder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = builder;
                                    // Header fields are copied from the current playlist, while id
                                    // and name go to the constructor.
                                    expander.title = p.title;
                                    expander.description = p.description;
                                    expander.subtitle = p.subtitle;
                                    expander.artist = p.artist;
                                    expanded = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                } else
                                    expanded = null;
                            } else
                                expanded = null;
                        } else
                            expanded = null;
                    }
                    // The cancel check takes precedence, so a playlist built after a cancel
                    // arrived is dropped.
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        // EXPANDED is stored, AudioService notified, currentPlaylist replaced and
                        // the broadcast sent before any save. Listeners therefore get
                        // PLAYLIST_EXPANDED first, and the status then moves on to SAVING, then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist. If there is none, savePlaylist stores ERROR_SAVING and
                // broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while onHandleIntent handles queued
        // intents one at a time on the worker thread. A cancel must therefore act here to reach
        // the operation already running, through the volatile fields, before stopSelf ends the
        // service.
        if (intent != null &&  ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
