/*
 * Shows one audio playlist in a RecyclerView with a bottom panel of transport controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded files.
 * The playlist is either built from resource arrays in onCreate or comes from
 * Audio585289_PlaylistManager, whose LOAD, EXPAND and SAVE requests answer through
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat modes live in
 * shared preferences and are pushed into both the local and the service playlist.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for every control button, and serves the adapter through
 * onTrackSelected (row tap) and populateContextMenu (long press). The adapter is created in
 * refreshPlaylistAdapter with this activity passed for all three listener roles.
 */
public class Audio585289 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.PlaylistSelectionListener,
    AudioListAdapter.PlaylistContextListener {
    /**
     * Static, so one reachability helper is shared by every instance of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability =
        new AndromoActivity.ParentReachability();
    private static boolean flagDefault = true;
    /**
     * String resource id of the application label, or -1 until onCreate sets it from
     * AudioCacheHelper.getLabelId. It is passed to getLabel for the share fallback text.
     */
    int labelId = -1;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it still points at
     * the last connected service until the next connection replaces it. Most UI paths check it for
     * null before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Raised just before bindService in onStart and playTrack, so onStart does not bind a second
     * time while a connection is still being set up. onStop unbinds when either this or
     * serviceBound is set, which releases a bind that never reached onServiceConnected.
     */
    private boolean serviceBindPending = false;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance
     * (onServiceConnected) or by the manager's result (PlaylistManagerReceiver), so code must not
     * hold on to an old reference.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private StatusNotifier cacheServiceCallback;
    /**
     * Inflated anew each time dialog 2 is created in onCreateDialog; onSaveInstanceState reads its
     * scroll view, and refreshTrackInfoPanel fills its text views.
     */
    private View trackInfoView;
    /**
     * The scroll offset of the info dialog, saved in the bundle and re-applied by
     * refreshTrackInfoPanel after a re-creation. The track info strings below are also saved and
     * restored under keys of the same names.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog starts the query from it, and it is saved as a parcelable so a re-created
     * activity starts the query again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, if any; cancelled from the progress dialog's cancel listener and
     * from onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Volatile because it is also saved and read from lifecycle callbacks while metadata tasks run
     * on other threads; isNewMetadata compares a stream URL against it.
     */
    volatile String lastBadUrl;
    /**
     * True when the track arrays call for expansion by the playlist manager; this decides whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers set it back
     * to false.
     */
    boolean showingTrackInfo;
    /**
     * Cached lookups that onStop drops, so the next refreshPlayerUi or setTrackTitle finds the
     * views again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set to the set-sound command type (1, 2 or 3) while a permission flow is pending; -1 when
     * none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The selected playlist position while a set-sound flow is pending. -1 means none pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences at the start of each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Feature switches for the context menu and the options menu; all start true and nothing in
     * this class changes them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Which way the next blink tick turns the current-time label; resetBlink leaves the label
     * visible.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that built
     * it; onTrackInfoReady and startTrackInfoQuery use it to return to that thread from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection for the playback service. On connect it refreshes the panel, reconciles the local
     * playlist with the service's, performs any pending auto-play, and updates the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Callback method - called when a connection is established with the service.
         * @param className The component name of the service that was connected.
         * @param service The service object.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the AudioService.
            LocalServiceBinder binder = (LocalServiceBinder)service;
            // The binder carries a reference to the service instance; the null checks that follow
            // cover the case where that reference yields null.
            audioService = (AudioService)binder.serviceReference.get();

            // Update state information in the UI.
            serviceBound = true;
            // Runs before the blink check so the seek bar, times and title already reflect the
            // service state.
            refreshPlayerUi();
            // Start title blink if paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlayerState.Paused) {
                // The blink runs only for a paused service that plays this activity's playlist;
                // other states leave the time label steady.
                if (blinkController != null)
                    blinkController.start();
            }

            // If we have a local playlist set up, make sure the state on the service is right.
            if (playlist != null && audioService != null) {
                // Keep things in sync if the service is still playing our playlist.
                Playlist serviceList = audioService.getPlaylist();
                // Three cases: a service without a list gets ours; a service on the same playlist
                // becomes the source, and the adapter switches to its instance so both share
                // current index and state; a service on another playlist is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist. Set the service to the local playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // It's still playing the same playlist we were. Use the service as the
                    // "source".
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    // Set adapter to the service playlist.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // Auto-play is consumed once. For example, with the AutoPlayTrack extra 3,
                // playTrack(3) runs and autoPlayTrack becomes -1, so a later reconnect does not
                // start the track again; autoPlayFirst is cleared on the same path.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons follow the persisted modes rather than whatever the service list currently
            // holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Callback method - called when the connection to the service is terminated.
         * @param className The component name of the disconnected service.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Update the state.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. Each connection points the service at its cache files and
     * then starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the AudioCacheService and set up its cache files.
            LocalServiceBinder binder = (LocalServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // switchCache with the shared cache file name is called before mergeAndDelete with
            // this activity's own file name, so the merge works against the file just made active.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio585289_cache.dat");
            // A previous task is cancelled first, so only one sync walks the playlist at a time.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, since doInBackground dereferences it
            // straight away.
            cacheSyncTask.activity = Audio585289.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The disconnect path clears the bound flag, so the next onStart binds again.
            cacheServiceBound = false;
            cacheServiceCallback = null;
        }
    };
    /**
     * Last text passed to setTrackTitle, even when the title view was missing. It is saved in the
     * bundle and compared with the no_track string to decide whether the title needs replacing.
     */
    private String statusText;
    /**
     * Each tick flips the current-time label. blinkOn starts false, so the first tick
     * hides it. INVISIBLE rather than GONE keeps the surrounding layout from shifting.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current time text.
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Kept from onToolbarSwatchReady; -1 swatches are ignored and leave the previous value.
     */
    private int swatchColor;
    /**
     * Starting tints; applyTintColors replaces both during onCreate and again on each swatch
     * callback.
     */
    private int primaryTintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;
    /**
     * Polls the service once a second and reschedules itself only while the service is playing, so
     * a pause or stop ends the loop. A position of -1 means the service has none, and the label
     * then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Set true in onRetainCustomNonConfigurationInstance just before a configuration-change
     * re-creation, and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu then starts it and startRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean autoPlayFirst;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Override this method to get the title text for your activity (that also will be
     * used in Google Analytics logs).
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585289_activity_title);
    }

    /**
     * Override this method to get the activity type identifier for your activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "audio_event" by lowercasing the type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Whether a track info dialog was showing or being prepared before re-creation.
        boolean didRestoreState = false;

        // The base class runs first; the view lookups below need the content view already in
        // place.
        super.onCreate(savedInstanceState);

            broadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Audio585289_activity_title);

            // The control panel sits in a stub. With NO_ID as inflated id, the inflated root keeps
            // whatever id its own layout gives it, which onToolbarSwatchReady later looks up as
            // music_controls.
            ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
            if (viewStub != null) {
                // Set the layout resource and inflate the stub.
                viewStub.setLayoutResource(R.layout.music_controls);
                viewStub.setInflatedId(View.NO_ID);
                View inflated = viewStub.inflate();
                // The stub is hidden when inflation yields no view, so no empty placeholder takes
                // space.
                if (inflated == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }

            // Wire up the button handlers.
            if (playButton == null) {
                // Buttons are looked up only if not already cached, and each listener is attached
                // only if the view exists in this layout.
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
                playButton.setOnClickListener(this);
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
                pauseButton.setOnClickListener(this);
            ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
            if (prevButton != null)
                prevButton.setOnClickListener(this);
            ImageButton nextButton = (ImageButton)findViewById(R.id.next);
            if (nextButton != null)
                nextButton.setOnClickListener(this);
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null)
                shuffleButton.setOnClickListener(this);
            ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (repeatButton != null)
                repeatButton.setOnClickListener(this);

            // The list uses a fixed-size vertical LinearLayoutManager; refreshPlaylistAdapter and
            // savePlaylistState read and scroll it.
            recyclerView = (RecyclerView)findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Computed once per instance; -1 is the unset marker.
            if (labelId == -1)
                labelId = AudioCacheHelper.getLabelId(this);

            // Restores what onSaveInstanceState wrote. didRestoreState becomes true when the info
            // dialog was showing or a query was pending, and later shortens the playlist age limit
            // to 0.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                didRestoreState = showingTrackInfo;
                // The key must match the one written in onSaveInstanceState.
                lastBadUrl = savedInstanceState.getString("LastBad7Html");
                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackItem != null)
                    didRestoreState = true;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

                // Re-applying the saved title puts the text back before any service broadcast
                // arrives.
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null)
                    setTrackTitle(statusText);
                startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

                playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            if (intent != null) {
                // AutoPlayTrack selects a track to start once the service and playlist are ready;
                // -1 means none.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            autoPlayFirst = false;

            // The manager's status outlives this activity. While it is loading or expanding, the
            // playlist arrives through PlaylistManagerReceiver instead of being built here.
            if (!Audio585289_PlaylistManager.isLoadingOrExpanding(this)) {
                // Set up the playlist.
                playlistIsExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio585289_track_types, R.array.Audio585289_track_files);
                // An expandable list is requested from the manager. A normal start accepts a
                // stored copy up to 24*60*60*1000 = 86,400,000 ms old (one day); a restore with
                // track info state passes 0 instead.
                if (playlistIsExpandable) {
                    // Playlist expansion is available. Time to fetch.
                    needRefreshAction = true;
                    long age = (didRestoreState || showingTrackInfo ? 0 : 24*60*60*1000);
                    loadPlaylist(age);
                } else {
                    // Static list of tracks.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.folder = "Audio585289/playlist_1024174_799988_585289";
                    Playlist.PlaylistExpander tracks = expander.addTracks(this,
                            R.array.Audio585289_track_files,
                            R.array.Audio585289_track_titles,
                            R.array.Audio585289_track_descriptions,
                            R.array.Audio585289_track_types);
                    tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    tracks.shuffleMode = getShuffleMode();
                    tracks.repeatMode = getRepeatMode();
                    // The class name serves as playlist id, which isSamePlaylist checks and the
                    // cache-download play intent passes along.
                    tracks.id = getClass().getName();
                    playlist = tracks.build();

                    // The adapter is created here for the static case; expandable lists reach it
                    // through PlaylistManagerReceiver.
                    refreshPlaylistAdapter();
                }
            } else {
                // Are we starting the first time?
                if (savedInstanceState == null) {
                    // On a first start the flags are worked out fresh; on a re-creation they were
                    // already restored from the bundle.
                    needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this,
                            R.array.Audio585289_track_types, R.array.Audio585289_track_files);
                }

                // Playlist manager might have been expanding since the last
                // invocation of the activity, in which case we should keep the
                // animation running.
                if (Audio585289_PlaylistManager.isExpanding(this))
                    startRefreshAnimation();
            }

            // Let the volume keys control the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Show ads.
            LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            // onDelayedAdLoad repeats the same call into the same layout.
            AdHelper.loadAd(this, adLayout);

            Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // getDefaultDisplay can return null, in which case the rotation stays -1.
            if (display != null) {
                displayRotation = display.getRotation();
            }

            // Fix toolbar colors.
            applyTintColors(-1);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the toolbar swatch color to the bottom panel.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the panel background is then left as it is and only the tints are
        // updated.
        if (swatchColor != -1) {
            // Set swatch color on bottom panel, and store it.
            this.swatchColor = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.swatchColor);
            }
        }

        applyTintColors(textColor);
    }

    /**
     * Primary tint colors play, pause, prev, next, title and both time labels; secondary tints
     * shuffle and repeat, which updateShuffleIcon and updateRepeatIcon switch to primary when the
     * mode is on. A theme attribute id of 0 means the theme defines none, and then the secondary
     * tint equals the primary one.
     */
    private void applyTintColors(int textColor) {
        // Override the primary tint color with what we got - or use the toolbar theme's
        // color if none was supplied.
        if (textColor == -1) {
            int defaultThemeId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                primaryTintColor = ThemeHelper.getTextColor(ThemeHelper.getToolbarStyle(this, defaultThemeId));
            }
        } else {
            primaryTintColor = textColor;
        }
        secondaryTintColor = primaryTintColor;
        int defaultThemeId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            secondaryTintColor = ThemeHelper.getSecondaryTextColor(
                ThemeHelper.getToolbarStyle(this, defaultThemeId), primaryTintColor);
        }

        // Apply the tint colors to all affected items.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryTintColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(primaryTintColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(primaryTintColor);
    }


    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {
        // Order: stream mode, then service binds, then the three receivers, then a panel refresh.
        super.onStart();

        // Get the stream preference before any binding.
        streamMode = PodcastPreferences.getStreamMode(this);

        // Bind to the audio service, if it doesn't exist it will be started automatically.
        if (!serviceBound && !serviceBindPending) {
            // The pending flag is raised before bindService, because the connection callback
            // arrives later on the main thread and a second onStart in between must not bind
            // twice.
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.Dravenix.AishwaNahlaBunda.audio.action.START", null, this,
                AudioService.class);
            // Player type 0 is also sent with the play commands in onClick and in context command
            // 11.
            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0); // Player type 0.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with BIND_AUTO_CREATE, so binding creates it if it is not
        // running.
        if (!cacheServiceBound)
            bindService(new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register service receiver.
        if (audioServiceReceiver == null) {
            // Receivers are registered only when null; onStop unregisters and nulls them, so each
            // start registers each receiver exactly once.
            IntentFilter msgFilter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.broadcast.STATE_CHANGED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.POSITION_CHANGED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.TRACK_CHANGED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.ERROR");
            msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                    broadcastManager.registerReceiver(audioServiceReceiver, msgFilter);
        }

        // Register ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter msgFilter =
                new IntentFilter("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_SET");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.ERROR");
            msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                    broadcastManager.registerReceiver(setRingtoneReceiver, msgFilter);
        }

        // Register playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter msgFilter =
                new IntentFilter("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            msgFilter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.ERROR");
            msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver,
                    msgFilter);
        }

        // Before the service reconnects, this reflects either no service (disabled panel) or the
        // reference kept from the previous connection.
        refreshPlayerUi();
    }

    /**
     * Called when the activity restarts. This callback is called only when the activity
     * has been stopped, and is now being re-started.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. EXPANDED repeats the expansion,
        // SAVED reloads the stored file with the one-day limit (86,400,000 ms), and other states
        // leave the list alone.
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistManagerStatus managerStatus =
                Audio585289_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistManagerStatus.SAVED) {
                // Reload the saved playlist.
                loadPlaylist(1000 * 60 * 60 * 24);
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

        // Persists the scroll position and playlist state every time the activity goes to the
        // background.
        savePlaylistState();

        // The flag is cleared here after any pending re-creation has been signalled.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Make sure we save the playlist - only if it's an expandable one.
        if (playlistIsExpandable && !Audio585289_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any current synchronization task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the Audio service to allow it to self destruct when playback stops.
        if (serviceBound || serviceBindPending) {
            // Unbinding lets the service stop itself once playback ends; both flags are cleared so
            // the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Un-register broadcast receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop the cached title view.
        trackTitleView = null;

        // Drop the cached seek bar.
        seekBar = null;

        // Stop animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The task's callback would otherwise post UI work for a destroyed activity.
        // onSaveInstanceState has already stored pendingTrackItem, so clearing it here does not
        // lose the restore.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is about to be destroyed and recreated on a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(outState);

        // Save state so we can resume track info queries.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Keep the dialog open if it already is visible. Scroll position needs
            // to be updated though.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a deferred spinner request across re-creation, so onCreateOptionsMenu can start
        // it.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * This method is called after onStart() when the activity is re-initialized from a
     * previously saved state, given here in savedInstanceState.
     * @param savedInstanceState Bundle with the activity state from the last saved instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager's expansion. The playlist template goes through
     * Audio585289_PlaylistManager.setCurrentPlaylist, and the track arrays go as resource ids. The file
     * name must match loadPlaylist and savePlaylist. SAVE_AFTER_EXPANDING makes the manager write
     * the result to that file.
     */
    private void expandPlaylist() {
        // Provide the activity class name, so the playlist can re-launch the activity later.
        Intent serviceIntent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio585289_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio585289/playlist_1024174_799988_585289";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio585289_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio585289_track_files);
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio585289_track_titles);
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio585289_track_descriptions);
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio585289_track_types);
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME",
            "Audio585289_playlist.json");
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService returns at once; the result comes back as PLAYLIST_EXPANDED or ERROR to
        // PlaylistManagerReceiver, which stops the spinner started below.
        startService(serviceIntent);

        // Display the progress spinner (visually indicates playlist is loading).
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Nothing happens before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so scroll state and
        // view holders stay.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio585289));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play here needs both a list and a service. The test reads isStopped() ||
        // (isPaused() && !isCurrentList): a stopped service, or one paused on another playlist,
        // starts the requested track, while one paused on this list is left paused.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns early and leaves autoPlayFirst as
                // it is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * An empty or null name counts as absent, and so does a missing cache service.
     */
    private boolean isCachedFilePresent(String fileName) {
        // The file may be preallocated, so only its existence is checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's database with the files on storage and with the player state,
     * off the main thread. doInBackground reads the activity's fields directly and returns whether
     * any entry changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio585289 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Loop through our tracks and verify cache status.
            boolean dataModified = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // When storage is not available, isCachedFilePresent is not trusted, so every
                // entry flagged as cached loses the flag and every DOWNLOADED entry falls back to
                // NONE.
                boolean ensureCacheIntegrity =
                    ConnectivityHelper.isStorageAvailable();// Verify file presence.
                // Whether queued downloads may start now.
                boolean canDownload = ConnectivityHelper.isDownloadAllowed();// Queued. Start download?
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item compared below is
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = (isCurrentList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int index = 0;
                        index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Present in cache database?
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone loses its cached flag. For
                                // example, a file deleted through system settings leaves hasEntry
                                // true and cached true, but isCachedFilePresent false, so the flag
                                // is cleared.
                                if (cachedItem.cached) {
                                    // When deleted outside the app, or when the user clears the
                                    // cache, we must make sure the cache database doesn't
                                    // indicate otherwise.
                                    if (!(ensureCacheIntegrity &&
                                        activity.isCachedFilePresent(uri))) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        dataModified = true;
                                    }
                                } else if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (ensureCacheIntegrity &&
                                        activity.isCachedFilePresent(uri)) {
                                        // Complete files will show as cached.
                                        activity.audioCacheService.
                                            setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.
                                            setEntryState(uri, CacheItem.Status.NONE);
                                    }
                                    dataModified = true;
                                }

                                // The status comes from the cachedItem snapshot read before the
                                // setEntryFlag/setEntryState calls above. The download and stop decisions
                                // below therefore use the status as it was at the start of this
                                // item, not the value just written.
                                CacheItem.Status status = cachedItem.status;

                                // Start queued download if allowed.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.
                                            startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (!isCurrentList || !isCurrentTrack)) {
                                    // Update status to stopped if the current track is
                                    // no longer "playing" this item.
                                    activity.audioCacheService.
                                        setEntryState(uri, CacheItem.Status.STOPPED);
                                    dataModified = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips the item without marking data as modified.
                            if (isCurrentList &&
                                isCurrentTrack) {
                                // Update status if the current track is playing this item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                            setEntryState(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.
                                            setEntryState(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.
                                        setEntryState(uri, CacheItem.Status.PAUSED);
                                }
                                dataModified = true;
                            }
                        }
                    }
                } else {
                    // No current player.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
                                if (cachedItem.cached) {
                                    // A cached entry whose file is present needs no change, so
                                    // continue skips setting dataModified.
                                    if (ensureCacheIntegrity &&
                                        activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.
                                        setEntryFlag(uri, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left as
                                    // they are.
                                    if (cachedItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (ensureCacheIntegrity &&
                                        activity.isCachedFilePresent(uri)) {
                                        // Complete files will show as cached.
                                        activity.audioCacheService.
                                            setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.
                                            setEntryState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                dataModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service running.
            }

            // Return whether we need to update the list.
            return dataModified;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean boxed by doInBackground. A cancelled task, for example
            // after onStop, does not touch the list.
            Boolean dataModified = (Boolean)result;
            if (!isCancelled() && dataModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Callback method. Inflate menu layout.
     * @param menu Menu object, will be sent back when clicked.
     * @return True if the menu was inflated, False otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share action in action bar.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh action in action bar.
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater as well, with false as its third argument.
        return super.onCreateOptionsMenu(optionsMenuInflater, menu, false);
    }

    /**
     * Callback method. Update state of menu items when it is displayed.
     * @param menu Menu object.
     * @return Result of the base implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Display the currently selected shuffle and repeat mode options.
        MenuItem shuffleMenu =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuOptions = shuffleMenu.getSubMenu();
            if (shuffleMenuOptions != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item =
                    shuffleMenuOptions.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu =
            menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuOptions = repeatMenu.getSubMenu();
            if (repeatMenuOptions != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the "off" entry.
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenuOptions.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback method. Primary options menu event handler.
     * @param item The clicked menu item.
     * @return True if the menu item was handled, False otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with isHandled false go on to the base class.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only a toast is shown for this entry.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll state is saved first, then a fresh expansion is started.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                // The shuffle mode is applied here, and the base class still receives the item
                // because isHandled is false.
                isHandled = false;
                setShuffleMode((item.getItemId() == R.id.shuffle_mode_off ?
                    Playlist.ShuffleMode.SEQUENTIAL :
                    Playlist.ShuffleMode.SHUFFLE), null);
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat entries pass to the base class unchanged.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_off:
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                } else {
                    isHandled = false;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";
                // With a current service track the text is listening_to with the now-playing text,
                // followed by the item URI when it is public. Without a service track the
                // playlist's current item goes through buildNowPlayingText, and an empty result
                // falls back to the application label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.
                        equals(getString(R.string.no_track))) {
                        // Title.
                        shareText =
                            getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No service; use the current item of the playlist.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AudioCacheHelper.getLabel(this, labelId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }

            default:
                isHandled = false;
                break;
        }

        // Handled items return true without calling the base class.
        return isHandled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's list is the same playlist as the local one;
        // most UI updates use it to ignore a service busy with another list.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Populates the context menu (on long press).
     * @param menu Context menu to populate.
     * @param position Adapter position of the clicked item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the command and its item id is the row position, which
        // onContextItemSelected decodes. Track info (group 6) needs a non-null item; the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Callback method - called when a context-menu item is clicked.
     * @param item Menu item
     * @return Boolean: True if handled, False otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, and -1 is passed to the base class.
        int clickedPosition = item.getItemId();
        if (clickedPosition != -1) {
            int command = item.getGroupId();
            Intent shareIntent = null;
            // Groups 1 to 3 share a flow: the write-settings permission first (via system
            // settings), then storage permission through requestStorageForType, and finally
            // setAsRingtone with the matching RingtoneManager type.
            switch (command) {
                case 1:
                    // Set as ringtone command.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStorageForType(1,
                                clickedPosition);
                        } else {
                            requestWriteSettingsPermission(1,
                                clickedPosition);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound command.
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStorageForType(2,
                                clickedPosition);
                        } else {
                            requestWriteSettingsPermission(2,
                                clickedPosition);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound command.
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStorageForType(3,
                                clickedPosition);
                        } else {
                            requestWriteSettingsPermission(3,
                                clickedPosition);
                        }
                    }
                    break;
                case 4:
                    // Share track command.
                    if (canShareTrack) {
                        // Sharing a row uses buildNowPlayingText, falling back to the application
                        // label when it returns an empty string.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(clickedPosition);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AudioCacheHelper.getLabel(this, labelId));
                                }

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                shareIntent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: {
                    // Track info command.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(clickedPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isStream();
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog starts the query from it.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                    // Queue track for download, start playing after download completes.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(clickedPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isStream()) {
                            // Construct play command intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String mediaTitle = selectedItem.title;
                            Intent serviceIntent = new Intent("com.Dravenix.AishwaNahlaBunda.audio.action.PLAY",
                                null, this, AudioService.class);
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX",
                                clickedPosition);
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE",
                                0);
                            if (currentPlaylist != null)
                                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            serviceIntent.putExtra(
                                "com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio585289_PlaylistManager.getActionPrefix());
                            if (mediaTitle != null && !mediaTitle.isEmpty()) {
                                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TITLE",
                                    mediaTitle);
                            }
                            Intent loadIntent = Audio585289_PlaylistManager.createLoadIntent(this,
                                "Audio585289_playlist.json");
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent, 0));

                            // Send request on the service.
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode,
                                    serviceIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the call is direct; otherwise the
                                // service is started with a DOWNLOAD intent carrying the URI, the
                                // autoplay flag and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri,
                                        false, true, pendingIntent);
                                } else {
                                    // Start the cache service with a download command.
                                    Intent cacheIntent = new Intent(
                                        "com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.Dravenix.AishwaNahlaBunda.extra.FROM_URI",
                                        selectedItem.uri);
                                    cacheIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY",
                                        true);// Autoplay.
                                    cacheIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT",
                                        pendingIntent);// Start track on completion.
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download track command.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(clickedPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                            !selectedItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                            } else {
                                // Start the cache service with a download command.
                                Intent intent =
                                    new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI",
                                    selectedItem.uri);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download command.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(clickedPosition);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(clickedPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current item of the list
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(clickedPosition)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(clickedPosition)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // Rewind track command.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(clickedPosition)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setEntryProgress(playlist.getUri(clickedPosition), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntryProgress(playlist.getUri(clickedPosition), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete track command.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(clickedPosition);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                // Start the cache service with a delete command.
                                Intent intent =
                                    new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI",
                                    selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Recognised groups report handled even when their preconditions were not met.
        return true;
    }

    /**
     * pendingItemIndex holds the playlist position and pendingRequestCode holds the command
     * type (1 ringtone, 2 notification, 3 alarm). The type doubles as the runtime permission
     * request code, which onRequestPermissionsResult maps back. Both are reset to -1 once the flow
     * ends either way.
     */
    private void requestStorageForType(int type, int selectedPosition) {
        // Request write permission, or execute the file save.
        pendingRequestCode = type;
        // Permission granted: the sound is set at once and the pending state cleared. Rationale
        // needed: a dialog explains first, and its positive button requests with
        // pendingRequestCode as request code. Otherwise the request goes straight out with the
        // type as code.
        pendingItemIndex = selectedPosition;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Proceed to request permissions.
                                ActivityCompat.requestPermissions(Audio585289.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            } else {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(selectedPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel handler.
     */
    private void showPermissionRationale(String rationaleDescription,
        DialogInterface.OnClickListener responseHandler,
        DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
            .setMessage(rationaleDescription)
            .setPositiveButton(android.R.string.ok, responseHandler)
            .setNegativeButton(android.R.string.cancel, responseHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // The request code is the set-sound type. An empty grantResults array, as when the request
        // is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        // The pending state is cleared whatever the outcome, including for request codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int selectedPosition) {
        // Ask the user to grant the write settings permission.
        pendingRequestCode = type;
        pendingItemIndex = selectedPosition;
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Proceed to request permissions by opening settings dialog.
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Dravenix.AishwaNahlaBunda"));
                        startActivityForResult(intent, 50);
                    } else {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before Android M the write-settings permission is granted at install, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow permissions model.
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    void onTrackInfoReady(AudioItem item, PlaylistItem result) {
        // Task is complete.
        metadataTask = null;
        pendingTrackItem = null;

        final PlaylistItem metadata = result;
        final AudioItem audioItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the temporary activity indicator.
                    removeDialog(3);

                    // Got live item data?
                    if (metadata != null && metadata != PlaylistItem.empty()) {
                        // Success.
                        String eol = System.getProperty("line.separator");
                        // With live data the title gets the current song two line breaks below it;
                        // for example title "A" and song "B" give "A", a blank line, then "B".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                audioItem.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero streamStatus counts as online; the listener and bitrate lines
                        // follow, one per line.
                        String status =
                            getString((metadata.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline));
                        trackInfoShoutcast = status + eol +
                            getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    } else {
                        // Failed - use source data, our embedded short description.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so refreshTrackInfoPanel hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Display the dialog with the information.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the query and empties the track info fields.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Turns null track info fields into "" and scrolls the dialog back to the top.
     */
    void updateTrackInfoViews() {
        // Restored bundles can hold null strings; blanking them lets the panel treat them as
        // empty.
        if (trackInfoTitle == null) trackInfoTitle = "";
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
        if (trackInfoShoutcast == null) trackInfoShoutcast = "";
        if (trackInfoDescription == null) trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    private boolean isNewMetadata(String url) {
        // False for a null URL or one equal to lastBadUrl; for example, if lastBadUrl is the
        // station URL, asking again returns false and startTrackInfoQuery reports an empty result
        // without a request.
        return
            (url != null && !url.equals(lastBadUrl));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info in the inflated view kept in trackInfoView; both OK and
            // cancel clear showingTrackInfo so it is not restored later.
            case 2:
                // Track information dialog.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog =
                    new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            // Dialog 3 is an indeterminate spinner; cancelling it cancels the running task and
            // removes the dialog. With no task, the cancel leaves the fields unchanged.
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Attempt to cancel the running task.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing, so dialog 2 is refilled from the fields and dialog 3 starts
        // a new query every time it appears.
        super.onPrepareDialog(id, dialog);

        // Show the track information on the dialog, also for restored
        // instances of the dialog.
        if (id == 2) {
            refreshTrackInfoPanel();
        } else if (id == 3) {
            startTrackInfoQuery();
        }
    }

    /**
     * Fills the track info views from the fields while dialog 2 shows; otherwise does nothing.
     */
    void refreshTrackInfoPanel() {
            // Does nothing unless dialog 2 is flagged as showing and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line, text) is shown when its field is non-empty
                // and set to GONE otherwise; the title instead falls back to track_has_no_title.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descrHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View descrLineView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descrView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descrHeadingView != null) {
                        descrHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.VISIBLE);
                    }
                    if (descrView != null) {
                        descrView.setText(trackInfoDescription);
                        descrView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text has been laid out;
                        // earlier the view would not yet have the height to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descrHeadingView != null) {
                        descrHeadingView.setVisibility(View.GONE);
                    }
                    if (descrLineView != null) {
                        descrLineView.setVisibility(View.GONE);
                    }
                    if (descrView != null) {
                        descrView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Dialog 3: starts the metadata query for pendingTrackItem.
     */
    private void startTrackInfoQuery() {
            // Start a metadata task for the pending track. It will
            // call onTrackInfoReady() when done.
            final AudioItem item = pendingTrackItem;
            // Three routes: a bundled asset file is read through AssetMetadataTask, another
            // non-stream file through RemoteMetadataTask on its URI, and a stream through
            // HtmlMetadataTask unless isNewMetadata rejects the URL. Each task reports back
            // through a callback, and onTrackInfoReady receives the result.
            if (item != null) {
                if (!item.type.isStream()) {
                    pendingTrackItem = item;
                    TrackInfoReadyCallback callback =
                        new TrackInfoReadyCallback(this, item);
                    if (item.isAsset()) {
                        // Read the metadata from the file in the assets.
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // For example, folder "F" and URI "a.mp3" give "F/a.mp3"; an empty or
                            // null folder leaves the URI alone.
                            String path = (folder != null && !"".equals(folder) ?
                                folder + "/" + filename : filename);
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // fallback task is posted to take down the spinner.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            // Get rid of the temporary activity indicator and show failure.
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                } else {
                    // For a station stream, read the metadata from the server.
                    if (isNewMetadata(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoLoadListener cb = new TrackInfoLoadListener(this, item);
                        HtmlMetadataTask htmlTask = new HtmlMetadataTask(cb);
                        metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        // Same URL, same result.
                        onTrackInfoReady(item, PlaylistItem.empty());
                    }
                }
            } else {
                // Get rid of the temporary activity indicator and display an error.
                if (handler != null) {
                    // No pending item: a posted task removes the spinner and reports the error.
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
    }

    /**
     * Activity result callback. In this activity, it is called when write settings permission
     * is granted/denied. It proceeds by updating the permission request flow.
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity through its
     * setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now held and a command is still pending, the flow continues with the storage permission
        // step; otherwise the pending state is cleared.
        if (requestCode == 50) {
            // Processing of the Write Settings permission request result follows.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageForType(pendingRequestCode,
                        pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
            (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // Assume a phone if the telephony service is not available.
        boolean retval = true;
        if (tm != null) {
            retval = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retval;
    }

    private void setAsRingtone(int selectedPosition, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Checks in order: external storage mounted, playlist present, valid index, not a stream,
        // and telephony for ringtones. The first failure shows its toast; if all pass,
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem selectedItem =
                    (playlist.isValidIndex(selectedPosition) ?
                        playlist.getItem(selectedPosition) : null);
                if (selectedItem != null) {
                    if (selectedItem.type.isStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Is telephone present?
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // Save the selected file data as the specified ringtone.
                            Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                            ringtoneIntent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            ringtoneIntent.putExtra(
                                "com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retval;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retval = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retval = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retval = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                    Integer.toString(ringtoneType));
        }

        return retval;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, adds the URI after a space
     * when it is public, and wraps the result in listening_to. For example album "A" and year "Y"
     * without an artist give "T (A, Y)". With no title the URI alone is used, and an item with
     * neither yields listening_to applied to "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String retval = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // Title (album, artist, year).
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Permanent source URI.
                if (audioItem.hasPublicUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                retval = title;
            } else {
                String sourceUri = audioItem.uri;
                if (sourceUri != null && sourceUri.length() > 0) {
                    retval = audioItem.uri;
                }
            }
        }

        retval = getString(R.string.listening_to, retval);
        return retval;
    }

    /**
     * Called when a view has been clicked.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole local playlist to the service and starts at its current index,
            // or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Send the playlist over to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    // Start playing on the track selected in the playlist, or the first
                    // track if there is no playlist.
                    int selectedPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX",
                        selectedPosition);
                    serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE",
                        0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next only move the local selection and redraw the list while the
                // service plays another list; when it plays this one, the command goes to the
                // service.
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        // Update the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.Trigger.MANUAL);

                        // Update the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Before the menu exists there is no item to expand, so the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case so a deferred spinner does not start after the work has ended.
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again each time; without it nothing in the panel is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service plays this playlist. The bar's maximum is the track
            // duration in the same units as getPosition, and -1 positions or durations show 0:00.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only call setTrackTitle if we have a new title, or previously showed no track text.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update progress while playing.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater stops
                        // rescheduling once the service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        // Only seek the service when it plays the current playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored.
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or another list: a disabled bar, 0:00 times, the no_track title, a
                // steady time label, and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliSeconds) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands on
        // the latter. The file name is shared with savePlaylist and expandPlaylist.
        Intent serviceIntent =
            new Intent("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.action.LOAD", null,
                this, Audio585289_PlaylistManager.class);

        // maxAgeMilliSeconds is the maximum age of the stored playlist that may still be used.
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME",
            "Audio585289_playlist.json");
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSeconds);
        startService(serviceIntent);
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.action.SAVE",
            null, this, Audio585289_PlaylistManager.class);
        serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME",
            "Audio585289_playlist.json");
        // The list travels through the manager's static slot, not the intent, so it must be set
        // before startService.
        Audio585289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing this playlist; the two buttons are never visible together.
        boolean showPauseButton = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Shuffle on is marked by the primary tint, off by the original icon in the secondary
            // tint.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                        getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryTintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                        getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK has its own icon; ONE_TRACK and ALL_TRACKS end with the primary tint, and
            // OFF with the secondary one.
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                        getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                        getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                        getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(
                        getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        // Re-use the toast instead of creating a new one every time; only its text is updated.
        if (message != null && message.length() > 0) {
            // The single Toast is created lazily and its text replaced, so quick mode toggles
            // update one message instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local list, the icon and the shared preferences;
        // commit writes synchronously so getRepeatMode reads it at once.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update indicator.
        updateRepeatIcon(repeatMode);

        // Persist value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // Let user know the mode changed.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update playlists.
        if (playlist != null) {
            // Shuffling makes a new order for the local list.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // New order needed.
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // New order may be needed, depending on if the service plays a different list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // Update indicator.
        updateShuffleIcon(mode);

        // Persist value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }

        // Let user know the mode changed.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity preferences that hold the list position.
        return
            getSharedPreferences("com.Dravenix.AishwaNahlaBunda.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not an enum constant makes valueOf throw
            // IllegalArgumentException. With a default supplied, retval stays null only when
            // getPrefs returns null, and then the playlist, the service and finally OFF are asked
            // in turn.
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(s);
        }
        if (retval == null) {
            // Use defaults.
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getRepeatMode();
                } else {
                    retval = Playlist.RepeatMode.OFF;
                }
            }
        }
        return retval;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same order as getRepeatMode, ending with SEQUENTIAL.
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(s);
        }
        if (retval == null) {
            // Use defaults.
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    retval = audioService.getShuffleMode();
                } else {
                    retval = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return retval;
    }

    /**
     * Stores the current list position and playlist state in the shared preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) when no row is fully visible; 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // listIndex is written in any case.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sends a play command to the service to start playing the item at the specified
     * position in the playlist.
     * @param index Index of item in playlist to start playing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Prime playlist to index position.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem =
            (adapter != null ?
                adapter.getItem(index) : null);
        // A play command goes out only when the adapter has an item at the index and a service is
        // known.
        if (audioItem != null && audioService != null) {
            // Send the playlist over to the service.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX",
                index);

            startService(serviceIntent);

            // Look up the title view again on the next update.
            trackTitleView = null;

            // Bind to the audio service, if it doesn't exist it will be started automatically.
            if (!serviceBound) {
                // If not bound, the same play intent is used to bind; otherwise the panel updates
                // at once.
                serviceBindPending = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Else, just update the player UI.
                refreshPlayerUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioService state receiver - makes sure the UI gets updated on service
    // state changes.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check intent.
            String action = intent.getAction();

            // Only follow the service while it plays our playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Dravenix.AishwaNahlaBunda.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                    intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.STATE");
                intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
                // Playing refreshes the whole panel; Paused starts the blink; Stopped resets the
                // position and blanks the title unless it shows no_track; Preparing shows the new
                // title with a reset position. The list is redrawn after each state change.
                AudioService.PlayerState playerStatus = AudioService.PlayerState.valueOf(state);
                switch (playerStatus) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                    }
                    break;
                    case Stopped: {
                        // The track position indicator shows 0:00 in the stopped state.

                        if (seekBar == null)
                            seekBar =
                                (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing: {
                        // Show the new title and reset the position indicator.

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;
                    default:
                        break;
                }

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label only while the seek bar is cached.
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                        TimeFormatter.format(seekPosition));
                }
            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // showing, new text blanks it instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() ==
                        AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                // Set track title.
                setTrackTitle(text);
            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Dravenix.AishwaNahlaBunda.broadcast.ERROR".equals(action)) {
                String errorText =
                    intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // Cached after the first lookup; a missing view makes the call a no-op.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Cached lazily; blinkController toggles this same view. Unlike trackTitleView, it is not
        // cleared in onStop.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Update the title text.
     * @param text Text to display.
     */
    private void setTrackTitle(String text) {
        // The text is kept even if the view is not found, so it can still be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);

        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Stops the blinking and leaves the current time visible.
    private void resetBlink() {
        // Does nothing until setCurrentTimeText has cached timeCurrentView.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private TextView timeTotalView;
    private TextView timeCurrentView;
    private CacheSyncTask cacheSyncTask;

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hand the new playlist to the service, keeping its current track selected.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.sameAs(playlist)) {
                    if (serviceList.isSamePlaylist(newPlaylist)) {
                        // Match current item by index first, then by item, and finally by URI.
                        int selectedIndex = serviceList.getCurrentIndex();
                        if (selectedIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(selectedIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem =
                                audioService.getCurrentItem();
                            if (currentItem != null) {
                                selectedIndex =
                                    newPlaylist.indexOf(currentItem);
                                if (selectedIndex == -1) {
                                    selectedIndex =
                                        newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                selectedIndex = -1;
                            }
                        }

                        // Select the matching item in the new playlist.
                        if (newPlaylist.isValidIndex(selectedIndex)) {
                            newPlaylist.setCurrentIndex(selectedIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Carry over the player state.
                newPlaylist.playerState =
                    audioService.getState();
            }

            // Update the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Receives results of the ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check intent.
            String action = intent.getAction();
            if ("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives updates from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check intent.
            String action = intent.getAction();
            if ("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action)) {
                // Sync only if the service has no playlist or plays the same one.
                boolean shouldSync =
                    (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Load playlist, and keep repeat and shuffle modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                    Audio585289_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Check if service is paused before starting blink.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() ==
                            AudioService.PlayerState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action)) {
                // No stored copy: expansion fetches a fresh list, and its result comes back as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                equals(action)) {
                // Sync only if the service has no playlist or plays the same one.
                boolean shouldSync =
                    (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Update playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                    Audio585289_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Same steps as LOADED without saving, because expandPlaylist asked the
                    // manager to save after expanding.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter(); // Visual feedback first.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after any EXPANDED broadcast, even one without a playlist.
                stopRefreshAnimation();
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.PLAYLIST_SAVED".
                equals(action)) {
            } else if ("com.Dravenix.AishwaNahlaBunda.Audio585289.PlaylistManager.broadcast.ERROR".
                equals(action)) {
                // Only errors while expanding need handling here.
                String statusName =
                    intent.getStringExtra(
                        "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name goes through valueOf; unknown names throw
                    // IllegalArgumentException.
                    PlaylistManagerStatus status =
                        PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Remove animation (no content).
                            stopRefreshAnimation();
                        }
                        break;

                        case ERROR_LOADING: {
                        }
                        break;

                        case ERROR_SAVING: {
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
