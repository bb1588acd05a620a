/*
 * Loads, expands and saves one playlist on the IntentService worker thread, in response to action
 * intents, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which keeps the status in a volatile field and also commits it to SharedPreferences under
 * "STATUS", so the static helpers can read it from any ContextWrapper. The static currentPlaylist
 * links the intents: a successful LOAD or EXPAND stores the playlist there, and a later EXPAND or
 * SAVE works on it. Cancel intents are handled in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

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

public class Audioplayer_1618583322_03ccce62dd_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.STATUS";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_PLAYLIST_ID = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PREFS_NAME = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PREFIX = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618583322_03ccce62dd.PlaylistManager.";
  /**
   * Static, so it outlives one service instance. Successful loads and expansions write it, and so
   * does setPlaylist; EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
   * onHandleIntent reads and writes them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Starts as UNKNOWN; change it only through setStatus, so the persisted copy stays in step.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1618583322_03ccce62dd_PlaylistManager()
  {
    super("Audioplayer_1618583322_03ccce62dd_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so a load built here accepts a file of
   * any age. Without this extra, onHandleIntent would use a one-day limit.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618583322_03ccce62dd_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
   * error. Only a fresh result sets FRESH and is passed to AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading. Example: lastModified two days before now with a
        // one-day limit gives age > maxAge, so the status becomes STALE and the method returns
        // null. A negative age, meaning a timestamp ahead of the clock, is also stale when the
        // limit is positive.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, fileName);
        // A cancelled or failed load leaves the status unchanged and returns null; onHandleIntent
        // then decides which broadcast to send.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long age = now - this.playlistLoader.lastModified;
          // a non-positive limit accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // This catch comes before the IOException catch because FileNotFoundException is a
        // subclass of it; a missing file is reported as NOT_FOUND, not ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so callers need no reference to the
   * running service. Returns UNKNOWN if nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  public static String getPrefix()
  {
    return PREFIX;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING with
   * an error broadcast, just as an IOException does.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The playlist is wrapped in a loader to be written out. It is stored in the field so that
      // onDestroy can see it, but onDestroy leaves it alone while the status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the in-memory status, which the error and not-loaded broadcasts report, and also
   * persists it for the static queries.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so the new status is stored before the
        // next broadcast is sent.
        editor.commit();
      }
    }
  }

  /**
   * The extras carry the current status name, so receivers can tell which operation failed and
   * how; the file name and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read only the persisted value, so they reflect the last status any instance
   * committed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager must exist before any broadcast is sent; onCreate runs before the
    // first onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks a started or running loader CANCELLED unless a save is in progress, and cancels a
    // started or running expander.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isStarted()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isStarted()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent; intents from createLoadIntent always
        // carry 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // If any of the service flag, the loader or the expander field reports a cancel, the
          // result ends as CANCELLED_LOADING, even if a playlist was loaded.
          if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The playlist is stored before the broadcast, so receivers that call getPlaylist
                // see the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // A null playlist without a cancel means stale, not found, an I/O error or a failed
            // load; the status extra tells these cases apart.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null or empty file name is rejected before any loading is tried.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist from an earlier LOAD, EXPAND or setPlaylist. Without one, the
        // code falls through to ERROR_EXPANDING with no id.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // The four ids default to 0. Each must name a string-array resource, because
          // getStringArray throws Resources.NotFoundException for an id it cannot find.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test when the flag is set; savePlaylist then rejects it
          // with ERROR_SAVING after the expansion has already been broadcast.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // A cancel that arrives before work starts stops here, reporting the source id.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the source's metadata, so the expanded playlist keeps its id, title,
                // description, author, category and artwork.
                this.playlistExpander.description = source.description;
                this.playlistExpander.author = source.author;
                this.playlistExpander.category = source.category;
                this.playlistExpander.artwork = source.artwork;
                expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel during expansion throws away even a finished result.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // The status becomes EXPANDED before the optional save, which then moves it to SAVING
            // and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // cancelling is done in onStartCommand
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, before it is queued, so cancels reach
   * work already in progress. The cancel intent is still passed to super and queued, but
   * onHandleIntent matches no action for it. The cancelled flag is never cleared, so this instance
   * treats later LOAD and EXPAND intents as cancelled.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
