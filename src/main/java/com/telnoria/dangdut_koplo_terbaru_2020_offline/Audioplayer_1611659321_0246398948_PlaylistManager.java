/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager intent. A load reads a file through
 * Playlist.PlaylistLoader and, when the file is new enough, publishes it in the static
 * loadedPlaylist. Expand and save then work on that shared playlist, so a load or
 * setLoadedPlaylist must come first. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, which other components poll through readStatus and the is*
 * helpers. A CANCEL intent is handled in onStartCommand on the main thread, which marks the
 * cancelled flag, loader and expander that the worker checks after each step.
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

public class Audioplayer_1611659321_0246398948_PlaylistManager extends IntentService
{

    /**
     * Every ACTION_ constant below begins with this prefix, so a receiver can match all of them
     * through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_LOADED = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager.broadcast.ERROR";
    private static final String PREFERENCE_FILE_KEY = "com.appdev.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659321_0246398948.PlaylistManager";
    /**
     * Carries status.name() on the NOT_LOADED and ERROR broadcasts, so receivers learn why a
     * request ended.
     */
    private static final String EXTRA_STATUS = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appdev.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key in the PREFERENCE_FILE_KEY preferences that holds the last status as an enum name;
     * storeStatus writes it and readStatus parses it.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the stored status; the broadcast helpers copy its name into EXTRA_STATUS,
     * so setStatus must run before any broadcast that should report the new value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance: a load or expansion stores it here, expand
     * and save read it, and other components reach it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1611659321_0246398948_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audioplayer_1611659321_0246398948_PlaylistManager");
    }

    /**
     * Builds a load request for one file; the zero maximum age makes loadPlaylist accept the file
     * however old it is, whereas an ACTION_LOAD intent without this extra gets the one-day
     * default.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611659321_0246398948_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left alone; otherwise a loader that has started or
     * is running is marked cancelled, and any running expander is cancelled, before the service is
     * torn down.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread; the intent is still passed to super, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is used only by intents lacking the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING, and nothing is read.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of the three cancellation marks turns the result into CANCELLED_LOADING,
                // overwriting whatever status loadPlaylist stored.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed load;
                        // EXTRA_STATUS tells receivers which case applied.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding builds on the playlist from an earlier load; with none, the request
                // fails with ERROR_EXPANDING and an error broadcast that carries neither filename
                // nor id.
                final Playlist base = loadedPlaylist;

                if (base != null)
                {
                    final String basePlaylistId = base.id;
                    // Each resource id defaults to 0 when its extra is missing; the four ids are
                    // then read as string arrays in the same order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a name that is not empty; a null
                    // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    }
                    else if (base != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The new expander gets the base id and title; the lines that follow
                            // copy description, artwork, category and author, so the expanded
                            // playlist keeps the base metadata.
                            expander = new Playlist.PlaylistExpander(base.id,
                                base.title);

                            if (expander != null)
                            {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] types =
                                    resources.getStringArray(trackTypesResId);

                                expander.description = base.description;
                                expander.artwork = base.artwork;
                                expander.category = base.category;
                                expander.author = base.author;

                                playlist = expander.expand(files, titles, descriptions, types)
                                    .build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }

                    // Checked after expand returns, because onStartCommand or onDestroy may cancel
                    // the expander while it runs; a cancelled expansion is reported even if a
                    // playlist was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first; broadcastPlaylistExpanded then replaces
                        // loadedPlaylist, so a later save or expand uses the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds now; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist shared by all instances; it is null until a load, an expansion or
     * setLoadedPlaylist stores one.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the last status any instance stored, or UNKNOWN when none has been written; the text
     * goes through valueOf, so it must be a PlaylistStatus name, which is what storeStatus writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
        {
            status = PlaylistStatus
                .valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus
                    .UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts here as loading and, in isSaving, also as saving, so a caller checking
     * either one sees an expansion in progress.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Reads the file through a new PlaylistLoader and returns a playlist only when the load
     * succeeds and the file is new enough; other outcomes return null with a status that says why,
     * except a cancelled or failed load, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // request rather than from the end of a slow read.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with the one-day limit of 86,400,000 ms and a file last modified
                    // 90,000,000 ms before now, the age exceeds the limit and the result is STALE;
                    // a lastModified later than now gives a negative age, which is also STALE
                    // unless the limit is zero or less.
                    final long age = now - loader.lastModified;

                    // A non-positive maximum age accepts a file of any age.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // whether the load was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and ends in SAVED with a saved
     * broadcast, or in ERROR_SAVING with an error broadcast; a null playlist or a null or empty
     * filename fails before any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the shared field like a reading loader, but onDestroy leaves it alone because
        // the status is SAVING by now.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that usually
     * follows, and a receiver that polls readStatus sees it.
     */
    private void storeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences =
            getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds the broadcast extras, and the
     * stored copy feeds readStatus in other components.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * loadedPlaylist is set before sending, so a receiver that calls getLoadedPlaylist gets the
     * new playlist; the playlist must not be null because its id is read.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist,
        final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when given: load and save errors carry the filename, expand
     * errors carry the base playlist id, and an expand with no loaded playlist carries neither.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
