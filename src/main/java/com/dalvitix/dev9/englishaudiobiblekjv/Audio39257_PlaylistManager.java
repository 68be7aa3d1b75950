/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through local broadcasts that carry the filename, the playlist id or the
 * status name. A playlist produced by a load or an expand is kept in a static field. A later
 * expand or save works on whatever playlist that field holds, and a save with no playlist there
 * fails. Each step writes its status to a volatile field and to shared preferences, so other
 * components can poll it through the static status helpers. A cancel intent is handled in
 * onStartCommand on the main thread, before it is queued, and marks the loader, the builder and a
 * flag that the worker checks.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio39257_PlaylistManager extends IntentService {
	/**
	 * Only ACTION_CANCEL sets this, and this class never clears it, so any request handled later
	 * by the same instance is treated as cancelled. Loads check it after loading and expands check
	 * it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * These two fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread to stop work in progress; the loader field is also
	 * reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Every change goes through setStatus, which also stores it in preferences; broadcastError
	 * reads this field, so the status must be set before any error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	public Audio39257_PlaylistManager() {
		super("Audio39257_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39257_PlaylistManager.currentPlaylist = currentPlaylist;
    }
	
	static Playlist getCurrentPlaylist() {
        return Audio39257_PlaylistManager.currentPlaylist;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Every result and error is sent through this broadcaster, so it must exist before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is not cancelled, so a save in progress is left to
    	// finish; the builder is cancelled in every case.
    	if (status != PlaylistStatus.SAVING &&
    			(loader != null && (loader.isPending() || loader.isRunning()))) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning()))
    		builder.cancel();
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (builder != null)
            		builder.cancel();
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours, or 86,400,000 ms, and applies only when the extra is
                // absent; createLoadIntent passes 0, which turns off the staleness check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;
				// A missing or empty filename gives ERROR_LOADING; when it is null, the error
				// broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
			    	// Cancellation is checked only after loading returns, so a load that finished
			    	// before the cancel is still reported as cancelled and its playlist is not
			    	// stored.
			    	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	} else {
						// A null result covers stale, not found, error and
						// cancelled-without-failure; the status name in the broadcast lets
						// receivers tell these cases apart.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The playlist is stored before the broadcast is sent, so
						        // receivers that call getCurrentPlaylist see the new one.
						        setCurrentPlaylist(playlist);
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
			    	}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                final int playlistTracksId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final boolean saveAfterExpanding;
                final String filename;
                Playlist playlist = null;
	        		// The expanded playlist reuses the current playlist's id, title, description,
	        		// category, author and imageUrl and adds tracks from four string-array
	        		// resources; with no current playlist the expand fails at once.
	        		Playlist currentPlaylist = getCurrentPlaylist();
	        		if (currentPlaylist == null) {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, null);
	        		} else {
	        			playlistId = currentPlaylist.id;
	                    filename = intent.getStringExtra(EXTRA_FILENAME);
	                    // The flag holds only if the extra is set and the filename is not empty; a
	                    // null filename passes this test (!"".equals(null) is true) and then fails
	                    // in savePlaylist with ERROR_SAVING.
	                    saveAfterExpanding = !"".equals(filename) 
	                    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            		// Checked before building, so a cancel that arrives in time skips all
	            		// resource reads.
	            		if (cancelled) {
	    		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		    		broadcastError(null, currentPlaylist.id);
	    		    		return;
	            		} else {
	            			if (currentPlaylist == null)
	                			playlist = null;
	            			else {
	                    		Resources res = getResources();
	                    		if (res == null)
	                    			playlist = null;
	                    		else {
	                        		// Stored in the field before building, so a cancel from the
	                        		// main thread can reach the builder while addTracks or build
	                        		// runs.
	                        		builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
				        			if (builder == null)
				        				playlist = null;
				        			else {
		                        		final String[] playlistTracks = res.getStringArray(playlistTracksId);
		                        		final String[] playlistTitles = res.getStringArray(playlistTitlesId);
		                        		final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsId);
		                        		final String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesId);
		                        		builder.description = currentPlaylist.description;
		                        		builder.category = currentPlaylist.category;
		                        		builder.author = currentPlaylist.author;
		                        		builder.imageUrl = currentPlaylist.imageUrl;
		                        		// The arrays are passed in the order tracks, titles,
		                        		// descriptions, types, which differs from the order they
		                        		// are read in.
		                        		playlist = builder.addTracks(playlistTracks, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
				        			}
	                    		}
	            			}
	            		}
                    	// The builder's cancel state is checked first, so a cancelled build
                    	// reports CANCELLED_EXPANDING even if it returned a playlist.
                    	if (builder != null && builder.isCancelled()) {
    			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			    		broadcastError(null, playlistId);
    	            	} else {
                    		if (playlist == null) {
		                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    	broadcastError(null, playlistId);
		                    } else {
		                    	setStatus(PlaylistStatus.EXPANDED);
		                    	// Receives the expanded playlist. It replaces the current one
		                    	// only below.
		                    	AudioService.onPlaylistExpanded(playlist);
		                    	if (playlist != null) {
			                    	Intent broadcastIntent = new Intent();
			                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                        // As with loading, the playlist is stored before the broadcast
			                        // so that receivers see it.
			                        setCurrentPlaylist(playlist);
			                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    					broadcaster.sendBroadcast(broadcastIntent);
		                    	}
		                    	// Saving runs on the same thread right after expanding, moving the
		                    	// status from EXPANDED to SAVING and then to SAVED or
		                    	// ERROR_SAVING.
		                    	if (saveAfterExpanding)
				                    savePlaylist(playlist, filename);
                    		}
		            	}
	        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the current playlist is; if none is set, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
	}

	/**
	 * Returns a playlist only when it is fresh; stale, not found, failed, I/O error and cancelled
	 * all return null. A cancelled load that has not failed leaves the status at LOADING, and
	 * AudioService hears of a fresh playlist before the caller checks for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long now;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                now = System.currentTimeMillis();
				
				loader.load(this, filename);
		    	if (!(loader.isCancelled() || loader.hasFailed())) {
        			long playlistAge = now - loader.timestamp;
		    		// Example: if maxAge is 86,400,000 and the timestamp is 90,000,000 ms before
		    		// now, the age is over the limit, so the playlist is stale. A timestamp in the
		    		// future gives a negative age, which is also stale. A maxAge of 0 or less
		    		// never marks a playlist stale.
		    		boolean isStale = (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs));
					if (isStale)
						setStatus(PlaylistStatus.STALE);
					else {
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist and replaces the field; because the status is
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		    	Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
    /**
     * commit writes synchronously, so a component calling getStatus right after sees this value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name is not an enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Max age 0 means a playlist loaded through this intent is never treated as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Audio39257_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }
    
    /**
     * Carries the current value of the status field; the filename and the id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
    }
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager.";
	// Extras use a prefix without the "Audio39257." part
	private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.";
	/**
	 * Names the preferences file whose single key, "STATUS", holds the last status name.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39257.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Lets receivers outside this class build or match action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
