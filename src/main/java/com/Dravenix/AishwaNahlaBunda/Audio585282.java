/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps each track's cache entry in step with the
 * files and the player. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it. Service callbacks and broadcasts update the shared playlist field
 * and the controls: seek bar, time labels, title, play/pause and the shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio585282_PlaylistManager, whose result broadcasts replace the field. Context menu groups set
 * tones, share, download, pause, stop or show track info; track info goes through a progress
 * dialog, background metadata tasks and then an info dialog.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio585282 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.PlaylistSelectionListener, AudioListAdapter.PlaylistContextListener {
    // Request code of the write settings screen
    private static final int REQ_WRITE_SETTINGS = 50;
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown as a progress dialog while a track's details are fetched. Preparing this dialog is
     * what starts the fetch, so showing it is how track info is requested.
     */
    private static final int DIALOG_PREPARING = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Background color of the music controls, kept from the last onToolbarSwatchReady call whose
     * swatch was not -1.
     */
    private int swatchColor;
    /**
     * Mirror of the last text passed to setTrackTitle, set even when the title view was not found.
     * It is saved in the instance state and compared with the no_track string to decide whether a
     * stopped player may blank the title or a refresh may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and kept after a disconnect until onDestroy
     * clears it, so code that uses it first checks for null or calls isPlayingThisPlaylist.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Set when the cache service connects. CacheSyncTask and the download, progress and delete
     * menu actions call it directly; several actions start the cache service with an intent
     * instead when it is null.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheServiceBound = false;
    /**
     * At most one sync task is kept: a new cache connection cancels the previous one before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog. prepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll view position while the dialog is open.
     */
    private View trackInfoView = null;
    /**
     * Vertical scroll of the description in the track info dialog. It is saved only while the
     * dialog is open and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream status and description shown in the track info dialog. A
     * null or empty value hides that section; for the title it shows track_has_no_title instead.
     * They are saved and restored with the instance state so a recreated dialog shows the same
     * text.
     */
    String infoTitle = null;
    String infoAlbum = null;
    String infoArtist = null;
    String infoYear = null;
    String infoShoutcast = null;
    String infoDescription = null;
    /**
     * Track whose details are being fetched. A value restored from saved state makes onCreate
     * force a fresh playlist load; it is cleared once the info is shown, when the fetch is
     * cancelled, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch started by prepareDialog; it is cancelled when the preparing dialog
     * is cancelled or the activity is destroyed.
     */
    MetadataTask metadataTask = null;
    /**
     * Stream URL for which prepareDialog skips the network fetch; isNewMetadata compares against
     * it. Being volatile, a write on one thread is visible to reads on others. It survives
     * recreation under the "LastBad7Html" state key.
     */
    volatile String lastBadUrl = null;
    /**
     * True when the track resource arrays describe a playlist that Audio585282_PlaylistManager
     * must load or expand. It decides whether onCreate loads through the manager or builds the
     * list at once, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the service and the playlist are available; a
     * pending autoPlayTrack takes precedence over it.
     */
    private boolean startPlaybackPending = false;
    /**
     * Raised while the configuration is being retained and lowered again in onPause.
     */
    private boolean configChanging = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null until the options menu is built and stays null when
     * needRefresh removed it, so the spinner methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; prepareDialog fills the dialog only when it is
     * set, and OK or cancel clears it.
     */
    boolean showingTrackInfo = false;
    /**
     * Playlist shown in the list. It is replaced by manager broadcasts and, when the service
     * already holds the same list, by the service's instance.
     */
    private Playlist playlist = null;
    private Playlist.PlaylistLoader playlistLoader;

    /**
     * View references are looked up lazily by the setter methods; onStop drops seekBar and
     * trackTitleView so their next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int labelId = -1;

    /**
     * Pending tone request: the context menu group (1 ringtone, 2 notification, 3 alarm) and the
     * track index. It survives the rationale dialog, the system permission prompt and the write
     * settings screen; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemPosition = -1;

    /**
     * Stream mode read from preferences in each onStart.
     */
    private StreamMode playbackMode = StreamMode.STREAM;
    /**
     * One Toast is reused by showToast, so repeated messages replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB colors for the control icons and texts, white with alpha 0xDF until applyThemeColors
     * replaces them. The indicators take inactiveColor when their mode is off and activeColor when
     * it is on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback, serviceBindRequested when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * request still waiting for its callback is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu: each one both adds its item in populateContextMenu and is
     * checked again in onContextItemSelected. showShareItem controls the share item in the options
     * menu instead.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;
    /**
     * Visibility the blinker applies on its next run, flipped after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that built it;
     * showTrackInfo and the metadata error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once the
     * service connects or refreshList runs with both the playlist and the service present, and is
     * then reset to -1 so it is tried only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with ours, plays
     * a requested track and refreshes the controls and indicators.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a LocalServiceBinder, so this works only with the in-process
            // AudioService; any other binder makes the cast throw ClassCastException.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first show what the
            // service is doing; until the two playlists match they show the idle no_track state.
            refreshPlaybackUi();

            // If playing, update status
            if (audioService != null) {
                // The current time blinks when the service is paused on this playlist; playing and
                // stopped states need no blinking.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        // If paused, blink the time
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the audio service has playlist, compare it to ours and update ours accordingly
            if (playlist != null && audioService != null) {
                // This local shadows the field, so the field is reached as
                // Audio585282.this.playlist below.
                Playlist playlist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist that isSamePlaylist matches
                // with ours, so ours is replaced by it and the adapter shows it; the service holds
                // no playlist or an empty one, so it is given ours; or it holds a different
                // non-empty playlist, which is left as it is. In the first two cases the service
                // gets startPosition 0 and play-when-ready off.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio585282.this.playlist.isSamePlaylist(playlist)) {
                        Audio585282.this.playlist = playlist;

                        // Reset track to 0
                        Audio585282.this.audioService.startPosition = 0;

                        Audio585282.this.audioService.setPlayWhenReady(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Give the audio service our playlist
                    audioService.setPlaylist(Audio585282.this.playlist);

                    // Start at first track
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }

                // If auto play track set, play that track
                if (autoPlayTrack >= 0) {
                    // A pending AutoPlayTrack index wins over startPlaybackPending, and both are
                    // cleared after one attempt. This block needs a playlist; without one the
                    // request waits for refreshList.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are set from the saved preferences even when no playlist is known
            // yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // isPlayingThisPlaylist may still consult it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it loads the shared cache file, folds in the old
     * per-screen cache file and starts a CacheSyncTask that checks entries against files and the
     * player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Load the unified cache
            audioCacheService.switchCache("audio_cache.dat");

            // Merge and delete the old per-instance cache
            String nonUnifiedCacheFile = "Audio585282_cache.dat";
            // Entries from the per-screen file are merged into the unified cache loaded just
            // above, and the old file is deleted; the merge needs that cache to be loaded first.
            audioCacheService.mergeAndDelete(nonUnifiedCacheFile);

            // Reconcile the cache entries with the files and the player
            if (cacheSyncTask != null) {
                // cancel(true) may interrupt the old task; its loop checks isCancelled before each
                // item and stops.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference on its worker
            // thread, so it must be set before execute.
            cacheSyncTask.activity = Audio585282.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Toggles the current time label each time the BlinkController runs it. Blinking starts when
     * playback pauses, and resetBlink stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starting from false, the first run hides the label and sets true, the second
                // shows it and sets false, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and moves the seek bar and current time with
     * it. It reposts itself only while isPlaying is true, so a pause or stop ends the loop, and it
     * does nothing once audioService or seekBar is null.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // Get current player position
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time label then shows 0:00
                // instead of a formatted value.
                if (position != -1) {
                    // Update seek bar
                    seekBar.setProgress(position);

                    // Update time text
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // If player is still playing, delay 1s and try again
                if (audioService.isPlaying()) {
                    // Posted on the seek bar; refreshPlaybackUi starts the loop again when
                    // playback resumes.
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    // Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver for AudioService broadcasts, registered in onStart for the five actions it
         * tests. It mirrors the player state in the controls, but only while the service is
         * playing this screen's playlist.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // Don't process if not playing this playlist
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about another playlist are ignored, so these controls do not follow a
                // different list the service is playing.
                return;
            }

            // See if playback state changed
            if ("com.Dravenix.AishwaNahlaBunda.broadcast.STATE_CHANGED".equals(action)) {
                // Get new state
                String s = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.STATE");
                intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlayerState name and NullPointerException when it is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);

                switch (state) {
                    // Preparing shows the pause button, the new title and a zeroed position while
                    // the track loads; updatePlayPauseButtons still shows play if another playlist
                    // is the one playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing reloads duration, title and position and restarts the once-a-second
                    // seek bar updater through refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and blinks the frozen current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Reset seek bar and time
                        if (seekBar == null) {
                            // seekBar is null after onStop, so it is looked up again before being
                            // reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A no_track title is kept and any other title is blanked, so a stopped
                        // player shows no track name. A null statusText leaves the title as it is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Force list refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the rows show the new playing state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // See if playback position changed
            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.POSITION_CHANGED".equals(action)) {
                // See if we have a seek bar
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.extra.SEEK_POSITION", 0);

                    // Update seek bar
                    seekBar.setProgress(position);

                    // Update current duration time
                    setCurrentTime(TimeFormatter.format(position));
                }

                // See if the now playing text changed
            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the title does not already read no_track. Example:
                // stopped, title "Song A", new text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                // Update track title
                setTrackTitle(nowPlayingText);

            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE");

                // The message replaces the track title; a null message leaves the title unchanged.
                if (errorMessage != null) {
                    // Display the error
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's success and error actions; both are
         * received and neither changes anything on this screen.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // Neither result needs handling here
            if ("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Receives Audio585282_PlaylistManager results: a loaded or expanded playlist replaces
            // ours, a failed load starts an expansion, and an expansion error stops the refresh
            // spinner.
            String action = intent.getAction();
            boolean playlistChanged;

            // See if playlist was loaded
            if ("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must run before the field is replaced, since it compares with the old playlist.
                // It is true when a service exists and holds either no playlist or the same one as
                // ours. Example: a service playing another screen's list gives false, so that list
                // stays with the service.
                playlistChanged = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio585282.this.playlist)));
                // Shuffle and repeat are read from preferences before the swap and set on the
                // loaded list, so the user's choices win over the modes stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist playlist = Audio585282_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the screen as it was.
                if (playlist != null) {
                    // Save as our active playlist
                    Audio585282.this.playlist = playlist;
                    Audio585282.this.playlist.repeatMode = (repeatMode);
                    Audio585282.this.playlist.shuffleMode = (shuffleMode);

                    // Keep the position of the track the service is playing
                    syncServicePlaylist(Audio585282.this.playlist);

                    // Refresh the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it
                    savePlaylist();

                    // If playing audio, switch audio service to new list
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio585282.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Display player UI
                    refreshPlaybackUi();

                    // If paused, blink the timer
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A player paused on this list gets its time label blinking again after
                        // the refresh.
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

                // See if playlist was not loaded
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();

                // See if playlist expanded
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a loaded playlist, computed before the field changes.
                playlistChanged = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio585282.this.playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist playlist = Audio585282_PlaylistManager.getCurrentPlaylist();

                // Unlike a load, nothing is saved here, because expandPlaylist already asks the
                // manager to save after expanding.
                if (playlist != null) {
                    // Save as our active playlist
                    Audio585282.this.playlist = playlist;
                    Audio585282.this.playlist.repeatMode = repeatMode;
                    Audio585282.this.playlist.shuffleMode = shuffleMode;

                    // Keep the position of the track the service is playing
                    syncServicePlaylist(Audio585282.this.playlist);

                    // Refresh the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If playing audio, switch audio service to new list
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio585282.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Playlist expansion done
                stopRefreshSpinner();

                // See if playlist was saved
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

                // See if there was an error
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status key uses the shared PlaylistManager prefix, unlike the per-screen
                // action names.
                String statusExtra = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The STATUS extra must be the name of a PlaylistManagerStatus constant, or valueOf
                    // throws.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error is acted on, since the spinner is started only
                        // for expansions.
                        case ERROR_EXPANDING:
                            // Playlist expansion done (with error)
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Provides parent class names
     *
     * @return Parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Indicates whether the parent activity is reachable or not
     *
     * @return True if parent activity can be reached, false if not
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gets the activity title for use in tracking visits
     *
     * @return Activity title for use in tracking
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585282_activity_title);
    }

    /**
     * Sets the content view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Performs activity setup on creation
     *
     * @param savedInstanceState State bundle or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Let the parent class do its thing
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity strings
        setToolbarTitle(R.string.Audio585282_activity_title);

        // Inflate player controls
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating first makes the play, pause, prev, next and indicator views exist for the
        // findViewById calls below; without the stub those lookups return null and the buttons are
        // skipped.
        if (playerViewStub != null) {
            playerViewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady relies on that id to find the controls.
            playerViewStub.setInflatedId(View.NO_ID);
            View inflateResult = playerViewStub.inflate();
            if (inflateResult == null) {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        // Get play and pause play buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each control is routed to onClick, which tells them apart by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get prev and next buttons and the mode indicators
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Prepare the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // relayout its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks labelId as unset. It is later passed to AudioCacheHelper.getLabel for the share
        // fallback text.
        if (labelId == -1) {
            // Fetched once per instance; labelId feeds the share fallback text.
            labelId = AudioCacheHelper.getLabelId(this);
        }

        // Set when a track info fetch was under way at save time; it forces a fresh playlist load
        // below.
        boolean waitForTrackInfo = false;

        // Restore state if applicable
        if (savedInstanceState != null) {
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitForTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll is saved only while the dialog was open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the services reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read from the launching intent on every creation, so a screen recreated with the
            // same intent asks for the same track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // Load playlist
        long maxAgeMs;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // reaches the receiver registered in onStart.
        if (!Audio585282_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays: an expandable playlist goes through the
            // manager, any other is built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585282_track_types, R.array.Audio585282_track_files);
            if (playlistExpandable) {
                // Make sure spinner action is available
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; the product is computed in int, which it
                // fits, and widened to long.
                maxAgeMs = (24 * 60 * 60 * 1000); // 24 hours
                if (showingTrackInfo || waitForTrackInfo) {
                    // Force a fresh load while track info is involved
                    maxAgeMs = 0;
                }
                loadPlaylist(maxAgeMs);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same folder and id that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio585282/playlist_1024174_799988_585282";
                expander = expander.addTracks(this, R.array.Audio585282_track_files, R.array.Audio585282_track_titles, R.array.Audio585282_track_descriptions, R.array.Audio585282_track_types);
                expander.expandMode = (Playlist.ExpandMode.AUTOMATIC);
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation the restored playlistExpandable and needRefresh are kept; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                // On fresh load, override playlist expandable option while playlist is loading or expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585282_track_types, R.array.Audio585282_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner request is remembered in progressWhenReady until the options menu
            // creates the refresh item.
            if (Audio585282_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Use volume buttons for music
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Display ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // When no display is returned, displayRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set theme colors
        applyThemeColors(-1);
    }

    /**
     * Sets the colors of the player controls. A color of -1 takes the toolbar theme's text color
     * and any other value is used as is; with -1 and no toolbar theme the previous activeColor
     * stays. inactiveColor is the theme's secondary text color derived from activeColor, or
     * activeColor itself without a theme.
     */
    private void applyThemeColors(int color) {
        // Determine colors to use
        if (color == -1) {
            // Get color from the toolbar theme if there is one
            int toolbarTheme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeHelper.getTextColor(ThemeHelper.getToolbarStyle(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Set inactive color to secondary color
            inactiveColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.getToolbarStyle(this, toolbarTheme), activeColor);
        }

        // Player controls
        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its color with the tint.
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator set the color that matches the current mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Handles color swatch ready event
     *
     * @param swatch The swatch
     * @param color  The color to use
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 means none was found, so the controls keep their background while the
        // colors are still applied below.
        if (swatch != -1) {
            // Save swatch color
            swatchColor = swatch;

            // Color the music controls
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(swatchColor);
            }
        }

        // A color of -1 falls back to the theme colors.
        applyThemeColors(color);
    }

    @Override
    protected void onStart() {
        // Let the parent class do its thing
        super.onStart();

        // Get the player type from preferences
        playbackMode = PodcastPreferences.getStreamMode(this);

        // Bind to audio player service
        if (!serviceBound && !serviceBindRequested) {
            // Set before binding so a second onStart before the connection callback does not bind
            // again.
            serviceBindRequested = true;
            // The intent carries the START action and player type 0; bindService with
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.Dravenix.AishwaNahlaBunda.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // The cache service's connection callback starts the cache sync.
            bindService(new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Only these five actions reach AudioServiceReceiver, matching the branches it tests.
            IntentFilter intentFilter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            // Actions answered by PlaylistManagerReceiver. onStop unregisters it, so results
            // arriving while stopped are not seen here; onRestart reads the manager's status
            // instead.
            IntentFilter intentFilter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh the player UI in case we are returning
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // onRestart runs when coming back from a stopped state, before onStart rebinds the
        // services.
        super.onRestart();

        // If playlist is expandable, expand it again or reload it
        if (playlistExpandable) {
            AdHelper.resume();
            // An EXPANDED status triggers another expansion; SAVED reloads the saved file with a
            // 24-hour maximum age; any other status does nothing.
            PlaylistManagerStatus status = Audio585282_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long maxAgeMs = (24 * 60 * 60 * 1000); // 24 hours
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the list scroll position, the player state and the current track before the
        // screen may be stopped or destroyed.
        savePlaybackState();

        // Cleared after each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Display ads
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save live list
        if (playlistExpandable && !Audio585282_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager reports it is saving or expanding.
            savePlaylist();
        }

        // Stop cache sync task if running
        if (cacheSyncTask != null) {
            // The background loop stops at its next isCancelled check, and AsyncTask does not call
            // onPostExecute for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop listening to service
        if (serviceBound || serviceBindRequested) {
            // A pending binding is unbound too, so it does not outlive the stop.
            unbindService(playlistConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Remove receiver
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so the next onStart registers a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references to views
        trackTitleView = null;
        // A seekBarUpdater run already posted finds seekBar null and stops; refreshPlaybackUi
        // looks the bar up again.
        seekBar = null;

        // Make sure refresh spinner is hidden
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancel metadata task if it is running
        if (metadataTask != null) {
            // cancel(true) may interrupt the running fetch.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Get rid of references to current track being prepared
        pendingItem = null;

        // Get rid of service reference
        audioService = null;

        // Let the parent class do its thing
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate we are changing config when it is retained
        configChanging = true;
        // Only the flag is added; the retained object is whatever the superclass returns.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Let the parent class do its thing
        super.onSaveInstanceState(state);

        // AudioItem is stored as a Parcelable and read back with getParcelable in onCreate, where
        // its presence forces a fresh load.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is open; otherwise no value
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewLayout != null) {
                trackInfoScrollY = scrollViewLayout.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        // These flags let the recreated options menu bring back the refresh item and its spinner.
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Let the parent class do its thing
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds an empty playlist with folder, modes and id, stores it with the manager as the
     * current playlist, and starts the manager's EXPAND action with the track resource ids. The
     * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585282_PlaylistManager.class);

        // Set up the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio585282/playlist_1024174_799988_585282";
        expander.expandMode = (Playlist.ExpandMode.AUTOMATIC);
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // Stored before startService sends the EXPAND request.
        Audio585282_PlaylistManager.setCurrentPlaylist(playlist);

        // Set up playlist to load
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585282_track_files);
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585282_track_titles);
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585282_track_descriptions);
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585282_track_types);
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", "Audio585282_playlist.json");
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager service
        startService(loadIntent);

        // Start refresh spinner showing busy state
        startRefreshSpinner();
    }


    /**
     * Refreshes the playlist and updates the player view
     */
    private void refreshList() {
        // Make sure we have a recycler view
        if (recyclerView == null) {
            // Returns before the list exists.
            return;
        }

        // Put the playlist into the list view
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as selection listener and as context
            // menu listener, the two listener interfaces this class implements.
            AudioListAdapter podLoc = new AudioListAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio585282);
            recyclerView.setAdapter(podLoc);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // See if we saved a scroll position, if so restore it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState in this activity's preferences, 0 if none; it is
            // restored on every refresh, including after each playlist broadcast.
            int prevPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevPos);
            }
        }

        // Autoplay waits until both are available; whichever of refreshList and the service
        // connection sees both first handles it.
        if (playlist == null || audioService == null) {
            // Playlist is not loaded or service is not connected yet
            return;
        }

        // If waiting to autoplay a track, auto play it
        if (autoPlayTrack >= 0) {
            boolean isThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Starts the track only when the service is stopped, or paused on another list.
            // Example: the service is already playing this list, so the request is dropped without
            // changing the track.
            if (audioService.isStopped() || (audioService.isPaused() && !isThisList)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing was played, so later refreshes do not retry.
            autoPlayTrack = -1;
            startPlaybackPending = false;

            // Else if playback start is pending, play the first track
        } else if (startPlaybackPending) {
            boolean isThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isThisList)) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index means no row and is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        Audio585282.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track selected at the index position
     *
     * @param index The track index
     */
    private void playTrack(int index) {
        // Mark selected as playing
        if (playlist != null) {
            // The index is made current first, so our playlist keeps it even when no service is
            // connected to play it.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter row checks that the index maps to an item; with no adapter or no item
        // nothing is sent to the service.
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            // Use the list
            audioService.setPlaylist(playlist);

            // startPosition 0 and play-when-ready off are set before the play intent is sent.
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            // Create play intent
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Add track position
            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX", index);
            // Start playing the track
            startService(serviceIntent);

            // Update UI
            trackTitleView = null;

            // Bind to the service if not bound yet, else refresh the player UI
            if (!serviceBound) {
                // When not bound, the play intent is also used to bind; the connection callback
                // then refreshes the controls.
                serviceBindRequested = true;
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.Dravenix.AishwaNahlaBunda.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist, the indicator and the preference file,
     * then shows msg as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // See if player service is running
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = (repeatMode);
        }
        updateRepeatIndicator(repeatMode);

        // Update preference
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference file synchronously on the calling thread.
                editor.commit();
            }
        }

        // See if we are told to show message
        if (msg != null && msg.length() > 0) {
            // Display user prompt
            showToast(msg);
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's, updates the indicator and
     * stores the mode under PLAYLIST_MODE; msg is shown as a toast when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = (shuffleMode);
            // Make sure shuffle order is built
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on rebuilds the shuffle order of our playlist.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = (shuffleMode);
            // If service playlist is different, make sure its shuffle order is built too
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports a different
                // order from ours, or when we have no playlist.
                boolean isDifferent = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (isDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Update preference
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // See if we are told to show message
        if (msg != null && msg.length() > 0) {
            // Display user prompt
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The stored name wins and OFF is the default when none is stored. Enum.valueOf throws
            // if the file holds a name that is not a RepeatMode.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when no preferences object was returned; the playlist, the service and OFF
        // are then tried in that order.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Same scheme as getRepeatMode: the stored PLAYLIST_MODE name wins, SEQUENTIAL is the
            // default, and the playlist, service, SEQUENTIAL chain below applies only without
            // preferences.
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void savePlaybackState() {
        // Nothing is saved before the list's layout manager exists.
        if (layoutManager != null) {
            // Save list view state
            int prevPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is fully visible; it is stored as 0.
            if (prevPos == RecyclerView.NO_POSITION) {
                prevPos = 0;
            }
            // getPreferences gives a file private to this activity, separate from the shared audio
            // preferences that hold the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", prevPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Get menu inflater
        MenuInflater menuInflater = getMenuInflater();

        // Create the options menu from XML
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        // Turn share item on or off as configured
        if (showShareItem) {
            // When showShareItem is set, the share item is shown in the app bar with a share icon.
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Add share icon
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // Refresh item
        if (needRefresh) {
            // Kept only when needRefresh is set; a spinner requested earlier is started now that
            // the item exists.
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Without needRefresh the item is removed and the field nulled, so spinner calls only
            // record the request.
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // Let the parent class do its thing
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check appropriate shuffle mode item
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                MenuItem modeItem = shuffleMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check appropriate repeat mode item
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                int itemId;
                // An unknown mode checks the off item.
                switch (playlistMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Let the parent class do its thing
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for unhandled items, so the superclass gets them in the return below.
        boolean result = false;

        // Process options menu item selection
        switch (item.getItemId()) {
            // Shows the no_current_track message whatever is playing.
            case R.id.goto_current_track:
                // Show message indicating that there is no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The share text comes from, in order: the service's now playing title and public URI;
            // our playlist's current item through buildShareText when the service has no track;
            // the screen label.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // An empty title or the no_track text adds nothing.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    // Include direct link if the item allows it
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is appended only when the item reports a public URI, separated by a
                    // space.
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildShareText(playlist.getCurrentItem());
                }

                // The label is used when neither source gave any text.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AudioCacheHelper.getLabel(this, labelId));
                }

                // Create intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                // Launch sharing to activity
                startActivity(shareIntent);
                result = true;
                break;

            // Returns false, so the superclass also sees the shuffle items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Repeat items act only with a playlist; without one they go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // The list scroll and current track are saved before the expansion replaces the
            // playlist.
            case R.id.refresh:
                // Save playlist state before refreshing
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                Audio585282.getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Send stop request to service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }

        // The superclass is called only for items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is connected and isSamePlaylist matches our playlist with the
        // one it holds.
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Context menu
    @Override
    public final void populateContextMenu(ContextMenu menu, int selectedIndex) {
        // Context menu only for a valid track
        if (playlist == null || !playlist.isValidIndex(selectedIndex)) {
            return;
        }
        // Each item uses the track index as its item id and a group id for the action: 6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
        // decodes both. A null item gets the generic title and no track info entry.
        AudioItem selectedItem = playlist.getItem(selectedIndex);

        // Set context menu title
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // Track info option
            menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set ringtone only when there is telephony support
        if (allowRingtone && hasTelephony()) {
            // The ringtone entry appears only when hasTelephony reports a phone radio.
            menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // Set notification sound unless indicated not to
        if (allowNotificationSound) {
            menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        // Set alarm sound unless indicated not to
        if (allowAlarmSound) {
            menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Add share item unless indicated not to
        if (allowShare) {
            menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track index stored by populateContextMenu. -1 is not a track and is left to the
        // superclass.
        int selectedIndex = item.getItemId();
        // The item id is the track index, so index 0 is a valid track.
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Get and display track info
        if (groupId == 6) {
            // The item is kept in pendingItem and the preparing dialog is shown; preparing it
            // starts the fetch, which ends in the track info dialog. True is returned whether or
            // not an item was found.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(selectedIndex);
                if (selectedItem != null) {
                    selectedItem.type.isStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_PREPARING);
                }
            }
            return true;
        }

        Intent intent = null;

        // Handle the item
        switch (groupId) {
            // Setting a tone needs system settings write access first: with it the storage
            // permission step runs at once, without it a dialog offers the write settings screen
            // and onActivityResult resumes the request. Groups 2 and 3 follow the same flow.
            case 1:
                // Set as ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;

            case 2:
                // Set as notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;

            // Builds the share text for the chosen item; a null item shows an error toast instead
            // of sharing.
            case 4:
                // Share via user's app of choice
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        String shareMessage = "";
                        // shareMessage is assigned inside the condition, so for a non-null item it
                        // holds buildShareText's result, and the label replaces it only when that
                        // is empty.
                        if (selectedItem != null && (shareMessage = buildShareText(selectedItem)).length() == 0) {
                            shareMessage = getString(R.string.listening_to, AudioCacheHelper.getLabel(this, labelId));
                        }
                        if (selectedItem != null) {
                            // Create intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Launch sharing to activity
                        startActivity(intent);
                    }
                }
                break;

            // Download, then play: a PendingIntent with the play action, track index, playlist id,
            // manager prefix, title and a nested pending load intent is given to the cache service
            // together with the download request.
            case 11: {
                // Download the track and play when ready
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                        // RequestCodes.next gives each PendingIntent its own request code, so the
                        // system does not match it with an earlier PendingIntent built from an
                        // equal intent.
                        int cacheCommandId = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.Dravenix.AishwaNahlaBunda.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_MANAGER_PREFIX", Audio585282_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio585282_PlaylistManager.createLoadIntent(this, "Audio585282_playlist.json");
                        playIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, cacheCommandId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the download service
                                intent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", true);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            Audio585282.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, for downloadable items that are not streams, with autoplay off.
            case 12:
                // Download the track
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            // Start the download service
                            intent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancels a running download; without a bound cache service this does nothing.
            case 13:
                // Reload the track
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both group ids start playback of the selected track.
            case 14:
            case 15:
                // Start playback
                playTrack(selectedIndex);

                Audio585282.getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service holds this playlist and the selected track is its
            // current one; otherwise nothing is sent.
            case 16:
                // Pause playback
                if (audioService != null && playlist != null) {
                    // Only when this is the currently playing item
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop playback
                if (audioService != null && playlist != null) {
                    // Only when this is the currently playing item
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // When the selected track is the current one of the list the service holds, the player
            // is rewound to 0 and its stored progress reset; for other tracks only the stored
            // progress is reset, which needs the cache service. The list is redrawn when something
            // was reset.
            case 18:
                // Clear playback position
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        // Rewind the player
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntryProgress(playlist.getUri(selectedIndex), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntryProgress(playlist.getUri(selectedIndex), 0);
                        cleared = true;
                    }
                    // Update UI in case a playing status changed
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the track from the cache, through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                // Clear the track cache
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(selectedIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            // Start the delete service
                            intent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks kept it from acting.
        return true;
    }

    /**
     * Stores the pending request, then needs WRITE_EXTERNAL_STORAGE. If already granted, the tone
     * is set at once and the request cleared. If not, a rationale dialog or the system prompt asks
     * for it with the group id as request code, and onRequestPermissionsResult finishes the job.
     */
    private void saveRingtoneWithPermission(int groupId, int selectedIndex) {
        permissionRequestCode = groupId;
        permissionItemPosition = selectedIndex;

        if (ContextCompat.checkSelfPermission(Audio585282.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio585282.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Define handlers
                DialogInterface.OnClickListener responseHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK asks the system using permissionRequestCode, the group id stored
                            // above, as request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Re-request the permission
                                ActivityCompat.requestPermissions(Audio585282.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            // Cancel or any other button drops the pending request, so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Disable any pending requests
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // When cancelled, disable any pending requests
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                    }
                };
                // Show permission request dialog
                showPermissionRationale(getString(R.string.file_save_permission_request), responseHandler, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio585282.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Save it now
            switch (groupId) {
                // Group ids map to tone types: 1 ringtone, 2 notification, 3 alarm; other ids set
                // nothing.
                case 1:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear any pending request
            permissionRequestCode = -1;
            permissionItemPosition = -1;
        }
    }

    /**
     * Both buttons share one handler, which tells them apart by the button id; back or a touch
     * outside goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener responseHandler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, responseHandler)
                .setNegativeButton(android.R.string.cancel, responseHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the context-menu group ids, each mapped to its tone type below. Any
     * other permission request using these codes would set a tone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track comes from permissionItemPosition; at -1, setRingtone finds no
                    // valid index and shows the could-not-get-item toast.
                    setRingtone(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Codes other than 1 to 3 belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear any pending request
        permissionRequestCode = -1;
        // The pending request is cleared after every result, granted or not.
        permissionItemPosition = -1;
    }

    /**
     * Opens the system write-settings screen for this package. The answer arrives in
     * onActivityResult under REQ_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int groupId, int selectedIndex) {
        // The request is kept while the user is on the settings screen; onActivityResult checks
        // canWriteSettings and resumes it.
        permissionRequestCode = groupId;
        permissionItemPosition = selectedIndex;

        // Define handlers
        final DialogInterface.OnClickListener responseHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.Dravenix.AishwaNahlaBunda"));
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Disable any pending requests
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // When cancelled, disable any pending requests
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        };

        // Show permission request dialog
        showPermissionRationale(getString(R.string.write_settings_permission_request), responseHandler, cancelListener);
    }

    /**
     * Below API 23 (M) there is no runtime write settings check and true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    /**
     * Fills the info fields from the item and the fetched stream metadata and opens the track info
     * dialog. All dialog work runs in a Runnable posted to handler, so the caller's thread does
     * not matter.
     */
    void showTrackInfo(final AudioItem pendingItem, final PlaylistItem metadataInfo) {
        // The fetch state is cleared at once, before the posted work runs, so a cancel of the
        // preparing dialog finds no task.
        metadataTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide wait dialog
                    removeDialog(DIALOG_PREPARING);

                    // The empty PlaylistItem is detected by reference to PlaylistItem.empty(); it
                    // and null both mean no stream metadata.
                    if (metadataInfo != null && metadataInfo != PlaylistItem.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A known song goes below the track title after a blank line, e.g.
                        // "Station", two line separators, then "Song".
                        if (metadataInfo.getSongTitle().length() > 0) {
                            infoTitle = pendingItem.title + newline + newline + metadataInfo.getSongTitle();
                        } else {
                            infoTitle = pendingItem.title;
                        }
                        // Stream status text: online when streamStatus is not 0, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        infoShoutcast = getString(metadataInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadataInfo.currentListeners, metadataInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadataInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadataInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadataInfo.bitrate);
                    } else {
                        infoTitle = pendingItem.title;
                        infoShoutcast = "";
                    }
                    // Artist, album and year are empty, so prepareDialog hides those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = pendingItem.description;

                    // Set scrollY value to 0
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set first because prepareDialog fills the views only
                    // when it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(pendingItem.uri);
                }
            });
        }
    }

    private boolean isNewMetadata(String url) {
        // A null URL counts as not new, so such a stream skips the fetch and shows without
        // metadata.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Drops the task, the pending item and the shown values.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
        // Empty strings rather than nulls, so prepareDialog hides every optional section and shows
        // track_has_no_title.
        infoTitle = infoArtist = infoAlbum = infoYear = infoShoutcast = infoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Turns missing values into empty ones and starts the description at its top.
     */
    void prepareTrackInfo() {
        if (infoTitle == null) infoTitle = "";
        if (infoArtist == null) infoArtist = "";
        if (infoAlbum == null) infoAlbum = "";
        if (infoYear == null) infoYear = "";
        if (infoShoutcast == null) infoShoutcast = "";
        if (infoDescription == null) infoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Fills the open track info views, as onPrepareDialog does.
     */
    void refreshTrackInfoViews() {
        // Has an effect only while showingTrackInfo is set and trackInfoView exists.
        prepareDialog(DIALOG_TRACK_INFO);
    }

    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog calls this once per id and reuses the result until
        // removeDialog, and onPrepareDialog runs each time the dialog is shown.
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in trackInfoView so prepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or cancel clears the flag, so prepareDialog stops
                                // filling the dialog and false is saved with the state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PREPARING:
                // Indeterminate progress dialog shown while prepareDialog's fetch runs.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Make sure metadata task gets cancelled
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancels the fetch and removes the dialog, so the next showDialog builds
                        // and prepares a new one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(Audio585282.DIALOG_PREPARING);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog d) {
        // Each showing of a managed dialog refills it through prepareDialog.
        super.onPrepareDialog(dialogId, d);
        prepareDialog(dialogId);
    }

    /**
     * Fills the track info views (2), or starts getting the info of the pending item (3).
     */
    private void prepareDialog(int dialogId) {
        // For the info dialog, copies the info fields into the views; for the preparing dialog,
        // starts the fetch suited to the pending item.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // See if we can fill in the track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows track_has_no_title instead of a blank.
                            if (infoTitle != null && infoTitle.length() > 0) {
                                textView.setText(infoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional section has a heading, a divider and a text view, shown
                        // together when the value is non-empty and set to GONE together, taking no
                        // space, otherwise. Artist, album, year, stream status and description all
                        // follow this pattern.
                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The stored scroll is applied in a posted Runnable, so it runs
                                // after the new text has gone through layout and the scroll view
                                // knows its height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore description scroll position
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });

                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_PREPARING: {
                // Read into a local so the task listeners and the catch block keep this item even
                // after the field is cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // Streams use HtmlMetadataTask on the URL, unless it is null or equals
                    // lastBadUrl; then the dialog opens at once without stream details.
                    if (pendingItem.type.isStream()) {
                        // Only fetch stream metadata if the last attempt for it did not fail
                        if (isNewMetadata(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            Audio585282TrackInfoLoadListener onSuccess = new Audio585282TrackInfoLoadListener(this, pendingItem);
                            // Fire task to get metadata
                            HtmlMetadataTask task = new HtmlMetadataTask(onSuccess);
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, PlaylistItem.empty());
                        }
                    } else {
                        // Other tracks use AssetMetadataTask for bundled assets and
                        // RemoteMetadataTask for anything else.
                        this.pendingItem = pendingItem;
                        Audio585282TrackInfoReadyCallback onSuccess = new Audio585282TrackInfoReadyCallback(this, pendingItem);
                        // Fire task to get metadata
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(onSuccess);
                            metadataTask = task;
                            try {
                                String trackUri = pendingItem.uri;
                                // A screen recreated while its list still loads has no playlist
                                // yet: its folder is the one both build paths give.
                                String folder = playlist != null ? playlist.folder : "Audio585282/playlist_1024174_799988_585282";
                                // Example: folder "F" and URI "a.mp3" give "F/a.mp3"; a null or
                                // empty folder uses the URI alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                                // openFd throws an IOException, caught below, when the asset
                                // cannot be opened, for example when it does not exist.
                                AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio585282TrackInfoFallbackTask(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(onSuccess);
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // No track is waiting for metadata any more
                    if (handler != null) {
                        // With no pending item, Audio585282TrackInfoErrorTask is posted instead of
                        // a fetch.
                        handler.post(new Audio585282TrackInfoErrorTask(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // resultCode is not used; the permission is checked again with canWriteSettings.
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // A granted permission resumes the stored tone request, which then goes
                    // through the storage permission step.
                    if (permissionRequestCode != -1 && permissionItemPosition != -1) {
                        saveRingtoneWithPermission(permissionRequestCode, permissionItemPosition);
                    }
                } else {
                    // Disable any pending requests
                    permissionRequestCode = -1;
                    permissionItemPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines if device supports telephony
     */
    private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as having telephony; otherwise any
        // phone type other than PHONE_TYPE_NONE counts.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a stream and, for ringtones, that telephony exists; each failure shows its
     * own toast. Then SetRingtoneService gets the item, the playlist folder and the tone type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get selected track
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Streams cannot be set
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtone type needs telephony support
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch the ringtone set service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Formats a track for sharing and wraps it in the listening_to string. With a title: the
     * title, then artist, album and year in brackets, comma separated, when any of them is
     * present, then the public URI after a space. Without a title: the URI alone. Example: title
     * "T", artist "A", no album, year "Y" gives "T (A, Y)".
     */
    private String buildShareText(AudioItem selectedItem) {
        String shareMessage = "";
        if (selectedItem != null) {
            String trackTitle = selectedItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String releaseDate = selectedItem.year;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeReleaseDate = releaseDate != null && releaseDate.length() > 0;
                // Example: album "B" alone gives "T (B)"; none of the three gives just "T".
                if (includeArtist || includeAlbum || includeReleaseDate) {
                    shareMessage = trackTitle + " (";
                    if (includeArtist) {
                        shareMessage += artist;
                        if (includeAlbum) {
                            shareMessage += ", " + album;
                        }
                        if (includeReleaseDate) {
                            shareMessage += ", " + releaseDate;
                        }
                    } else if (includeAlbum) {
                        shareMessage += album;
                        if (includeReleaseDate) {
                            shareMessage += ", " + releaseDate;
                        }
                    } else if (includeReleaseDate) {
                        shareMessage += releaseDate;
                    }
                    shareMessage += ")";
                } else {
                    shareMessage = trackTitle;
                }
                if (selectedItem.hasPublicUri()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += selectedItem.uri;
                }
            } else {
                // An untitled item is shared by its URI even when it does not report a public URI.
                String trackSrc = selectedItem.uri;
                if (trackSrc != null && trackSrc.length() > 0) {
                    shareMessage = selectedItem.uri;
                }
            }
        }
        // An empty result still goes through listening_to, formatted with an empty string.
        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to, "");
        } else {
            shareMessage = getString(R.string.listening_to, shareMessage);
        }
        return shareMessage;
    }

    // Button handlers
    @Override
    public void onClick(View view) {
        // Dispatches the player controls by view id. Prev and next act on the service when it
        // plays this list and otherwise only move our playlist's current track.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands our playlist to the service and starts its current track, or track 0
                // without a playlist.
                if (audioService != null) {
                    // Set media service player list to be same as ours
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    // Create the player intent
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Indicate the track to play
                    int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX", trackToPlay);

                    // Connection player type
                    serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);

                    // Start playing
                    startService(serviceIntent);

                    Audio585282.getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Create intent to pause playback
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Create intent to stop playback
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

            } else if (viewId == R.id.prev) {
                // See if we are controlling the currently playing list or not
                if (isPlayingThisPlaylist()) {
                    // Create intent to play the previous track
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else {
                    // Moves the current track of our playlist without starting playback, then
                    // redraws the list.
                    if (playlist != null) {
                        // Move back one track
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                // See if we are controlling the currently playing list or not
                if (isPlayingThisPlaylist()) {
                    // Create intent to play the next track
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Move up one track
                        playlist.moveToNext(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn it on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Change the loop state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the busy state by expanding the refresh item's action view; without the item, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Start it once the menu item exists
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also drops a request still waiting for the menu.
        progressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. With no service,
     * or one playing another list, the controls go to the idle no_track state; otherwise they show
     * duration, position and title, the once-a-second updater starts while playing, and a seek
     * listener is installed.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, which also restores the reference that onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Force list refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view was dropped (by onStop or
                    // playTrack), no title was stored, or it reads no_track; otherwise a title set
                    // by a broadcast, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A value of -1 from getPosition or getDuration means unknown and shows 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // See if current track is playing
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        // Refresh the playlist
        Intent loadIntent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.action.LOAD", null, this, Audio585282_PlaylistManager.class);
        // Set up playlist to load
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", "Audio585282_playlist.json");
        // Send max age for current list or 0 to refresh now
        loadIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(loadIntent);
    }

    private void savePlaylist() {
        // Save playlist
        Intent saveIntent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585282.PlaylistManager.action.SAVE", null, this, Audio585282_PlaylistManager.class);
        // Set up playlist to save
        saveIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", "Audio585282_playlist.json");
        // The playlist is handed to the manager through its static current playlist before the
        // SAVE request is sent.
        Audio585282_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Keeps play and pause mutually exclusive. Example: isPlaying true while the service plays
     * another list shows play, since playback there does not count for this screen.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist
        boolean playingThisList = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    // Shuffle off: shuffle icon in the inactive color
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only changes the tint and keeps the current drawable.
                case SHUFFLE:
                    // Shuffle on: active color
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView loopIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    // Repeat off: repeat icon in the inactive color
                    loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the same icon as OFF
                // and is told apart only by the active color.
                case ONE_TRACK:
                    // Repeat one track: repeat one icon in the active color
                    loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // Repeat all tracks: repeat icon in the active color
                    loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicator.setColorFilter(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
                    loopIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // Reuse a single toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so the text is still saved with
        // the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // Does nothing until setCurrentTime has looked up the time label.
        if (blinker != null && currentTimeView != null) {
            // Stop blinking and show the current time
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the position of the track being played
     *
     * @param playlist The loaded playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Keeps the service's current track when a reloaded playlist replaces ours. A service
        // holding a different list by isSamePlaylist is left untouched. Otherwise the loaded
        // list's current index is pointed at the service's current track, its player state is
        // copied, and it is handed to the service with startPosition 0.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When sameAs already holds between the service's list and ours, the index is left
                // as loaded and only the state is copied.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it points at the item the
                    // service is playing; otherwise that item is searched in the loaded list,
                    // first as an item and then by URI. Example: a reload adds a track at the top,
                    // moving the playing track from 3 to 4, and indexOf finds 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the playing track in the loaded playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When the track was not found (-1), the loaded list keeps its own current
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Indicates whether the activity is a detail view of another activity
     *
     * @return Always false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gets the activity type for use in tracking visits
     *
     * @return Activity type for use in tracking
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Indicates whether the custom window coloring should be handled by the template
     *
     * @return Always false
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Indicates whether the activity is using a toolbar
     *
     * @return Always true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs on an AsyncTask worker thread and reconciles the cache entries of our playlist's tracks
     * with the files on disk and, when a player is connected, with its state. It reads the
     * activity's playlist and services through the activity field, returns whether any entry
     * changed, and onPostExecute redraws the list on the main thread when one did.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection callback before execute.
         */
        Audio585282 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever an entry is written, so the list is redrawn only when needed.
            boolean itemsChanged = false;

            // Sync only when there is a playlist and a cache service
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Without a connection the file check below is always false, so every managed
                // entry is reset and no downloaded entry is kept.
                boolean connected = ConnectivityHelper.isConnected();
                // Read once per run; queued downloads start only when it is true.
                boolean downloadAllowed = ConnectivityHelper.isDownloadAllowed();

                if (activity.audioService != null) {
                    // See if the service is playing the viewed playlist
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the sameList checks below keep the player state from being
                    // applied.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Loop through each item
                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;

                            // See if it is the same as the track being played
                            boolean isSelectedTrack = item.isSameTrack(currentItem);

                            // Tracks without a cache entry skip the file checks; the player state
                            // step below still applies to them.
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                // Get current item cache data
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                // Reset items whose cached file is gone
                                if (cacheItem.cached) {
                                    // Valid only with a connection, a non-empty file name, and
                                    // when that file exists.
                                    boolean valid = (!connected ? false : cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false : new File(activity.audioCacheService.getFilePath(trackUri)).exists());
                                    // An entry marked cached whose file check fails loses its
                                    // cached flag.
                                    if (valid == false) {
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry without the cached flag gets the flag
                                    // back when its file passes the check and falls back to NONE
                                    // otherwise; either way the list is marked changed.
                                    boolean valid = (!connected ? false : cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false : new File(activity.audioCacheService.getFilePath(trackUri)).exists());
                                    if (valid) {
                                        activity.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(trackUri, CacheItem.Status.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                // Read from the entry fetched above, before the writes just made.
                                CacheItem.Status status = cacheItem.status;

                                // Start queued downloads, stop playing state of tracks that are not current
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    // Queued entries start downloading only when a download is
                                    // allowed (any connection). Streams are never downloaded.
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        // Only downloadable, non-stream tracks are started.
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!sameList || !isSelectedTrack)) {
                                    // Entries still PLAYING or STREAMING for a track the service
                                    // is not on, or while it plays another list, are set to
                                    // STOPPED.
                                    activity.audioCacheService.setEntryState(trackUri, CacheItem.Status.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // Take the state of the track being played from the audio service
                            if (sameList && isSelectedTrack) {
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryState(trackUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryState(trackUri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the entry is left as it is and
                                    // no change is counted.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryState(trackUri, CacheItem.Status.PAUSED);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only check the cached files
                    int count = activity.playlist.size();
                    // Without a connected player only the cached flag and DOWNLOADED checks run;
                    // no downloads start and no playing states change.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                // Get current item cache data
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                // Reset items whose cached file is gone
                                if (cacheItem.cached) {
                                    boolean valid = (!connected ? false : cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false : new File(activity.audioCacheService.getFilePath(trackUri)).exists());
                                    if (valid == false) {
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean valid = (!connected ? false : cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ? false : new File(activity.audioCacheService.getFilePath(trackUri)).exists());
                                    if (valid) {
                                        activity.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryState(trackUri, CacheItem.Status.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to fit the raw AsyncTask's Object result.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();

            // A cancelled task does not redraw the list.
            if (!isCancelled()) {
                // If items changed, refresh the list
                if (itemsChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
