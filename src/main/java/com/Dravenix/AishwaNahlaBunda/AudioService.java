/*
 * Runs one MediaPlayer for the current playlist item. Start commands (PLAY, PAUSE, STOP, PREVIOUS,
 * NEXT) drive it, and bound screens use it through LocalServiceBinder. A PLAY for another playlist
 * is parked in the waiting fields while that playlist's load intent fires; onPlaylistLoaded later
 * adopts the list and plays. Every state change goes through setState, which copies the state into
 * the playlist, broadcasts STATE_CHANGED and starts or stops the foreground notification.
 * Positions of downloadable items come from the shared audio_cache.dat map and are saved back to
 * it on pause, stop and completion.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of its playlist with MediaPlayer: an asset from the playlist's folder,
 * the downloaded copy when the shared cache holds one, else the url. At a track's end it moves on
 * by the playlist's modes. It keeps the stored position of downloadable items, stays in the
 * foreground while it has a track, and tells the screens what happens through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the initial state and the one that every stop and error returns to.
     */
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String P = "com.Dravenix.AishwaNahlaBunda.";
    /**
     * Must match AudioListAdapter.CACHE_FILE; the map is reached only through
     * AudioCacheService.lookupMap and may be absent.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** Not the ids of AudioCacheService, AudioCacheSaver or AudioCacheUpdater. */
    private static final int NOTIFICATION_ID = 0x5a80;

    /** The running instance, reached by the static hooks the playlist managers call. */
    private static AudioService instance;

    /** Offset in ms for the next PLAY when above 0; reset to 0 once used. */
    public int startPosition;
    /**
     * Read only by setPlaylist.
     */
    private boolean playWhenReady;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True from onPrepared until the next reset; it guards every call that needs a prepared
     * player, such as getPosition and seekTo.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * The position to apply once the player is prepared, because MediaPlayer does not allow
     * seeking before onPrepared.
     */
    private int seekOnPrepared;

    /** A PLAY for a playlist this service does not hold, waiting for onPlaylistLoaded. */
    private String waitingId;
    /**
     * Index and title from the waiting PLAY; the title lets waitingIndexIn find the track if the
     * list has changed order.
     */
    private int waitingIndex;
    private String waitingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Creating a channel that already exists is allowed, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        // Comparing from the constant side lets a null intent or action fall through every branch
        // and simply return.
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            final String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // A PLAY with no playlist id, or with the id already held, plays at once; otherwise it
            // waits for that list to load.
            if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
                waitingId = id;
                waitingIndex = index;
                waitingTitle = intent.getStringExtra(P + "extra.TITLE");
                // With no load intent, the PLAY stays waiting until some other load delivers a
                // list with this id.
                final PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the wait, so a later load of the same id does not
                    // start this PLAY.
                    waitingId = null;
                    error(e.toString());
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS always plays after moving. NEXT plays only when moveToNext returns true, so
            // otherwise it does nothing.
            if (playlist != null) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service with a null intent after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        stopForeground(true);
        // A newer instance may already have taken the hook, so it is cleared only if it still
        // points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays the playlist's item at index; -1 means the current item, or the first. */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // getCurrentIndex may be negative when nothing is selected; max with 0 then picks the
            // first item. Example: current 3 gives 3, current -1 gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            error(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        // startPosition applies to this call only, whichever path is taken below.
        int position = startPosition;
        startPosition = 0;

        // The same track is already prepared and is playing or paused: playback resumes without
        // reloading, seeking first if a position was asked for.
        if (prepared && (state != PlayerState.Stopped) && item.isSameTrack(currentItem)) {
            // Already loaded: go on from where it is.
            if (position > 0) {
                seekTo(position);
            }
            player.start();
            setState(PlayerState.Playing);
            return;
        }

        final boolean trackChanged = !item.isSameTrack(currentItem);
        currentItem = item;
        if (trackChanged) {
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        }
        final AudioCacheMap cache = AudioCacheService.lookupMap(CACHE_FILE);
        // Stored progress is used only when no explicit start position was given, and only for
        // downloadable items, the same items saveProgress writes.
        if ((position == 0) && (cache != null) && item.isDownloadable()) {
            position = cache.getItem(item.uri).progress;
        }
        seekOnPrepared = position;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the existing player to idle so that setDataSource can be called again.
            player.reset();
        }
        prepared = false;
        final String cachedPath = findCachedCopy(item.uri);
        // Assets never stream; other items stream only when no downloaded copy exists on disk.
        streaming = !item.isAsset() && (cachedPath == null);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Asynchronous: onPrepared or onError follows, and the state stays Preparing until
            // then.
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException e) {
            error(e.toString());
        }
    }

    /** The downloaded copy of uri in the shared cache, or null when there is none. */
    static String findCachedCopy(String uri) {
        final AudioCacheMap cache = AudioCacheService.lookupMap(CACHE_FILE);
        // Needs both the cached flag and the file present on disk, so a deleted download falls
        // back to streaming.
        if ((cache != null) && cache.hasFile(uri) && new File(cache.getFilePath(uri)).exists()) {
            return cache.getFilePath(uri);
        }
        return null;
    }

    private void pause() {
        // Only Playing and Preparing are changed; a paused or stopped player is left as it is.
        if (state == PlayerState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared then leaves it paused.
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (prepared) {
            // The position is saved before reset, because reset loses it.
            saveProgress(player.getCurrentPosition());
        }
        if (player != null) {
            player.reset();
        }
        prepared = false;
        // Skips a repeated STATE_CHANGED broadcast and notification update when already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /** Stores the position of a downloadable item in the shared cache. */
    private void saveProgress(int ms) {
        final AudioCacheMap cache = AudioCacheService.lookupMap(CACHE_FILE);
        if ((cache != null) && (currentItem != null) && currentItem.isDownloadable()) {
            // Progress for streams, assets and podcasts is never stored.
            cache.setEntryProgress(currentItem.uri, ms);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Applied before start, so playback begins at the stored position.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        // If a pause arrived while preparing, the state is Paused and the track stays prepared but
        // not started; a later PLAY of the same track resumes it through the fast path in play.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track has its stored position reset, so it starts from the beginning next
        // time.
        saveProgress(0);
        prepared = false;
        // Moves on only in AUTOMATIC expandMode and only when moveToNext accepts an automatic
        // move; otherwise the player ends Stopped.
        if ((playlist != null) && (playlist.expandMode == Playlist.ExpandMode.AUTOMATIC)
                && playlist.moveToNext(Playlist.Trigger.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            mp.reset();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Sends ERROR, then leaves the player Stopped. */
    private void error(String message) {
        // Sent before the reset and the state change, so receivers get ERROR before STATE_CHANGED
        // to Stopped.
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
        if (player != null) {
            player.reset();
        }
        prepared = false;
        setState(PlayerState.Stopped);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist object keeps its own copy of the state, so anything holding the same
            // list can read it.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .setShowWhen(false);
            if ((playlist != null) && (playlist.id != null)) {
                // playlist.id is used as the class name of an activity, so the notification opens
                // that screen with fromNotification set.
                final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // Called on every change to a state other than Stopped, which also refreshes the title
            // in the notification.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Called on a manager's thread with a fresh playlist (may be null); plays a PLAY waiting for its id. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Hops to the main thread, where start commands also run, so the waiting fields are read
        // and cleared on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // A list for another id is ignored, as is one that arrives after the wait was
                // cleared or when no service is running.
                if ((loaded != null) && (service != null) && (loaded.id != null) && loaded.id.equals(service.waitingId)) {
                    service.waitingId = null;
                    service.playlist = loaded;
                    service.play(service.waitingIndexIn(loaded));
                }
            }
        });
    }

    /** The waiting index, or the item with the waiting title when the list has changed since. */
    private int waitingIndexIn(Playlist loaded) {
        final AudioItem item = loaded.getItem(waitingIndex);
        // Example: the waiting index is 2 with title B, but the loaded list now has B at 4, so the
        // scan returns 4. If no title matches, index 2 is used anyway.
        if ((waitingTitle != null) && ((item == null) || !waitingTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (waitingTitle.equals(loaded.getItem(i).title)) {
                    return i;
                }
            }
        }
        return waitingIndex;
    }

    /** Gets the unexpanded list while a manager expands it; the screens hand over the result. */
    public static void onPlaylistExpanded(Playlist unexpanded) {
    }

    /** With false, a list handed over through setPlaylist does not start by itself. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only a stopped player starts here; a playing or paused one keeps its current item even
        // though the list was replaced.
        if (playWhenReady && (playlist != null) && (state == PlayerState.Stopped)) {
            play(-1);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The source is a remote url, not an asset or the cached copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public int getPosition() {
        // -1 means no prepared track, which is distinct from position 0.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // Ignored before prepare; play stores its start position in seekOnPrepared instead.
            player.seekTo(ms);
            // POSITION_CHANGED carries the requested ms, not a position read back from the player.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    /**
     * onStartCommand matches incoming actions against these same getters.
     */
    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
