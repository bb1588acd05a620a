/*
 * Keeps a map of audio items keyed by URI, starts their downloads and saves the map to named cache
 * files, working as both a started and a bound Android service. Requests arrive as onStartCommand
 * actions or as AudioCacheControl calls. The work goes out by intent to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their results come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update item statuses,
 * pass the outcomes on to in-app listeners, and track active downloads in pendingDownloads and
 * foregroundCount, so the foreground notification is dropped and unsaved changes are written once
 * the last download ends. Named maps live in a static registry; switching files saves the old map
 * and loads the new one, and a file merged in is deleted and flagged in shared preferences so it
 * is not merged again.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Capacity given to every AudioCacheMap this service creates, in the field initializer, in
     * switchToCache and in onCreate, so changing it here changes all three.
     */
    static int getCacheCapacity() { return 1024; }

    /**
     * Private SharedPreferences file that holds only the not-found flags, written by markNotFound
     * and read by mergeCacheFile; each flag key is NOT_FOUND_KEY_PREFIX followed by the cache file
     * name.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are matched there but start no work.
     */
    public static final String ACTION_START = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.action.START";
    public static final String ACTION_DELETE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.action.SET_ITEM";

    /**
     * Actions this service sends through LocalBroadcastManager to in-app listeners. Each is sent
     * with CATEGORY_DEFAULT, so a listener's IntentFilter must include that category or the
     * broadcast will not match.
     */
    public static final String BROADCAST_LOADED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used by the intents sent to and received from the helper services and by the
     * outgoing broadcasts; the helper services must use these same strings or the values are not
     * found.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.FILE";
    public static final String EXTRA_FILENAME = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.FROM_URI";
    public static final String EXTRA_KEY = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.KEY";
    public static final String EXTRA_MERGE_AND_DELETE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.OVERWRITE";
    public static final String EXTRA_PATH = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_STATUS = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.STATUS";
    public static final String EXTRA_TIMESTAMP = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.TOTAL_BYTES";

    /**
     * Action that cancelDownload sends to FileDownloader to stop a queued or running download.
     */
    private static final String ACTION_DOWNLOAD_CANCEL = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.action.CANCEL";

    /**
     * Action that makes AudioCacheUpdater mark an item downloaded in a cache file other than the
     * current one; the three updater broadcasts below report how that ended.
     */
    private static final String ACTION_UPDATER_SET_DOWNLOADED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_UPDATER_SAVED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_UPDATER_ERROR = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheUpdater.broadcast.ERROR";
    private static final String BROADCAST_UPDATER_CANCELLED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * Results of a save started by saveCache; AudioCacheSaverReceiver acts only on those whose
     * file name equals saveFileName.
     */
    private static final String BROADCAST_SAVER_SAVED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_SAVER_CANCELLED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_SAVER_ERROR = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results of loads started by loadCache or mergeCacheFile; AudioCacheLoaderReceiver reads
     * EXTRA_MERGE_AND_DELETE on each one to choose between the merge path and the plain-load path.
     */
    private static final String BROADCAST_LOADER_LOADED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_LOADER_CANCELLED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_LOADER_FILE_NOT_FOUND = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_LOADER_ERROR = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Progress and outcome broadcasts from FileDownloader, all handled by FileDownloaderReceiver
     * and registered together in onCreate.
     */
    private static final String BROADCAST_DOWNLOADER_DOWNLOADED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADER_DOWNLOADING = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADER_PROGRESS = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADER_CANCELLED = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADER_ERROR = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.broadcast.ERROR";

    /**
     * Channel ID used by the notification builder; on Android O and later, onCreate creates this
     * channel before any notification can be posted.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Registry of maps by cache file name, static so it is shared across service instances;
     * created on the first registerCache and read through getCache. ConcurrentHashMap rejects null
     * keys and values, so registerCache removes an entry rather than storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * File the current map is saved to and loaded from. It stays empty until the first switch, and
     * setCurrentFile treats an empty value as meaning no file yet.
     */
    private String currentFileName = "";

    /**
     * Created on demand by addPendingDownload and reset to null whenever it empties, so null and
     * empty mean the same thing and every reader checks for null first.
     */
    private Set<String> pendingDownloads; // URI's for all currently active downloads
    /**
     * Load waiting for the in-flight save to finish; the saver receiver starts it after any save
     * outcome, and loadCache clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";
    /**
     * Set in onCreate; each receiver registration and every broadcast helper below needs it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Single builder reused for every download notification; see getNotificationBuilder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Downloads started by downloadItem that have not yet reported an end; the foreground
     * notification stays up while this is above zero.
     */
    private int foregroundCount;
    /**
     * Stamped on each status change and on each load or merge; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastUpdateTime;
    /**
     * Stamped when a save this service started reports success.
     */
    private long lastSavedTime;

    /**
     * Receivers registered in onCreate and unregistered in onDestroy; each field is null while its
     * receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File whose save is in flight, or empty; while it is set, saveCache will not start a second
     * save of the same name.
     */
    private String saveFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose plain load is in flight, or empty; while it is set, loadCache will not start a
     * second load of that name.
     */
    private String loadFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional outside listener, called after each STATUS_CHANGE broadcast; when null, no call is
     * made.
     */
    private AudioCacheControl.AudioCacheStatusListener statusListener;

    /**
     * Called by AudioCacheMap with the result of a file deletion it performs. Success becomes a
     * DELETED broadcast; failure becomes an ERROR broadcast carrying the URI and a message that
     * names the path. Every map this service adopts is given this listener.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDelete(String uri, String path, boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction so the field is not null before onCreate; onCreate replaces it only
     * when it is null or AudioCacheMap.EMPTY, and then attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Attached as statusListener to each map the service adopts. Each change stamps
     * lastUpdateTime, which makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE with the
     * enum name and URI, then forwards to statusListener if one is set.
     */
    private AudioCacheControl.AudioCacheStatusListener statusChangeListener = new AudioCacheControl.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) { statusListener.onStatusChanged(uri, status); }
        }
    };

    // Audio updater broadcast receiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles results from AudioCacheUpdater, which records downloads for cache files other
         * than the current one. Only SAVED sends a DOWNLOADED event to listeners. Every outcome
         * for a key that is still pending releases that key from pendingDownloads and
         * foregroundCount, and when the count reaches zero it saves and calls stopForeground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If item downloaded and marked
            if (BROADCAST_UPDATER_SAVED.equals(action)) {
                // Broadcasts with a missing or empty key are ignored entirely, autoplay included.
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    // Get path
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

                    // Autoplay file
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // The autoplay PendingIntent fires before the completion broadcast; a
                        // CanceledException is swallowed so the bookkeeping that follows still
                        // runs.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                    }

                    // A key that is not pending only produces the DOWNLOADED broadcast and leaves
                    // foregroundCount unchanged.
                    if (AudioCacheService.this.isPending(key)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        // Notify of download completion
                        broadcastDownloaded(key, path);

                        // foregroundCount is raised once per download that downloadItem starts, through
                        // showForegroundNotification. The foreground notification is dropped and a
                        // save is attempted only when the count reaches zero. It is clamped at
                        // zero so an extra completion broadcast cannot leave it negative and delay
                        // a later stopForeground.
                        --AudioCacheService.this.foregroundCount;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Notify of download completion
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // If download and marking was cancelled
            else if(BROADCAST_UPDATER_CANCELLED.equals(action)) {
                // A cancelled update sends nothing to listeners; it only releases the pending and
                // foreground bookkeeping, and only for a key that is still pending.
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // If downloaded was error'd
            else if (BROADCAST_UPDATER_ERROR.equals(action)) {
                // Treated like a cancel: no ERROR broadcast goes out from here, only the pending
                // and foreground bookkeeping for a pending key.
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    --AudioCacheService.this.foregroundCount;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // File downloader broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader broadcasts. A broadcast concerns this service when its
         * EXTRA_AUDIO_CACHE_FILENAME equals currentFileName or its URI is an item in the current
         * map. A DOWNLOADED result tagged with a different file is also forwarded to
         * AudioCacheUpdater, even when the URI is in the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only for downloads started while the same file was current, because
            // downloadItem tags each request with currentFileName; a null file name never matches.
            boolean isCurrentCache = (cacheFileName != null && cacheFileName.equals(currentFileName));

            // If file is being downloaded
            if (BROADCAST_DOWNLOADER_DOWNLOADING.equals(action)) {
                // Get info from intent
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // The URI is added to pendingDownloads again; because it is a set, this changes
                // nothing for a URI downloadItem already added, and it makes any download seen for
                // the current map count as pending.
                if (uri != null && uri.length() > 0 && (isCurrentCache || currentCache.hasItem(uri))) {
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(uri);

                    // Notify of download start
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // If file has downloaded
            if (BROADCAST_DOWNLOADER_DOWNLOADED.equals(action)) {
                // Get key and check for null or empty string
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException ex) {}
                        }

                        // mark must be computed before the URI is removed from pendingDownloads
                        // below; computed afterwards, isPending would be false, the decrement
                        // would be skipped and the foreground notification would stay up.
                        final boolean mark = isCurrentCache || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        // Listeners get DOWNLOADED before any save or stopForeground.
                        broadcastDownloaded(uri, path);
                        if (mark) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download finished for another cache file is passed to AudioCacheUpdater
                    // with all the original extras plus the file name, key and path, so that file
                    // records the item as downloaded; the reply comes back to
                    // AudioCacheUpdaterReceiver. If any of the three values is missing or empty,
                    // nothing is sent.
                    if (!isCurrentCache) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (
                            cacheFileName != null && !cacheFileName.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()
                        ) {
                            // ContextCompat.startForegroundService uses startService before
                            // Android O. On O and later, platform rules require the updater to
                            // call startForeground soon after it starts.
                            Intent updaterIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) { updaterIntent.putExtras(intent.getExtras()); }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // If file is being downloaded
            else if (BROADCAST_DOWNLOADER_PROGRESS.equals(action)) {
                // Get info from intent
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Progress only refreshes the notification text and bar; item status and counts
                // are not touched.
                if (uri != null && uri.length() > 0 && ( isCurrentCache || currentCache.hasItem(uri))) {
                    // Missing values default to 0; both values are narrowed to int for
                    // setProgress.
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String caption = "";
                    // The caption starts empty, so it becomes the last segment of the
                    // destination path. It tries '/' first and falls back to '\\'. For example,
                    // "/data/cache/abc.mp3" becomes "abc.mp3".
                    if (caption.length() == 0 && toPath != null) {
                        caption = toPath;
                        int n = caption.lastIndexOf('/');
                        if (n < 0) { n = caption.lastIndexOf('\\'); }
                        if (n >=0 ) { caption = caption.substring(n+1); }
                    }
                    // The shared builder is posted again under the same id that startForeground
                    // uses, so the foreground notification shows the latest progress. For example,
                    // 512000 of 2048000 bytes draws a bar one quarter full.
                    Notification notification = getNotificationBuilder().setContentText(caption).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // If download was cancelled
            else if (BROADCAST_DOWNLOADER_CANCELLED.equals(action)) {
                // Get key and check for null or empty string
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        // Any current-map item is set to CANCELLED, but the pending and foreground
                        // bookkeeping is released only when mark holds.
                        currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                        // As in the DOWNLOADED branch, mark is read while the URI is still in
                        // pendingDownloads.
                        final boolean mark = isCurrentCache || isPending(uri);

                        if (mark) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // If download was error'd
            else if (BROADCAST_DOWNLOADER_ERROR.equals(action)) {
                // Get key and check for null or empty string
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(uri)) {
                        // When the downloader supplied a message, the ERROR broadcast carries it
                        // together with the URI. Otherwise broadcastError sends one with an empty
                        // EXTRA_FILE, so listeners cannot tell which item failed.
                        currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                        // Get error message
                        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            // Notify of error
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            errorIntent.putExtra(EXTRA_FILE, uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        final boolean mark = isCurrentCache || isPending(uri);
                        if (mark) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Audio cache saver receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles the results of saves started by saveCache. A result counts only when its file
         * name equals saveFileName, so results for other names are ignored. Each counted outcome
         * clears saveFileName, which lets saveCache start that name again, and then starts any
         * load waiting in pendingLoadFileName.
         */
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Save completed
            if (BROADCAST_SAVER_SAVED.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (name != null && name.equals(saveFileName)) {
                    // Record save time
                    lastSavedTime = System.currentTimeMillis();

                    // Broadcast save complete
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
                    broadcastManager.sendBroadcast(savedIntent);

                    saveFileName = "";

                    // Load pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName itself when it starts that name;
                        // the assignment after it covers the case where loadCache skipped the call
                        // because the same load was already in flight.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // Save cancelled
            else if (BROADCAST_SAVER_CANCELLED.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (name != null && name.equals(saveFileName)) {
                    // Notify cancelled
                    broadcastCancelled(name);
                    saveFileName = "";

                    // Load pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // Save error'd
            else if (BROADCAST_SAVER_ERROR.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (name != null && name.equals(saveFileName)) {
                    // Error
                    broadcastError();
                    saveFileName = "";

                    // Load pending load
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // Audio cache loader receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles load results. A broadcast that carries EXTRA_MERGE_AND_DELETE belongs to
         * mergeCacheFile and folds another file's map into the current one. Any other broadcast
         * belongs to loadCache and is accepted only for the file it concerns.
         */
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Load completed
            if (BROADCAST_LOADER_LOADED.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (name != null && name.length() > 0) {
                    // On the merge path, nothing happens when the loaded name is the current file
                    // or no map is registered under it, and in that case no LOADED broadcast is
                    // sent.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merged = false;
                        if (name != null && name.length() > 0 && !name.equals(currentFileName)) {
                            // The map to merge is looked up by name in the static registry; the
                            // intent does not carry it.
                            AudioCacheMap cache = getCache(name);
                            if (cache != null) {
                                // Take map and update listener and current cache
                                if (cache != null) {
                                    // The map being merged takes over this service's delete and
                                    // status listeners, so its later changes are broadcast the
                                    // same way as the old current map's.
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusChangeListener;

                                    // The loaded map absorbs the current map's entries and then
                                    // replaces it, so currentCache holds the items of both files.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;

                                    // With no current file name yet, registerCache skips this
                                    // call, but currentCache still holds the merged map.
                                    registerCache(currentFileName, currentCache);
                                }

                                // Delete file
                                File file = getFileStreamPath(name);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs through FileDeleteTask, whose
                                // callback ignores the result.
                                final String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete cache file
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onFileDeleted(boolean result) { }
                                    });
                                    task.execute(absolutePath);
                                }

                                // Mark as not found, to avoid constant re-loading
                                markNotFound(AudioCacheService.this, name);

                                // Drop the merged file's map from the registry
                                if (name != null && name.length() > 0 && cacheMaps != null) { cacheMaps.remove(name); }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // A merge counts as a change: stamping lastUpdateTime makes the next
                            // saveIfChanged write the merged map.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else if (name.equals(currentFileName)) {
                        // Replace item with loaded cache
                        switchToCache(name, true);

                        // Reset pending load file name
                        if (name.equals(pendingLoadFileName)) { pendingLoadFileName = ""; }

                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        // Cleared only after switchToCache, which is what blocks that method's own
                        // loadCache call for this name.
                        loadFileName = "";
                    }
                }
            }

            // Load cancelled
            else if (BROADCAST_LOADER_CANCELLED.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the plain load in flight is matched; a cancelled merge load is ignored.
                if (name != null && name.equals(loadFileName)) {
                    // Notify
                    broadcastCancelled(name);

                    // Reset load file name
                    loadFileName = "";
                }
            }

            // Load file not found
            else if (BROADCAST_LOADER_FILE_NOT_FOUND.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A missing merge source is flagged so mergeCacheFile stops asking for it; a
                // missing file for a plain load becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, name);
                }
                else {
                    if (name != null && name.equals(loadFileName)) {
                        // Error
                        broadcastError();

                        // Reset load file name
                        loadFileName = "";
                    }
                }
            }

            // Load error'd
            else if (BROADCAST_LOADER_ERROR.equals(action)) {
                final String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors while loading a merge source are ignored and leave no not-found flag, so
                // a later mergeCacheFile can try that file again.
                if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    if (name != null && name.equals(loadFileName)) {
                        // Error
                        broadcastError();

                        // Reset load file name
                        loadFileName = "";
                    }
                }
            }
        }
    }

    // Track a download as pending
    private void addPendingDownload(String uri) {
        // Adding a URI that is already present changes nothing, so calling this twice for one
        // download is harmless.
        if (pendingDownloads == null) { pendingDownloads = new android.support.v4.util.ArraySet<String>(); }
        pendingDownloads.add(uri);
    }

    // Count active downloads and show the download notification
    // in the foreground.
    private void showForegroundNotification(Notification notification) {
        // For example, two downloads started bring the count to 2; the first end broadcast lowers
        // it to 1 and the notification stays; the second lowers it to 0, which triggers the save
        // and stopForeground.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static AudioCacheMap getCache(String name) {
        // Returns null for a null or empty name, or when no map has been registered yet.
        return (name != null && name.length() > 0 && cacheMaps != null ? cacheMaps.get(name) : null);
    }

    public static void registerCache(String name, AudioCacheMap cacheMap) {
        // A null or empty name is ignored; a null map removes the entry; the registry is created
        // on first use.
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) { cacheMaps.put(name, cacheMap);
                }
                else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            // apply writes to disk asynchronously, but later reads through the same
            // SharedPreferences see the flag at once.
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY_PREFIX + name, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveCache(String name, AudioCacheMap cacheMap) {
        // Only one save per name can be in flight: a request for the name already held in
        // saveFileName is dropped, not queued. A request for a different name replaces
        // saveFileName, so the earlier save's result will then be ignored. The map is registered
        // first because the saver intent carries only the file name.
        if (name != null && name.length() > 0 && cacheMap != null && !name.equals(saveFileName)) {
            // Save cache
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(name, cacheMap);
            saveIntent.putExtra(EXTRA_FILENAME, name);
            saveFileName = name;
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private void switchToCache(String name, boolean deleteListeners) {
        AudioCacheMap cache = getCache(name);
        // An unknown name gets a fresh map, registered at once, and a load is started to fill it
        // from disk. Either map absorbs the current entries only when deleteListeners is true.
        if (cache == null) {
            // Create new cache
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            if (deleteListeners && previous != null) { currentCache.mergeFrom(previous); }

            // Add to list
            registerCache(name, currentCache);

            // Load existing cache from file
            loadCache(name);
        }
        else {
            // Take map and update listener and current cache
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;

            if (deleteListeners && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set last; the LOADED broadcast for any load started above arrives later through the
        // receiver, by which time this name is current, so the receiver accepts it.
        currentFileName = name;
    }

    private void saveIfChanged() {
        // Writes currentCache to currentFileName only when hasUnsavedChanges is true; saveCache
        // then ignores the call if currentFileName is empty.
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentCache);
        }
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        // Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it through
        // broadcastManager, so none of them may be called before onCreate.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Sends ERROR with an empty EXTRA_FILE and no message, for failures that cannot be tied to
        // an item or that came with no text.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String error) {
        // Sends ERROR carrying the item URI and a readable message.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String uri) {
        // False for a null URI or when no download is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    // Set CacheItem downloaded flag
    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        // These setters and getters forward to currentCache and fall back to doing nothing or
        // returning an empty value when it is null, which is the case after onDestroy.
        if (currentCache != null) { currentCache.setDownloaded(uri, downloaded); }
    }

    // Set CacheItem size
    @Override
    public final void setItemSize(String uri, int size) {
        if (currentCache != null) { currentCache.setSize(uri, size); }
    }

    // Set CacheItem status
    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (currentCache != null) { currentCache.setStatus(uri, status); }
    }

    // Set CacheItem size and status
    @Override
    public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        if (currentCache != null) { currentCache.setSizeAndStatus(uri, size, status); }
    }

    // Get CacheItem information
    @Override
    public final CacheItem getItem(String uri) {
        // Once onDestroy has nulled currentCache, callers get CacheItem.empty() instead of an
        // exception.
        if (currentCache != null) { return currentCache.getItem(uri); }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if (currentCache != null) { return currentCache.hasItem(uri); }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty when there is no current map; downloadItem creates this directory before each
        // download.
        if (currentCache != null) { return currentCache.getCacheDirectory(); }
        return "";
    }

    @Override
    public final boolean isItemCached(String uri) {
        if (currentCache != null) { return currentCache.isCached(uri); }
        return false;
    }

    @Override
    public final String getItemPath(String uri) {
        if (currentCache != null) { return currentCache.getPath(uri); }
        return "";
    }

    @Override
    public final String getItemName(String uri) {
        if (currentCache != null) { return currentCache.getName(uri); }
        return "";
    }

    /**
     * Asks AudioCacheLoader to load another file in merge mode; AudioCacheLoaderReceiver folds
     * that file's map into the current one and then deletes the file. Names flagged by
     * markNotFound and the current file are skipped.
     */
    @Override
    public final void mergeCacheFile(final String fileName) {
        // Merge specified file's cache
        if (fileName.length() > 0) {
            // Only process files that don't have associated not-found
            // markers and are not the current file.
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (sharedPrefs != null) { notFound = sharedPrefs.getBoolean(NOT_FOUND_KEY_PREFIX + fileName, false); }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                // Load another file cache
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, fileName);
                // AudioCacheLoaderReceiver takes the merge path only for broadcasts that carry
                // this flag.
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                // Start service
                this.startService(loaderIntent);
            }
        }
    }

    /**
     * A name equal to the current one does nothing. With no current name yet, the current map is
     * merged into the new file's map, so items added before any file was chosen are kept.
     * Otherwise the old map is registered and saved under the old name, then the new name's map is
     * adopted without merging. For example, switching from "a" to "b" saves the map as "a"; if "b"
     * is not registered, a fresh map is created and a load of "b" starts.
     */
    @Override
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) { return; }

                // No current file yet: take over the current cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToCache(fileName, true);
                    return;
                }

                // Save existing file before switching
                registerCache(currentFileName, currentCache);
                // At this point currentCache is still the old file's map; saving after
                // switchToCache would write the new map under the old name.
                saveCurrentFile(currentFileName);
            }
            switchToCache(fileName, false);
        }
    }

    /**
     * Only one plain load per name runs at a time: a repeat request for the name in loadFileName
     * is dropped. loadFileName is set before startService, so the check holds until
     * AudioCacheLoaderReceiver clears it on loaded, cancelled, not-found or error.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            // Load existing cache from file
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);

            // Start service
            loadFileName = fileName;
            startService(loaderIntent);

            // Reset pending load file name
            if (fileName.equals(pendingLoadFileName)) { pendingLoadFileName = ""; }
        }
    }

    /**
     * Returns true as soon as the item is cached in the current map, before the deletion finishes;
     * the result arrives later as a DELETED or ERROR broadcast. A file already missing just resets
     * the item to not downloaded and READY with no broadcast, and an empty path changes nothing
     * yet still returns true.
     */
    @Override
    public boolean deleteItem(String uri) {
        // Deletes the item's cached file using the current CacheMap
        if (
            currentCache != null && uri != null && uri.length() > 0 &&
            currentCache.isCached(uri)
        ) {
            final String path = currentCache.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean result) {
                            if (result) {
                                currentCache.setDownloaded(uri, false);
                                currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }

                // File not downloaded
                else {
                    currentCache.setDownloaded(uri, false);
                    currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public boolean downloadFile(String uri) {
        return downloadItem(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false when there is no current map, the URI is null or empty,
     * or the device is offline. The pending check runs first, so a repeat request never starts a
     * second download or raises foregroundCount twice.
     */
    @Override
    public boolean downloadItem(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (this.isPending(uri)) { return true; }

        // Do nothing if string has no length
        if (currentCache != null && uri != null && uri.length() > 0) {
            // Check if file already exists. If we aren't overwriting the download
            // and file exists, then just mark as ready
            if (!overwrite && currentCache.isCached(uri)) {
                // If the cached file has disappeared from disk, the method falls through and
                // downloads it again.
                final String path = currentCache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            // If we are connected then process download
            if (NetworkUtils.isConnected()) {
                // Show notification, counted until this download ends
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Set cache item status to queued
                currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // Make cache dir
                File cacheFile = new File(currentCache.getCacheDirectory());
                if (cacheFile != null) { cacheFile.mkdirs(); }

                // Store a temporary path for the item until the download completes
                final String path = currentCache.getTempPath(uri);
                currentCache.setPath(uri, path);

                // Create intent
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, uri);
                // The path is read back from the map, so the downloader receives the temporary
                // path just stored.
                downloaderIntent.putExtra(EXTRA_TO_PATH, this.currentCache.getPath(uri));
                downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // This tag lets FileDownloaderReceiver tell whether the result belongs to the file
                // that is current when the result arrives.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoPlayIntent != null) { downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent); }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the already-cached check above is skipped.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);

                // Unacceptable mime types
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                // Start service to process download
                startService(downloaderIntent);

                this.addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a FileDownloader
     * CANCELLED broadcast, which releases the pending entry and the foreground count. The
     * timestamp and cache file name travel with the request, as in downloadItem.
     */
    @Override
    public void cancelDownload(String uri) {
        // Cancels the download by sending a CANCEL intent
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent(ACTION_DOWNLOAD_CANCEL, null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, uri);
                cancelIntent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * For example, a status change at 5000 ms after a save at 4000 ms gives true; a save completed
     * at 6000 ms gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Always writes currentCache, whatever file that map came from, so a save request in
     * onStartCommand that names another file writes the current map under that name.
     */
    private void saveCurrentFile(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * Built once and reused. Progress broadcasts change its text and bar, and downloadItem resets
     * the text to empty for each new download. Ongoing and alert-once keep the repeated progress
     * posts from making a sound or being dismissed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Bound clients receive this instance wrapped in ServiceBinder, so they can call the
     * AudioCacheControl methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

    @Override
    public void onCreate() {
        // broadcastManager and notificationManager are set first because the listeners, receivers
        // and notification calls depend on them; the channel must exist before startForeground on
        // Android O and later.
        super.onCreate();

        // Initialize variables
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NetworkUtils receives this context before downloadItem calls NetworkUtils.isConnected.
        NetworkUtils.setContext(this);

        // Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration, badge or lock-screen content, keeps the
            // progress notification quiet.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
        }

        // Set status change listener
        currentCache.statusListener = statusChangeListener;

        // File downloader broadcast receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered at most once, guarded by its null field, for just its
            // own actions plus CATEGORY_DEFAULT, which the helper broadcasts must therefore carry.
            final IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADER_DOWNLOADED);
            filter.addAction(BROADCAST_DOWNLOADER_DOWNLOADING);
            filter.addAction(BROADCAST_DOWNLOADER_PROGRESS);
            filter.addAction(BROADCAST_DOWNLOADER_CANCELLED);
            filter.addAction(BROADCAST_DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Audio cache saver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(BROADCAST_SAVER_SAVED);
            saverFilter.addAction(BROADCAST_SAVER_CANCELLED);
            saverFilter.addAction(BROADCAST_SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset at registration so no leftover name blocks the first save.
                saveFileName = "";
            }
        }

        // Audio cache loader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(BROADCAST_LOADER_LOADED);
            loaderFilter.addAction(BROADCAST_LOADER_FILE_NOT_FOUND);
            loaderFilter.addAction(BROADCAST_LOADER_CANCELLED);
            loaderFilter.addAction(BROADCAST_LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Reset at registration so no leftover name blocks the first load.
                loadFileName = "";
            }
        }

        // Audio cache updater broadcast receiver
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(BROADCAST_UPDATER_SAVED);
            filter.addAction(BROADCAST_UPDATER_CANCELLED);
            filter.addAction(BROADCAST_UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) { broadcastManager.registerReceiver(updaterReceiver, filter); }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so results still in flight are dropped, and the
            // final saveIfChanged below starts a save whose SAVED broadcast this instance never
            // sees.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Auto save current file if it has been updated
        saveIfChanged();

        // Clean up
        if (currentCache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // into this destroyed service; with currentCache null, the AudioCacheControl methods
            // return empty values.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the superclass; the maps held in memory are not released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // Dispatches on the intent action; each branch calls the same methods that bound clients
        // use.
        final String action = intent.getAction();

        // Start service
        if (action.equals(ACTION_START)) {
        }

        // Set item status
        if (action.equals(ACTION_SET_ITEM)) {

        }

        // Save cache
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName; if that is empty too,
            // saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save runs even when nothing changed.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) || this.hasUnsavedChanges()) {
                saveCurrentFile(fileName);
            }
        }

        // Load cache
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores a null or empty name and a name whose load is already in flight.
            loadCache(fileName);
        }

        // Download file
        else if (action.equals(ACTION_DOWNLOAD)) {
            // A missing URI makes downloadItem return false with no side effects.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            // The boolean result is dropped because a started service has no caller to return it
            // to; the outcome reaches listeners as broadcasts.
            this.downloadItem(uri, overwrite, autoPlay, autoPlayIntent);
        }

        // Delete file
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The result is dropped as well; the outcome arrives as DELETED or ERROR broadcasts.
            this.deleteItem(uri);
        }

        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service takes no action of its own when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }
}
