/*
 * Keeps one in-memory AudioCacheMap of downloaded audio items active at a time, named by
 * currentFile, and coordinates the separate loader, saver, downloader and updater services through
 * local broadcasts. Callers select a cache file or start, cancel and delete downloads; the service
 * sends intents to the worker services, and its four inner receivers react to their result
 * broadcasts by updating item states, the pending set and the active download count, then sending
 * AudioCache.* broadcasts of their own. A static registry maps cache file names to maps so a map
 * can be found again by name. Changes are saved when lastChangeTime passes lastSaveTime and the
 * download count falls back to zero, or when the service is destroyed.
 */
package ma.music.NCS.mp3;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * Handles loader results. Loads started by startLoading are matched against loadingFile, while
	 * loads started by mergeAndDelete carry the MERGE_AND_DELETE flag and are handled separately.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ma.music.NCS.mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

				if ((filename != null) && (filename.length() > 0))
				{
					// A merge load folds another cache file into the current one and then removes
					// that file, so its items survive under the current name.
					boolean mergeOnly = intent.getBooleanExtra("ma.music.NCS.mp3.extra.MERGE_AND_DELETE", false);

					if (mergeOnly)
					{
						boolean loaded = false;

						if ((filename != null) && (filename.length() > 0))
						{
							// The current file is skipped, because merging it into itself and then
							// deleting it would delete the active cache file.
							if (!filename.equals(currentFile))
							{
								// Work goes ahead only when a map is registered under the loaded
								// name; otherwise nothing is merged and no LOADED broadcast is
								// sent.
								AudioCacheMap map = findCache(filename);

								if (map != null)
								{
									if (map != null)
									{
										// Merge with current AudioCacheMap then delete file&register merged cache map

										map.deleteListener = AudioCacheService.this.deleteCallback;
										map.statusListener = AudioCacheService.this.statusListener;

										// Items of the current cache are merged into the loaded
										// map, which then replaces the current cache and is
										// registered under currentFile, so the next save writes it
										// under the current name.
										if (map != cache)
										{
											if (cache != null)
												map.merge(cache);
										}

										cache = map;
										registerCache(currentFile, cache);
									}

									// getFileStreamPath resolves the name inside the app's private
									// files directory, where the loaded file lives.
									File file = getFileStreamPath(filename);
									final String path = file.getAbsolutePath();

									if (file.exists()) // only delete existing file
									{
										// The delete outcome is not reported; the item data are
										// already held in memory.
										AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
										{
											@Override public void onDeleted(boolean deleted)
											{
											}
										});

										deleter.execute(path);
									}

									// The not-found flag makes later mergeAndDelete calls skip
									// this name, and removing the registry entry stops the deleted
									// file from being found again.
									markNotFound(AudioCacheService.this, filename);
									registerCache(filename, null);
									loaded = true;
								}
							}
						}

						if (loaded)
						{
							// file is gone and will be cached in memory

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// A normal load of the current file: activateFile with merge true swaps in
						// the map registered under the name and merges into it the items gathered
						// in the current cache while the load ran.
						activateFile(filename, true);

						// A queued request for the file that just loaded is now satisfied, so it
						// is dropped.
						if (filename.equals(queuedFile))
							queuedFile = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// loadingFile is cleared after the broadcast, so a later startLoading for
						// the same name is accepted again.
						loadingFile = "";
					}
				}
			}
			else if ("ma.music.NCS.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

				if (filename != null)
				{
					// Cancellations for any name other than the tracked load are ignored.
					if (filename.equals(loadingFile))
					{
						broadcastCancelled(filename);
						loadingFile = "";
					}
				}
			}
			else if ("ma.music.NCS.mp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");
				boolean mergeOnly = intent.getBooleanExtra("ma.music.NCS.mp3.extra.MERGE_AND_DELETE", false);

				// Merge loads never set loadingFile, so their errors are dropped without a
				// broadcast.
				if (!mergeOnly)
				{
					if (filename != null)
					{
						if (filename.equals(loadingFile))
						{
							broadcastError();
							loadingFile = "";
						}
					}
				}
			}
			else if ("ma.music.NCS.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");
				boolean mergeOnly = intent.getBooleanExtra("ma.music.NCS.mp3.extra.MERGE_AND_DELETE", false);

				// A merge load of a missing file only records the not-found flag, so
				// mergeAndDelete will not retry it.
				if (mergeOnly)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null)
				{
					if (filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results for the save started by startSaving; each outcome clears savingFile
	 * and then starts any load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("ma.music.NCS.mp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

				if (filename != null)
				{
					// Only the save tracked in savingFile counts. For example, a save starting at
					// time 100, a change at 150 and SAVED at 200 give lastSaveTime 100, still
					// below lastChangeTime 150.
					if (filename.equals(savingFile))
					{
						// Changes made while the save ran are not in it, so they stay unsaved.
						lastSaveTime = saveStartTime;

						Intent sent = new Intent();

						sent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.SAVED");
						sent.addCategory(Intent.CATEGORY_DEFAULT);
						sent.putExtra("ma.music.NCS.mp3.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(sent);
						savingFile = "";

						// The queued load is started only after the save has finished, whether it
						// succeeded, was cancelled or failed.
						if ((queuedFile != null) && (queuedFile.length() > 0))
						{
							startLoading(queuedFile);
							queuedFile = "";
						}
					}
				}
			}
			else if ("ma.music.NCS.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

				if (filename != null)
				{
					if (filename.equals(savingFile))
					{
						broadcastCancelled(filename);
						savingFile = "";

						if ((queuedFile != null) && (queuedFile.length() > 0))
						{
							startLoading(queuedFile);
							queuedFile = "";
						}
					}
				}
			}
			else if ("ma.music.NCS.mp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

				if (filename != null)
				{
					if (filename.equals(savingFile))
					{
						broadcastError();
						savingFile = "";

						if ((queuedFile != null) && (queuedFile.length() > 0))
						{
							startLoading(queuedFile);
							queuedFile = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles download events. A download counts as active when it was started for the current
	 * cache file, since startDownload puts currentFile in AUDIO_CACHE_FILENAME; other downloads
	 * are handled only if the current cache tracks their URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("ma.music.NCS.mp3.extra.AUDIO_CACHE_FILENAME");
			boolean active = ((filename != null) && filename.equals(currentFile));

			if ("ma.music.NCS.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// A file download has started

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// Seeing DOWNLOADING adds the URI to the pending set; the set holds each URI
					// once, so repeated events do not add it twice. The download count is not
					// changed here.
					if (active || cache.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra("ma.music.NCS.mp3.extra.TO_PATH");

						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPending(fromUri);

						Intent sent = new Intent();

						sent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.DOWNLOADING");
						sent.addCategory(Intent.CATEGORY_DEFAULT);
						sent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", fromUri);
						sent.putExtra("ma.music.NCS.mp3.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(sent);
					}
				}
			}

			if ("ma.music.NCS.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// A file download has completed

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (active || cache.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra("ma.music.NCS.mp3.extra.TO_PATH");
						// The count is decremented unless the download belongs to another cache
						// file and was never pending here.
						boolean decrement = true;

						cache.setSaved(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("ma.music.NCS.mp3.extra.AUTOPLAY", false);

						// An autoplay request sends the caller's PendingIntent once the file is on
						// disk; a cancelled PendingIntent is ignored.
						if (autoplay)
						{
							PendingIntent pending = intent.getParcelableExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT");

							if (pending != null)
							{
								try
								{
									pending.send();
								}
								catch(PendingIntent.CanceledException e)
								{
								}
							}
						}

						if (!active)
						{
							if (!isPending(fromUri))
							{
								decrement = false; // we don't care about this download
							}
						}

						// The set is reset to null when empty; isPending treats null as empty and
						// addPending recreates it.
						if (pendingFiles != null)
						{
							pendingFiles.remove(fromUri);

							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						broadcastDownloaded(fromUri, toPath);

						// When the count reaches zero the cache is saved and the foreground
						// notification removed. For example, one download at 1 drops to 0 here;
						// clamping to 0 keeps extra decrements from leaving a negative count.
						if (decrement)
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

					// A download for another cache file is passed to AudioCacheUpdater with that
					// file's name, the URI as key and the target path, so that cache records it;
					// this can run after the block above when the current cache also tracks the
					// URI.
					if (!active)
					{
						String toPath = intent.getStringExtra("ma.music.NCS.mp3.extra.TO_PATH");

						// Download belongs to another cache file: let the updater service record it

						if ((filename != null) && !filename.isEmpty())
						{
							if ((fromUri != null) && !fromUri.isEmpty())
							{
								if ((toPath != null) && !toPath.isEmpty())
								{
									Intent updater = new Intent("ma.music.NCS.mp3.AudioCacheUpdater.action.SET_DOWNLOADED",
										null, getApplicationContext(), AudioCacheUpdater.class);

									// Copying all original extras carries the autoplay flag and
									// PendingIntent to the updater, whose SAVED broadcast is
									// handled by AudioCacheUpdaterReceiver.
									if (intent != null)
										updater.putExtras(intent.getExtras());

									updater.putExtra("ma.music.NCS.mp3.extra.AUDIO_CACHE_FILENAME", filename);
									updater.putExtra("ma.music.NCS.mp3.extra.KEY", fromUri);
									updater.putExtra("ma.music.NCS.mp3.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updater);
								}
							}
						}
					}
				}
			}
			else if ("ma.music.NCS.mp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Progress is showed in the file audio download notification

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (active || cache.isTracked(fromUri))
					{
						long progressBytes = intent.getLongExtra("ma.music.NCS.mp3.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("ma.music.NCS.mp3.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("ma.music.NCS.mp3.extra.TO_PATH");

						if (toPath == null)
							toPath = "";
						else
						{
							// Only the file name is shown in the notification: "/a/b/song.mp3"
							// becomes "song.mp3"; if there is no slash, a backslash is tried, and
							// with neither the path is kept whole.
							int index = toPath.lastIndexOf('/');

							if (index < 0)
								index = toPath.lastIndexOf('\\');

							if (index >= 0)
							{
								toPath = toPath.substring(index + 1);
							}
						}

						// Missing byte extras default to 0; both values are cast to int for the
						// progress bar.
						Notification notification = getNotificationBuilder().setContentText(toPath)
							.setProgress((int)totalBytes, (int)progressBytes, false) // false means determinate progress
							.build();

						// The same notification id as startForeground is used, so this updates the
						// foreground notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("ma.music.NCS.mp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Cancel complete

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (active || cache.isTracked(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// As with DOWNLOADED, only downloads that are active or pending here
						// reduce the count.
						boolean decrement = (active || isPending(fromUri));

						if (decrement)
						{
							if (pendingFiles != null)
							{
								pendingFiles.remove(fromUri);

								if (pendingFiles.isEmpty())
									pendingFiles = null;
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
			else if ("ma.music.NCS.mp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Download error

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (active || cache.isTracked(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE");

						// With a message, the error broadcast names the URI and the message;
						// without one, broadcastError sends a generic error with an empty FILE.
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							Intent sent = new Intent();

							sent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.ERROR");
							sent.addCategory(Intent.CATEGORY_DEFAULT);
							sent.putExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE", errorMessage);
							sent.putExtra("ma.music.NCS.mp3.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(sent);
						}
						else
							broadcastError();

						boolean decrement = (active || isPending(fromUri));

						if (decrement)
						{
							if (pendingFiles != null)
							{
								pendingFiles.remove(fromUri);

								if (pendingFiles.isEmpty())
									pendingFiles = null;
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
	 * Handles the updater's results for downloads handed off to another cache file; the count is
	 * settled only for URIs still pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "ma.music.NCS.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action) )
			{
				// The updater has stored the downloaded file.

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					String toPath = intent.getStringExtra("ma.music.NCS.mp3.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("ma.music.NCS.mp3.extra.AUTOPLAY", false);

					if (autoplay)
					{
						PendingIntent pending = intent.getParcelableExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT");

						if (pending != null)
						{
							try
							{
								pending.send();
							}
							catch(PendingIntent.CanceledException e)
							{
							}
						}
					}

					// For a pending URI the count is reduced and a save may follow; otherwise only
					// the DOWNLOADED broadcast is sent.
					if (isPending(fromUri))
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove(fromUri);

							if (pendingFiles.isEmpty())
								pendingFiles = null;
						}

						broadcastDownloaded(fromUri, toPath);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(fromUri, toPath);
				}
			}
			else if ( "ma.music.NCS.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
			{
				// The update was cancelled.

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (isPending(fromUri))
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove(fromUri);

							if (pendingFiles.isEmpty())
								pendingFiles = null;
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
			else if ( "ma.music.NCS.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action) )
			{
				// The update failed.

				String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.KEY");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (isPending(fromUri))
					{
						if (pendingFiles != null)
						{
							pendingFiles.remove(fromUri);

							if (pendingFiles.isEmpty())
								pendingFiles = null;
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

	/**
	 * Static, so it is shared by all instances of the service in the process; it is created on
	 * first registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	/**
	 * Name of the active cache file; empty means none has been selected yet.
	 */
	private String currentFile = "";
	/**
	 * Load to start once the running save finishes; cleared when that load starts or completes.
	 */
	private String queuedFile = "";
	/**
	 * Stamped from saveStartTime when a save finishes, so changes made during the save stay
	 * unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by status changes and by loads that replace the cache; compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long saveStartTime;
	/**
	 * URIs whose downloads this service started or saw begin; null when empty.
	 */
	private Set<String> pendingFiles;
	/**
	 * Number of running downloads that keep the service in the foreground; startDownload
	 * increments it and the receivers decrement it.
	 */
	private int activeDownloads;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress, or empty; set by startSaving and cleared by the saver
	 * receiver.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in progress, or empty; merge loads do not set it.
	 */
	private String loadingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Attached to every map that becomes current; reports a file delete as DELETED, or as an ERROR
	 * carrying a localized message.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		@Override public void onDelete(String fromUri, String path, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(fromUri, path);
			}
			else
				broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * The active map; null after onDestroy, which the public accessors check for.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	private AudioCacheManager.AudioCacheListener listener;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set in onCreate; every broadcast helper needs onCreate to have run first.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	// We need to save the content of changed cache.

	private AudioCacheManager.AudioCacheListener statusListener = new AudioCacheManager.AudioCacheListener()
	{
		// Each item state change stamps lastChangeTime, so the next saveIfChanged writes the
		// cache, then is broadcast and passed to any listener, read once into a local.
		@Override public final void onItemStatus(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("ma.music.NCS.mp3.extra.STATUS", state.name());
			intent.putExtra("ma.music.NCS.mp3.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			AudioCacheManager.AudioCacheListener callback = listener;

			if (callback != null)
				callback.onItemStatus(key, state);
		}
	};

	/**
	 * A null map removes the entry; null or empty names are ignored.
	 */
	public static void registerCache(String name, AudioCacheMap map)
	{
		if ((name != null) && (name.length() > 0))
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cacheRegistry != null)
			{
				if (map != null)
					cacheRegistry.put(name, map);
				else
					cacheRegistry.remove(name);
			}
		}
	}

	/**
	 * Returns null for null or empty names, or when nothing has been registered yet.
	 */
	public static AudioCacheMap findCache(String name)
	{
		if ((name != null) && (name.length() > 0))
		{
			if (cacheRegistry != null)
				return cacheRegistry.get(name);
		}

		return null;
	}

	/**
	 * True when a change is newer than the last save: change at 150 after a save stamped at 100
	 * gives true.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private void saveCache(String name)
	{
		startSaving(name, cache);
	}

	/**
	 * A second request for a name already being saved is ignored. The map is registered under the
	 * name, and savingFile and saveStartTime are set before the saver starts, so its SAVED
	 * broadcast can be matched and timed.
	 */
	private void startSaving(String name, AudioCacheMap map)
	{
		if ((name != null) && (name.length() > 0))
		{
			if (map != null)
			{
				if (!name.equals(savingFile))
				{
					Intent intent = new Intent(this, AudioCacheSaver.class);

					registerCache(name, map);
					intent.putExtra("ma.music.NCS.mp3.extra.FILENAME", name);
					savingFile = name;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * A repeated request for the name already loading is ignored, and starting the queued file
	 * clears the queue.
	 */
	final void startLoading(String name)
	{
		if ((name != null) && (name.length() > 0))
		{
			if (!name.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("ma.music.NCS.mp3.extra.FILENAME", name);
				loadingFile = name;
				startService(intent);

				if (name.equals(queuedFile))
					queuedFile = "";
			}
		}
	}

	// Activate file
	//
	// If no cache found lazy load the cache otherwise replace current cache
	// with loaded cache and, if asked, merge the items from current cache.

	private void activateFile(String name, boolean merge)
	{
		AudioCacheMap map = findCache(name);

		if (map == null)
		{
			// The fresh map is registered under the name before the load begins; the LOADED
			// handler then calls activateFile(name, true) again, which merges the current cache
			// into whatever map is registered under the name by then.
			cache = new AudioCacheMap(deleteCallback);
			cache.statusListener = statusListener;
			registerCache(name, cache);
			startLoading(name);
		}
		else
		{
			// Listeners are reattached because onDestroy clears them on the map, while the
			// registry still holds it.
			map.deleteListener = deleteCallback;
			map.statusListener = statusListener;

			if (merge)
			{
				if (cache != null)
				{
					if (map != cache)
					{
						// Merge loaded cache with current cache

						map.merge(cache);
					}
				}
			}

			cache = map;
		}

		// currentFile is set in both branches, so download events for this name count as active at
		// once, even before the lazy load ends.
		currentFile = name;
	}

	/**
	 * The empty FILE extra marks an error not tied to one item.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String key, String message)
	{
		Intent intent = new Intent();

		intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.extra.ERROR_MESSAGE", message);
		intent.putExtra("ma.music.NCS.mp3.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String name)
	{
		Intent intent = new Intent();

		intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String name)
	{
		Intent intent = new Intent();

		intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String path)
	{
		Intent intent = new Intent();

		intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", fromUri);
		intent.putExtra("ma.music.NCS.mp3.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();

		intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", fromUri);
		intent.putExtra("ma.music.NCS.mp3.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once and reused, so progress updates change only the text and bar; the "audio_cache"
	 * channel is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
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

	private void addPending(String fromUri)
	{
		if (pendingFiles == null)
			pendingFiles = new ArraySet<String>();

		pendingFiles.add(fromUri);
	}

	/**
	 * Stored as "notfound_" plus the file name in the service's private preferences, where
	 * mergeAndDelete reads it back.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * These setters forward to the active map and do nothing after the service is destroyed.
	 */
	public final void setProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setStatus(key, state);
	}

	public final void setSaved(String key, boolean saved)
	{
		if (cache != null)
			cache.setSaved(key, saved);
	}

	/**
	 * The name must not be null. Reselecting the active name does nothing; with no file yet, the
	 * unnamed items are merged into the selected cache; otherwise the current cache is registered
	 * and saved under its name before switching without merge.
	 */
	public final void selectFile(String name)
	{
		if (name.length() > 0)
		{
			if (cache != null)
			{
				// Nothing to do when the file is already active

				if (name.equals(currentFile))
					return;

				// Without a current file the current items are merged into the activated cache

				if ((currentFile == null) || (currentFile.length() <= 0))
				{
					activateFile(name, true);
					return;
				}

				// Saving the current cache file and updating the registry

				registerCache(currentFile, cache);
				saveCache(currentFile);
			}

			activateFile(name, false);
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started; returns false for a null or empty URI, after destroy, or when caching
	 * is disabled. A retry skips the cache check and downloads again.
	 */
	public final boolean startDownload(String fromUri, boolean retry, boolean autoplay, PendingIntent pending)
	{
		boolean queued = isPending(fromUri);

		if (queued) // File is already pending to be downloaded
			return true;

		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			if (!retry)
			{
				if (cache.isCached(fromUri)) // file is already in cache?
				{
					String path = cache.getFilePath(fromUri);

					// A cached item whose file has gone falls through and is downloaded again.
					if (new File(path).exists()) // cached file still exists
					{
						cache.setStatus(fromUri, CacheItem.CacheState.READY);

						Intent intent = new Intent();

						intent.setAction("ma.music.NCS.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", fromUri);
						intent.putExtra("ma.music.NCS.mp3.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent);
						// Download & play of a file already in the cache plays it at once
						if (autoplay && (pending != null))
						{
							try { pending.send(); } catch (PendingIntent.CanceledException e) { }
						}
						return true;
					}
				}
			}

			if (CachePreferences.isEnabled())
			{
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				File folder = new File(cache.getFolder());

				// The cache folder is created before a target path is chosen; mkdirs does nothing
				// if it already exists.
				folder.mkdirs();

				String path = cache.createFilePath(fromUri);

				cache.setFilePath(fromUri, path);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

				intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", fromUri);
				intent.putExtra("ma.music.NCS.mp3.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("ma.music.NCS.mp3.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY", autoplay);
				// The receiver compares this name with currentFile to decide whether the download
				// is active.
				intent.putExtra("ma.music.NCS.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("ma.music.NCS.mp3.extra.TIMESTAMP", System.currentTimeMillis());

				if (pending != null)
					intent.putExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT", pending);

				intent.putExtra("ma.music.NCS.mp3.extra.OVERWRITE", false);

				// Starting the download

				ArrayList<String> unacceptable = new ArrayList<String>();

				// An HTML reply is refused, so a web page served in place of the audio is not
				// saved as the file.
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("ma.music.NCS.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				// Show download audio notification

				Notification notification = getNotificationBuilder().setContentText("")
					.build();

				// Counted only for a download that is really started.
				activeDownloads++;
				// Entering the foreground before starting the downloader keeps the service running
				// while the download lasts.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}

		return false;
	}

	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the outcome arrives later as a CANCELLED
	 * broadcast from the downloader.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache != null)
		{
			if ((fromUri != null) && (fromUri.length() > 0))
			{
				CacheItem.CacheState state = cache.getStatus(fromUri);

				if ((state == CacheItem.CacheState.QUEUED)
				 || (state == CacheItem.CacheState.DOWNLOADING))
				{
					Intent intent = new Intent("ma.music.NCS.mp3.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);

					intent.putExtra("ma.music.NCS.mp3.extra.FROM_URI", fromUri);
					intent.putExtra("ma.music.NCS.mp3.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("ma.music.NCS.mp3.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true for any cached item, even when its path is empty or its file is already gone;
	 * the state is reset at once when the file is missing, or in the callback after an async
	 * delete.
	 */
	public final boolean deleteDownload(final String fromUri)
	{
		if (this.cache != null)
		{
			if ((fromUri != null) && (fromUri.length() > 0))
			{
				if (CachePreferences.isEnabled())
				{
					if (this.cache.isCached(fromUri))
					{
						final String path = cache.getFilePath(fromUri);

						if ((path != null) && (path.length() > 0))
						{
							if (new File(path).exists())
							{
								AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
								{
									@Override public void onDeleted(boolean deleted)
									{
										if (cache == null) // the service was destroyed meanwhile
											return;

										if (deleted)
										{
											cache.setSaved(fromUri, false);
											cache.setStatus(fromUri, CacheItem.CacheState.READY);
											broadcastDeleted(fromUri, path);
										}
										else
											broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								});

								deleter.execute(path);
								return true;
							}

							// With the file already missing, the item is reset at once and no
							// DELETED broadcast is sent.
							cache.setSaved(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * After destroy, CacheItem.empty() is returned in place of an item.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if (cache != null)
			return cache.getItem(fromUri);

		return CacheItem.empty();
	}

	public final boolean isTracked(String fromUri)
	{
		if (cache != null)
			return cache.isTracked(fromUri);

		return false;
	}

	public final boolean isCached(String fromUri)
	{
		if (cache != null)
			return cache.isCached(fromUri);

		return false;
	}

	public final String getFilePath(String fromUri)
	{
		if (cache != null)
			return cache.getFilePath(fromUri);

		return "";
	}

	final boolean isPending(String fromUri)
	{
		return ((pendingFiles != null) && (fromUri != null) && pendingFiles.contains(fromUri ));
	}

	/**
	 * The name must not be null. Names flagged as not found and the current file are skipped; the
	 * load is started with the merge flag, so its LOADED result is handled by the merge branch.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			boolean ignore = false;

			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (prefs != null)
				{
					ignore = prefs.getBoolean("notfound_" + filename, ignore);
				}
			}

			if (!ignore)
			{
				if (!filename.equals(currentFile))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);

					intent.putExtra("ma.music.NCS.mp3.extra.FILENAME", filename);
					intent.putExtra("ma.music.NCS.mp3.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; the low importance, disabled lights and
		// vibration keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// On start-up cache is null or dummy and
		// will be loaded when a file gets activated

		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap(deleteCallback);

		// The listener is attached even when a map already existed, so status changes stamp
		// lastChangeTime.
		cache.statusListener = statusListener;

		// Each receiver is created and registered once, guarded by its null check, and
		// unregistered in onDestroy.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("ma.music.NCS.mp3.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("ma.music.NCS.mp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ma.music.NCS.mp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ma.music.NCS.mp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("ma.music.NCS.mp3.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("ma.music.NCS.mp3.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("ma.music.NCS.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("ma.music.NCS.mp3.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("ma.music.NCS.mp3.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("ma.music.NCS.mp3.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("ma.music.NCS.mp3.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("ma.music.NCS.mp3.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override public void onDestroy()
	{
		// Receivers are unregistered first, so no result arrives while the service is shutting
		// down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save is started while cache is still set; startSaving registers the map in the
		// static registry, which outlives the service.
		saveIfChanged();

		if (cache != null)
		{
			// Detaching the listeners keeps the registered map from calling back into this
			// destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;
		super.onDestroy();
	}

	// Save the current cache if it changed since the last save

	private void saveIfChanged()
	{
		// Saves under currentFile; startSaving ignores the request when that name is empty.
		if (hasUnsavedChanges())
		{
			// Save cache in the background

                startSaving(currentFile, cache);
		}
	}

	/**
	 * The intent and its action must be non-null. START_NOT_STICKY keeps the system from
	 * recreating the service on its own after it is killed.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("ma.music.NCS.mp3.AudioCache.action.START"))
		{
		}
		else if (action.equals("ma.music.NCS.mp3.AudioCache.action.SAVE_CACHE"))
		{
			String name = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

			// Without a name the current file is used; if both are empty, saveCache does nothing.
			if ((name == null) || (name.length() == 0))
			{
				if ((currentFile != null) && (currentFile.length() > 0))
					name = currentFile;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("ma.music.NCS.mp3.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED the save is skipped when nothing changed since the last save.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(name);
			}
		}
		else if (action.equals("ma.music.NCS.mp3.AudioCache.action.LOAD_CACHE"))
		{
			String name = intent.getStringExtra("ma.music.NCS.mp3.extra.FILENAME");

			if ((name == null) || (name.length() == 0))
			{
				if ((currentFile != null) && (currentFile.length() > 0))
					name = currentFile;
			}

			// Load cache from file

			startLoading(name);
		}
		else if (action.equals("ma.music.NCS.mp3.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("ma.music.NCS.mp3.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");
			// The OVERWRITE extra is passed on as retry, which forces a new download even when the
			// item is cached.
			boolean retry = intent.getBooleanExtra("ma.music.NCS.mp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("ma.music.NCS.mp3.extra.AUTOPLAY", false);
			PendingIntent pending = intent.getParcelableExtra("ma.music.NCS.mp3.extra.AUTOPLAY_INTENT");

			startDownload(fromUri, retry, autoplay, pending);
		}
		else if (action.equals("ma.music.NCS.mp3.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("ma.music.NCS.mp3.extra.FROM_URI");

			deleteDownload(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		// called when unbound!

		return true;
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		// called when task is swiped off the recent apps list

		super.onTaskRemoved(rootIntent);
	}
}
