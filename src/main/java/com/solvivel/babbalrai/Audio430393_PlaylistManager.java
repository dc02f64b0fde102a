package com.solvivel.babbalrai;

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

public class Audio430393_PlaylistManager extends IntentService {

	// Available actions
	private final static String ACTION_PREFIX = 
		"com.solvivel.babbalrai.Audio430393.PlaylistManager.";
	private final static String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";

	// Available broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters
	private static final String EXTRA_FILENAME = 
			"com.solvivel.babbalrai.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
			"com.solvivel.babbalrai.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.solvivel.babbalrai.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.solvivel.babbalrai.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.solvivel.babbalrai.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.solvivel.babbalrai.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.solvivel.babbalrai.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Name of the shared preferences file holding the status
	private static final String PREFS_NAME = 
			"com.solvivel.babbalrai.Audio430393.PlaylistManager";

	// Shared preferences key used for storing the loading status
	private static final String PREF_KEY_STATUS = "STATUS";

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Attributes
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// The central playlist
	private static Playlist currentPlaylist;

	public Audio430393_PlaylistManager() {
		super("Audio430393_PlaylistManager");
	}

    /**
     * Creates an intent to load the specified file containing a saved playlist.
     * Once loading has been completed, and depending on the overall outcome,
     * a BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or
     * BROADCAST_ERROR broadcast is sent to inform the subscriber.
     * @param context Context the intent is created for
     * @param playlistFilename Filename of the playlist to be loaded
     * @return Intent which starts loading the playlist
     */
    static Intent createLoadIntent(Context context,
    		String playlistFilename) {
        Intent loadIntent = new Intent(
        		ACTION_LOAD, null, context,
        		Audio430393_PlaylistManager.class);
        // Fill in the parameters for the extra
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of zero disables the age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Loads the specified playlist file into a new playlist.
     * @param filename Filename of playlist to be loaded 
     * @param maxAgeMillisecs The maximum age of the playlist file. If the
     * file is older, the playlist is not loaded and null returned. A value
     * of zero or less disables the check.
     * @return Playlist resulting from the load, or null if an error occurred,
     * if the load operation was canceled, or if the playlist file is older
     * than desired
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
    	try {
    		// The start time is taken before reading, so time spent reading does not count toward
    		// the file's age.
    		long actionStarted = System.currentTimeMillis();
    		// Prepare loader
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
	    		// Load playlist
	    		loader.readHeader(this, filename);
	    		if (!loader.isCancelled() &&
	    				!loader.hasFailed()) {
	    			// A negative age means the file's timestamp lies in the future; it is treated
	    			// as stale as well. For example, with a 1000 ms limit, an age of 1500 is stale
	    			// and an age of -5 is stale, while an age of 800 loads.
	    			long fileAge = actionStarted - loader.timestamp;
	    			// maxAgeMillisecs of zero or less skips the age check entirely, which is what
	    			// createLoadIntent asks for by passing 0.
	    			if (maxAgeMillisecs > 0 && 
	    					(fileAge < 0 || fileAge > maxAgeMillisecs)) {
	    				// File is too old, so don't load it
	    				updateStatus(PlaylistStatus.STALE);
	    			} else {
	    	    		// Prepare playlist
	    	            loadedPlaylist = loader.readPlaylist(this);
	    	    		// Update status
	    	    		updateStatus(PlaylistStatus.FRESH);
	        		    // AudioService is notified before the LOADED broadcast goes out and before
	        		    // currentPlaylist is replaced in onHandleIntent.
	        		    AudioService.onPlaylistLoaded(loadedPlaylist);
	    			}
	    		} else if (loader.hasFailed()) {
	    			updateStatus(PlaylistStatus.ERROR_LOADING);
	    		}
            }
    	} catch (FileNotFoundException e) {
    		updateStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		updateStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return loadedPlaylist;
    }

    /**
     * Reads the loading status from preference
     * @param contextWrapper Context used to access the preferences
     * @return Stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// Status is persisted in shared preferences so other components can query it through the
    	// static helpers, even when no instance of this service exists.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
    			PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String statusName = prefs.getString(PREF_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    /**
     * Receivers can use this prefix to match every broadcast name defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Null or empty input, or an IOException during writing, all end in ERROR_SAVING plus an error
     * broadcast; success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && 
    			filename != null && !"".equals(filename)) {
    		// Update status
    		updateStatus(PlaylistStatus.SAVING);
    		// Prepare saver
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
				try {
					// Write playlist to file
					loader.write(this, filename);
					// Update status
					updateStatus(PlaylistStatus.SAVED);
					// Call broadcast
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Fill in the parameters for the extra
					intent.putExtra(EXTRA_FILENAME, filename);
					// The broadcast goes through LocalBroadcastManager, so only receivers inside
					// this app get it.
					broadcastManager.sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
		    		e.printStackTrace();
				}
            }
    	}
    	// If saving failed, call broadcast
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	// Store status
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
        		Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit != null) {
        		edit.putString(PREF_KEY_STATUS, status.name());
        		// commit writes synchronously, so a readStatus called right after this sees the
        		// new value; this is acceptable because updateStatus runs on the worker thread.
        		edit.commit();
        	}
        }
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Fill in the parameters for the extra
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == 
    			PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = 
    			readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = 
    			readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // The broadcast manager is set here, before any intent is handled, since every handling
        // path may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so that a half-written playlist file is not left
		// behind; loads and expansions are cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() ||
					loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
     * Handles the playlist actions in the background
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                		EXTRA_FILENAME);
                // The one-day default applies only when the
                // intent has no age extra; intents from createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS,
                		DateUtils.DAY_IN_MILLIS);
                // The status is set to LOADING before validation so that an empty filename moves
                // it straight to ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading even if a playlist came back, so a cancel
                // that arrived mid-load wins over the result and the playlist is not published.
                if (cancelled ||
                		(loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                	// Make sure the status is set to cancelled
            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Call broadcast
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
	            		// Call broadcast
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(
	            				BROADCAST_PLAYLIST_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		currentPlaylist = playlist;
	                    // Fill in the parameters for the extra
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
            		// Call broadcast
            		Intent broadcast = new Intent();
            		broadcast.setAction(
            				BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Fill in the parameters for the extra
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		updateStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
            	String expandedPlaylistId = null;
        		// The static field is copied once so the whole expansion works on the same
        		// playlist even if setCurrentPlaylist is called meanwhile.
        		Playlist currentOrInitialPlaylist = currentPlaylist;
        		if (currentOrInitialPlaylist != null) {
        			expandedPlaylistId = 
        					currentOrInitialPlaylist.id;
		            // A missing resource id defaults to 0, and getStringArray throws
		            // Resources.NotFoundException for it, so callers must supply all four ids.
		            final int filesResId = intent.getIntExtra(
		            		EXTRA_FILES_RES_ID, 
		            		0);
		            final int titlesResId = intent.getIntExtra(
		            		EXTRA_TITLES_RES_ID, 
		            		0);
		            final int descriptionsResId = 
		            		intent.getIntExtra(
		            		EXTRA_DESCRIPTIONS_RES_ID, 
		            		0);
		            final int trackTypesResId = 
		            		intent.getIntExtra(
		            		EXTRA_TRACK_TYPES_RES_ID, 
		            		0);
		            final String filename = intent.getStringExtra(
		            		EXTRA_FILENAME);
		            // A null filename passes this check, but savePlaylist rejects null and then
		            // reports ERROR_SAVING.
		            final boolean savePlaylistAfterExpanding = 
		            		!"".equals(filename) &&
		            		intent.getBooleanExtra(
		                    		EXTRA_SAVE_AFTER_EXPANDING, false);
		            if (cancelled) {
		            	// Make sure the status is set to cancelled
		            	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	// Call broadcast
		            	broadcastError(null, currentOrInitialPlaylist.id);
		            	return;
		            } else if (currentOrInitialPlaylist != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
				    		// Prepare expander
				            expander = new Playlist.PlaylistBuilder(
				            		currentOrInitialPlaylist.id, 
				            		currentOrInitialPlaylist.name);
				            if (expander != null) {
				    			String files[] = resources.getStringArray(
				    					filesResId);
				    			String titles[] = resources.getStringArray(
				    					titlesResId);
				    			String descriptions[] = resources.getStringArray(
				    					descriptionsResId);
				    			String trackTypes[] = resources.getStringArray(
				    					trackTypesResId);
	
				    			// Playback position, index, repeat and shuffle are carried over so
				    			// the expanded playlist resumes where the current one was.
				    			expander.currentIndex = 
				    					currentOrInitialPlaylist.currentIndex;
				    			expander.repeatMode = 
				    					currentOrInitialPlaylist.repeatMode;
				    			expander.shuffleMode = 
				    					currentOrInitialPlaylist.shuffleMode;
				    			expander.position = 
				    					currentOrInitialPlaylist.position;
				    			expander.ownerClass = currentOrInitialPlaylist.ownerClass;
	
				    			// Prepare playlist
				                playlist = expander.addTracks(
				                		files, 
				                		titles,
				                		descriptions,
				                		trackTypes).build(); 
				            }
		            	}
		            }
            		// The builder's own cancel flag is checked even when a playlist was built, so
            		// a cancel arriving at the end still discards the result.
            		if (expander != null && expander.isCancelled()) {
            			// Make sure the status is set to cancelled
            			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		// Call broadcast
                		broadcastError(null, expandedPlaylistId);
            		} else if (playlist != null) {
                		// Update status to done
        	    		updateStatus(PlaylistStatus.EXPANDED);
        	       		// The service is notified with the expanded playlist, and currentPlaylist
        	       		// is replaced only afterwards.
        	       		AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
		            		// Call broadcast
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(
		            				BROADCAST_PLAYLIST_EXPANDED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = playlist;
		                    // Fill in the parameters for the extra
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);
	                    }
	                    // Saving happens after the EXPANDED broadcast, so receivers see the new
	                    // playlist before it is on disk; a save failure then sends its own ERROR
	                    // broadcast.
	                    if (savePlaylistAfterExpanding) {
	                    	savePlaylist(playlist, filename);
	                    }
            		} else {
                		// Update status to error
                		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            			// Call broadcast
                		broadcastError(null, expandedPlaylistId);
            		}
        		} else {
            		// Update status to error
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			// Call broadcast
            		broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
        		updateStatus(PlaylistStatus.SAVING);
        		Playlist currentOrInitialPlaylist = currentPlaylist;
	            String filename = intent.getStringExtra(
	            		EXTRA_FILENAME);
	            savePlaylist(currentOrInitialPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs intents one at
            // a time on a worker thread; waiting for the queue would let the running load or
            // expansion finish first.
            if (ACTION_CANCEL.equals(action)) {
            	// Make sure loading and preparing the playlist are cancelled
        		cancelled = true;
        		if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
				if (expander != null) {
					expander.cancel();
        		}
				stopSelf();
            }
        }
        // ACTION_CANCEL also reaches onHandleIntent through this call, but it is queued behind the
        // running work, so the flags set above are what actually stop the current load or
        // expansion.
        return super.onStartCommand(intent, flags, startId);
    }
}
