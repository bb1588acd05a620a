/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to a file. A successful LOAD or EXPAND
 * replaces the static currentPlaylist, and outcomes are reported through local broadcasts that
 * carry the status, filename or playlist id. Progress is kept in the volatile status field and
 * also persisted in private shared preferences under "STATUS", so the static readStatus helpers
 * can query it from any ContextWrapper.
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

public class PlaylistManager extends IntentService {

	private static final String WORKER_NAME = "Audioplayer_1611658238_ae90c6a621_PlaylistManager";
	private static final String APP_PACKAGE = "com.sampledev.dangdut_koplo_terbaru_2020_offline";
	/**
	 * SERVICE_NAME prefixes every action and broadcast string, and it also names the shared
	 * preferences file that holds the persisted status.
	 */
	private static final String SERVICE_NAME = APP_PACKAGE + "." + "Audioplayer_1611658238_ae90c6a621.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = APP_PACKAGE + "." + "PlaylistManager.";

	/**
	 * Actions dispatched in onHandleIntent; CANCEL alone is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = SERVICE_NAME + "." + "action.LOAD";
	private static final String ACTION_EXPAND = SERVICE_NAME + "." + "action.EXPAND";
	
	private static final String ACTION_SAVE = SERVICE_NAME + "." + "action.SAVE";
	private static final String ACTION_CANCEL = SERVICE_NAME + "." + "action.CANCEL";

	/**
	 * Broadcasts go out only through LocalBroadcastManager, so only receivers registered in this
	 * process get them, and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = SERVICE_NAME + "." + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = SERVICE_NAME + "." + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = SERVICE_NAME + "." + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = SERVICE_NAME + "." + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = SERVICE_NAME + "." + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The four *_RES_ID extras must hold string-array resource ids for an EXPAND request.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public PlaylistManager() 
	{
		// Used to name the worker thread
		super(WORKER_NAME);		
	}
	
	/**
	 * Every action and broadcast string starts with this value, so callers can recognise this
	 * service's intents by their prefix.
	 */
	public static String actionPrefix() 
	{
		return SERVICE_NAME + ".";
	}
	
    /**
     * Builds an explicit LOAD intent for this service, with max age 0 so the file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);			
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
        return intent;
    }
    
    /**
     * Volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set by CANCEL it stays true for this service instance, so any later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives this short-lived service and other classes can reach it;
     * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Holds the latest status in memory; broadcastError and the not-loaded broadcast send its name
     * so receivers can tell why an operation ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) 
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = 
			context.getSharedPreferences(SERVICE_NAME, 
												Context.MODE_PRIVATE);    					
		if (preferences != null && preferences.contains("STATUS")) {
			
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted value, so they reflect the last status written, even after
     * the service instance that wrote it has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Every status change goes through here, keeping the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        
        putStatus("STATUS", this.status);
    }  
    
	private void putStatus (final String key, PlaylistStatus status) 
	{
		// We need an Editor object to make preference changes.
		SharedPreferences settings = 
			getSharedPreferences(SERVICE_NAME, 
										Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and a readStatus call made afterwards sees it.
				editor.commit();
			}
		}
	}
		
	
	@Override
    public void onCreate() 
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Marks a loader that is still started or running as cancelled and cancels a running expander,
     * so work left on the worker thread sees the cancel.
     */
    @Override
    public void onDestroy() 
    {
    	// A running save is not cancelled
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		
    		if (loader.isRunning() || loader.isStarted()) {
    			
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}    		
    	}
    	
        if (expander != null) {
        	
        	if (expander.isRunning() || expander.isStarted()) {
        		
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread; LOAD, EXPAND and SAVE each set an in-progress status first, then
     * a final status, and send a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is one day, although createLoadIntent always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename fails before any loader is created; when the
                // filename is null, the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                	
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
                	broadcastError(filename, null);
                	
                	return;
                }
                // Returns null unless the file loaded and passed the age check; a load the loader
                // marks failed sets no status, so the not-loaded broadcast then reports LOADING.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Checked after loading, so a CANCEL that arrives mid-load overrides even a
                // successful result, and that playlist is dropped rather than stored.
                if (cancelled 
                		|| (loader != null && loader.isCancelled()) 
                		|| (expander != null && expander.isCancelled())) {
                	
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	
                	broadcastError(filename, null);
                	
                	return;
                }                
                if (playlist != null) {
                	
                	if (playlist != null) {
                		Intent playlistIntent = new Intent();
                		playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
                		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The playlist is published before the broadcast goes out, so receivers
                		// can fetch it through getCurrentPlaylist.
                		currentPlaylist = playlist;
                		playlistIntent.putExtra(EXTRA_FILENAME, filename);
                		playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(playlistIntent);
                	}	                	
                	return;
                }
                else {            	
                	// Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed load left at
                	// LOADING; receivers tell these apart by the status extra.
                	Intent playlistIntent = new Intent();
                	playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	playlistIntent.putExtra(EXTRA_STATUS, status.name());
                	playlistIntent.putExtra(EXTRA_FILENAME, filename);                	
                    broadcastManager.sendBroadcast(playlistIntent);
                	return;
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist sourcePlaylist = getCurrentPlaylist();
                
                // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
                // it fails, and the broadcast has no filename or id.
                if (sourcePlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = sourcePlaylist.id;
                
            	// Each id defaults to 0 when its extra is absent, and getStringArray(0) throws
            	// Resources.NotFoundException, so callers must supply all four.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);   
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);   

                boolean saveAfterExpanding = false;
                
            	// A null filename does not turn saving off here; if saving is requested,
            	// savePlaylist then reports ERROR_SAVING.
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
            	if ("".equals(filename)) {
            		saveAfterExpanding = false;
            	}
            	else {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
            	}
            	Playlist playlist = null;
            	
            	// A CANCEL received before this point ends the request before any resources are
            	// read.
            	if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, sourcePlaylist.id);
                	return;
            	}
            	else if(sourcePlaylist != null) {
            		Resources resources = getResources();
            		
            		if (resources != null) {
                		// A new expander per request, stored in the field so onStartCommand and
                		// onDestroy can cancel it.
                		expander = new Playlist.PlaylistExpander(
                				sourcePlaylist.id,
                				sourcePlaylist.title);
                		
                		if (expander != null) {
    		            	String[] files = resources.getStringArray(filesResId);		            	
    		            	String[] titles = resources.getStringArray(titlesResId);
    		
    		            	String[] descriptions = resources.getStringArray(descriptionsResId);	   
    		            	String[] trackTypes = resources.getStringArray(trackTypesResId);	   		            
    		
    		                expander.author = sourcePlaylist.author;
    		                expander.category = sourcePlaylist.category;
    		                expander.description = sourcePlaylist.description;
    		                expander.artwork = sourcePlaylist.artwork;	                
    		
    		                // Only the source's id, title, author, category, description and
    		                // artwork go to the expander here; the four arrays supply the rest.
    		                playlist = expander.expand(
    		                		files, 
    		                		titles, 
    		                		descriptions, 
    		                		trackTypes).build();                	                   	
                		}
                	}
                }
            	// A cancel during expansion takes precedence over a built playlist; playlistId,
            	// read before expanding, still names the source in the broadcast.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);		               
            	}                 	               	
                else if (playlist != null) 
                {            
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told before currentPlaylist is replaced and before the
                    // expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    
                	if (playlist != null) {
                	 	Intent playlistIntent = new Intent();
                    	playlistIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED); 
                    	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = playlist;
                    	playlistIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        	            broadcastManager.sendBroadcast(playlistIntent);                    	                	
                	}
            		// Saving follows the expanded broadcast on the same thread, so receivers get
            		// EXPANDED first, then a saved or error broadcast as the status moves through
            		// SAVING.
            		if (saveAfterExpanding) {
                		
                        savePlaylist(playlist, filename);
            		}                	
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }              	               
            }
            else if (ACTION_SAVE.equals(action)) 
            {            	            	
                // SAVE always writes currentPlaylist rather than a playlist carried by the intent;
                // when none is set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(getCurrentPlaylist(), filename);            
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread for each start request before IntentService queues it, so CANCEL
     * takes effect while the worker is busy; the cancel intent is still queued and then does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

            	cancelled = true;
                
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
                if (expander != null) {
                	expander.cancel();
                }
    			// stopSelf with no start id asks the service to stop even if other intents are
    			// still queued.
    			stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Age is measured from a time taken before loading: with a max age of one day (86400000 ms)
     * and lastModified two days earlier, the age is about 172800000 ms, so the status becomes
     * STALE and null is returned. A lastModified in the future gives a negative age and is also
     * STALE, while a max age of 0 skips both checks.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	
    	if (loader != null) {
    		try 
    	    {    	    	
				final long loadedTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed
					return playlist;
				}
				long ageMillisec = loadedTime - loader.lastModified; 	
				if (maxAgeMillisecs > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillisecs)){
				    setStatus(PlaylistStatus.STALE); 
					return playlist;
				}
				// Conversion runs only for a file that passed the age check, and AudioService is
				// notified after the status becomes FRESH.
				playlist = loader.toPlaylist(this);
    	        setStatus(PlaylistStatus.FRESH);   	
	 	        AudioService.onPlaylistLoaded(playlist);
	        } 
	        catch (FileNotFoundException e) 
	        {
	            // A missing file gets its own status, kept apart from other I/O errors.
	            setStatus(PlaylistStatus.NOT_FOUND);         
	        } 
	        catch (IOException e) 
	        {
	        	e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);           
	        }
    	}
	    return playlist;
    }

    /**
     * A null playlist or an empty filename broadcasts ERROR_SAVING without writing. Otherwise the
     * playlist is wrapped in a new loader kept in the loader field, and onDestroy does not cancel
     * it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist == null) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
        else if (filename == null || "".equals(filename)) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
            
        } 
        else 
        {
            setStatus(PlaylistStatus.SAVING);

            try 
            {         
            	loader = new Playlist.PlaylistLoader(playlist);
            	
            	if (loader == null) {
            		
            		return;
            	}
	            loader.save(this, filename);
	            
	            setStatus(PlaylistStatus.SAVED);           
	            broadcastSaved(filename);	
	            return;
            } 
            catch (IOException e) 
            {
            	e.printStackTrace();
            	
                setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(filename, null);
                
            }             
        }
    }
    
    private void broadcastSaved(String filename) 
    {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED); 
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistIntent);
    }
    
    /**
     * Sends whatever the status field holds, so callers set the error status first; filename and
     * id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) 
    {
		Intent playlistIntent = new Intent();
    	playlistIntent.setAction(BROADCAST_ERROR);
    	playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		
        	playlistIntent.putExtra(EXTRA_FILENAME, filename);   
    	}
    	if (playlistId != null) {
    		
        	playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);   
    	}
        broadcastManager.sendBroadcast(playlistIntent);
    }
}
