/*
 * Keeps a map of cached audio entries for the current cache file, starts downloads into it, and
 * has the map saved and loaded by other services, reporting each event as a local broadcast.
 * Requests arrive as start intents in onStartCommand or as direct calls through the binder from
 * onBind. Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, and their result broadcasts come back to four inner receivers that onCreate
 * registers and onDestroy unregisters. Those receivers update cacheMap, pendingDownloads and
 * activeDownloads, and re-broadcast AudioCache events. The static cacheRegistry holds maps by file
 * name, so a map handed to the saver or adopted after a load is found by name alone.
 * lastChangeTime and lastSaveTime decide whether a save is still owed.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusNotifier
{
	/**
	 * Used both to receive the worker services' results and to send this service's own AudioCache
	 * events; it stays null until onCreate runs.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The map calls this when it removes a file: true becomes a DELETED broadcast, false an ERROR
	 * broadcast carrying the unable_to_delete_file text formatted with the path. It is reattached
	 * to every map taken from the registry, so removals from an adopted map still reach this
	 * service.
	 */
	private AudioCacheMap.FileRemovalListener mapListener = new AudioCacheMap.FileRemovalListener()
	{
		@Override
		public final void onFileRemoved(String name, String path, boolean removed)
		{
			if (removed)
			{
				sendDeleted(name, path);
			}
			else
			{
				sendErrorMessage(name, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in order of declaration, so statusListener (declared further down) is
	 * still null here; onCreate attaches it afterwards.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Name of the cache file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it,
	 * and download intents are tagged with it so replies can be matched to the current map.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the running save reports back; startLoader and the saver receiver clear
	 * it.
	 */
	private String pendingFileName = "";

	/**
	 * Each receiver is null until onCreate registers it and null again after onDestroy unregisters
	 * it.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight. startSaver refuses a second save under the same name while it is
	 * set, and the saver receiver only acts on results for this name.
	 */
	private String savingFileName;

	private NotificationManager notificationManager;
	/**
	 * Created once and reused, so the progress updates edit the same foreground notification
	 * instead of building a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download that downloadFile starts, and lowered as downloads end.
	 */
	private int activeDownloads;

	/**
	 * URLs with a download in flight. The set is created on first use and reset to null whenever
	 * it empties, so a null set means none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Wall-clock milliseconds. For example, a change at 1000 and a save at 900 leave a save owed;
	 * a save at 1500 clears it until the next change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the load in flight; it blocks duplicate loads and lets the loader receiver ignore
	 * results it did not ask for.
	 */
	private String loadingFileName;

	/**
	 * Static, so it is shared by every instance in the process and outlives this service;
	 * registerMap creates it lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * The comparison is strict, so a change in the same millisecond as the last save counts as
	 * saved, and both fields at zero at start mean nothing is owed.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	final boolean isPending(String name)
	{
		return (pendingDownloads != null) && (name != null) && pendingDownloads.contains(name);
	}

	/**
	 * ArraySet ignores duplicates, so a URL marked by both downloadFile and the DOWNLOADING reply
	 * is stored once.
	 */
	private void markPending(String name)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(name);
	}

	/**
	 * Built on the "audio_cache" channel that onCreate creates on API 26 and later; ongoing and
	 * alert-once, so repeated progress updates do not alert again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialized before anything calls ConnectivityHelper.isConnected in downloadFile or
		// deleteFromCache.
		ConnectivityHelper.init(this);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; this low-importance channel is kept off
		// the lock screen, out of badges, and without lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY placeholder with a fresh map owned by this
		// service.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Without this, status changes on the initial map would not stamp lastChangeTime or be
		// broadcast.
		cacheMap.statusListener = statusListener;

		// The null checks keep each receiver from being registered twice; every filter also
		// requires CATEGORY_DEFAULT, which all the matching broadcasts carry.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// Receives the results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends
		// for downloads belonging to another cache file.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM only get the service started.
	 * START_NOT_STICKY means the system does not recreate the service after killing it unless
	 * start intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.Dravenix.AishwaNahlaBunda.AudioCache.action.START"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.Dravenix.AishwaNahlaBunda.AudioCache.action.SAVE_CACHE"))
		{
			// With no FILENAME extra, the current file is saved; if that is empty too, startSaver
			// ignores the request.
			String filename = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0))
					&& (currentFileName != null) && (currentFileName.length() > 0))
			{
				filename = currentFileName;
			}

			// When ONLY_IF_CHANGED is set, the save is skipped if nothing has changed since the
			// last SAVED result.
			boolean onlyIfChanged = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				requestSave(filename);
			}
		}
		else if (action.equals("com.Dravenix.AishwaNahlaBunda.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback as SAVE_CACHE: a missing or empty name reloads the current file.
			String filename = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0))
					&& (currentFileName != null) && (currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			startLoader(filename);
		}
		else if (action.equals("com.Dravenix.AishwaNahlaBunda.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do.
		}
		else if (action.equals("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DOWNLOAD"))
		{
			// AUTOPLAY_INTENT is optional; it is fired after the file arrives, and only when
			// AUTOPLAY is true.
			final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT");
			downloadFile(uri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.Dravenix.AishwaNahlaBunda.AudioCache.action.DELETE"))
		{
			final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
			deleteFromCache(uri);
		}

		return START_NOT_STICKY;
	}


	/**
	 * Saves the current file's map only when a change is owed; called when the last download ends
	 * and from onDestroy.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	private void requestSave(String cacheFileName)
	{
		startSaver(cacheFileName, cacheMap);
	}

	/**
	 * The intent carries only the file name, so the map is put in the registry first, under that
	 * name. ContextCompat picks startForegroundService on API 26 and later and startService before
	 * that.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if ((fileName != null) && (fileName.length() > 0) && (map != null)
				&& !fileName.equals(savingFileName))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(fileName, map);
			intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", fileName);
			// Set before the start, so a repeated request for the same name is dropped until
			// SAVED, CANCELLED or ERROR clears it. A save under a different name replaces it, and
			// from then on only that save's result is handled.
			savingFileName = fileName;
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Ignores empty names and a name that is already loading; the result arrives at
	 * AudioCacheLoaderReceiver, matched against loadingFileName.
	 */
	final void startLoader(String cacheFileName)
	{
		if ((cacheFileName != null) && (cacheFileName.length() > 0) && !cacheFileName.equals(loadingFileName))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", cacheFileName);
			loadingFileName = cacheFileName;
			startService(intent);
			// If this service is requesting a file that was pending, clear that flag.
			if (cacheFileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * A null map removes the name's entry; a null or empty name does nothing.
	 */
	public static void registerMap(String fileName, AudioCacheMap map)
	{
		if ((fileName != null) && (fileName.length() > 0))
		{
			if (cacheRegistry == null)
			{
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null)
			{
				if (map != null)
				{
					cacheRegistry.put(fileName, map);
				}
				else
				{
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty, nothing is registered yet, or the name has no map.
	 */
	public static AudioCacheMap lookupMap(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null))
		{
			return cacheRegistry.get(fileName);
		}
		return null;
	}

	// We know we aren't currently using this cache, so load it and merge it into
	// any previous data we already have.
	public final void mergeAndDelete(String cacheFileName)
	{
		// The name must not be null. A file whose notfound_ flag is set in the "AudioCacheService"
		// preferences (written by markNotFound) is skipped, as is the current file; the result
		// comes back as a LOADED broadcast with MERGE_AND_DELETE set.
		if (cacheFileName.length() > 0)
		{
			boolean notFound = false;
			if (cacheFileName.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + cacheFileName, false);
				}
			}
			if (!notFound && !cacheFileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", cacheFileName);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * With no registered map, a fresh empty map is registered under the name and a load is started
	 * to fill it. Otherwise the registered map is adopted with this service's listeners, and when
	 * merge is true the previous cacheMap's entries are merged into it first.
	 */
	private void setCurrentCache(String cacheFileName, boolean merge)
	{
		AudioCacheMap map = lookupMap(cacheFileName);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			registerMap(cacheFileName, cacheMap);
			startLoader(cacheFileName);
		}
		else
		{
			map.removalListener = mapListener;
			map.statusListener = statusListener;
			if (merge)
			{
				if ((cacheMap != null) && (map != cacheMap))
				{
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		// Set in both branches, so download replies tagged with this name count as current from
		// now on.
		currentFileName = cacheFileName;
	}

	/**
	 * The name must not be null. The same name returns at once; with no current file, the
	 * registered map absorbs the entries gathered so far (merge true). Otherwise the old map is
	 * registered and saved under its old name, and the new file is adopted without merging.
	 */
	public final void switchCache(String cacheFileName)
	{
		if (cacheFileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (!cacheFileName.equals(currentFileName))
				{
					if ((currentFileName == null) || (currentFileName.length() <= 0))
					{
						setCurrentCache(cacheFileName, true);
						return;
					}
					// Registering before cacheMap is replaced keeps the old map reachable by name,
					// so the save can find it and a later switch back adopts it without a reload.
					registerMap(currentFileName, cacheMap);
					requestSave(currentFileName);
				}
				else
				{
					return;
				}
			}

			setCurrentCache(cacheFileName, false);
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean startDownload(String url)
	{
		return downloadFile(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, already cached (broadcast as
	 * ALREADY_IN_CACHE), or a download was started. Returns false when there is no map, the URL is
	 * empty, or the device is offline. For example, a second call for a URL still downloading
	 * returns true at once, with no second download.
	 */
	public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(url))
		{
			return true;
		}

		if ((cacheMap != null) && (url != null) && (url.length() > 0))
		{
			// The file is checked on disk because an entry can outlive its file; if the file is
			// missing, this falls through to a fresh download.
			if (!overwrite && cacheMap.hasFile(url))
			{
				final String cachedPath = cacheMap.getFilePath(url);
				if ((new File(cachedPath)).exists())
				{
					cacheMap.setEntryState(url, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", url);
					intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", cachedPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			// Offline, nothing is changed and false is returned.
			if (ConnectivityHelper.isConnected())
			{
				// QUEUED until FileDownloader reports DOWNLOADING.
				cacheMap.setEntryState(url, CacheItem.Status.QUEUED);

				// Ensure cache directory exists
				(new File(cacheMap.getCacheDirectory())).mkdirs();

				// The key is generated from the URL and stored on the entry before the target path
				// is read for TO_PATH below.
				final String cacheKey = cacheMap.generateCacheKey(url);
				cacheMap.setCacheKey(url, cacheKey);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", url);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", cacheMap.getFilePath(url));
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", autoplay);
				// The receiver compares this tag with currentFileName to tell whether a reply
				// belongs to the current map, even after a switchCache.
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.Dravenix.AishwaNahlaBunda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Counted only for a download that starts: its reply lowers the count again.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				// Every download uses the same notification id, so one foreground notification
				// covers all of them and the PROGRESS handler updates it in place.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				// Marked after the start, so a repeat call returns early at the isPending check.
				markPending(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled, by a CANCEL action to FileDownloader; the
	 * counters change only when its CANCELLED reply arrives.
	 */
	public final void cancelDownload(String url)
	{
		if ((cacheMap != null) && (url != null) && (url.length() > 0))
		{
			CacheItem.Status status = cacheMap.getStatus(url);
			if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
			{
				Intent intent = new Intent("com.Dravenix.AishwaNahlaBunda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", url);
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the map holds a file for the name, even though deletion then runs
	 * later through FileDeleteTask and reports through onDeleted. A file already missing from disk
	 * only resets the entry, with no broadcast.
	 */
	public final boolean deleteFromCache(final String name)
	{
		if ((cacheMap != null) && (name != null) && (name.length() > 0)
				&& ConnectivityHelper.isConnected() && cacheMap.hasFile(name))
		{
			final String path = cacheMap.getFilePath(name);
			if ((path != null) && (path.length() > 0))
			{
				final File file = new File(path);
				if (file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onDeleted(boolean deleted)
						{
							if (deleted)
							{
								// On success the entry's flag is cleared and it goes back to READY
								// before DELETED is broadcast.
								cacheMap.setEntryFlag(name, false);
								cacheMap.setEntryState(name, CacheItem.Status.READY);
								sendDeleted(name, path);
							}
							else
							{
								sendErrorMessage(name, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				}
				else
				{
					cacheMap.setEntryFlag(name, false);
					cacheMap.setEntryState(name, CacheItem.Status.READY);
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * This getter and the pass-through members below fall back to CacheItem.empty(), false or ""
	 * when cacheMap is null, as it is after onDestroy; the setters then do nothing.
	 */
	public final CacheItem getCacheItem(String path)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(path);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String name)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasEntry(name);
		}
		return false;
	}

	public final boolean hasFile(String name)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasFile(name);
		}
		return false;
	}

	public final void setEntryFlag(String name, boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setEntryFlag(name, flag);
		}
	}

	public final void setEntryProgress(String name, int ms)
	{
		if (cacheMap != null)
		{
			cacheMap.setEntryProgress(name, ms);
		}
	}

	public final void setEntryState(String name, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setEntryState(name, status);
		}
	}

	public final String getFilePath(String name)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(name);
		}
		return "";
	}

	/**
	 * Receivers are unregistered first, so no result arrives once teardown starts. Clearing
	 * savingFileName here lets the saveIfChanged below start even if an earlier save never
	 * reported back.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay in the static registry, so its listeners are detached to keep it from
		// calling into this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Each bind gets a new LocalServiceBinder around this service; returning true from onUnbind
	 * makes the system call onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * These send helpers broadcast locally with CATEGORY_DEFAULT, matching the category the other
	 * filters here require.
	 */
	final void sendDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", fromUri);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", fromUri);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with no message, unlike sendErrorMessage.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void sendErrorMessage(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change stamps lastChangeTime, so hasUnsavedChanges becomes true. It broadcasts
	 * STATUS_CHANGE with the enum name and forwards the change to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String name, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.STATUS", status.name());
			intent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILE", name);
			broadcastManager.sendBroadcast(intent);

			if (listener != null)
			{
				listener.onStatusChanged(name, status);
			}
		}
	};

	private StatusListener listener;

	/**
	 * The flag is written with apply, which returns before the write reaches disk; mergeAndDelete
	 * reads it to skip this file from then on.
	 */
	private static void markNotFound(Context context, String cacheFileName)
	{
		if ((cacheFileName != null) && (cacheFileName.length() > 0))
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + cacheFileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * MERGE_AND_DELETE on each result tells a merge load apart from a normal load of the current
	 * or requested file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String fileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0))
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.MERGE_AND_DELETE", false);
					// Example: current "b", merging "a". Map a absorbs b's entries and becomes
					// cacheMap, and it is registered as "b". File a is deleted, notfound_a is set,
					// and "a" leaves the registry. With no map registered for "a", nothing happens
					// and nothing is broadcast.
					if (mergeAndDelete)
					{
						boolean mergeAndDeleteComplete = false;

						if (!fileName.equals(currentFileName))
						{
							AudioCacheMap map = lookupMap(fileName);
							if (map != null)
							{
								map.removalListener = mapListener;
								map.statusListener = statusListener;
								// Skips merging a map into itself.
								if (map != cacheMap)
								{
									if (cacheMap != null)
									{
										map.mergeFrom(cacheMap);
									}
								}
								cacheMap = map;
								registerMap(currentFileName, cacheMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File toDelete = getFileStreamPath(fileName);
								final String path = toDelete.getAbsolutePath();
								if (toDelete.exists())
								{
									// The delete result is ignored; markNotFound below runs either
									// way, so the file is not merged again even if deleting it
									// failed.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean deleted)
										{
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);

								if ((fileName != null) && (fileName.length() > 0))
								{
									if (cacheRegistry != null)
									{
										cacheRegistry.remove(fileName);
									}
								}

								mergeAndDeleteComplete = true;
							}
						}

						if (mergeAndDeleteComplete)
						{
							// Stamping a change makes the next saveIfChanged write the merged map
							// under the current name.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						// The registered map, filled by the load, is adopted, and whatever
						// cacheMap held while the load ran is merged into it.
						setCurrentCache(fileName, true);
						if (fileName.equals(pendingFileName))
						{
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(fileName);
						loadingFileName = "";
					}
					else if (fileName.equals(loadingFileName))
					{
						// Another file, asked for through LOAD_CACHE: its map is registered.
						sendLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else
			{
				// A cancelled load is reported only if it is the one this service is tracking.
				if ("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
					final String cacheFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
					if ((cacheFileName != null) && cacheFileName.equals(loadingFileName))
					{
						sendCancelled(cacheFileName);
						loadingFileName = "";
					}
				}
				else
				{
					// A missing file in a merge load is marked so mergeAndDelete skips it later;
					// for the tracked normal load it becomes a generic error.
					if ("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
					{
						final String cacheFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
						boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.MERGE_AND_DELETE", false);

						if (mergeAndDelete)
						{
							markNotFound(AudioCacheService.this, cacheFileName);
						}
						else if ((cacheFileName != null) && cacheFileName.equals(loadingFileName))
						{
							sendError();
							loadingFileName = "";
						}
					}
					else if ("com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.ERROR".equals(action))
					{
						final String cacheFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
						boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.MERGE_AND_DELETE", false);

						// A failed merge load is dropped without marking, so a later
						// mergeAndDelete tries that file again.
						if (!mergeAndDelete)
						{
							if ((cacheFileName != null) && cacheFileName.equals(loadingFileName))
							{
								sendError();
								loadingFileName = "";
							}
						}
					}
				}
			}
		}
	}

	/**
	 * KEY carries the download URL and PATH its file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// If this is tracked, remove pending status.
				final String name = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.KEY");
				if ((name != null) && (name.length() > 0))
				{
					final String path = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", false);
					// The pending intent is fired only after the other cache has recorded the
					// download; CanceledException means its target is gone, so nothing more is
					// done.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Ignore
							}
						}
					}
					// Only a tracked URL lowers the counter. When the count reaches zero it is
					// clamped, the map is saved if a change is owed, and stopForeground(true)
					// removes the notification. An untracked URL is only broadcast.
					if (isPending(name))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(name);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(name, path);
						activeDownloads--;
						// The clamp keeps the counter from going below zero, for example when the
						// count is already 0 and another tracked reply arrives.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// Not tracked here, so just broadcast.
						sendDownloaded(name, path);
					}
				}
			}
			else if ("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Same bookkeeping as SAVED, with no broadcast; untracked names are ignored.
				final String name = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.KEY");
				// If this is tracked, remove pending status.
				if ((name != null) && (name.length() > 0))
				{
					if (isPending(name))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(name);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
						return;
					}
				}
			}
			else if ("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Same as CANCELLED: a tracked name is dropped and the counter lowered, and no
				// error is broadcast from this path.
				final String name = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.KEY");
				// If this is tracked, remove pending status.
				if ((name != null) && (name.length() > 0))
				{
					if (isPending(name))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(name);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * A reply is handled when it is tagged with the current file or when the current map already
	 * has an entry for its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			final String cacheFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

			if ("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// The URL is marked pending here as well, so replies for downloads this
					// service did not start can still be tracked.
					if (isCurrent || cacheMap.hasEntry(uri))
					{
						final String path = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH");
						cacheMap.setEntryState(uri, CacheItem.Status.DOWNLOADING);
						markPending(uri);

						Intent sendIntent = new Intent();
						sendIntent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.DOWNLOADING");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI", uri);
						sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(sendIntent);
					}
				}
			}
			if ("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (isCurrent || cacheMap.hasEntry(uri))
					{
						final String toPath = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH");
						// Flag set and state DOWNLOADED before autoplay fires, so a player
						// reacting to it sees the entry as complete.
						cacheMap.setEntryFlag(uri, true);
						cacheMap.setEntryState(uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dravenix.AishwaNahlaBunda.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Ignore
								}
							}
						}

						// Read before the removal below. Once the URL leaves pendingDownloads,
						// isPending(uri) is false, and a download from another cache would then
						// never lower the counter.
						boolean needToDecrement = isCurrent || AudioCacheService.this.isPending(uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						sendDownloaded(uri, toPath);

						if (needToDecrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}

					}

					// For a reply tagged with another cache file, all original extras (including
					// AUTOPLAY and AUTOPLAY_INTENT) are forwarded to AudioCacheUpdater, with that
					// file's name, KEY and PATH, so the download is recorded there. Its result
					// returns to AudioCacheUpdaterReceiver, and this block can run after the one
					// above when the current map also has the URI.
					if (!isCurrent)
					{
						final String toPath = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH");

						if ((cacheFileName != null) && !cacheFileName.isEmpty()
								&& (uri != null) && !uri.isEmpty()
								&& (toPath != null) && !toPath.isEmpty())
						{
							Intent sendIntent = new Intent("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								sendIntent.putExtras(intent.getExtras());
							}
							sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.KEY", uri);
							sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
						}
					}
				}
			}
			else if ("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (isCurrent || cacheMap.hasEntry(uri)))
				{
					// Missing byte counts default to 0.
					final long progressBytes = intent.getLongExtra("com.Dravenix.AishwaNahlaBunda.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.Dravenix.AishwaNahlaBunda.extra.TOTAL_BYTES", 0);
					final String pathname = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.TO_PATH");
					// Extract the file name from the uri
					String fileName = "";
					if (pathname != null)
					{
						int lastSlashIndex = pathname.lastIndexOf('/');
						if (lastSlashIndex < 0)
						{
							lastSlashIndex = pathname.lastIndexOf('\\');
						}
						// For example, "/x/cache/abc.mp3" gives "abc.mp3", "a\\b.mp3" gives
						// "b.mp3" through the backslash fallback, and a uri with neither
						// separator is used whole.
						fileName = lastSlashIndex >= 0 ? pathname.substring(lastSlashIndex + 1) : pathname;
					}

					Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes,
							(int) progressBytes, false).build();
					// Uses the id given to startForeground, so the same foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (isCurrent || cacheMap.hasEntry(uri))
					{
						// The state is set whether or not the URL is tracked; the counter is
						// lowered only for current-file or pending downloads.
						cacheMap.setEntryState(uri, CacheItem.Status.CANCELLED);

						if (isCurrent || isPending(uri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.Dravenix.AishwaNahlaBunda.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String uri = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					if (isCurrent || cacheMap.hasEntry(uri))
					{
						cacheMap.setEntryState(uri, CacheItem.Status.ERROR);

						// A message from the downloader is passed on with the URI as FILE;
						// otherwise a generic error is sent.
						final String errorMessage = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent sendIntent = new Intent();
							sendIntent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.ERROR");
							sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILE", uri);
							sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(sendIntent);
						}
						else
						{
							sendError();
						}

						if (isCurrent || isPending(uri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each result is acted on only when it names savingFileName. Every outcome clears
	 * savingFileName and starts the load waiting in pendingFileName, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String saveFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
				if ((saveFileName != null) && saveFileName.equals(savingFileName))
				{
					// Stamping the save time makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();

					Intent sendIntent = new Intent();
					sendIntent.setAction("com.Dravenix.AishwaNahlaBunda.AudioCache.broadcast.SAVED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", saveFileName);
					broadcastManager.sendBroadcast(sendIntent);

					savingFileName = "";

					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
					// Returns so the CANCELLED check below is skipped.
					return;
				}
			}

			if ("com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String saveFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
				// Only handle the save this service started.
				if ((saveFileName != null) && saveFileName.equals(savingFileName))
				{
					sendCancelled(saveFileName);
					savingFileName = "";

					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
					return;
				}
			}
			else if ("com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String saveFileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
				// Only handle the save this service started.
				if ((saveFileName != null) && saveFileName.equals(savingFileName))
				{
					// A failed save leaves lastSaveTime unchanged, so the changes still count as
					// unsaved and the next saveIfChanged tries again.
					sendError();
					savingFileName = "";

					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

}
