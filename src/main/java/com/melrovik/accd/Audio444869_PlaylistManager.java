/*
 * Background IntentService that loads, expands and saves playlists on its worker thread, one
 * request at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * the LOAD, EXPAND and SAVE actions. A loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE requests read. Each step records a PlaylistStatus both in a volatile field
 * and in shared preferences, so static helpers such as isLoading can answer from any context.
 * CANCEL is handled in onStartCommand on the main thread, which flags the service and the current
 * loader or expander so the worker reports a cancelled status when it checks.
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

public class Audio444869_PlaylistManager
  extends IntentService
{

  /**
   * Shared by all instances: it is replaced after a successful LOAD or EXPAND and read by EXPAND
   * and SAVE. Those actions therefore fail with an error status if no playlist has been stored.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name
   * into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
   * both fields are volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only by a CANCEL in onStartCommand and not cleared in this class, so once true it stays
   * true for this instance.
   */
  private volatile boolean cancelled;
  
  public Audio444869_PlaylistManager()
  {
    super("Audio444869_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request for a playlist file. Max age 0 turns off the staleness check in
   * loadPlaylist, whereas an intent without this extra gets DAY_IN_MILLIS.
   */
  static Intent createLoadIntent(Context context, String playlistFile)
  {
    Intent i = new Intent("com.melrovik.accd.Audio444869.PlaylistManager.action.LOAD", null, context, Audio444869_PlaylistManager.class);
    i.putExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME", playlistFile);
    i.putExtra("com.melrovik.accd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }
  
  /**
   * Reads the file through a new loader kept in the field so cancellation can reach it. It returns
   * null, leaving NOT_FOUND, ERROR_LOADING, STALE or the unchanged LOADING status, when the file
   * is missing, unreadable, failed, too old or cancelled. On success the status becomes FRESH.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAge)
  {
    Playlist list = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before open, so the age below does not include the time spent opening.
        long now = System.currentTimeMillis();
        loader.open(this, playlistFile);
        // A failed open sets ERROR_LOADING and skips the read below, so null is returned.
        if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // Example: with maxAge 86,400,000 (one day) and a loader timestamp 90,000,000 ms before
          // now, the difference exceeds maxAge and the result is STALE.
          long timestamp = now - loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && 
            ((timestamp < 0L) || (timestamp > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          list = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          
          // Called before onHandleIntent sets currentPlaylist, so AudioService receives the list
          // first.
          AudioService.onPlaylistLoaded(list);
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException one because FileNotFoundException is a
        // subclass; a missing file reports NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return list;
  }
  
  /**
   * Reads the status persisted by setStatus, so callers need only a context and not the running
   * service. It returns UNKNOWN when nothing is stored, and valueOf requires the stored string to
   * match a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper con)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = con.getSharedPreferences("com.melrovik.accd.Audio444869.PlaylistManager", 0);
    if ((prefs != null) && 
      (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Every action and broadcast string in this class begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.melrovik.accd.Audio444869.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist using a loader built around it, and on success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the file name. A null playlist, or a null or empty file name, skips the
   * write.
   */
  private void savePlaylist(Playlist playlist, String playlistFile)
  {
    if ((playlist != null) && (playlistFile != null) && (!"".equals(playlistFile)))
    {
      // Status becomes SAVING before the loader is replaced, so an onDestroy during the write
      // leaves that loader's state alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        loader.save(this, playlistFile);
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction("com.melrovik.accd.Audio444869.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME", playlistFile);
        broadcaster.sendBroadcast(i);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached on rejected input or on an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFile, null);
  }
  
  /**
   * Updates the field first and then commits the name to shared preferences synchronously, so
   * getStatus sees it once this returns. Callers set the status before calling broadcastError
   * because that method reads this field.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.melrovik.accd.Audio444869.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the ERROR broadcast with the current status name; the file name and playlist id are
   * added only when non-null, so either may be absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent i = new Intent();
    i.setAction("com.melrovik.accd.Audio444869.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.melrovik.accd.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      i.putExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      i.putExtra("com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(i);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper con)
  {
    return getStatus(con) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper con)
  {
    PlaylistStatus status = getStatus(con);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING also counts as saving here.
   */
  static boolean isSaving(ContextWrapper con)
  {
    PlaylistStatus status = getStatus(con);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained before any intent is handled; every broadcast from this service goes through it and
    // stays inside the app process.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress keeps its loader untouched; otherwise a pending or running load is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isPending()) || (loader.isRunning())))
      {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status.
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.melrovik.accd.Audio444869.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String playlistFile = intent.getStringExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME");
        
        // DAY_IN_MILLIS applies only when the extra is absent; createLoadIntent always supplies 0.
        long maxAge = intent.getLongExtra("com.melrovik.accd.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((playlistFile != null) && (!"".equals(playlistFile)))
        {
          Playlist playlist = loadPlaylist(playlistFile, maxAge);
          // Checked after loading: any cancel flag wins even when a playlist was read, and the
          // result is reported as CANCELLED_LOADING.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFile, null);
          }
          else if (playlist == null)
          {
            // Not cancelled but no playlist: the STATUS extra carries whatever loadPlaylist left,
            // such as NOT_FOUND or STALE.
            Intent i = new Intent();
            i.setAction("com.melrovik.accd.Audio444869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.melrovik.accd.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME", playlistFile);
            broadcaster.sendBroadcast(i);
          }
          else if (playlist != null)
          {
            Intent i = new Intent();
            i.setAction("com.melrovik.accd.Audio444869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist get the
            // new list.
            Audio444869_PlaylistManager.currentPlaylist = playlist;
            i.putExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME", playlistFile);
            i.putExtra("com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
          }
        }
        else
        {
          // A missing or empty file name fails at once, before any loader is created.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFile, null);
        }
      }
      else if ("com.melrovik.accd.Audio444869.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the playlist kept from an earlier LOAD or EXPAND; without one it ends in
        // ERROR_EXPANDING with neither a file name nor an id.
        Playlist playlist = Audio444869_PlaylistManager.currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each extra is the resource id of a string array, and the four arrays are passed to
          // addTracks together.
          int trackTypesResId = intent.getIntExtra("com.melrovik.accd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.melrovik.accd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int filesResId = intent.getIntExtra("com.melrovik.accd.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.melrovik.accd.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          String fileName = intent.getStringExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME");
          
          boolean saveAfterExpanding = false;
          // An empty file name turns saving off regardless of the flag.
          if (!"".equals(fileName)) {
            saveAfterExpanding = intent.getBooleanExtra("com.melrovik.accd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist playlist_expanded = null;
          // A CANCEL received before this request ends it before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // Kept in the field so a CANCEL or onDestroy can reach it.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                String[] fileNames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Metadata is copied from the source playlist; the id and name were already given
                // to the constructor.
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.language = playlist.language;
                expander.coverImage = playlist.coverImage;
                
                playlist_expanded = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING
          // even if build returned a playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist_expanded != null)
          {
            // Order: EXPANDED is set, AudioService is notified, the current playlist is replaced
            // and broadcast, and then the optional save moves the status on to SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist_expanded);
            if (playlist_expanded != null)
            {
              Intent i = new Intent();
              i.setAction("com.melrovik.accd.Audio444869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory("android.intent.category.DEFAULT");
              Audio444869_PlaylistManager.currentPlaylist = playlist_expanded;
              i.putExtra("com.melrovik.accd.PlaylistManager.extra.PLAYLIST_ID", playlist_expanded.id);
              broadcaster.sendBroadcast(i);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist_expanded, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.melrovik.accd.Audio444869.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whatever currentPlaylist holds; with none, savePlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audio444869_PlaylistManager.currentPlaylist;
        String playlistFile = intent.getStringExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, playlistFile);
      }
      else if ("com.melrovik.accd.Audio444869.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.melrovik.accd.Audio444869.PlaylistManager.action.CANCEL".equals(action))
      {
        // The flag covers requests not yet started, and the loader and expander states cover the
        // one in progress.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which again cancels anything still pending or
        // running.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
