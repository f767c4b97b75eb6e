/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to in-process receivers through local broadcasts. Callers send intents using the ACTION_ and
 * PARAM_ constants, and onHandleIntent dispatches them. Every step records a PlaylistManagerStatus
 * both in a field and in shared preferences, so other components can query progress through the
 * static helpers. The loaded or expanded playlist is kept in a static field, and EXPAND works from
 * whatever that field holds. CANCEL is handled early in onStartCommand on the main thread, so it
 * can flag a loader or expander that is still running.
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

public class Audio585285_PlaylistManager extends IntentService {
	////////////
	// Fields
	////////////

	public static String	getActionPrefix() { return "com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager."; }
	
	/**
	 * Extra keys shared by request intents and broadcast intents.
	 */
	public static final String				PARAM_FILENAME	= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILENAME";
	public static final String				PARAM_TITLES_RES_ID				= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String				PARAM_DESCRIPTIONS_RES_ID		= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String				PARAM_FILES_RES_ID		= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String 				PARAM_TRACK_TYPES_RES_ID				= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String				PARAM_MAX_AGE		= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String				PARAM_PLAYLIST_ID			= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String				PARAM_SAVE_AFTER_EXPANDING		= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String				PARAM_STATUS			= "com.Dravenix.AishwaNahlaBunda.PlaylistManager.extra.STATUS";
	/**
	 * Result actions, sent only through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	public static final String				BROADCAST_ERROR  			= "com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.ERROR";
	public static final String				BROADCAST_PLAYLIST_LOADED  			= "com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_PLAYLIST_NOT_LOADED  			= "com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BROADCAST_PLAYLIST_SAVED  			= "com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String				BROADCAST_PLAYLIST_EXPANDED  		= "com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String				ACTION_LOAD		= getActionPrefix() + "action.LOAD";
	public static final String				ACTION_EXPAND	= getActionPrefix() + "action.EXPAND";
	public static final String				ACTION_CANCEL	= getActionPrefix() + "action.CANCEL";
	public static final String				ACTION_SAVE	= getActionPrefix() + "action.SAVE";
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Only ever set to true, so it stays true for the rest of this service instance's life.
	 */
	private volatile boolean							cancelled;
	private LocalBroadcastManager				broadcastManager;
	
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist	currentPlaylist;
	
	/**
	 * Mirrors the value that setStatus writes to shared preferences.
	 */
	private volatile PlaylistManagerStatus	status = PlaylistManagerStatus.UNKNOWN;
	
	////////////
	// Methods
	////////////
	
	public Audio585285_PlaylistManager() {
		super("Audio585285_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is delivered, so every broadcast can rely on this being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public void onDestroy() {
		// If saving, we don't want to cancel the loader, we want to wait until the
		// save is complete.
		if (status != PlaylistManagerStatus.SAVING) {
			// The loader is cancelled by assigning its state directly; the expander below is
			// cancelled whatever the status.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches work that
		// is already in progress. The intent is still passed to super, which queues it; it then
		// arrives in onHandleIntent as a no-op.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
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
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms. createLoadIntent passes 0, which
				// turns off the age check.
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE, 24*60*60*1000);
				
				// With a null filename the error broadcast carries no filename extra; with an
				// empty one it carries "".
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel on any of the three paths discards the result, even when the load
				// succeeded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result leaves the status set by loadPlaylist (NOT_FOUND, STALE or
				// ERROR_LOADING). If the loader failed without throwing, the status stays LOADING.
				// Receivers read it from PARAM_STATUS.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PARAM_STATUS, status.name());
					broadcastIntent.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before sending, so receivers can call
					// getCurrentPlaylist as soon as the broadcast arrives.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(PARAM_FILENAME, filename);
					broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// This is a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not change which playlist is expanded.
				Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;
				
				// Each id defaults to 0 when absent, and the value is passed straight to
				// getStringArray.
				int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// A null filename passes this test when the flag is set, and then savePlaylist
				// rejects it with ERROR_SAVING.
				boolean save = !"".equals(filename) &&
								intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					Resources resources = getResources();
					
					if (resources != null) {
						// The new expander copies the original's id, title, folder and modes, so
						// the expanded playlist keeps the original id.
						expander = new Playlist.PlaylistExpander(original.id, original.title); 
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = original.folder;
							expander.expandMode = original.expandMode;
							expander.shuffleMode = original.shuffleMode;
							expander.repeatMode = original.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// This catches a CANCEL that arrived while addTracks or build was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService is told about the original playlist before the static field is
					// replaced with the expanded one.
					AudioService.onPlaylistExpanded(original);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving comes after the broadcast, so the status moves EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING before the save starts keeps onDestroy from cancelling the loader
				// in the middle of the save.
				setStatus(PlaylistManagerStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation has already been done; here we're
				// just removing cancel actions that might be queued
				// after the cancellation has been carried out.
			}
		}
	}

	/**
	 * Returns the playlist only if the load completed and the data is young enough; in every other
	 * case it returns null with a matching status. For example, with maxAgeMillis 86,400,000 and a
	 * timestamp two hours old, age is 7,200,000, so the result is FRESH. A timestamp later than
	 * currentTime gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field so that onStartCommand and onDestroy can reach the loader while it
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// computed age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() &&
						!loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					if (maxAgeMillis <= 0 ||
							(age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Writes the playlist through a loader that wraps it, broadcasts PLAYLIST_SAVED on success,
	 * and sends an error broadcast for missing input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replaces the loader field, so a CANCEL during the save flags this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					Intent intent = new Intent();
					
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PARAM_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns. The preferences name must match the one in getStatus.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until the service has written a status. valueOf only ever sees names that
	 * setStatus wrote.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.Dravenix.AishwaNahlaBunda.Audio585285.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * These helpers read the persisted status, so they work without a reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * A max age of 0 skips the freshness check, so a cached playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio585285_PlaylistManager.ACTION_LOAD, null, context, Audio585285_PlaylistManager.class);
		intent.putExtra(Audio585285_PlaylistManager.PARAM_FILENAME, filename);
		intent.putExtra(Audio585285_PlaylistManager.PARAM_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reports the current status field, so each caller sets the failing status before calling
	 * this.
	 */
	private void broadcastError(
			String	filename,
			String	playlistId
			) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
