/*
 * An IntentService that loads playlists from files, expands the current playlist with tracks
 * listed in string-array resources, and saves playlists, one request at a time on its worker
 * thread, reporting each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading and saving go through loadPlaylist and savePlaylist, which drive a
 * Playlist.PlaylistLoader, and expansion runs a Playlist.PlaylistExpander seeded from the static
 * currentPlaylist. A successful load or expansion replaces currentPlaylist and notifies
 * AudioService. Each setStatus call also stores the status in private SharedPreferences, so other
 * components can poll progress through getStatus and the is… helpers.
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

/**
 * Helper class for loading, expanding and saving playlists on a background thread.
 *
 */
public class Audio585289_PlaylistManager extends IntentService
{
    // key constants
    private static final String pkgName = "com.Dravenix.AishwaNahlaBunda.Audio585289.";
    /**
     * Action and broadcast names share this prefix, while extras use the shorter extraPrepend, so
     * extra keys lack the "Audio585289." segment.
     */
    private static final String actionPrepend = pkgName + "PlaylistManager.";
    private static final String extraPrepend = "com.Dravenix.AishwaNahlaBunda.";

    // Intent actions
    public static String getActionPrefix() { return actionPrepend; }
    /**
     * Only ACTION_CANCEL is looked at in onStartCommand. The other actions do their work in
     * onHandleIntent.
     */
    static final String ACTION_LOAD = actionPrepend + "action.LOAD";
    static final String ACTION_EXPAND = actionPrepend + "action.EXPAND";
    static final String ACTION_SAVE = actionPrepend + "action.SAVE";
    static final String ACTION_CANCEL = actionPrepend + "action.CANCEL";

    // Intent broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = actionPrepend + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when the load finished without being cancelled but produced no playlist; unlike
     * BROADCAST_ERROR it always carries the filename.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrepend + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = actionPrepend + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = actionPrepend + "broadcast.PLAYLIST_SAVED";
    /**
     * Built by broadcastError, which attaches the current status and, when non-null, the filename
     * or playlist id.
     */
    static final String BROADCAST_ERROR = actionPrepend + "broadcast.ERROR";

    // Extra data
    static final String EXTRA_FILENAME = extraPrepend + "PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = extraPrepend + "PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = extraPrepend + "PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = extraPrepend + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = extraPrepend + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrepend + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = extraPrepend + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrepend + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = extraPrepend + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Created in onCreate and used for every broadcast, so receivers must be registered with the
     * same in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN without being written to preferences, so getStatus can report an older
     * stored value until the first setStatus call.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets this flag. Loading checks it after the load, and expansion checks it
     * before building starts.
     */
    private volatile boolean cancelled;
    // small amount of state information shared between all parts of the app
    private static Playlist currentPlaylist;

    // static getter and setter for currentPlaylist
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio585289_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio585289_PlaylistManager");
    }

    public void onCreate()
    {
        super.onCreate();
        // Needs a Context, so it is fetched here rather than at field initialisation; the service
        // lifecycle runs onCreate before any onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel any load or expansion operation that is underway
        if (status != PlaylistManagerStatus.SAVING)
        {
            // While status is SAVING the loader is left to finish writing; otherwise a loader that
            // is still loading or saving is marked cancelled.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // handle onStartCommand if cancel is called concurrently
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches work already running on the worker. The cancel intent is still queued by
            // super and does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service triggers onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; createLoadIntent always
                // supplies 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // For a null filename the error broadcast carries no EXTRA_FILENAME, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }

                Intent localIntent;
                Playlist outputPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation takes precedence over a result: even a loaded playlist is dropped
                // and currentPlaylist is kept. The expander field tested here is whatever the last
                // expansion left behind.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                }
                else if (outputPlaylist != null)
                {
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = outputPlaylist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                else
                {
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING. If load reports failure without throwing, this is still
                    // LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist outputPlaylist = null;
                // Snapshot of the shared static, so the whole expansion works on one playlist even
                // if another component calls setCurrentPlaylist meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;

                if (playlistToExpand != null)
                    playlistId = playlistToExpand.id;
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }

                // A missing extra leaves an id of 0, which is not a valid resource id, so the
                // matching getStringArray call throws Resources.NotFoundException.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false. A null filename still reads the extra, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                final Resources resources;

                // Cancellation after this point is detected through expander.isCancelled once
                // build returns.
                if (cancelled) // cancelled before expanding started
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null && (resources = getResources()) != null)
                {
                    // Stored in the field so that onStartCommand and onDestroy can cancel it while
                    // addTracks runs.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (expander != null)
                    {
                        String[] filenames = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                        // propagate playlist settings
                        expander.folder = playlistToExpand.folder;
                        expander.expandMode = playlistToExpand.expandMode;
                        expander.shuffleMode = playlistToExpand.shuffleMode;
                        expander.repeatMode = playlistToExpand.repeatMode;

                        // The new playlist keeps the source playlist's id, title, folder and the
                        // three modes copied above, plus the tracks from the four arrays.
                        outputPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel that arrives during addTracks or build discards the result and leaves
                // currentPlaylist unchanged.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlistId);
                    return;
                }
                else if (outputPlaylist != null)
                {
                    // AudioService hears of the old playlist before the expanded one replaces it in
                    // currentPlaylist.
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // hand the prior playlist to the service
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (outputPlaylist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before sending, as with a load, so listeners read the expanded
                        // playlist.
                        currentPlaylist = outputPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    // Optionally save the expanded playlist
                    if (saveAfterExpanding)
                        savePlaylist(outputPlaylist, filename);
                }
                else
                {
                    // Reached when build returned null or getResources returned null.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError((String)null, playlistToExpand.id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or an empty or null filename ends in ERROR_SAVING and an
                // error broadcast inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        final Context context = this;
        Playlist playlist = null;

        // Each call replaces the field, so a cancel always targets the current operation rather
        // than an older loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so time spent in load does not count
                // toward the file's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(context, filename);

                // If the load was cancelled or failed, the method returns null without touching
                // status.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long fileAge = currentTime - loader.timestamp;
                    // Example: with a max age of 1000, a current time of 5000 and a timestamp of
                    // 4500, the age is 500 and the playlist is fresh. A timestamp of 3000 gives
                    // 2000, which is stale. A timestamp later than the current time gives a
                    // negative age and is also stale.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(context);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // hand the new playlist to the service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistManagerStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        final Context context = this;

        // An invalid playlist or filename is reported as a save error without creating a loader.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            // Wraps the playlist being saved and replaces the loader field; onDestroy will not
            // cancel it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(context, filename);
                    // SAVED and the broadcast happen only if save returned without throwing.
                    setStatus(PlaylistManagerStatus.SAVED);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, (String) null);
                }
            }
        }
        else
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;

        // Uses the same preferences file name as getStatus. commit writes synchronously, so a read
        // after setStatus returns sees the new value.
        final SharedPreferences sharedPref = getSharedPreferences(pkgName + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
        PlaylistManagerStatus savedStatus = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(pkgName + "PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains("STATUS"))
                savedStatus = PlaylistManagerStatus.valueOf(sharedPref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status, so it reflects the last setStatus call, even one made before
        // the service was recreated.
        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus savedStatus = getStatus(context);
        return (savedStatus == PlaylistManagerStatus.LOADING ||
                savedStatus == PlaylistManagerStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus savedStatus = getStatus(context);
        return (savedStatus == PlaylistManagerStatus.SAVING ||
                savedStatus == PlaylistManagerStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // a max age of 0 loads the file regardless of its age
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio585289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends whatever status was last set, which is why each caller sets its error or cancelled
        // status before calling.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(localIntent);
    }

}
