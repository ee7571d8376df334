/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread. Each step's
 * PlaylistStatus goes both into a volatile field and into private SharedPreferences, so static
 * helpers such as readStatus can query it from any context. onHandleIntent dispatches on the
 * action: LOAD goes through loadPlaylist, EXPAND builds a longer copy of the static
 * currentPlaylist from four string-array resources and may chain into savePlaylist, and SAVE
 * writes currentPlaylist. Results go out through the LocalBroadcastManager set in onCreate. CANCEL
 * is caught in onStartCommand on the main thread, which flags the loader and expander so the
 * worker thread's checks see it.
 */
package com.melrovik.accd;

import static com.melrovik.accd.PlaylistStatus.*;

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

public class Audio444935_PlaylistManager extends IntentService {

	static final String PACKAGE_HANDLE = "com.melrovik.accd.Audio444935";
	static final String PREFERENCES_HANDLE = "com.melrovik.accd.Audio444935.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name of the status; readStatus turns it back into
	 * a PlaylistStatus with valueOf.
	 */
	static final String PREFERENCE_NAME_STATUS = "STATUS";

	static final String ACTION_LOAD = "com.melrovik.accd.Audio444935.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.melrovik.accd.Audio444935.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.melrovik.accd.Audio444935.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.melrovik.accd.Audio444935.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED_BCAST =
			"com.melrovik.accd.Audio444935.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED_BCAST =
			"com.melrovik.accd.Audio444935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED_BCAST =
			"com.melrovik.accd.Audio444935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED_BCAST =
			"com.melrovik.accd.Audio444935.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR_BCAST =
			"com.melrovik.accd.Audio444935.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix without the Audio444935 segment, so they do not start with
	 * getActionPrefix() and receivers must use these constants directly.
	 */
	static final String EXTRA_FILENAME = "com.melrovik.accd.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.melrovik.accd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.melrovik.accd.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.melrovik.accd.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.melrovik.accd.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrovik.accd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrovik.accd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.melrovik.accd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; every successful LOAD or EXPAND replaces
	 * it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast
	 * read it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	public Audio444935_PlaylistManager() {
		super("Audio444935_PlaylistManager");
	}

	/**
	 * @return An Intent that makes the manager load the given
	 *  file; the work is done in onHandleIntent via loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent, so it is delivered to this service and handled by the LOAD branch of
		// onHandleIntent.
		Intent retval =
				new Intent(ACTION_LOAD,
						null,
						context,
						Audio444935_PlaylistManager.class);
		retval.putExtra(
				EXTRA_FILENAME,
				filename);
		// Don't care if I'm using a possibly stale cache of the playlist;
		//  I never want the staleness checks done
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retval;
	}

	/**
	 * Loads a playlist from a file.
	 * @return null if unable to load or the file is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Stays ERROR_LOADING when an IOException other than FileNotFoundException is caught, so
		// that case ends in ERROR_LOADING.
		Playlist retval = null;
		PlaylistStatus newStatus = ERROR_LOADING;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from just before the file is
				// read.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed loader sets ERROR_LOADING. A cancelled one returns null without touching
				// the status, so it stays at whatever the caller set (LOADING from onHandleIntent).
				if (loader.isFailed()) {
					setStatus(ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return retval;
				}
				// With maxAge 0, as createLoadIntent sends, any timestamp is accepted. With the
				// one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE and
				// null is returned. A timestamp in the future gives a negative age and is also
				// STALE.
				long age = now - loader.timestamp;
				if ( maxAgeInMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeInMillisecs) ) {
					retval = loader.read(this);
					setStatus(FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(retval);
					return retval;
				}
				newStatus = STALE;
			} catch (FileNotFoundException e) {
				newStatus = NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(newStatus);
		}
		return retval;
	}

	/**
	 * @param context the current context
	 * @return the most recently saved status of the manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus retval = UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						PREFERENCES_HANDLE,
						MODE_PRIVATE );
		if (   prefs != null
				&& prefs.contains(PREFERENCE_NAME_STATUS) ) {
			retval = PlaylistStatus.valueOf(
					prefs.getString(
							PREFERENCE_NAME_STATUS,
							UNKNOWN.name() ) );
		}
		return retval;
	}

	public static String getActionPrefix() {
		// Matches the start of every ACTION_* constant, so a receiver can test an action with
		// startsWith.
		return PACKAGE_HANDLE + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist m) {
		currentPlaylist = m;
	}

	private void savePlaylist(Playlist p, final String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (    p != null
				&& filename != null
				&& ! "".equals(filename) ) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// All errors are caught as IOExceptions,
					//  so if we get here, the save succeeded
					setStatus(SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED_BCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or after an IOException; the status is set first because
		// broadcastError copies it into EXTRA_STATUS.
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs =
				getSharedPreferences(
						PREFERENCES_HANDLE,
						MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_NAME_STATUS,
						s.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field at send time, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
		return;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context the current context
	 * @return true if the last thing the manager did was
	 *  start expanding; false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	/**
	 * @param context the current context
	 * @return true if the last thing the manager did was
	 *  start loading OR expanding; false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * @param context the current context
	 * @return true if the last thing the manager did was
	 *  try to save OR expanding; false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The only place broadcastManager is assigned; every broadcast in this class depends on
		// onCreate having run.
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked CANCELLED unless the status is SAVING; the
		// expander is cancelled whenever it is pending or running.
		if (	status != SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()) ) {
			// Tell the loader to cancel what it's doing
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handles the LOAD, EXPAND and SAVE actions; each result
	 *  is reported through a local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work, so isLoadingOrExpanding reports true for the whole read.
				setStatus(LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename never reaches loadPlaylist; it is reported at once
				// as ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist retval =
							loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result, so a playlist read before the cancel
					// arrived is dropped and CANCELLED_LOADING is reported instead.
					if (    cancelled
							|| (   loader != null
							&& loader.isCancelled() )
							|| (   expander != null
							&& expander.isCancelled() ) ) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (retval != null) {
						if (retval != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PLAYLIST_LOADED_BCAST);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = retval;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, retval.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why nothing loaded, using the status
						// loadPlaylist left, such as STALE or NOT_FOUND.
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BCAST);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Takes a snapshot of the shared playlist so the rest of the branch works on one
				// instance.
				final Playlist m = currentPlaylist;
				if (m != null) {
					Playlist expanded = null;
					final String currentPlaylistId = m.id;
					// All four extras must name string-array resources; each defaults to 0 when
					// absent.
					int superfluousTracksResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save; a null filename passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfter =
							(   ! "".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false));
					// A cancel seen before expansion starts is reported with the source playlist's
					// id and ends the intent.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, m.id);
						return;
					} else if (m != null) {
						Resources rsrcs = getResources();
						if (rsrcs != null) {
							expander =
									new Playlist.PlaylistExpander(m.id, m.name);
							if (expander != null) {
								String[] superfluousTracks =
										rsrcs.getStringArray(superfluousTracksResId);
								String[] extraTracksTitles =
										rsrcs.getStringArray(titlesResId);
								String[] extraTracksDescs =
										rsrcs.getStringArray(descriptionsResId );
								String[] extraTrackTypes =
										rsrcs.getStringArray(trackTypesResId);
								// The expander is built from id and name only, so the remaining
								// metadata is copied over from the source playlist.
								expander.creator = m.creator;
								expander.info = m.info;
								expander.annotation = m.annotation;
								expander.image = m.image;
								expanded =
										expander.addTracks(
												superfluousTracks,
												extraTracksTitles,
												extraTracksDescs,
												extraTrackTypes ).build();
							}
						}
					}
					// A cancelled expander overrides any built result, in the same way as the load
					// branch.
					if (   expander != null
							&& expander.isCancelled() ) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expanded != null) {
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BCAST);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE intent writes the
							// expanded version.
							currentPlaylist = expanded;
							bcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// savePlaylist sends its own SAVED or error broadcast, which follows the
						// EXPANDED broadcast.
						if (saveAfter) {
							// Note this will set status to SAVING;
							//  if overlap with a different thread,
							//  could be problematic
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor
					// playlist id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this call marks the status before the
				// arguments are checked.
				setStatus(SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// worker job is still running. The intent is still passed to super, and onHandleIntent
		// ignores it.
		if (    intent != null
				&& ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
