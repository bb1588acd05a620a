/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * field and in SharedPreferences, so other components can query progress through the static
 * readStatus helpers without a service instance. A successful load or expand becomes the static
 * current playlist, and the EXPAND and SAVE actions read that same playlist, so one of them only
 * succeeds after a load or a setCurrentPlaylist call. A cancel request is handled on the main
 * thread in onStartCommand by setting a flag and marking the active workers cancelled, and the
 * worker checks these after its work returns.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.telnoria.dangdut_koplo_terbaru_2020_offline.Playlist.PlaylistExpander;
import com.telnoria.dangdut_koplo_terbaru_2020_offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611659921_276f4f43cc_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing shown resets it to false.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last persisted status; broadcastError and the NOT_LOADED broadcast read it, so
	 * it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark whichever one is current as
	 * cancelled.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFIX = "com.telnoria.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659921_276f4f43cc.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String SETTINGS = "com.telnoria.dangdut_koplo_terbaru_2020_offline.Audioplayer_1611659921_276f4f43cc.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance; set by a successful load or expand or by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/*
  	 * Umur maksimum default daftar putar tersimpan: satu hari
  	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	public Audioplayer_1611659921_276f4f43cc_PlaylistManager() {
		super("Audioplayer_1611659921_276f4f43cc_PlaylistManager");
	}
	
    static Intent createLoadIntent(Context context, String filename) {	
    	Intent intent = new Intent(ACTION_LOAD,
    										  null, context, Audioplayer_1611659921_276f4f43cc_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 makes loadPlaylist skip the age check, so a stored playlist of any age is
	    // accepted; without this extra onHandleIntent would fall back to one day.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
    
    /*
     * Muat daftar putar
     */
    
    private Playlist loadPlaylist(String filename, long maxAge) {
    
    	// Stays null on every path except a fresh, successful load, and the status set on each
    	// path tells the caller why.
    	Playlist playlist = null;
    	playlistStorage = new PlaylistLoader();
    	if(playlistStorage != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				/*
				 * Kembalikan daftar putar dan perbarui statusnya
				 */
				if(!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
				    long age = now - playlistStorage.lastModified;
				    // Example: with maxAge 86,400,000 and lastModified two days ago, age is
				    // 172,800,000, which is greater than maxAge, so the result is STALE and null.
				    // A negative age (file time in the future) is also stale, and maxAge 0 or less
				    // skips the check.
				    if((maxAge > 0) && (age < 0 || age > maxAge)) {
				    	setStatus(PlaylistStatus.STALE);	
				    }
				    else {
					    // AudioService is notified before returning, even though onHandleIntent
					    // may still drop this result if a cancel arrived meanwhile.
					    playlist = playlistStorage.toPlaylist(this);
					    setStatus(PlaylistStatus.FRESH);	
					    AudioService.onPlaylistLoaded(playlist);
				    }
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
    	}
      	return playlist;
    }
    
    /*
     * Baca status terakhir dari preferensi
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// Defaults to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
    	// the stored string is not a constant name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Exposes the prefix shared by the action and broadcast names.
     */
    public static String getActionPrefix() {
    	return PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
        
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success the early return skips that tail, so it runs only for invalid input or
	 * an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistLoader(playlist);
			if(playlistStorage != null)
	  			try {
	  				playlistStorage.save(this, filename);
	  				setStatus(PlaylistStatus.SAVED);
	  				broadcastSaved(filename);
	  				return;
	  			} catch (IOException e) {
	  				e.printStackTrace();
	  			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the persisted value in step, so the static readers in other components
	 * see the same status as this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);		
	}
	
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        if(settings != null){
        	SharedPreferences.Editor preferencesEditor = settings.edit();
            if(preferencesEditor != null){
                preferencesEditor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                preferencesEditor.commit();
            }
        }
	}

	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so callers set the specific error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
    

    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper); 
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper); 
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
        
    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast goes through this manager, which relies on onCreate having run; Android
        // does that before onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is not cancelled, so it can finish writing; an active expander is
    	// cancelled in every case.
    	if(status != PlaylistStatus.SAVING) {
	        if(playlistStorage != null && (playlistStorage.isStarted() || playlistStorage.isRunning())) {
		        playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
		    }
        }
        if(playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService delivers intents one at a time on its worker thread, so only one load,
    	// expand or save runs per instance.
    	if(intent != null) {
	        String action = intent.getAction();
	        if(ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Falls back to one day when the intent has no max age extra.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
	            // A null or empty filename is rejected before any loader is created, and the error
	            // broadcast carries the null or empty name as given.
	            if(filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);                
	                broadcastError(filename, null);
	            }
	            else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded playlist. If cancel was requested or a
					// worker was cancelled, the result is dropped.
					if(cancelled || 
						(playlistStorage != null && playlistStorage.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);                
		                broadcastError(filename, null);            
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as current before broadcasting, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							Audioplayer_1611659921_276f4f43cc_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached when loading returned null without a cancel; the status extra
						// tells why, such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// loader failed quietly.
						Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                broadcastManager.sendBroadcast(broadcastIntent);		
					}			
	            }
	        }
	        else if(ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);	            
	        	// Expansion works on the static current playlist, so a null one here leads to
	        	// ERROR_EXPANDING with no playlist id.
	        	Playlist playlist = currentPlaylist;
	    		if(playlist != null){
	    			String playlistId = playlist.id;
	    			// Missing extras default to 0, which is not a valid resource id, so all four
	    			// ids must be supplied for getStringArray to succeed.
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// The save is requested only by the boolean extra. A null filename still
	    			// passes this test, and savePlaylist then reports ERROR_SAVING.
	    			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Resources resources = null;
	    			// A cancel that arrived before expansion starts ends the request here without
	    			// building anything.
	    			if(cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);                
	                	broadcastError(null, playlist.id);
	                	return;
	    			}
	    			else if(playlist != null && (resources = getResources()) != null) {
	    			    // The expander starts from the source playlist's id and title, and the
	    			    // metadata copied below carries artwork, author, description and category
	    			    // into the expanded playlist.
	    			    playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
	    			    if(playlistExpander != null) {
	    			        String[] files = resources.getStringArray(filesResId);
	    			        String[] titles = resources.getStringArray(titlesResId);
	    			        String[] descriptions = resources.getStringArray(descriptionsResId);
	    			        String[] trackTypes = resources.getStringArray(trackTypesResId);
	    			        playlistExpander.artwork = playlist.artwork;
	    			        playlistExpander.author = playlist.author;
	    			        playlistExpander.description = playlist.description;
	    			        playlistExpander.category = playlist.category;
	    			        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	    			    }
	    			    else
	                    	playlist = null;
	    			}
	    			else {
	    				playlist = null;
	    			}
	    			// Checked before the result, so a cancel during expansion wins even when build
	    			// returned a playlist.
	    			if(playlistExpander != null && playlistExpander.isCancelled()) {
	    			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);                
	                	broadcastError(null, playlistId);                
	    			}
	    			else if(playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // The listener is given the expanded playlist, the one stored as current and
	                    // broadcast.
	                    AudioService.onPlaylistExpanded(playlist);
	    			    if(playlist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
	    					Audioplayer_1611659921_276f4f43cc_PlaylistManager.currentPlaylist = playlist;
	    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(broadcastIntent);
	    			    }
	    			    // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
	    			    // before the status moves to SAVING and then SAVED or ERROR_SAVING.
	    			    if(save) {
	    			    	savePlaylist(playlist, filename);
	    			    }
	                }
	    			else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);                
	    		}
	        }
	        else if(ACTION_SAVE.equals(action)) {
	            // savePlaylist sets SAVING again only for valid input; an invalid filename moves
	            // the status straight on to ERROR_SAVING.
	            setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));            	
	        }
	        else if(ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand()
	        }
    	}
    }
 
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the worker while a
     * load or expand is still running. super still queues the cancel intent, and onHandleIntent
     * later ignores it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if(playlistStorage != null) {
	    		playlistStorage.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if(playlistExpander != null) {
	    		playlistExpander.cancel();
	    	}
	    	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
