/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through PlaylistLoader unless
 * it is older than a maximum age. An expand rebuilds the current playlist from string-array
 * resources through PlaylistExpander and may then save it, and a save writes the current playlist
 * to a file. That playlist sits in a static field shared by all actions and the static accessors.
 * Each step stores a PlaylistStatus in shared preferences for the static status queries, while
 * CANCEL is handled from onStartCommand on the main thread.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melrovik.accd.Playlist.PlaylistExpander;
import com.melrovik.accd.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 */
public class Audio444929_PlaylistManager extends IntentService {


    /**
     * Last status set by setStatus, kept in memory as well as in preferences. broadcastError and
     * the not-loaded broadcast read it, so it must be set before they run. It is volatile because
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or the saver of the latest save. onStartCommand and
     * onDestroy mark it CANCELLED from the main thread while the worker uses it.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander playlistBuilder;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with getPlaylist and setPlaylist.
     * Loads and expands replace it, and expands and saves read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate. Every broadcast goes through it, so receivers must be registered
     * locally in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Name of the preferences file and prefix of actions and broadcasts.
    private static final String PACKAGE_NAME = "com.melrovik.accd.Audio444929.PlaylistManager";

    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    // Broadcast actions sent to local receivers.
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";

    /**
     * Actions and broadcasts both start with PACKAGE_NAME, which getActionPrefix exposes; the
     * extra keys below use a different prefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".action.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";


    private static final String EXTRA_PREFIX = "com.melrovik.accd.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DefaultMaxAge = 1000 * 60 * 60 * 24;  //1 day

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio444929_PlaylistManager() {
        super("Audio444929_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(
            Context appContext, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                appContext,
                Audio444929_PlaylistManager.class);
        intent.putExtra(Audio444929_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike a missing extra,
        // which falls back to DefaultMaxAge.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
     * is cancelled, the status is left as it was; if it failed, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge){
        Playlist serializedPlaylist = null;
        playlistStore = new PlaylistLoader();
        if (playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                playlistStore.open(this, fileName);
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistStore.isCancelled() &&
                        !playlistStore.isFailed()) {
                    // The age is now minus the loader's timestamp, with now taken before open.
                    long mills = now - playlistStore.timestamp;
                    // With maxAge 0 the file is read whatever its age. With maxAge 86,400,000 and
                    // a timestamp two days old, mills is 172,800,000, so the status is STALE and
                    // nothing is read. A timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAge > 0 && (
                    		(mills < 0) ||
                            (mills > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is handed to AudioService here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        serializedPlaylist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(serializedPlaylist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so the
                // not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return serializedPlaylist;
    }

    /**
     * Static, so callers can query status without the service instance. It reads the same
     * preferences file setStatus writes and returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PACKAGE_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains(STATUS_KEY)) {
                // The stored string is a constant name written by setStatus, turned back into the
                // enum here.
                status = PlaylistStatus.valueOf(
                        sharedPrefs.getString(
                                STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix shared by every action and broadcast string in this class, but not by the
     * extra keys.
     */
    public static String getActionPrefix(){
        return PACKAGE_NAME + ".";
    }

    /**
     * Replaces the shared playlist that a later expand or save will use.
     */
    static void setPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the file name. A null
     * playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in playlistStore lets onDestroy see the save, which it skips
            // cancelling while the status is SAVING.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and writes its name to preferences with commit, which writes
     * synchronously, so a readStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus statusCode){
        status = statusCode;
        SharedPreferences sharedPrefs = getSharedPreferences(
                PACKAGE_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, statusCode.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status as its reason, plus the file name and
     * playlist id when they are non-null. Callers must set the status first.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(Audio444929_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the shared playlist, which is null until a load, expand or setPlaylist stores one.
     */
    static Playlist getPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Counts EXPANDING as saving, as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so broadcastManager is ready for
        // every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // The SAVING check matters because savePlaylist reuses playlistStore for the save, which
        // must not be marked cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistStore != null &&
                (playlistStore.isPending() ||
                 playlistStore.isRunning()))
        {
            //Cancel any load still in progress.
            playlistStore.state = PlaylistLoader.LoadState.CANCELLED;
        }
        // An expansion still pending or running is cancelled the same way onStartCommand cancels
        // it.
        if (playlistBuilder != null &&
                (playlistBuilder.isPending() ||
                playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent does nothing.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent passes 0 to
                // load regardless of age.
                final long maxAge = workIntent.getLongExtra(
                        EXTRA_MAX_AGE, DefaultMaxAge);
                // A missing or empty file name fails at once without touching the loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist serializedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result because a cancelled loader also
                    // returns null, which would otherwise be reported as not loaded.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (serializedPlaylist != null) {
                        Intent broadcast;
                        if (serializedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so that receivers
                            // calling getPlaylist get the new playlist.
                            currentPlaylist = serializedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, serializedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expand or setPlaylist stored. With
                // none, the outer else reports ERROR_EXPANDING with no id.
                Playlist serializedPlaylist = currentPlaylist;
                if (serializedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playListId = serializedPlaylist.id;
                    // Missing resource-id extras default to 0.
                    final int filesResId = workIntent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = workIntent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = workIntent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String customSaveFileName = workIntent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string. A null
                    // name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(customSaveFileName) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion began stops it here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, serializedPlaylist.id);
                        return;
                    } else if (serializedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new PlaylistExpander(serializedPlaylist.id,
                                    serializedPlaylist.name);
                            if (playlistBuilder != null) {
                                final String[] customMp3Files = resources.getStringArray(filesResId);
                                final String[] customTitles = resources.getStringArray(titlesResId);
                                final String[] customDescriptions = resources.getStringArray(descsResId);
                                final String[] customTypes = resources.getStringArray(typesResId);
                                playlistBuilder.description = serializedPlaylist.description;
                                playlistBuilder.copyright = serializedPlaylist.copyright;
                                playlistBuilder.author = serializedPlaylist.author;
                                playlistBuilder.imageUrl = serializedPlaylist.imageUrl;
                                expandedPlaylist = playlistBuilder
                                        .addTracks(customMp3Files, customTitles, customDescriptions, customTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build because onStartCommand can cancel the builder while it
                    // runs on this thread. A cancelled build is reported as CANCELLED_EXPANDING
                    // even if it returned a playlist.
                    if (playlistBuilder != null &&
                            playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else if (expandedPlaylist != null) {
                        // The steps run in order: status, audio service, shared playlist,
                        // broadcast, then the optional save, so a PLAYLIST_SAVED broadcast follows
                        // PLAYLIST_EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        //Pass the playlist to the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        //Broadcast that the expanded playlist is available.
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, customSaveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes currentPlaylist, so it stores whatever the last load, expand or
                // setPlaylist left there.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        workIntent.getStringExtra(EXTRA_FILENAME));

            }  else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and builder while the worker is still busy with an earlier
            // request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state =
                            PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
