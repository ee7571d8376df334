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

/**
 * Runs each request one at a time on a worker thread. The status is also written to shared
 * preferences, so the static queries can read it without a bound instance. Cancel requests are
 * handled in onStartCommand so they do not wait behind the running work.
 */
public class Audio444922_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * This is static so broadcast receivers can fetch the result through getCurrentPlaylist(). The
	 * value outlives any single service instance.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio444922_PlaylistManager () {
		super("Audio444922_PlaylistManager");
	}

	/**
	 * Creates an intent for a load playlist action. The intent allows a file of any age.
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio444922_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// An explicit zero is needed here: without this extra, onHandleIntent applies the one-day
		// default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Attempt to load the given file.
	 * You should provide this with a maximum age to prevent really old data
	 * being used.
	 * Set the max age to zero to load even really old files.
	 * Returns the newly loaded Playlist on success. If loading fails then returns null 
	 * and sets the appropriate status.
	 * @param fileName The name of the file to load.
	 * @param maxAgeMillis The maximum allowable age, in milliseconds, of the file.
	 * 		If zero, the file can be any age.
	 * @return Playlist on success
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeMillis) {
		// This local shadows the field. Only the catch blocks set it, and it is applied once after
		// them.
		PlaylistStatus status = null;
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) { return result; }
		
		try {
			// Age is measured from when loading began, not when it finished.
			long loadBeginTimestamp = System.currentTimeMillis();
			playlistFile.open(this, fileName);
			// On cancel or failure this returns null; a failure sets ERROR_LOADING. The caller
			// then checks the cancel flags.
			if (playlistFile.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			if (playlistFile.isCancelled() || playlistFile.isFailed()) { return result; }
			// See how old the file is.
			long fileAgeMillis = (loadBeginTimestamp - playlistFile.timestamp);
			// A timestamp in the future, giving a negative age, also counts as stale. For example,
			// with maxAge 86400000, a file 90000000 ms old is STALE. With maxAge 0 the check is
			// skipped.
			if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
			
			// Inform the AudioService that it has a new playlist to handle.
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		if (status != null) { setStatus(status); }
		return result;
	}

	/**
	 * Query what the status of this service currently is.
	 * The status is stored in the service's Shared Preferences.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STORE_KEY_STATUS)) {
			// The stored string must match a current enum constant name, or valueOf throws.
			result = PlaylistStatus.valueOf(prefs.getString(
				STORE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Retrieve the prefix to be used in action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Store the given playlist here in the PlaylistManager.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist (Playlist playlist, String fileName) {
		// A null or empty name is reported as ERROR_SAVING, and the broadcast carries that status.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves the save to finish.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) { return; }
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Update the status of the service and store it in the Shared Preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit() is synchronous, so
		// getStoredStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs == null) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) { return; }
		editor.putString(STORE_KEY_STATUS, status.name());
		editor.commit();
	}

	/**
	 * Broadcast an Intent reporting an error.
	 * The error is the current value of this.status.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Callers must set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist currently in use by the app (as settable by setCurrentPlaylist).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if the stored status is now EXPANDING, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if the stored status is now LOADING or EXPANDING, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the stored status is now SAVING or EXPANDING, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished loading and expanding work. Saving is left to complete.
	 */
	@Override
	public void onDestroy () {
		// While SAVING, the loader is not cancelled, so an in-progress save runs to completion.
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests, but
	 * it will not block the application's Activity UI.
	 * 
	 * When all requests have been handled, the Service stops itself, so you
	 * should not call stopSelf().
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set at the start so that isLoading reports true while the work runs.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit. Only an explicit 0 allows a file of any age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				ONE_DAY_MILLISECS);
			Playlist loaded = null;
			
			// the cancelled flag and the loader and expander states handle Cancel actions
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				loaded = loadPlaylist(fileName, maxAgeMillis);
				// Checked before the null result, so a cancelled load reports CANCELLED_LOADING
				// rather than PLAYLIST_NOT_LOADED.
				if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (loaded == null) {
					// The status extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
			}
			if (loaded != null) {
				Intent loadIntent = new Intent();
				loadIntent.setAction(ACTION_PLAYLIST_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Receivers can obtain the loaded playlist from getCurrentPlaylist().
				setCurrentPlaylist(loaded);
				loadIntent.putExtra(EXTRA_FILENAME, fileName);
				loadIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
				broadcaster.sendBroadcast(loadIntent);
			}

			return;
		}
		else if (ACTION_EXPAND.equals(action)) { 
			setStatus(PlaylistStatus.EXPANDING);
			Playlist target = getCurrentPlaylist();
			String targetPlaylistId = null;
			int imageListId = 0;
			int titleListId = 0;
			int descListId = 0;
			int typeListId = 0;
			boolean saveAfterExpanding = false;
			String saveFileName = null;
			Playlist resultIfUncancelled = null;
			
			if (target != null) {
				targetPlaylistId = target.id;
				// A missing resource id defaults to 0, and getStringArray fails on it. All four
				// ids must be supplied.
				imageListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag to be true and a name that is not empty. A null name still
				// passes here, but savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(saveFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Resources resources;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
					return;
				}
				else if (target != null
					&& (resources = getResources()) != null) {

					expander = new Playlist.PlaylistExpander(
						target.id, target.name);
					if (expander != null) {
						String[] imageList = resources.getStringArray(imageListId);
						String[] titleList = resources.getStringArray(titleListId);
						String[] descList = resources.getStringArray(descListId);
						String[] typeList = resources.getStringArray(typeListId);
						expander.location = target.location;
						expander.format = target.format;
						expander.description = target.description;
						expander.trackType = target.trackType;
						resultIfUncancelled = expander.addTracks (imageList, titleList, descList,
							typeList).build();
					}
				}				
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Checked before the null result, so a cancel during expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, targetPlaylistId);				
				return;
			}
			
			if (resultIfUncancelled == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, targetPlaylistId);
				return;
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// Inform the AudioService that the playlist has been expanded
				AudioService.onPlaylistExpanded(resultIfUncancelled);
			}

			if (resultIfUncancelled != null) {
				Intent expandIntent = new Intent();
				expandIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The expanded playlist replaces the current one before the broadcast, so
				// receivers read the expanded version.
				setCurrentPlaylist(resultIfUncancelled);
				expandIntent.putExtra(EXTRA_PLAYLIST_ID,
					resultIfUncancelled.id);
				broadcaster.sendBroadcast(expandIntent);
			}
			
			// This runs after the EXPANDED broadcast. The status then moves on to SAVING, then
			// SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(resultIfUncancelled, saveFileName);
			}
			
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist target = getCurrentPlaylist();
			// If there is no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(target, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// handle this in onStartCommand rather than here
		}
	}

	/**
	 * Handles Cancel actions as soon as they arrive. Otherwise acts just like its parent class.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is busy, so the flags take effect
		// at once. The cancel intent is still passed to the parent and queued, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) { expander.cancel(); }
			// stopSelf leads to onDestroy, which also cancels unfinished load and expand work.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Action strings use this prefix, but extras use the different EXTRA_PREFIX. Senders should
	 * use the constants rather than build the strings.
	 */
	private static final String ACTION_PREFIX = "com.melrovik.accd.Audio444922.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	

	private static final String EXTRA_PREFIX = "com.melrovik.accd.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * These broadcast actions provide the listener with hints about what
	 * to do next.
	 */
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * setStatus and getStoredStatus share this file, so the last status persists across service
	 * restarts.
	 */
	private static final String PREFS = "com.melrovik.accd.Audio444922.PlaylistManager";
	private static final String STORE_KEY_STATUS = "STATUS";

	// Default maximum age of a loaded file: one day
	private static final long ONE_DAY_MILLISECS = 86400000L;
}
