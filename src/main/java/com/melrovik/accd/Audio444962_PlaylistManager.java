/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the held playlist plus four string-array resources,
 * and SAVE writes the held playlist to a file. The playlist being worked on lives in a static
 * field, so the result of a LOAD or EXPAND becomes the input of later EXPAND and SAVE requests.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * which lets the static isLoading, isSaving and isExpanding checks answer from any ContextWrapper.
 * Outcomes go out as local broadcasts whose actions share one prefix, and a CANCEL intent is
 * caught in onStartCommand on the main thread to flag the running loader or expander.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio444962_PlaylistManager extends IntentService {

    // Actions the IntentService can perform
    private static final String ACTION_LOAD =
            "com.melrovik.accd.Audio444962.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.melrovik.accd.Audio444962.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.melrovik.accd.Audio444962.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.melrovik.accd.Audio444962.PlaylistManager.action.CANCEL";

    // Common arguments and broadcast extras
    private static final String EXTRA_STATUS =
            "com.melrovik.accd.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.melrovik.accd.PlaylistManager.extra.FILENAME";

    // Optional arguments for LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melrovik.accd.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Required arguments for EXPAND
    private static final String EXTRA_FILES_RES_ID =
            "com.melrovik.accd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.melrovik.accd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melrovik.accd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melrovik.accd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Optional argument for EXPAND
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melrovik.accd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Identifies a playlist in broadcasts
    static final String EXTRA_PLAYLIST_ID =
            "com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences holding the status
    private static final String PREFS_NAME =
            "com.melrovik.accd.Audio444962.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    // Broadcast messages, etc
    private static final String BROADCAST_ACTION_PREFIX =
            "com.melrovik.accd.Audio444962.PlaylistManager.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR =
            BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Created in onCreate and used for every broadcast, so broadcasts stay inside this app's
     * process and onCreate must run before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Written by the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile; the static queries read the persisted copy in shared preferences instead.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by the LOAD and EXPAND
     * branches on the worker thread.
     */
    private volatile boolean mCancelled;

    /**
     * Replaced on each load or save, so onDestroy and onStartCommand can mark the most recent
     * loader as CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;

    // Hold the one playlist that the service may deal with
    private static Playlist loadedPlaylist;

    /**
     * A static method to generate an Intent to load a playlist file
     *
     * @param context Context to attach to the Intent
     * @param filename Name of the playlist file to load
     * @return An intent to send to the service to load a playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service, and the action selects the
        // LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio444962_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero (instead of leaving this arg blank)
        // turns off the check for a stale file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the file opens, is neither cancelled nor failed, and
     * passes the age check; every other path returns null and leaves the reason in mStatus, which
     * onHandleIntent copies into its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();
        if (null != mLoader) {
            try {
                // The age is measured from the moment before open is called.
                long sinceResourceSaved, now = System.currentTimeMillis();

                // Use the file name to fetch timestamp and version
                mLoader.open(this, filename);

                // A failed open gets ERROR_LOADING, while a cancelled one returns null with the
                // status left at LOADING for onHandleIntent to replace with CANCELLED_LOADING.
                if (mLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (mLoader.isCancelled() || mLoader.isFailed())
                    return playlist;

                // open fills in mLoader.timestamp. With maxAgeMillis of one day and a file saved
                // two hours ago, the age is 7,200,000 ms, inside the range, so the file is read as
                // FRESH; at 25 hours it is STALE and nothing is read. A max age of zero or less
                // skips the check, so even a negative age, from a timestamp later than now, reads.
                sinceResourceSaved = now - mLoader.timestamp;

                // Fresh?
                if ((0 >= maxAgeMillis) || ((sinceResourceSaved >= 0) && (sinceResourceSaved <= maxAgeMillis))) {
                    // OK, get stuff from the file
                    playlist = mLoader.read(this);
                    // FRESH is stored before AudioService is told, and because setStatus commits
                    // synchronously, anything reacting to that call already finds FRESH in the
                    // preferences.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                playlist = null;
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Retrieve the status for the service; if it has no been set, or it cannot be set,
    // UNKNOWN is the default
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value written by setStatus, which stores enum names, so valueOf maps it back;
        // a missing key leaves UNKNOWN, and any other stored text would make valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains(PREFKEY_STATUS)))
            status = PlaylistStatus.valueOf( prefs.getString(PREFKEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()) );
        return (status);
    }

    /**
     * All five broadcast actions begin with this prefix.
     */
    public static String getActionPrefix() {
        return (BROADCAST_ACTION_PREFIX);
    }

    /**
     * The worker thread also writes this field after a successful LOAD or EXPAND, so whichever
     * write comes last wins.
     */
    static void setLoadedPlaylist(Playlist aPlaylist) {
        loadedPlaylist = aPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING; an IOException from save does the same, because saved stays false. Only a
     * successful save sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (null != playlist) {
            if ((null != filename) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // A loader built around the playlist does the writing and becomes mLoader, which
                // onDestroy leaves alone while the status is SAVING.
                mLoader = new Playlist.PlaylistLoader(playlist);
                if (null == mLoader)
                    return;
                try {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    mLocalBroadcastManager.sendBroadcast(savedIntent);
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                }
            }
        }
        // The status is set before broadcastError because the error intent carries mStatus.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Remember the status, also in the shared preferences
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the new status is already in the preferences before any
        // broadcast that follows, and getStatus called from a receiver sees it.
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each identifier is added only when non-null, so receivers must treat both extras as
     * optional; the status extra is always present and must be set beforehand.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even when called from another
     * component or after this service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(PlaylistStatus.EXPANDING == getStatus(context));
    }

    /**
     * EXPANDING counts as both loading here and saving below, so isLoading and isSaving are both
     * true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    public Audio444962_PlaylistManager() {
        // The name labels the IntentService's worker thread.
        super("Audio444962_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left untouched; otherwise a pending or running
        // loader and expander are marked cancelled so that work still on the worker thread can see
        // it.
        if ((PlaylistStatus.SAVING != mStatus) && (null != mLoader)
                && (mLoader.isPending() || mLoader.isRunning()))
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((null != mExpander) && (mExpander.isPending() || mExpander.isRunning()))
            mExpander.cancel();
        super.onDestroy();
    }

    @Override
    // IntentService provides a 'background thread' for work!
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so an EXPAND queued after a LOAD
        // sees the playlist that LOAD stored.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist result = null;
                // LOADING is recorded before the filename check, so isLoading turns true as soon
                // as the request is taken up.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING; a null one also
                // leaves the filename extra out of the error broadcast.
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even if loadPlaylist returned a playlist, a
                    // cancel flag on the service, loader or expander turns the outcome into
                    // CANCELLED_LOADING and the playlist is dropped.
                    if (mCancelled || (null != mLoader) && mLoader.isCancelled() ||
                            ((null != mExpander) && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != result) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist that EXPAND and SAVE
                        // use.
                        loadedPlaylist = result;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        mLocalBroadcastManager.sendBroadcast(loadedIntent);

                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        mLocalBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set even when no playlist is held, and each normal exit of this
                // branch replaces it with ERROR_EXPANDING, CANCELLED_EXPANDING or EXPANDED.
                setStatus(PlaylistStatus.EXPANDING);
                // PLAYLIST IS REQUIRED
                Playlist toExpand = loadedPlaylist;
                if (null != toExpand) {
                    final String playlistId = toExpand.id;
                    // A missing id defaults to 0, which names no resource, so all four extras are
                    // needed; getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // The filename may be used to save the playlist
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not. With
                    // SAVE_AFTER_EXPANDING true and no filename extra, a save is attempted and
                    // savePlaylist reports ERROR_SAVING.
                    final boolean doSaving = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    }
                    else if (null != toExpand) {
                        Resources res = getResources();
                        if (null != res) {
                            mExpander = new Playlist.PlaylistExpander(
                                    toExpand.id, toExpand.name);
                            if (null != mExpander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descripResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry over the remaining playlist fields
                                mExpander.description = toExpand.description;
                                mExpander.version = toExpand.version;
                                mExpander.timestamp = toExpand.timestamp;
                                mExpander.source = toExpand.source;

                                // A null from build leaves result null, which ends as
                                // ERROR_EXPANDING.
                                Playlist tempResult = mExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                                if (null != tempResult)
                                    result = tempResult;
                            }
                        }
                    }
                    // The expander's own cancel flag is checked after building, so a CANCEL that
                    // arrives during the build discards the result.
                    if ((null != mExpander) && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != result) {
                        // AudioService is told before the broadcast, and the expanded playlist
                        // then replaces the shared one, so a later SAVE writes the expanded
                        // version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (null != result) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            mLocalBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (doSaving) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                // Cannot expand without a playlist
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only when it has a playlist and a filename;
                // without either it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // CANCEL is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so a cancel has to act
        // here rather than wait in the queue; the flags it sets are volatile and read by the
        // worker thread.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (null != mLoader)
                mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (null != mExpander)
                mExpander.cancel();
            stopSelf();
        }
        // The cancel intent still goes to super, which queues it for onHandleIntent, where the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
