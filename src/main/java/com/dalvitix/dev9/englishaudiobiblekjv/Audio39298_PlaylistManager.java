/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file and checks its
 * age, expands the current playlist from four string-array resources, and saves a playlist to a
 * file. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. Each status change is also committed to private SharedPreferences, so
 * the static getStatus helpers can report progress to callers without a service reference. The
 * loaded or expanded playlist sits in a static field that EXPAND and SAVE read. Cancel intents are
 * handled on the main thread in onStartCommand, which sets flags that the worker checks after
 * loading or building.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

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

public class Audio39298_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalvitix.dev9.englishaudiobiblekjv.Audio39298.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Shared by every instance and by the static accessors; it is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * onStartCommand and onDestroy read this on the main thread while onHandleIntent writes it on
     * the worker thread, hence volatile; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, either a load or a save loader, so the main thread can cancel
     * it from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    public Audio39298_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super(Audio39298_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio39298_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Every broadcast path uses this manager, and IntentService calls onCreate before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, this field holds the save loader created in savePlaylist, so
        // it is left to finish; otherwise a pending or running load is cancelled by setting its
        // state directly.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(builder != null && (builder.isPending() || builder.isRunning())){
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // IntentService queues intents and runs them one at a time, so a cancel handled in
            // onHandleIntent would wait until the job it targets had finished; handling it here
            // reaches the running job at once.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(builder != null) builder.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or builder that is still
                // active.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {

                Playlist playlist = null;
                // Written before validation, so isLoadingOrExpanding is already true while the
                // filename is checked.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day when the extra is absent; createLoadIntent passes 0, which turns off the
                // age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);

                // A null filename produces an error broadcast with no filename extra, because
                // broadcastError skips null values; an empty filename is included.
                if(filename == null || "".equals(filename) ){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    playlist = loadPlaylist(filename,maxAge);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back. The builder tested here can be one left over
                    // from an earlier EXPAND.
                    if(cancelled
                            || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())){
                        // loader and/or builder was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if(playlist != null) {
                        // loaded a playlist
                        if(playlist != null){
                            // notify any components waiting for the playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so receivers that call getCurrentPlaylist see
                            // the new playlist; the status stays FRESH from loadPlaylist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // failed to load a playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole build uses one playlist, even if the static field changes
                // meanwhile.
                final Playlist playlist = currentPlaylist;
                String id = null;

                if(playlist != null){
                    id = playlist.id;

                    // All four ids default to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // every id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,false);

                    // check for cancellation
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        // Returns before a builder is made, leaving the status
                        // CANCELLED_EXPANDING.
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // build the expanded playlist from the resource arrays
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's metadata; its
                                // tracks come from the four arrays, which are passed in parallel.
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // check for cancellation
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                    }
                    else if (expandedPlaylist != null) {
                        // The status is set and AudioService is told before the broadcast goes
                        // out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null){
                            // notify any components waiting for the playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // check if we need to save the playlist
                        if(save) savePlaylist(expandedPlaylist,filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,id);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // dealt with in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is
     * fresh. Otherwise it returns null, leaving the status at ERROR_LOADING, STALE or NOT_FOUND,
     * or at LOADING after a cancel; the caller tells these cases apart by the cancellation checks
     * and the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try{
                // The time is taken before loading, so the file's age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()){
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // check if the playlist file is fresh
                    long age = now - loader.timestamp;
                    // For example, with the default maxAge of 86,400,000 ms, a file stamped two
                    // days earlier has an age of 172,800,000 ms and is STALE. A timestamp in the
                    // future makes the age negative, which is also STALE. A maxAge of 0 or less
                    // accepts any age.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        // playlist file is stale

                        setStatus(PlaylistStatus.STALE);

                    }
                    else {
                        // freshly loaded playlist file

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            }
            catch(FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early; invalid arguments and IO failures
     * both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        try{
            if(playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any load loader; because the status is already SAVING, onDestroy will
                // not cancel this one.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * The in-memory copy is updated first, then commit writes the value synchronously, so a
     * getStatus call from another component sees it as soon as this method returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null){
                editor.putString(PREFS_KEY_STATUS,status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null && settings.contains(PREFS_KEY_STATUS)){
            String name = settings.getString(PREFS_KEY_STATUS,PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context){
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * A max age of 0 turns off the freshness check, so any file that loads successfully is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio39298_PlaylistManager.ACTION_LOAD, null, context,
                Audio39298_PlaylistManager.class);
        intent.putExtra(Audio39298_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio39298_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * The reported status is whatever the field holds, so callers set it first; null filename or
     * id extras are left out.
     */
    private void broadcastError(String filename, String id){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
