/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and keeps the result as a static current playlist. EXPAND builds a new playlist
 * from string-array resources on top of that current playlist and can then save it. SAVE writes
 * the current playlist to a file. Each step records a status both in a field and in private shared
 * preferences, so the static query methods can read it without a service instance. A CANCEL intent
 * is caught on the main thread in onStartCommand, which flags the running loader or expander.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585287_PlaylistManager extends IntentService {

    /**
     * Static so it outlives one service instance: a later EXPAND or SAVE intent, possibly handled
     * by a new instance, works on what an earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; setStatus also copies it to shared preferences.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Set by the worker thread and read by onStartCommand and onDestroy on the main thread; it
     * holds the loader for both loads and saves.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so later intents handled by
     * this instance also see it.
     */
    private volatile boolean cancelled;

    public Audio585287_PlaylistManager() {
        super("Audio585287_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Common prefix of the action strings this service accepts and broadcasts.
        return "com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // --------------------------------------------------------------------------------
    //  LIFECYCLE
    // --------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so teardown does not interrupt a write that
        // is under way; only an unfinished load is flagged.
        if(status != PlaylistManagerStatus.SAVING) {
            if(loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one by one, so a CANCEL reaching
        // onHandleIntent would wait behind the task it is meant to stop; checking it here on the
        // main thread flags the running task at once.
        if(intent != null && "com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // --------------------------------------------------------------------------------
    //  THREADED PROCESSING
    // --------------------------------------------------------------------------------
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if(intent != null) {
            String action = intent.getAction();
            
            // Load
            if("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                
                String filepath = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is
                // absent; createLoadIntent passes 0, which turns the age check off.
                long maxAgeMilliseconds =
                        intent.getLongExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                
                // A missing or empty path fails before any loader is created; status must be set
                // first because broadcastError copies the current status into its intent.
                if(filepath == null || "".equals(filepath)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                } else {
                    playlist = loadPlaylist(filepath, maxAgeMilliseconds);
                    // Cancellation from any source wins over the result, even when loadPlaylist
                    // returned a playlist, so a cancelled load never replaces the current
                    // playlist.
                    if(cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else {
                        if(playlist != null) {
                            // Broadcast PLAYLIST_LOADED
                            if(playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                
                                i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", filepath);
                                i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        } else {
                            // Broadcast PLAYLIST_NOT_LOADED
                            Intent i = new Intent();
                            i.setAction("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the load failed without throwing.
                            i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", filepath);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
            
            // Expand
            } else if("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                
                // EXPAND needs a playlist already stored by an earlier LOAD or EXPAND; with none
                // it reports ERROR_EXPANDING and no playlist id.
                Playlist current = getCurrentPlaylist();
                String playlistId = null;
                
                if(current == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = current.id;
                
                    // Each resource id defaults to 0 when its extra is absent.
                    int idsResId = intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filepath = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME");
                    
                    // An empty path turns saving off; a null path still reads the extra, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean save = "".equals(filepath) ? false :
                        intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // Checked before any resources are read, so a CANCEL that arrived while this
                    // intent was queued stops it without building anything.
                    if(cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if(current != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            expandTask = new Playlist.PlaylistExpander(current.id, current.title);
                            if(expandTask != null) {
                                String[] ids = resources.getStringArray(idsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                // The expanded playlist takes folder, expand, shuffle and repeat mode
                                // from the current one.
                                expandTask.folder = current.folder;
                                expandTask.expandMode = current.expandMode;
                                expandTask.shuffleMode = current.shuffleMode;
                                expandTask.repeatMode = current.repeatMode;
                                // addTracks pairs the four arrays into tracks and build produces a
                                // new Playlist with the current one's id and title.
                                playlist = expandTask.addTracks(ids, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    
                    // A cancel during addTracks or build is reported even if a playlist was
                    // produced, and the current playlist is left as it was.
                    if(expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(playlist != null) {
                            // Status is set before AudioService is told and before the broadcast,
                            // so a status read from a receiver already shows EXPANDED.
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(current);
                            
                            // EXPANDED
                            if(playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                setCurrentPlaylist(playlist);
                                
                                i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVED or ERROR_SAVING.
                            if(save) {
                                savePlaylist(playlist, filepath);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            
            // Save
            } else if("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                
                String filepath = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME");
                // With no current playlist or an empty path, savePlaylist reports ERROR_SAVING and
                // sends an error broadcast.
                savePlaylist(getCurrentPlaylist(), filepath);
                
            // Cancel
            } else if("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.action.CANCEL".equals(action)) {
                // this is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Returns null when loading is cancelled, fails, is stale, or the file is missing. The status
     * is STALE, NOT_FOUND or ERROR_LOADING; a cancel or a non-throwing failure leaves it unchanged.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMilliseconds) {
        Playlist playlist = null;
        
        // Stored in the field before loading so onStartCommand and onDestroy can flag this loader
        // while load runs.
        loadTask = new Playlist.PlaylistLoader();
        if(loadTask != null) {
            try {
                // Taken before load, so the time the load takes does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                
                loadTask.load(this, filepath);
                
                if(loadTask.isCancelled() || loadTask.hasFailed()) {
                    // cancelled or failed: no playlist is returned
                } else {
                    long age = now - loadTask.timestamp;
                    
                    // A max age of 0 or less skips the check. Example: max 86,400,000 ms with
                    // timestamp 25 hours ago gives an age of 90,000,000, which is STALE. A negative
                    // age, with timestamp after now, is also STALE.
                    if(maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService; a stale one
                        // is read but never returned.
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filepath) {
        if(playlist != null && filepath != null && !"".equals(filepath)) {
            // SAVING makes onDestroy leave this loader alone while the write runs.
            setStatus(PlaylistManagerStatus.SAVING);
            
            // The loader is built around the playlist and kept in loadTask, so a CANCEL during the
            // save can still flag it.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if(loadTask == null) {
                return;
            }
        	try {
                loadTask.save(this, filepath);
                
                setStatus(PlaylistManagerStatus.SAVED);
                
                // Broadcast PLAYLIST_SAVED
                Intent i = new Intent();
                i.setAction("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", filepath);
                broadcaster.sendBroadcast(i);
                
                // Returns here on success so only the failure paths reach the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through...
            }
        }
        
        // Reached when the playlist or path is missing or the write threw IOException; the error
        // broadcast carries ERROR_SAVING and the path, which may be null.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }
    
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        
        // commit writes synchronously, so when this returns the status is already visible to
        // getStatus from other components.
        SharedPreferences sharedPrefs = getSharedPreferences("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if(ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            if(sharedPrefs.contains("STATUS")) {
                // The stored string is an enum name written by setStatus, which valueOf turns back
                // into the constant.
                status = PlaylistManagerStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the stored status, so they work from any ContextWrapper even when no
     * service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

	static Intent createLoadIntent(Context context, String playlistPath) {
        // Targets this service explicitly, so the intent is delivered to it and queued on its
        // worker thread.
        Intent i = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.action.LOAD", null, context, Audio585287_PlaylistManager.class);
        i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", playlistPath);
        // a maximum age of 0 disables the staleness check
        i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
	}

	/**
	 * Reports the status already in the field, so every caller sets its failure or cancel status
	 * before calling; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filepath, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.Dravenix.AishwaNahlaBunda.Audio585287.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.STATUS", status.name());
        if(filepath != null) {
            i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", filepath);
        }
        if(playlistId != null) {
            i.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
	}

}
