/*
 * Player screen for one playlist. It lists the tracks in a RecyclerView, sends play, pause, stop
 * and skip requests to a bound AudioService as start-service intents, and mirrors the service's
 * state in the seek bar, title and play/pause buttons. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio585285_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver. Most controls
 * act on the service only while isCurrentPlaylistActive holds, and a bound AudioCacheService is
 * reconciled with the list by CacheSyncTask. Services and receivers are bound and registered in
 * onStart and released in onStop.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio585285 extends AndromoActivity
        implements View.OnClickListener
                 , AudioListAdapter.PlaylistSelectionListener
                 , AudioListAdapter.PlaylistContextListener
{

    private static boolean enabled = true;

    /**
     * String resource id of the label used in share text when a track gives nothing to share; it
     * stays -1 until onCreate reads it from AudioCacheHelper.
     */
    int labelId = -1;

    /**
     * Last valid swatch from onToolbarSwatchReady; it is painted as the background of the inflated
     * music controls.
     */
    private int toolbarSwatch;

    /**
     * Sound request kept across the permission prompts: code 1 ringtone, 2 notification sound, 3
     * alarm sound, plus the track index. Both are -1 when no request is pending, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private String statusText;

    /**
     * Local broadcasts stay inside this app's process; all three receivers below are registered
     * with this manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Client copy of the playlist. It can be replaced by the service's own instance in
     * onServiceConnected and by a newly loaded or expanded list in PlaylistManagerReceiver, so
     * other code must not keep an older reference.
     */
    private Playlist playlist;
    private StreamMode playerType = StreamMode.STREAM;
    private StatusNotifier statusNotifier;

    private Toast toast = null;

    /**
     * Tints for the controls: activeColor for buttons, texts and enabled modes, inactiveColor for
     * modes that are off. applyThemeColors replaces both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Almost every control checks this for null, because it stays null until the first bind
     * completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;

    /**
     * Set when the cache binding connects. Download and delete requests fall back to DOWNLOAD and
     * DELETE service intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    private boolean bindRequested = false;
    /**
     * Switches for the context menu and options menu entries. All start true and no code in this
     * class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Phase of the current-time blink: true means the next tick shows the time, false means it
     * hides it.
     */
    private boolean blinkOn = false;
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each call flips the current time's visibility, which makes it blink while paused.
            // resetBlink shows it again when the blink stops.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    private View trackInfoView;
    /**
     * Fields behind dialog 2. They survive restarts through the saved state, and a null or empty
     * field hides its row in refreshTrackInfoViews.
     */
    int trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * True while dialog 2 should be open. The dialog's OK and cancel clear it, and
     * onSaveInstanceState stores it so a recreated screen can tell.
     */
    boolean showingTrackInfo;

    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared when a
     * result, a fallback or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata query, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask metadataTask;
    /**
     * Stream URL whose last metadata fetch failed. Read on the UI thread; volatile makes a write
     * from any other thread visible there.
     */
    volatile String lastBadUrl;

    /**
     * The current cache reconciliation. A new cache binding cancels the previous task, and onStop
     * cancels it before unbinding.
     */
    private CacheSyncTask syncTask;

    /**
     * Whether the track types call for the playlist manager. It decides between the direct build
     * and load/expand in onCreate, and whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;

    private boolean retained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playFirstPending;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it goes back
     * to -1 once used.
     */
    private int autoPlayIndex = -1;
    /**
     * Refresh item of the current options menu. It is null before the menu exists and whenever the
     * refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;

    /**
     * One instance serves every screen, since it keeps no state and only reads the activity passed
     * in.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    @Override protected boolean isParentReachable()
    {
        // Up is offered only when R.array.activity_000_classes names a class other than this one.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate screens for Up, in order; AndromoActivity starts the first one whose name
        // differs from this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // AndromoActivity.onCreate calls this before any lookup, so audio_main must hold the
        // toolbar and the recycler view, which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isToolbarEnabled()
    {
        // True makes AndromoActivity install the toolbar as action bar and set the Up arrow.
        return true;
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set when the saved state shows dialog 2 open or a query still pending; such a restore
        // reloads the playlist with maximum age 0.
        boolean showingFromSavedInstance = false;

        // The base call sets the layout and toolbar, so every view looked up below already exists.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585285_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub simply has no music controls; every control lookup below is
        // null-checked for that case.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                // With no inflated view the stub is hidden, so it takes no space in the layout.
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields, which setPlayButtons toggles later. This screen is
        // the click listener for every control, and onClick tells them apart by id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The recycler view is used without a null check from here on, in updateList, playTrack
        // and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a full
        // re-measure when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelId (a string resource id) is read from AudioCacheHelper only while it still holds the -1 default.
        if (labelId == -1) labelId = AudioCacheHelper.getLabelId(this);

        // A fresh start keeps the field defaults; only a recreated screen reads the saved values.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingFromSavedInstance = showingTrackInfo;
            // Every key read here must match the key written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item whose track info was still loading counts as showing. The expandable
            // playlist below is then reloaded with a maximum age of 0.
            if (pendingItem != null) showingFromSavedInstance = true;

            trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =   savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title shows at once, before the service binds and updatePlayerUi replaces
            // it.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // A restored flag is kept only while the manager is busy; otherwise the branch below
            // computes it again.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A non-negative index is used once, either by
            // updateList or by onServiceConnected.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast delivers the playlist instead.
        if (!Audio585285_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list must go through the playlist manager is decided from the track type
            // and file arrays by Playlist.isExpandable.
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio585285_track_types
                    , R.array.Audio585285_track_files
            );

            if (playlistExpandable == true)
            {
                // Reload right away when track info is showing or being restored
                long maxAge = 86400000L;    // 24h
                if (showingTrackInfo || showingFromSavedInstance) maxAge = 0L;

                // Expandable playlists get the refresh menu action. onCreateOptionsMenu reads this
                // flag.
                needRefreshAction = true;
                // Answered by a PLAYLIST_LOADED broadcast, or by PLAYLIST_NOT_LOADED, which starts
                // an expand.
                loadPlaylistWithAge(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built here directly from the resource
                // arrays, and no refresh action is offered.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder is used by expandPlaylist and by the asset fallback in
                // startTrackInfoQuery, and asset file paths are built from it.
                expander.folder = "Audio585285/playlist_1024174_799988_585285";
                // The expander returned by addTracks replaces the local one, and the remaining
                // settings are made on it.
                expander = expander.addTracks(this
                        , R.array.Audio585285_track_files
                        , R.array.Audio585285_track_titles
                        , R.array.Audio585285_track_descriptions
                        , R.array.Audio585285_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Both modes come from the stored preferences, so a rebuilt list keeps the user's
                // last shuffle and repeat choice.
                expander.shuffleMode = getOrderMode();
                expander.repeatMode = getRepeatMode();
                // expandPlaylist uses the same class name as the playlist id, so playlists built
                // either way carry the same id.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // The direct list is drawn at once; a pending autoPlayIndex waits in updateList
                // until the service is bound.
                updateList();
            }
        }
        else
        {
            // After a restart, playlistExpandable and needRefreshAction come from the saved state.
            // They are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio585285_track_types,
                        R.array.Audio585285_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the progress for an expand already running. It ends when PLAYLIST_EXPANDED or
            // an expand error arrives.
            if (Audio585285_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call for a delayed
        // load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the rotation at creation. With no display, lastRotation stays -1.
        if (display != null) lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeColor and inactiveColor, then tints the player controls. -1 means derive the
     * color from the toolbar theme. Since -1 is also the int value of opaque white 0xFFFFFFFF,
     * that color cannot be passed explicitly. Without a toolbar theme attribute, activeColor keeps
     * its previous value, which starts at 0xDFFFFFFF.
     */
    private void applyThemeColors(int activeColorCurrent)
    {
        if (activeColorCurrent == -1)
        {
            // A resource id of 0 means the theme sets no toolbar_theme, and activeColor is left as
            // it was.
            int toolbarThemeId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                Context toolbarContext = ThemeHelper.getToolbarStyle(this, toolbarThemeId);
                // Controls take the toolbar theme's primary text colour.
                int swatchPrimary = ThemeHelper.getTextColor(toolbarContext);
                activeColor = swatchPrimary;
            }
        }
        else
        {
            activeColor = activeColorCurrent;
        }

        // Falls back to activeColor when no toolbar theme attribute resolves.
        inactiveColor = activeColor;

        // Looked up again for the inactive tint, so an explicit activeColorCurrent still gets an
        // inactive colour from the theme when one exists.
        int toolbarThemeId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context toolbarContext = ThemeHelper.getToolbarStyle(this, toolbarThemeId);
            inactiveColor = ThemeHelper.getSecondaryTextColor(toolbarContext, activeColor);
        }

        // The tints are applied only here, after both colours are final.
        applyPendingThemeColors();
    }

    /**
     * The play, pause and skip buttons and the time texts take activeColor. The shuffle and repeat
     * indicators start at inactiveColor; updateShuffleIcon and updateRepeatIcon then retint them
     * by mode.
     */
    private void applyPendingThemeColors()
    {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        // Titles and times use the same colour as the buttons.
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // The tab swatch is only applied when it's valid
        if (swatchColor != -1)
        {
            // Example: AndromoActivity.onPostCreate passes colorPrimary and -1, so any
            // colorPrimary other than -1 is stored and painted here, and the text colour is then
            // derived from the toolbar theme.
            toolbarSwatch = swatchColor;

            // This is the inflated music controls layout, found under the stub's id; it must be a
            // LinearLayout for the cast.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        // But the text color is applied regardless
        applyThemeColors(textColor);
    }

    private static String getEventName() {
        // Example: "Audio" lowercased and joined gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getStreamMode(this);
        // bindRequested prevents a second bindService between this call and onServiceConnected.
        // onStop clears both flags after unbinding.
        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 travel with the bind; BIND_AUTO_CREATE creates
            // the service if it is not running yet.
            Intent intent = new Intent("com.Dravenix.AishwaNahlaBunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in cacheConnection.onServiceConnected, and onStop unbinds
        // only once it is true.
        if (cacheBound == false) bindService(new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            // Each registration pairs with an unregister in onStop, which also nulls the field so
            // the next start registers again.
            IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.broadcast.STATE_CHANGED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.broadcast.ERROR");
            // CATEGORY_DEFAULT lets broadcasts that carry that category match this filter;
            // broadcasts without categories match anyway.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from what is known now; onServiceConnected draws them again once the
        // service is bound.
        updatePlayerUi();
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are checked again when the activity comes back.
        if (playlistExpandable == true)
        {
            AdHelper.resume();

            // The manager's status decides whether anything is reloaded; other statuses leave the
            // current list as it is.
            PlaylistManagerStatus status = Audio585285_PlaylistManager.getStatus(this);
            // An EXPANDED status starts a new expand. A SAVED status reloads the saved copy if it
            // is at most one day old (86400000 ms).
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                long maxAge = 86400000L;    // 24h
                loadPlaylistWithAge(maxAge);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Scroll position and player state are written on every pause, before the activity may be
        // stopped or killed.
        savePlaybackPrefs();
        // Set only in onRetainCustomNonConfigurationInstance, so it stays true only from a
        // configuration-change retain until the next pause.
        retained = false;

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Same ad container as in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onStop()
    {
        super.onStop();

        if (playlistExpandable == true)
        {
            // No save is sent while the manager is saving or expanding. An expand was started with
            // SAVE_AFTER_EXPANDING and saves its own result.
            if (Audio585285_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                sendSaveRequest();
            }
        }

        if (syncTask != null)
        {
            // Cancelled before unbinding, because the task reads audioService and cacheService
            // from this activity.
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound == true || bindRequested == true)
        {
            // A pending bind is unbound as well, so no onServiceConnected arrives for it after the
            // stop.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound == true) unbindService(cacheConnection);
        // Reset even when it was already false, ready for the next onStart.
        cacheBound = false;

        if (audioReceiver != null)
        {
            // Receivers leave with the stop, so no view work is done while the screen is hidden;
            // onServiceConnected and updatePlayerUi catch up after the next start.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling titleView makes updatePlayerUi re-read the now-playing text from the service
        // after the next start. onStop also nulls seekBar, so progressRunnable stops at its next
        // tick.
        titleView = null;
        seekBar = null;

        // Stops the refresh progress while the activity is not visible.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info query, with interruption, before the activity goes away.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Nothing refers to the pending item after the screen is gone.
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained across a configuration change. onPause clears the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle  outState)
    {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is still being retrieved
        if (pendingItem != null)
        {
            // Restored in onCreate. There it forces an immediate playlist reload, and the restored
            // progress dialog's prepare uses it to query again.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Stored so a stream whose fetch failed is not queried again after a restart; onCreate
        // reads it back under the same key.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is on screen. Otherwise the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save these, which may be unassigned, so track info can be shown again after a restart
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Survives a restart, so the refresh progress starts once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // onCreate restores this and shows it as the title before the service is bound.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // The manager builds the list from the resource ids in the extras below; the expander sets
        // only folder, modes and id.
        Intent intent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585285_PlaylistManager.class);

        // The manager expands whatever setCurrentPlaylist last received, so the configured
        // playlist must be set before startService.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same folder, modes and id as the direct build in onCreate.
        expander.folder = "Audio585285/playlist_1024174_799988_585285";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getOrderMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio585285_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585285_track_files);
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585285_track_titles);
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585285_track_descriptions);
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585285_track_types);
        // Same file name as LOAD and SAVE, so the saved expansion is what the next load reads.
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", "Audio585285_playlist.json");
        // The manager saves the expanded playlist itself. This is why onStop and the EXPANDED
        // handler send no save of their own.
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Called from onRestart, the refresh menu item and PLAYLIST_NOT_LOADED; each of these
        // shows the progress.
        showRefreshAction();
    }

    private void updateList()
    {
        // Nothing happens before the list view exists.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter. Later calls only swap in the new playlist, so the
        // RecyclerView keeps the same adapter.
        if (recyclerView.getAdapter() == null)
        {
            // This screen is the adapter's context, selection listener and context-menu listener.
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio585285));

        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads back the position written by savePlaybackPrefs, or 0 when none was saved.
            int currentIndex = prefs.getInt("listIndex", 0);
            // Runs on every update, including reloads, so the list returns to the saved row.
            if (layoutManager != null) layoutManager.scrollToPosition(currentIndex);
        }

        // Auto-play needs both the playlist and the service. While the service is still unbound,
        // autoPlayIndex is kept, and onServiceConnected uses it later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track is started only when the service is stopped, or paused on another list.
                // Reopening the screen therefore never restarts a track that the service is
                // playing or pausing from this same list.
                if (audioService.isStopped() == true || (audioService.isPaused() == true && sameList == false))
                {
                    // Example: autoPlayIndex 2 with the service stopped starts track 2; with the
                    // service playing this list, nothing starts and the index is still cleared.
                    playTrack(autoPlayIndex);
                }
                // Cleared even when nothing was played, so a later list update cannot repeat the
                // same request.
                autoPlayIndex = -1;
            }
            else if (playFirstPending == true)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true || (audioService.isPaused() == true && sameList == false))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            // Reached after either request branch, so a pending first-track request is spent here
            // too.
            playFirstPending = false;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The bound service must return a LocalServiceBinder; its serviceReference supplies
            // the instance every control uses.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redrawn now that the service's state can be read.
            updatePlayerUi();

            // A list that is paused in the service restarts the time blink on reconnect. The
            // receiver was unregistered while the activity was stopped, so the Paused broadcast
            // may have been missed.
            if (audioService != null
                    && isCurrentPlaylistActive() == true
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkController != null) blinkController.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // If no current playlist, or current playlist is empty, make this the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // If the service's playlist matches the client's, use the service's playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    // The adapter exists only after updateList has run; without one the swap is
                    // skipped.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // An index from the intent wins over playFirstPending. Both are cleared once used,
                // so a later rebind does not play again.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending == true)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators follow the stored modes, not whatever the service holds.
            updateShuffleIcon(getOrderMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indexes are ignored.
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // Without a playlist the index is not moved, and the adapter lookup below decides alone
        // whether anything is sent.
        if (playlist != null)
        {
            // The client index moves first, so the playlist handed to the service already points
            // at the chosen track.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            // The item comes from the adapter. If the adapter cannot resolve the index, the
            // service is left alone, but the client index has already moved.
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null)
        {
            // With no bound service nothing is sent; the intent is built from the service's own
            // action and class.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX", index);
                // A started service keeps running after this screen unbinds.
                startService(serviceIntent);

                // Nulled so the next updatePlayerUi re-reads the new track's title from the
                // service.
                titleView = null;

                // If the service is unbound, the same intent is used to bind. onServiceConnected
                // then refreshes the UI.
                if (serviceBound == false)
                {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // This file holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.Dravenix.AishwaNahlaBunda.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode, in order, to the service, the client playlist, the indicator and the
     * stored preference. A null or empty toastMsg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg)
    {
        if (audioService != null) audioService.setRepeatMode(newMode);
        // The client list gets the mode too, so a later hand-over to the service keeps it.
        if (playlist != null) playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // getRepeatMode reads this name back with valueOf.
                edit.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE reshuffles the client playlist every time it is chosen, even when shuffle was
     * already on.
     */
    private void setOrderMode(Playlist.ShuffleMode newMode, String toastMsg)
    {
        // The client list is reshuffled first, so the comparison below sees its new order.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;

            // Reshuffle the service playlist unless it has the same tracks as the client's playlist
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needNewOrder = true;
                // When hasSameOrder holds for the two lists, the service list keeps its order;
                // otherwise it is shuffled on its own.
                if (playlist != null) needNewOrder = servicePlaylist.hasSameOrder(playlist) == false;
                if (needNewOrder == true) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // getOrderMode reads this name back with valueOf.
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * The stored preference wins. The playlist and the service are asked only when no preferences
     * object is available, and OFF is the final default. The stored text must be a RepeatMode
     * name, because valueOf throws IllegalArgumentException for anything else.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode prefsRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // OFF is the default for a key never written.
            String prefsRepeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            prefsRepeatMode = Playlist.RepeatMode.valueOf(prefsRepeatModeString);
        }

        if (prefsRepeatMode != null)
        {
            return prefsRepeatMode;
        }
        else if (playlist != null)
        {
            return playlist.repeatMode;
        }
        else if (audioService != null)
        {
            return audioService.getRepeatMode();
        }
        else
        {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * The stored preference wins, with SEQUENTIAL as the default when nothing is stored. The
     * stored text must be a ShuffleMode name, because valueOf throws IllegalArgumentException for
     * anything else.
     */
    private Playlist.ShuffleMode getOrderMode()
    {
        Playlist.ShuffleMode prefsOrderMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // SEQUENTIAL is the default for a key never written.
            String prefsOrderModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            prefsOrderMode = Playlist.ShuffleMode.valueOf(prefsOrderModeString);
        }

        if (prefsOrderMode != null)
        {
            return prefsOrderMode;
        }
        else if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        else
        {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Writes to this activity's own preferences from getPreferences. These are not the getPrefs
     * file used for the repeat and order modes. updateList reads listIndex back from here.
     */
    private void savePlaybackPrefs()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, and updateList's scrollToPosition later
            // brings it back into view.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example with an empty list. The position then
            // falls back to the top.
            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        // The player state and current track are stored next to listIndex in the
                        // same preferences.
                        edit.putString("playerState", playlist.playerState.name());
                        // Stored as -1 when the playlist has no current track.
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit finishes the write before onPause returns.
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflated anew on every call; the share and refresh items are then kept or removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // Share is forced onto the toolbar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. When it is removed, refreshItem
        // is nulled, so showRefreshAction only records the request.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a progress that was requested before the menu existed.
            if (startProgressWhenReady == true)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // AndromoActivity's overload returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display, so the checked entries follow modes changed by the indicator
        // buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                MenuItem shuffleItem = null;
                // Any order mode other than SEQUENTIAL checks the shuffle-on item.
                if (getOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all.
                Playlist.RepeatMode repeatModeCurrent = getRepeatMode();
                // OFF, and any mode not listed below, checks the repeat-off item.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatModeCurrent)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;


            // The shuffle items leave handled false, so after the mode is set the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setOrderMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setOrderMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // A repeat change from the menu needs a client playlist. Without one, the item
                // goes to the superclass unhandled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Example: now-playing text "Song" on a track with a public URI gives the
                // listening_to text for "Song", then a space and the URI.
                String shareText = "";

                // Uses the service's now-playing text unless it is the no-track placeholder. The
                // current item's URI is appended only when it is shareable.
                if (audioService != null && audioService.hasTrack() == true)
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && title.equals(getString(R.string.no_track)) == false)
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUri() == true)
                    {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // When the service has no track, the client playlist's current item is shared
                    // instead.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getShareText(audioItem);
                }

                // Any path that produced no text falls back to the screen's label.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AudioCacheHelper.getLabel(this, labelId));
                }

                // ACTION_SEND with type text/plain can be taken by any app that accepts shared
                // plain text.
                Intent shareItemIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareItemIntent.setType("text/plain");
                shareItemIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareItemIntent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, because updateList scrolls back to it when
                // the expanded list arrives.
                savePlaybackPrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as a start-service request with the service's own stop action.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        if (handled == true) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same list.
     * Most controls act on the service only while this holds.
     */
    private boolean isCurrentPlaylistActive()
    {
        boolean ok = false;
        if (audioService != null && playlist != null)
        {
            ok = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return ok;
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id: 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info. onContextItemSelected
     * dispatches on these same numbers.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index)
    {
        // An invalid index or a missing playlist leaves the menu empty.
        if (playlist == null || playlist.isValidIndex(index) == false) return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            // Track info is offered only when the item exists; without it the sound and share
            // entries still appear under a generic title.
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only where isPhoneDevice holds.
        if (ringtoneEnabled == true && isPhoneDevice())
        {
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled == true)
        {
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled == true)
        {
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (contextShareEnabled == true)
        {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index and the group id selects the action. Groups 1 to 3 share one
     * flow: write-settings access is checked first, then storage permission. The group number
     * doubles as the permission request code.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id of -1 carries no track, so such items go straight to the superclass.
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled == true)
                    {
                        // Without write-settings access, requestWriteSettings opens the system
                        // screen first, and onActivityResult then continues with
                        // requestSoundPermission.
                        boolean permissionGranted = canWriteSettings();
                        if (permissionGranted == true)
                        {
                            requestSoundPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled == true)
                    {
                        boolean permissionGranted = canWriteSettings();
                        if (permissionGranted == true)
                        {
                            requestSoundPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled == true)
                    {
                        boolean permissionGranted = canWriteSettings();
                        if (permissionGranted == true)
                        {
                            requestSoundPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (contextShareEnabled == true)
                    {
                        Intent shareItemIntent = null;
                        String shareText = "";

                        // Example: a track titled "Song" with artist "A" shares the listening_to
                        // text for "Song (A)"; a missing item or playlist shows an error toast and
                        // shares nothing.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                shareText = getShareText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AudioCacheHelper.getLabel(this, labelId));
                                }

                                shareItemIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareItemIntent.setType("text/plain");
                                shareItemIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareItemIntent != null) startActivity(shareItemIntent);
                    }
                    break;

                // Track info
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isStream();
                            // Must be set before showDialog(3), because onPrepareDialog reads
                            // pendingItem to start the query.
                            pendingItem = selectedItem;
                            // onCreateDialog(3) runs only for the first show; the query starts in
                            // the prepare step, which runs on every show.
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download to the cache, then play
                case 11:
                {
                    Intent autoPlayIntent;
                    PendingIntent servicePendingIntent;
                    Intent serviceIntent;
                    int requestCode;
                    AudioItem selectedItem;
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(index);
                        // Only remote, non-live tracks can be downloaded to the cache.
                        if (selectedItem != null && selectedItem.isDownloadable() == true && selectedItem.type.isStream() == false)
                        {
                            // Each call draws fresh request codes, one for the play intent and one
                            // for the load intent. With flags 0, a PendingIntent that matches an
                            // earlier one in target and request code comes back with the earlier
                            // extras, so reusing a code could replay a previous track index.
                            requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String currentTitle = selectedItem.title;

                            serviceIntent = new Intent("com.Dravenix.AishwaNahlaBunda.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_MANAGER_PREFIX", Audio585285_PlaylistManager.getActionPrefix());
                            // The title extra is added only for a non-empty title.
                            if (currentTitle != null && currentTitle.isEmpty() == false)
                            {
                                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TITLE", currentTitle);
                            }
                            Intent loadIntent = Audio585285_PlaylistManager.createLoadIntent(this, "Audio585285_playlist.json");
                            serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // A null PendingIntent means nothing is downloaded and an error toast
                            // is shown instead.
                            servicePendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (servicePendingIntent != null)
                            {
                                // A bound cache service downloads directly. Otherwise the same
                                // play intent travels in a DOWNLOAD service intent.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(selectedItem.uri, false, true, servicePendingIntent);
                                }
                                else
                                {
                                    // The DOWNLOAD intent carries the uri, AUTOPLAY true and the
                                    // play PendingIntent, the same inputs as the bound call.
                                    autoPlayIntent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", selectedItem.uri);
                                    autoPlayIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                    startService(autoPlayIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download to the cache
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() == true && selectedItem.type.isStream() == false)
                        {
                            // Same download path as case 11, but without a play request and with
                            // AUTOPLAY false.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                {
                    boolean sameList = false;
                    if (audioService == null)
                    {
                        break;
                    }
                    if (playlist == null)
                    {
                        break;
                    }

                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause acts only on the track the service is playing from this list. Any
                    // other index is ignored.
                    if (sameList == false || playlist.isCurrentIndex(index) == false)
                    {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    break;
                }

                // Stop
                case 17:
                {
                    boolean sameList = false;
                    if (audioService == null)
                    {
                        break;
                    }
                    if (playlist == null)
                    {
                        break;
                    }

                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Stop acts only on the track the service is playing from this list. Any other
                    // index is ignored.
                    if (sameList == false || playlist.isCurrentIndex(index) == false)
                    {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    break;
                }

                // Rewind to the start
                case 18:
                {
                    boolean sameList = false;
                    boolean trackChanged = false;
                    if (audioService == null)
                    {
                        break;
                    }
                    if (playlist == null)
                    {
                        break;
                    }

                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the current track of the active list, the player seeks to 0 and the
                    // cached position is reset. For any other track, only the cached position is
                    // reset, and only when the cache service is bound.
                    if (sameList == true && playlist.isCurrentIndex(index) == true)
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setEntryProgress(playlist.getUri(index), 0);
                        }
                        trackChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setEntryProgress(playlist.getUri(index), 0);
                        trackChanged = true;
                    }

                    // Rows are redrawn only when a position was actually reset.
                    if (trackChanged == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    break;
                }

                // Delete from the cache
                case 19:
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent starts the service to do it.
                                cacheService.deleteFromCache(selectedItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups go to the superclass unhandled.
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its checks skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request so it can be finished after the rationale dialog or the system prompt
     * returns. With storage permission already granted, the sound is set immediately and the
     * stored request is cleared. requestCode must be 1, 2 or 3; any other value clears the request
     * without effect.
     */
    private void requestSoundPermission(int requestCode, int selectedIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the system asks for one; otherwise the system
            // prompt opens at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String    message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request popup.
                                // The callback method onRequestPermissionsResult gets the result of this request.
                                ActivityCompat.requestPermissions(Audio585285.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the stored request, so
                                // onRequestPermissionsResult and onActivityResult have nothing to
                                // reuse.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // The result reaches onRequestPermissionsResult under the same code, 1 to 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Storage access is already granted, so the sound is set now.
            switch (requestCode)
            {
                case 1:
                    setSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers the back key.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 finish the sound request stored by requestSoundPermission. The stored request
     * is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track comes from pendingItemIndex, not from the result arrays, so the
                    // index stored by requestSoundPermission must still be there.
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why the system write-settings screen is needed, then opens it with request code 50,
     * and onActivityResult continues from there. Declining or cancelling clears the stored
     * request.
     */
    private void requestWriteSettings(int requestCode, int selectedIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedIndex;

        String    message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the app's
                        // access to Settings.System is granted.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package, so the settings screen opens
                        // on this app's entry.
                        intent.setData(Uri.parse("package:com.Dravenix.AishwaNahlaBunda"));
                        // Request code 50 is handled in onActivityResult, which checks the access
                        // again.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 on. Earlier releases get true here.
     */
    private boolean canWriteSettings()
    {
        boolean permissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    /**
     * Drops the pending query and blanks the track info before new values are filled in.
     */
    void resetTrackInfo()
    {
        // Only the reference is dropped here; the task itself is not cancelled.
        metadataTask = null;
        pendingItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Turns unset track info fields into empty strings; a new dialog starts at the top.
     */
    void prepareTrackInfo()
    {
        if (trackInfoTitle == null) trackInfoTitle = "";
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
        if (trackInfoShoutcast == null) trackInfoShoutcast = "";
        if (trackInfoDescription == null) trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending query at once, then does the UI work through handler, which was created
     * with the activity on its main thread. It replaces progress dialog 3 with track info dialog
     * 2.
     */
    void showTrackInfo(AudioItem item, PlaylistItem metadata)
    {
        // Copies for the anonymous Runnable, which can capture only final locals.
        final AudioItem finalItem = item;
        final PlaylistItem finalMetadata = metadata;

        // Cleared at once, not in the post, so the progress dialog's cancel listener, which acts
        // only while metadataTask is set, already sees the query as finished.
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removed rather than dismissed, so the next showDialog(3) builds a new
                    // progress dialog.
                    removeDialog(3);

                    String LINE_SEP = System.getProperty("line.separator");

                    // Compared by reference with PlaylistItem.empty(), which the fallback paths in
                    // onPrepareDialog pass. For that value, or null, only the item title is shown
                    // and the stream section stays blank.
                    if (finalMetadata != null && finalMetadata != PlaylistItem.empty())
                    {
                        if (finalMetadata.getSongTitle().length() > 0)
                        {
                            // Example: title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = finalItem.title + LINE_SEP + LINE_SEP + finalMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = finalItem.title;
                        }

                        // Any nonzero streamStatus counts as online.
                        trackInfoShoutcast = getString(finalMetadata.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + LINE_SEP;
                        // Example result: a status line, the current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each but the last ending in
                        // the line separator.
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                finalMetadata.currentListeners, finalMetadata.uniqueListeners) + LINE_SEP;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                finalMetadata.peakListeners) + LINE_SEP;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                finalMetadata.maxListeners) + LINE_SEP;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                finalMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A new dialog starts at the top. The saved scroll applies only to a restored
                    // dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2's prepare step fills its views from the fields just set.
                    showDialog(2);

                    isNewMetadata(finalItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadUrl. null is never new.
     */
    private boolean isNewMetadata(String url)
    {
        boolean isNew = false;

        // Example: with lastBadUrl "u", "u" gives false and "v" gives true; with lastBadUrl null,
        // any non-null url gives true.
        if (url != null && url.equals(lastBadUrl) == false)
        {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Dialog 3 waits for metadata and dialog 2 shows track info. Both are managed dialogs, so
     * onPrepareDialog fills them each time they are shown or restored.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Waiting for metadata
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the query reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cleanup runs only while a query is in progress.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            // After the cancel, the dialog is removed so the next show builds a
                            // new one.
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Track info
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
                // position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Built once and reused on later shows, which is why refreshTrackInfoViews
                // rewrites or hides every field each time.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Cleared so a later restart does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }


            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Prepare runs on every showDialog and when managed dialogs come back after a restart, so
        // a restored dialog 3 restarts its query and a restored dialog 2 refills from the saved
        // fields.
        if (id == 2) refreshTrackInfoViews();
        else if (id == 3) startTrackInfoQuery();
    }

    /**
     * Fills dialog 2's views; onPrepareDialog(2) and the TrackInfoReadyCallback/TrackInfoFallbackTask classes call it.
     */
    void refreshTrackInfoViews()
    {
        {
            // Nothing is filled when track info is not flagged as showing or the layout is
            // missing.
            if (showingTrackInfo == false || trackInfoView == null) return;

            TextView textView = null;
            View headingView = null;
            View divider = null;
            ScrollView scrollView = null;

            // Set text and visibility of fields. Text fields that have no content will be hidden,
            // along with their headers and lines.
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // A blank title still shows a row, with the track_has_no_title text, while the
                // other fields hide instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider and text are shown or hidden together, so an empty field leaves no
            // gap.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (divider != null) divider.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied only when a description is shown.
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    final ScrollView finalScrollView = scrollView;
                    if (finalScrollView != null)
                    {
                        // Posted because the text is not laid out yet. trackInfoScrollY is read
                        // when the post runs.
                        finalScrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                finalScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (divider != null) divider.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
    }

    private void startTrackInfoQuery()
    {
        {
            // With no pending item, for example after a cancel, the progress dialog is removed on
            // a later pass instead of during its own prepare.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Streams are queried through HtmlMetadataTask; files go to AssetMetadataTask or
                // RemoteMetadataTask, which both report through a ready callback.
                if (item.type.isStream() == true)
                {
                    // A live stream is queried only when its URI differs from lastBadUrl.
                    // Otherwise its info is shown without metadata.
                    if (isNewMetadata(item.uri) == true)
                    {
                        pendingItem = item;

                        HtmlMetadataTask task = new HtmlMetadataTask(new Audio585285TrackInfoLoadListener(this, item));
                        // Stored before execute, so a cancel of dialog 3 can stop the query.
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // PlaylistItem.empty() makes showTrackInfo show the item without stream
                        // data.
                        showTrackInfo(item, PlaylistItem.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(new Audio585285TrackInfoReadyCallback(this, item));
                        metadataTask = task;

                        try
                        {
                            String pathSegment = item.uri;
                            // A screen recreated while its list still loads has no playlist
                            // yet: its folder is the one both build paths give.
                            String playlistPath = playlist != null ? playlist.folder : "Audio585285/playlist_1024174_799988_585285";
                            String filePath = pathSegment;
                            // With a folder, the asset path is folder + "/" + uri: folder "f" and
                            // uri "a.mp3" open "f/a.mp3". A null or empty folder opens the uri as
                            // it is.
                            if (playlistPath != null && ("").equals(playlistPath) == false)
                            {
                                filePath = playlistPath + "/" + pathSegment;
                            }
                            // openFd throws an IOException for a missing asset, and for one stored
                            // compressed in the package.
                            task.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears and shows
                            // the item without metadata.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                // The fallback runs later on the handler's thread, after this
                                // prepare step has returned.
                                handler.post(new Audio585285TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task = new RemoteMetadataTask(new Audio585285TrackInfoReadyCallback(this, item));
                        metadataTask = task;
                        // The item's URI is read remotely, and the result goes to the same kind of
                        // callback as the asset read.
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Audio585285TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the write settings screen
            case 50:
            {
                // The user may or may not have granted access on the settings screen, so it is
                // checked again; resultCode is not used.
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted == true)
                {
                    // Both stored values must still be set. A request cleared meanwhile leaves
                    // them at -1, and nothing follows.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        requestSoundPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (      tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a phone device. Each failure shows a toast and sends nothing to
     * SetRingtoneService.
     */
    private void setSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == true)
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index) == true)
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        if (isPhoneDevice() == false && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        else
                        {
                            // The service gets the item, its folder and the RingtoneManager type;
                            // its result broadcasts go to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName = "";
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Builds "title (artist, album, year)", leaving out absent parts, then appends the URI when it
     * is shareable and wraps the whole in the listening_to string. For title "Song", artist "A"
     * and album "B", the inner text is "Song (A, B)". A track without a title uses its URI; with
     * neither, an empty string is wrapped.
     */
    private String getShareText(AudioItem audioItem)
    {
        String shareText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one detail exists, so a title alone stays
                // as it is.
                if (hasArtist == true || hasAlbum == true || hasYear == true)
                {
                    title += " (";
                    // Example: artist "A" and year "1999" without album give "Song (A, 1999)"; a
                    // year alone gives "Song (1999)".
                    if (hasArtist == true)
                    {
                        title += artist;
                        if (hasAlbum == true)
                        {
                            title += ", " + album;
                        }

                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum == true)
                    {
                        title += album;
                        if (hasYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.hasPublicUri() == true)
                {
                    // The URI follows after a space, and the title is never empty on this path, so
                    // the space is always added.
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }

                shareText = title;
            }
            else
            {
                String path = audioItem.uri;
                if (path != null && path.length() > 0)
                {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this activity's playlist to the service on every press, so Play
                // always moves playback to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the service is asked for track 0.
                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent whatever list the service holds, unlike Previous and
                // Next.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and Next go to the service only while it holds this list. Otherwise only
            // the client index moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistActive() == true)
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Example: with the service on another list, Previous only moves this list's index
                // and redraws the rows; nothing plays until Play is pressed.
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistActive() == true)
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes, with a toast naming the new state.
            if (getOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setOrderMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setOrderMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle through off -> one track -> all tracks
            switch (getRepeatMode())
            {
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

    /**
     * Asks the manager to load the saved file only if it is at most maxAge milliseconds old; the
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithAge(long maxAge)
    {
        Intent intent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.action.LOAD", null, this, Audio585285_PlaylistManager.class);
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", "Audio585285_playlist.json");
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void sendSaveRequest()
    {
        // LOAD and EXPAND use this same file name.
        Intent intent = new Intent("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.action.SAVE", null, this, Audio585285_PlaylistManager.class);
        intent.putExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME", "Audio585285_playlist.json");
        // The manager saves whatever setCurrentPlaylist last received, so it is set before the
        // service starts.
        Audio585285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction()
    {
        // With no menu item yet, the request is recorded in startProgressWhenReady, and
        // onCreateOptionsMenu starts the progress later.
        if (refreshItem != null)
        {
            // The expanded action view marks a running refresh; hideRefreshAction collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared in both cases, so a menu created later does not start the progress.
        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist no longer matches the client's, the new playlist's
                // current index is rebuilt from what the service is playing. If the service holds
                // a different list altogether, the method returns here, so the service keeps its
                // own playlist, its index and its state.
                if (servicePlaylist.sameAs(playlist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) return;

                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item. Otherwise the current item is looked up in
                    // the new playlist, first as an item and then by URI. For example, if the
                    // service stands at index 4 but its current item now sits at index 2 of the
                    // new list, index 2 is used.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Copied whether or not the index was rebuilt, so the new list carries the
                // service's current state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service held no list, this list, or one matching the new list; in
            // each case it takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise checks for
     * the file at the cache service's path.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    // ==============================================================================
    // STREAMING HELPER VARIABLES AND METHODS - begin
    // ==============================================================================

    private SeekBar seekBar;
    /**
     * Cached view lookups: the time views are kept for the screen's life, while onStop nulls
     * seekBar and titleView.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Rebuilds the player controls from the service. They stay active only while the service holds
     * this activity's list; otherwise they reset to zero, the no-track title and the play button.
     * A missing seek bar leaves everything untouched.
     */
    private void updatePlayerUi()
    {
        // Looked up again on each call, which undoes onStop's nulling.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistActive() == true)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true)
                {
                    // The seek bar's range is the service's duration, so positions from
                    // getPosition map onto it directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is re-read when titleView was nulled by onStop or playTrack, when
                    // there is no status text yet, or when it still shows the no-track text.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    // -1 from the service means no position is known, so the bar and label show
                    // zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String time = TimeFormatter.format(duration);
                        setTotalTime(time);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying == true)
                    {
                        // Progress ticks every 1000 ms while playing. progressRunnable keeps
                        // rescheduling itself until playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call; it reads audioService when the user
                // drags, not when it is attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are handled. The label follows the drag even when this
                        // list is inactive, but only an active list seeks the player.
                        if (fromUser == true && audioService != null)
                        {
                            if (isCurrentPlaylistActive() == true)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Given the service's real playing state; setPlayButtons checks the list as well.
                setPlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // Rows are redrawn to match the inactive player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns quietly once the service or seek bar is gone, so ticks end after onStop. Each tick
     * schedules the next one only while the service is playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying() == true)
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Runs off the UI thread and reconciles cache entries with the files on disk and with the
     * service's playback. It returns whether any entry changed, so onPostExecute redraws the list
     * once. The activity field must be set before execute. isCancelled is checked on every loop
     * step, so onStop's cancel ends the scan early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio585285 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean cacheListUpdated = ((Boolean) result).booleanValue();
            // A cancelled task never touches the adapter, even if entries changed before the
            // cancel.
            if (isCancelled() == true) return;

            if (cacheListUpdated == true)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheListUpdated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                AudioItem serviceCurrentItem;
                boolean sameList;
                boolean isCurrent;
                String  trackUri;
                CacheItem cacheItem;

                // Read once per run: storage availability decides whether cached files count, and
                // the download flag decides whether queued entries start.
                boolean allowCache = ConnectivityHelper.isStorageAvailable(),
                        allowQueue = ConnectivityHelper.isDownloadAllowed();

                // Locate the service's current track
                if (activity.audioService != null)
                {
                    sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list in the service, the empty item matches no track, so no row
                    // is treated as current.
                    serviceCurrentItem = sameList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++)
                    {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem == null) continue;
                        trackUri = curItem.uri;
                        isCurrent = curItem.isSameTrack(serviceCurrentItem);

                        // If the audio cache service has an entry for this track, check that its
                        // file state is still valid
                        if (activity.cacheService.hasEntry(trackUri) == true)
                        {
                            cacheItem = activity.cacheService.getCacheItem(trackUri);

                            // An entry marked downloaded loses the flag when the cache is
                            // unavailable or its file is gone.
                            if (cacheItem.cached == true)
                            {
                                // Example: an entry flagged cached whose file was deleted loses
                                // the flag, and the list is marked for redraw.
                                if ((allowCache && activity.cachedFileExists(trackUri)) == false)
                                {
                                    activity.cacheService.setEntryFlag(trackUri, false);
                                    cacheListUpdated = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // The DOWNLOADED state without the flag is settled here: the flag
                                // is set if the file exists, otherwise the state drops to NONE.
                                if (allowCache && activity.cachedFileExists(trackUri))
                                {
                                    activity.cacheService.setEntryFlag(trackUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setEntryState(trackUri, CacheItem.Status.NONE);
                                }
                                cacheListUpdated = true;
                            }

                            // state comes from the entry fetched above, before any setState in
                            // this pass.
                            CacheItem.Status state = cacheItem.status;
                            // Queued downloads resume only once downloading is allowed, and only
                            // for remote, non-live tracks.
                            if (allowQueue && state == CacheItem.Status.QUEUED)
                            {
                                if (curItem.isDownloadable() == true
                                        && curItem.type.isStream() == false)
                                {
                                    activity.cacheService.startDownload(curItem.uri);
                                }
                            }
                            else if ((state == CacheItem.Status.PLAYING
                                    || state == CacheItem.Status.STREAMING)
                                    && (      sameList == false
                                    || isCurrent == false))
                            {
                                // This track isn't the one the service is playing
                                activity.cacheService.setEntryState(trackUri, CacheItem.Status.STOPPED);
                                // Example: an entry left STREAMING for row 2 while the service
                                // plays row 5 of this list was just set to STOPPED, so the rows
                                // need a redraw.
                                cacheListUpdated = true;
                            }
                        }

                        // Mirror the service's state on its current track
                        if (sameList == true && isCurrent == true)
                        {
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves the entry
                            // unchanged.
                            if (activity.audioService.isPlaying() == true)
                            {
                                if (activity.audioService.isStreaming() == true)
                                {
                                    activity.cacheService.setEntryState(trackUri, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setEntryState(trackUri, CacheItem.Status.PLAYING);
                                }
                            }
                            else
                            {
                                // continue skips the update flag when the service is neither
                                // playing nor paused.
                                if (activity.audioService.isPaused() == false) continue;
                                activity.cacheService.setEntryState(trackUri, CacheItem.Status.PAUSED);
                            }
                            cacheListUpdated = true;
                        }
                    }
                }
                else
                {
                    // If no audio service, just check that the cache entries' files are valid
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++)
                    {
                        AudioItem curItem = activity.playlist.getItem(i);
                        if (curItem != null)
                        {
                            trackUri = curItem.uri;
                            if (activity.cacheService.hasEntry(trackUri) == true)
                            {
                                cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.cached == true)
                                {
                                    // A downloaded entry whose file still exists needs no change,
                                    // so the update flag stays unset.
                                    if (allowCache && activity.cachedFileExists(trackUri)) continue;
                                    activity.cacheService.setEntryFlag(trackUri, false);
                                }
                                else
                                {
                                    // Entries neither cached nor DOWNLOADED are left alone and
                                    // cause no redraw.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
                                    if (allowCache && activity.cachedFileExists(trackUri))
                                    {
                                        activity.cacheService.setEntryFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setEntryState(trackUri, CacheItem.Status.NONE);
                                    }
                                }
                                cacheListUpdated = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the AsyncTask is raw. onPostExecute unboxes this Boolean.
            return new Boolean(cacheListUpdated);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both replace the client playlist while keeping the stored repeat and
         * order modes. Only LOADED sends a new save, because an expand saves its own result.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                boolean sync = false;
                // sync is decided against the playlist this activity held before the broadcast.
                // The service is switched to the loaded list only if it had no playlist or was
                // already on the old list.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist) == true))
                {
                    sync = true;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentOrderMode = getOrderMode();

                // The manager hands the playlist over through getCurrentPlaylist, not through the
                // intent.
                Playlist loadedPlaylist = Audio585285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored repeat and order modes override whatever the loaded file
                    // contained.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentOrderMode;

                    // This runs before updateList, so the list is drawn with the service's current
                    // index and player state already copied in.
                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getOrderMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list with the stored modes now applied.
                    sendSaveRequest();

                    // Handed over after syncServicePlaylist, so the index it restored is already
                    // in place when the service takes the list.
                    if (sync == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null
                            && isCurrentPlaylistActive() == true
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // A missing or too old saved playlist falls back to a full expand, and the manager
                // saves the result of that expand.
                expandPlaylist();
            }
            else if ("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                boolean sync = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist) == true))
                {
                    sync = true;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentOrderMode = getOrderMode();

                Playlist loadedPlaylist = Audio585285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentOrderMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getOrderMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sync == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress stops whether or not the manager returned a playlist.
                hideRefreshAction();
            }
            else if ("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {
            }
            else if ("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                // The status travels as an enum name in the STATUS extra.
                String statusString = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name this enum does not
                    // declare.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure ends the refresh progress. Save and load
                            // failures leave the action as it is.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {
            }
            else if ("com.Dravenix.AishwaNahlaBunda.SetRingtoneService.ERROR".equals(action) == true)
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every audio broadcast is ignored unless the service holds this activity's list.
            // Playback started from another screen therefore never moves this seek bar, title or
            // buttons.
            if (isCurrentPlaylistActive() == false) return;

            if ("com.Dravenix.AishwaNahlaBunda.broadcast.STATE_CHANGED".equals(action) == true)
            {
                // The STATE extra must be a PlayerState name; valueOf throws NullPointerException
                // when it is missing and IllegalArgumentException for an unknown name.
                String stateString = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.STATE");
                intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state)
                {
                    case Stopped:
                        // seekBar may still be null from onStop; it is looked up again here.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        resetBlink();
                        // A stop clears the title, except when the title already shows the
                        // no-track text, which is then kept.
                        if (statusText != null
                                && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // The pause button appears already while preparing, before sound starts.
                        setPlayButtons(true);
                        resetBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // Playing redraws every control, and with it restarts the one-second
                        // progress ticks.
                        updatePlayerUi();

                        setPlayButtons(true);
                        resetBlink();

                        break;

                    case Paused:
                        setPlayButtons(false);
                        // Pausing starts the blink of the current time. Preparing, Playing and
                        // Stopped end it through resetBlink.
                        if (blinkController != null) blinkController.start();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                // Every state change redraws the rows so each shows its current status.
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            }
            else if ("com.Dravenix.AishwaNahlaBunda.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Dravenix.AishwaNahlaBunda.extra.SEEK_POSITION", 0);
                    // Moves the bar to the service's reported position; progressRunnable keeps
                    // updating it too.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.Dravenix.AishwaNahlaBunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String title = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    // A missing or empty text shows the no-track string. updatePlayerUi treats
                    // that string as a signal to re-read the title from the service.
                    title = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false)
                {
                    // Once the player is stopped, new now-playing text blanks the title instead of
                    // showing. The exception is a title that already holds the no-track text.
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.Dravenix.AishwaNahlaBunda.broadcast.TRACK_CHANGED".equals(action) == true)
            {
            }
            else if ("com.Dravenix.AishwaNahlaBunda.broadcast.ERROR".equals(action) == true)
            {
                String errorMessage = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    // An error replaces the title and, through setTrackTitle, statusText.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Both cache files are set right after binding, before anything else uses the service.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio585285_cache.dat");
            // A previous sync is cancelled, so only one task works on the cache entries.
            if (syncTask != null) syncTask.cancel(true);
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio585285.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            statusNotifier = null;
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays this
     * activity's list; play shows otherwise.
     */
    private void setPlayButtons(boolean isPlaying)
    {
        boolean showPause;
        if (isPlaying == true && isCurrentPlaylistActive() == true)
        {
            showPause = true;
        }
        else
        {
            showPause = false;
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode orderMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            Resources r;
            Drawable d;
            switch (orderMode)
            {
                case SEQUENTIAL:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(d);
                    // inactiveColor marks shuffle off; SHUFFLE switches to activeColor.
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Shuffle keeps the drawable already in place and changes only the tint.
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(d);
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share one drawable and differ only by tint. ONE_TRACK has its own
     * drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            Resources r;
            Drawable d;
            switch (repeatMode)
            {
                case OFF:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(d);
                    // OFF shows the plain repeat icon in inactiveColor.
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(d);
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(d);
                    repeatIcon.setColorFilter(ThemeHelper.getAttributeColor(this, R.attr.colorPrimary));
                    // This filter replaces the one set just above, so ALL_TRACKS shows
                    // activeColor.
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(d);
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so rapid presses replace the text instead of queueing new
            // toasts.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        // Looked up once and then cached. The blink and resetBlink use this same field, so
        // resetBlink does nothing before the first time update.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors the shown title. It is saved with the instance state and compared
        // with the no-track text elsewhere.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void resetBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            // The blink stops and the time is left visible, whichever phase the blink was in.
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ==============================================================================
    // STREAMING HELPER VARIABLES AND METHODS - end
    // ==============================================================================
}
