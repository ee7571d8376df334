/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and
 * in private shared preferences, so static helpers such as readStatus can check progress from any
 * context. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE work on,
 * so EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is handled on
 * the main thread in onStartCommand, which flags the volatile fields that the worker checks after
 * its current step returns.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.melrovik.accd.Playlist.PlaylistExpander;
import com.melrovik.accd.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio444952_PlaylistManager extends IntentService {

	/**
	 * Root of every action and broadcast name; getActionPrefix returns it to callers.
	 */
	private static String ACTION_PREFIX = "com.melrovik.accd.Audio444952.PlaylistManager.";

	/**
	 * Private preferences file that holds only the STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	private final static String PREFS_NAME = "com.melrovik.accd.Audio444952.PlaylistManager";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * broadcastError and the NOT_LOADED broadcast build keys as EXTRA_PREFIX plus "STATUS",
	 * "FILENAME" or "PLAYLIST_ID", so the last two equal the constants below.
	 */
	private final static String EXTRA_PREFIX = "com.melrovik.accd.PlaylistManager.extra.";
	private final static String PLAYLIST_MANAGER_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String PLAYLIST_MANAGER_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String PLAYLIST_MANAGER_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String PLAYLIST_MANAGER_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String PLAYLIST_MANAGER_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private final static String STATUS = "STATUS";

	/**
	 * Replaced by loadPlaylist and savePlaylist on the worker thread and read on the main thread
	 * by onDestroy and onStartCommand, hence volatile.
	 */
	private volatile PlaylistLoader loader = null; 

	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled = false;
	
	public Audio444952_PlaylistManager() {
		super("Audio444952_PlaylistManager");
	}

	/**
	 * Returns null with STALE, NOT_FOUND or ERROR_LOADING set, or null with no status change on
	 * cancel; otherwise reads the file, sets FRESH and hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancel alone leaves the status at LOADING; onHandleIntent then sees
				// loader.isCancelled and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed())
					return p;
				long fileAgeMillis = now - loader.timestamp;
				// With the one-day default of 86400000 ms and a timestamp two days old, the age is
				// 172800000, so the file is STALE; a timestamp in the future gives a negative age
				// and is also STALE, and 0 skips the check.
				if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Gives UNKNOWN until setStatus has written a value; otherwise it parses the stored enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(Audio444952_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(Audio444952_PlaylistManager.STATUS)) {
			String s = sharedPref.getString(Audio444952_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * commit writes synchronously, so a readStatus made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell the failure kind from the STATUS extra; filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (id != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted status, not the field, so any ContextWrapper such as an Activity
	 * can call them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; onCreate runs before any intent reaches
		// onStartCommand.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
    	// savePlaylist also replaces the loader field, so while SAVING the loader belongs to the
    	// save.
    	if (status != PlaylistStatus.SAVING) { // Do not try to cancel save in progress
	    	if (loader != null && (loader.isPending() || loader.isRunning()))
	    		loader.state = PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; CANCEL intents also arrive here after onStartCommand but
		// match no branch.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = null;
					// The extra defaults to one day; createLoadIntent passes 0.
					long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					p = loadPlaylist(filename, maxAgeMillis); // 0: no age check
					// Cancellation outranks the result: even a playlist that was read is then
					// reported as CANCELLED_LOADING and not stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
				        Intent loadedIntent = new android.content.Intent();
				        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(p);
				        loadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
				        loadedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, p.id);
				        broadcastManager.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new android.content.Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						notLoadedIntent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds the expanded playlist from four string-array resources whose ids arrive
				// as extras, keeping the current playlist's id, name and metadata.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				String pid = null;
				boolean saveAfterExpanding = false;
				Playlist expanded = null;
				if (current != null) {
					pid = current.id;
					int filesResId, tracktypesResId, titlesResId, descResId;
					filesResId = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID, 0);
					tracktypesResId = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
					// Needs the flag and a non-empty filename; a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource work, so a cancel that arrived earlier ends the
					// request with no expander built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources r = getResources();
						if (r != null)
							if ((expander = new PlaylistExpander(current.id, current.name)) != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descResId);
								String[] tracktypes = r.getStringArray(tracktypesResId);
								// Only the tracks come from resources; these fields are copied
								// from the current playlist.
								expander.description = current.description;
								expander.folder = current.folder;
								expander.thumbnail = current.thumbnail;
								expander.path = current.path;
								expanded = expander.addTracks(files, titles, descriptions, tracktypes).build();
							}
					}
					// A cancel from onStartCommand or onDestroy during the build outranks any
					// built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (expanded != null)  {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces the current
						// one.
						AudioService.onPlaylistExpanded(expanded);
				        Intent expandedIntent = new android.content.Intent();
				        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers read the expanded playlist as
						// current.
						setCurrentPlaylist(expanded);
				        expandedIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, expanded.id);
				        broadcastManager.sendBroadcast(expandedIntent);
				        // Runs in the same request after the broadcast, moving the status from
				        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) 
				        	savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	private volatile PlaylistExpander expander = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes p through a new PlaylistLoader. On success it sets SAVED and broadcasts, and the
	 * early return skips the error path; a null p, a null or empty filename or an IOException ends
	 * in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				android.content.Intent intent = new android.content.Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Creates an intent for this service that loads the playlist from the specified filename
	 * without checking the age of the file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio444952_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
		// Must be a long: getLongExtra does not find an int extra and would fall back to the
		// one-day default.
		intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
