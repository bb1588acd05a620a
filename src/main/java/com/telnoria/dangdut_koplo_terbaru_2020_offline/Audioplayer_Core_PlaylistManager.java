/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, while
 * cancels are handled in onStartCommand on the main thread so they need not wait in the queue.
 * Each job records its progress through submitStatus, which keeps a PlaylistStatus in the instance
 * and in private SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving
 * can answer from any context. Outcomes go out as local broadcasts with filename, playlist ID and
 * status extras. The static loadedPlaylist links the jobs: a load stores it, an expand reads it as
 * a template and replaces it, and a save writes it out.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Core_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.example.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611657209_a9f7d8b993.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * PREFS_NAME is ACTION_PREFIX without its trailing dot, so it ends in "PlaylistManager"; it
     * names the preferences file shared by persistStatus and readStatus.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * 86,400,000 ms, one day; used only when a load intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Static so it outlives each service instance and is reachable through getLoadedPlaylist and
     * setLoadedPlaylist as well as from the worker thread.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Audioplayer_Core_PlaylistManager() {
        super("Audioplayer_1611657209_a9f7d8b993_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_Core_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off, so a playlist file of any
        // age loads.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist list) {
        loadedPlaylist = list;
    }

    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS_KEY)) {
            // The stored string must be a PlaylistStatus constant name, as persistStatus writes
            // it; Enum.valueOf throws IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        // EXPANDING counts as loading here and as saving in isSaving; an expand job may end by
        // saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so a cancel
        // reaches the job already running instead of waiting behind it; it marks the loader
        // CANCELLED and calls cancel on the expander, which the load and expand branches check
        // afterwards, and the intent still goes to super, where onHandleIntent ignores it.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole job,
                // including the empty-filename path, which then overwrites it with ERROR_LOADING.
                submitStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    submitStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals, the service flag, the loader or the expander,
                    // turns the outcome into CANCELLED_LOADING even if a playlist was built.
                    if(!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            sendPlaylistLoaded(playlist, filename);
                        }
                        else {
                            // The not-loaded broadcast carries the status loadPlaylist last
                            // submitted, such as STALE or NOT_FOUND.
                            sendPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        submitStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                submitStatus(PlaylistStatus.EXPANDING);
                boolean save = false;
                // The template is whatever the last load or expand stored in loadedPlaylist; its
                // ID is taken up front so error broadcasts can name it.
                Playlist template = loadedPlaylist;
                String playlistId = template == null ? null : template.id;
                if(template == null) {
                    submitStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
                else {
                    Playlist expanded = null;
                    // Each ID defaults to 0 and is passed to getStringArray, which throws
                    // Resources.NotFoundException for an ID that names no string-array resource,
                    // so callers must set all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true with no
                    // filename and savePlaylist then reports ERROR_SAVING; an empty filename
                    // always disables saving.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        submitStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, template.id);
                        return;
                    }
                    else if (template != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (expander != null) {
                                String[] fileSet = res.getStringArray(filesResId);
                                String[] titleSet = res.getStringArray(titlesResId);
                                String[] descriptionSet = res.getStringArray(descriptionsResId);
                                String[] trackTypeSet = res.getStringArray(trackTypesResId);
                                // The template's fields seed the expander, and the resource arrays
                                // give its tracks through expand().
                                expander.description = template.description;
                                expander.author = template.author;
                                expander.artwork = template.artwork;
                                expander.category = template.category;
                                expanded = expander.expand(fileSet, titleSet, descriptionSet, trackTypeSet).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked after build, so a cancel that arrives
                    // during expand() discards a finished result.
                    if(expander != null && expander.isCancelled()) {
                        submitStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if(expanded != null) {
                        // Status becomes EXPANDED, AudioService is told, and the broadcast
                        // replaces loadedPlaylist before the optional save; savePlaylist gets
                        // expanded directly, so it does not rely on that replacement.
                        submitStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        sendPlaylistExpanded(expanded);
                        if(save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        submitStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                submitStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now; with no playlist loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled or failed, and passed the
     * age check; every other outcome returns null, with the reason left in status where one is
     * submitted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if(fileStore != null) {
            try {
                // Captured before load() so that time spent loading is not counted in the age.
                long timestamp = System.currentTimeMillis();
                fileStore.load(this, filename);
                if(!fileStore.isCancelled() && !fileStore.isFailed()) { // there may have been a cancellation while loading
                    // Example: with maxAgeMillis 86,400,000 and lastModified two days before
                    // timestamp, age is 172,800,000, so STALE is submitted and null returned; a
                    // lastModified after timestamp gives a negative age and is also stale.
                    long age = timestamp - fileStore.lastModified; // get playlist age
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // too old or from the future
                        submitStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is converted and passed to AudioService; a stale
                        // file is read but discarded.
                        playlist = fileStore.toPlaylist(this);
                        submitStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                submitStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                submitStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces fileStore with a loader wrapping the playlist, so a cancel from onStartCommand acts
     * on the save's loader. Success returns early with SAVED; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            submitStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if(fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                submitStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        submitStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void submitStatus(PlaylistStatus status) {
        // The volatile field feeds the status extras of later broadcasts from this instance, while
        // the persisted copy serves the static readers.
        this.status = status;
        persistStatus(PREFS_STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
            	editor.putString(key, status.name());
            	// commit() writes synchronously, so the new status is stored before the job moves
            	// on.
            	editor.commit();
            }
        }
    }

    /**
     * Callers submit the failing status first, because the status extra is read from the status
     * field at send time.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); // full status information
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent); // finally send the broadcast message
    }

    /**
     * Stores the playlist in loadedPlaylist before broadcasting, so a receiver can fetch it with
     * getLoadedPlaylist; a null playlist sends nothing.
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist; // save playlist as static variable
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Send the broadcast:
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name()); // full status information
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing and leaves the template in loadedPlaylist.
     */
    private void sendPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist; // save playlist as static variable overwriting the template playlist that was loaded before
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so a save in progress is not
        // cut off here; a started or running expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isStarted() || fileStore.isRunning())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
