package com.melrovik.accd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Status
 * is also written to shared preferences, so the static getters can read it from any component
 * without binding. Cancel requests are handled on the main thread in onStartCommand.
 */
public class Audio445513_PlaylistManager extends IntentService
{

    private static final String ACTION_LOAD =
        "com.melrovik.accd.Audio445513.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.melrovik.accd.Audio445513.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.melrovik.accd.Audio445513.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.melrovik.accd.Audio445513.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST =
        "com.melrovik.accd.Audio445513.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST =
        "com.melrovik.accd.Audio445513.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED_BROADCAST =
        "com.melrovik.accd.Audio445513.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
        "com.melrovik.accd.Audio445513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
        "com.melrovik.accd.Audio445513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME =
        "com.melrovik.accd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.melrovik.accd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.melrovik.accd.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.melrovik.accd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.melrovik.accd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.melrovik.accd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.melrovik.accd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.melrovik.accd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance while the process lives. It is replaced after a
     * successful load or expand, or by setCurrentPlaylist, and is the playlist that SAVE and
     * EXPAND work on.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this stays true for the rest of this service instance; a new instance starts with
     * false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager; 
    
    public Audio445513_PlaylistManager()
    {
        super("Audio445513_PlaylistManager");
    }
    
    /**
     * Shorthand for sending an intent to this service to load a saved playlist.
     * @param context The context from which this action is being performed.
     * @param playlistFileName The file name of the saved playlist.
     * @return An Intent containing this request to load a saved playlist.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
            Audio445513_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the expiry check in loadPlaylist. The 24-hour default in
        // onHandleIntent applies only when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    /**
     * Loads the playlist with the given file name.
     * @param playlistFileName Name of the file containing the playlist.
     * @param maxAgeMillis The maximum age, in milliseconds, that the playlist
     * can be.
     * @return The loaded playlist, or null to indicate an error occurred or
     * the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null)
        {
            return null;
        }
        
        Playlist playlist = null;
        // FileNotFoundException is a subclass of IOException, so its catch must come first for
        // NOT_FOUND to be reported.
        try
        {
            // The time is taken before the header is read, so slow I/O does not add to the
            // measured age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, playlistFileName);
            // A failed loader sets ERROR_LOADING for the not-loaded broadcast. On a cancel no
            // status is set here, and the caller reports CANCELLED_LOADING.
            if(playlistLoader.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if(playlistLoader.isCancelled() || playlistLoader.isFailed())
            {
                return null;
            }
            
            // Check whether the playlist has expired.
            long timestampAgeMillis = now - playlistLoader.timestamp;
            // A negative age means a timestamp in the future, which is also treated as stale. For
            // example, with a max age of 86400000 ms, a header written 90000000 ms ago is stale.
            if(maxAgeMillis > 0 && (timestampAgeMillis < 0 ||
                timestampAgeMillis > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = playlistLoader.read(this);
            // This is reached only if load returned without throwing. If it throws an IOException,
            // playlist stays null and the status becomes ERROR_LOADING.
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told before onHandleIntent sets currentPlaylist and sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException e)
        {
            // There is no saved playlist.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Returns the last stored status of the playlist manager.
     * @param context The context asking to know the status.
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException for a name that is not a constant, so renaming a PlaylistStatus
        // constant breaks reading values already stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match the ones used in setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "com.melrovik.accd.Audio445513.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Obtains the prefix for the packaged name to use for the action name
     * @return The prefix for the packaged name to use for the action name,
     * including a trailing '.' character.
     */
    public static String getActionPrefix()
    {
        // This matches the prefix of the ACTION_ constants only. The EXTRA_ constants use a
        // shorter prefix.
        return "com.melrovik.accd.Audio445513.PlaylistManager.";
    }
    
    /**
     * Allows the service to set the current <code>Playlist</code> without
     * reloading it from disk.
     * @param playlist The <code>Playlist</code> to set as the current
     * <code>Playlist</code>.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // This replaces the playlist that later SAVE and EXPAND requests use.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist with the given file name.
     * @param playlist The playlist to save.
     * @param playlistFileName Name of the file to save.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        // A null or empty file name is rejected before any I/O. With a null name, the error
        // broadcast carries no filename extra.
        if(playlist == null || playlistFileName == null ||
            "".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // SAVING is set before writing, so onDestroy leaves this loader running instead of marking
        // it cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that a cancel request and onDestroy can reach the loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null)
        {
            return;
        }
        
        try
        {
            playlistLoader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            // This is sent only when save returned without throwing.
            broadcastManager.sendBroadcast(intent);
        }
        catch(IOException e)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
            broadcastError(playlistFileName, null);
        }
    }
    
    /**
     * Updates the status of this service.
     * @param newStatus The new status to set.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first because broadcastError reads it. commit() writes
        // synchronously, so the stored value is in place before the next step runs.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.melrovik.accd.Audio445513.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if(sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("STATUS", newStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error response
     * @param filename The name of the playlist file, if any.
     * @param playlistId The ID of the playlist, if any.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers must call setStatus before this for the
        // broadcast to carry the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the cached, current playlist.
     * @return The cached, current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns whether a playlist is being expanded
     * @param context The application context.
     * @return Whether a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns whether a playlist is being loaded or expanded
     * @param context The application context.
     * @return Whether a playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading here as well.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns whether a playlist is being saved or expanded
     * @param context The application context.
     * @return Whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this, and onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress, the loader is not cancelled; a load or a pending load is.
        if(status != PlaylistStatus.SAVING)
        {
            if(playlistLoader != null && (playlistLoader.isRunning() ||
                playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if(playlistExpander != null && (playlistExpander.isRunning() ||
            playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Returns without touching the stored status.
        if(intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
            
            // LOADING has already been stored, and this overwrites it with ERROR_LOADING.
            if(playlistFileName == null || "".equals(playlistFileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            
            // Load the playlist from its file.
            Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
            
            // Whether the playlist loaded successfully or not, if loading was
            // cancelled, report that and exit early.
            if(cancelled ||
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled()))
            {
                // Cancellation wins over a successful load: the loaded playlist is dropped and
                // currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }
            
            // No playlist could be loaded, e.g. it is missing or stale.
            if(playlist == null)
            {
                Intent responseIntent = new Intent();
                responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why: STALE, NOT_FOUND or ERROR_LOADING.
                responseIntent.putExtra(EXTRA_STATUS, status.name());
                responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(responseIntent);
                return;
            }
            
            // Set the playlist that was loaded as the current playlist.
            if(playlist != null)
            {
                Intent responseIntent = new Intent();
                responseIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                responseIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlist.id);
                broadcastManager.sendBroadcast(responseIntent);
            }
        }
        else if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Abort if there is no current playlist to expand.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // The ID is captured now for the error broadcasts sent after expansion.
            String playlistId = sourcePlaylist.id;
            
            // Get the resource ID of the array of files.
            int retrievedFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            
            // Get the resource ID of the array of titles.
            int retrievedTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            
            // Get the resource ID of the array of descriptions.
            int retrievedDescriptionsResID = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
            
            // Get the resource ID of the array of track types.
            int retrievedFileTypesResID = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID, 0);
            
            // Get the filename of the playlist to save after expanding.
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            
            // Get whether to save the playlist after expanding
            boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            
            // Build the expanded playlist, unless the service was cancelled.
            Playlist expandedPlaylist = null;
            // This is checked once before work starts. A cancel that arrives during expansion is
            // detected through playlistExpander.isCancelled below.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else
            {
                Resources res = sourcePlaylist != null ? getResources() : null;
                if(res != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(
                        sourcePlaylist.id, sourcePlaylist.name);
                    if(playlistExpander != null)
                    {
                        // Each resource ID extra must name a string array. The default 0 is not a
                        // valid resource ID, and getStringArray throws Resources.NotFoundException
                        // for it.
                        String[] retrievedFiles = res.getStringArray(
                            retrievedFilesResID);
                        String[] retrievedTitles = res.getStringArray(
                            retrievedTitlesResID);
                        String[] retrievedDescriptions = res.getStringArray(
                            retrievedDescriptionsResID);
                        String[] retrievedFileTypes = res.getStringArray(
                            retrievedFileTypesResID);
                        
                        // Metadata is copied from the source before expand and build, so the
                        // expanded playlist carries it.
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.sortOrder = sourcePlaylist.sortOrder;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.createdAt =
                            sourcePlaylist.createdAt;
                        
                        expandedPlaylist = playlistExpander.addTracks(retrievedFiles,
                            retrievedTitles, retrievedDescriptions,
                            retrievedFileTypes).build();
                    }
                }
            }
            
            // If expanding was cancelled, report that and exit early.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, which becomes current below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Set the playlist that was expanded as the current playlist.
                if(expandedPlaylist != null)
                {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast and before the optional
                    // save, so the save writes the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                
                // A null filename passes the empty-string check, so savePlaylist then reports
                // ERROR_SAVING. The save runs within this same intent, moving the status from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
            savePlaylist(currentPlaylist, playlistFileName);
        }
    }
    
    /**
     * Handles cancel requests right away instead of queueing them behind
     * the intent currently being processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while an intent may be busy on the worker thread. The
        // cancel intent still goes to super, which queues it; onHandleIntent then matches no
        // action for it and returns.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            
            // Stop this service without waiting for the current intent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
