/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome as a local broadcast. The last loaded or expanded playlist goes in a
 * static field that other code reads and writes. Each step records a status in SharedPreferences,
 * so other components can query it through the static helpers without binding to the service.
 * ACTION_CANCEL acts in onStartCommand on the main thread, because the worker would reach it only
 * after the running request finishes. The worker checks the resulting flags after loading or
 * expanding.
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

public class Audio585282_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. It is replaced on a successful load or
     * expand and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Replaced by each load and each save, so it always refers to the most recent file operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared on this instance.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    public Audio585282_PlaylistManager ()
    {
        super ("Audio585282_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
        cancelled = false;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy ()
    {
        // A save is left to finish; only an active load or save started outside the SAVING status
        // is marked cancelled.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isLoading () || loader.isSaving ()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending () || expander.isRunning ()))
            expander.cancel ();

        super.onDestroy ();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();

            // Flags the running work directly instead of waiting in the queue.
            // super.onStartCommand still queues the intent, and onHandleIntent then does nothing
            // with it.
            if (ACTION_CANCEL.equals (action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel ();

                stopSelf ();
            }
        }

        // Passing every intent to IntentService keeps its queue and its start-ID bookkeeping
        // intact.
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction ();

            if (ACTION_LOAD.equals (action))
            {
                setStatus (PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra (EXTRA_FILENAME);
                long maxAge = intent.getLongExtra (EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals (filename))
                {
                    playlist = loadPlaylist (filename, maxAge);

                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was produced.
                    if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ()))
                    {
                        setStatus (PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                        return;
                    }
                }
                else
                {
                    setStatus (PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent localIntent = new Intent ();
                        localIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra (EXTRA_FILENAME, filename);
                        localIntent.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast (localIntent);
                    }
                }
                else
                {
                    // A null result here carries the status left by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                    Intent localIntent = new Intent ();
                    localIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra (EXTRA_STATUS, status.name ());
                    localIntent.putExtra (EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast (localIntent);
                }
            }
            else if (ACTION_EXPAND.equals (action))
            {
                setStatus (PlaylistManagerStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = unexpandedPlaylist != null ? unexpandedPlaylist.id : null;

                if (unexpandedPlaylist != null)
                {
                    // Each ID must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the 0 default, and this
                    // is not caught here.
                    int filesArray = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titlesArray = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArray = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArray = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra (EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus (PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError (null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null)
                    {
                        Resources res = getResources ();

                        if (res != null)
                        {
                            // The expander copies the unexpanded playlist's ID, title, folder and
                            // modes, so the expanded playlist keeps the same identity.
                            expander = new Playlist.PlaylistExpander (unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (expander != null)
                            {
                                String[] files = res.getStringArray (filesArray);
                                String[] titles = res.getStringArray (titlesArray);
                                String[] descriptions = res.getStringArray (descriptionsArray);
                                String[] trackTypes = res.getStringArray (trackTypesArray);

                                expander.folder = unexpandedPlaylist.folder;
                                expander.expandMode = unexpandedPlaylist.expandMode;
                                expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                expander.repeatMode = unexpandedPlaylist.repeatMode;

                                expandedPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled ())
                    {
                        setStatus (PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus (PlaylistManagerStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one reaches listeners through the broadcast and
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded (unexpandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent localIntent = new Intent ();
                            localIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast (localIntent);
                        }

                        // The save runs on the same worker pass, so its status and broadcast
                        // follow EXPANDED and the expanded broadcast.
                        if (saveAfterExpanding)
                            savePlaylist (expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else
                {
                    setStatus (PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if (ACTION_SAVE.equals (action))
            {
                setStatus (PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra (EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends as ERROR_SAVING with an error
                // broadcast.
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals (action))
            {
            }
        }
    }

    private Playlist loadPlaylist (final String filename, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader ();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the age.
                final long now = System.currentTimeMillis ();
                loader.load (this, filename);

                if (!loader.isCancelled () && !loader.hasFailed ())
                {
                    final long age = now - loader.timestamp;

                    // A max age of 0 or less turns the age check off; createLoadIntent sends 0, so
                    // its loads are never stale. Example: with the 1-day default, a file stamped 2
                    // days ago has age 172800000, which exceeds 86400000, so it is STALE and no
                    // playlist is returned. A timestamp in the future also counts as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                        setStatus (PlaylistManagerStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist (this);
                        setStatus (PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus (PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace ();
                setStatus (PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends with either SAVED plus BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING plus BROADCAST_ERROR.
     * An IOException falls through to the error path after its stack trace is printed.
     */
    private void savePlaylist (final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals (filename))
        {
            setStatus (PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistLoader (playlist);

            if (loader != null)
            {
                try
                {
                    loader.save (this, filename);
                    setStatus (PlaylistManagerStatus.SAVED);
                    Intent localIntent = new Intent ();
                    localIntent.setAction (BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra (EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast (localIntent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace ();
                }
            }
            else
                return;
        }

        setStatus (PlaylistManagerStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after sees the
     * new value. It runs on the worker thread except during construction.
     */
    private void setStatus (final PlaylistManagerStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();

            if (editor != null)
            {
                editor.putString (PREF_STATUS, newStatus.name ());
                editor.commit ();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * string that is not a constant name; this class writes only name() values.
     */
    static PlaylistManagerStatus getStatus (ContextWrapper context)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences (PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains (PREF_STATUS))
            status = PlaylistManagerStatus.valueOf (prefs.getString (PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name ()));

        return status;
    }

    static boolean isExpanding (ContextWrapper context)
    {
        return getStatus (context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
        PlaylistManagerStatus status = getStatus (context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context)
    {
        PlaylistManagerStatus status = getStatus (context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so the file loads however old it is.
     */
    static Intent createLoadIntent (final Context context, final String filename)
    {
        Intent intent = new Intent (ACTION_LOAD, null, context, Audio585282_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Reports the current status name. Filename and playlist ID are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError (final String filename, final String playlistId)
    {
        Intent intent = new Intent ();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_STATUS, status.name ());

        if (filename != null)
            intent.putExtra (EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast (intent);
    }

    /**
     * All actions and broadcasts start with this prefix, so callers can match them without listing
     * each constant.
     */
    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }

    /**
     * The action prefix for this class.
     */
    private static final String ACTION_PREFIX = "com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.";
    /**
     * The prefix for extras of this class.
     */
    private static final String EXTRA_PREFIX = "com.Dravenix.AishwaNahlaBunda.PlaylistManager.";
    /**
     * Intent action to load a playlist.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Intent action to expand a playlist that was loaded.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Intent action to save the current playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Intent action to cancel loading or expanding.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast intent when playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast intent when playlist wasn't able to be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast intent when playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast intent when playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast intent when loading/expanding/saving playlist results in error.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra coming with intents declaring the file name of the loaded or saved playlist.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra coming with intents declaring the ID of the loaded or expanded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Extra coming with intents declaring the resource ID of files to be expanded.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Extra coming with intents declaring the resource ID of titles of files to be expanded.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Extra coming with intents declaring the resource ID of descriptions of files to be expanded.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra coming with intents declaring the resource ID of track types for files to be expanded.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Extra coming with intent declaring how old a playlist can be (in ms) before it should be reloaded.
     * Only applies to actions which load playlists; not save or expand.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Extra coming with intent causing resultant Playlist to be saved after successful expansion.
     * Only applies to expand action.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra coming with intents declaring the status for a broadcast.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Preferences file name.
     */
    private static final String PREFS_NAME = "com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager";
    /**
     * Preference key for status field.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Default maximum age for playlists is 1 day, in milliseconds.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000;
}
