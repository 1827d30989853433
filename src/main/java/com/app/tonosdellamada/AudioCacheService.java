/*
 * Keeps a map of downloaded audio files keyed by source URI, and coordinates three background
 * services that download files, save the map to a named file and load it back. Callers start work
 * through onStartCommand actions or the public methods, which pass the job to FileDownloader,
 * AudioCacheSaver or AudioCacheLoader with startService. Results come back as broadcasts to three
 * nested receivers registered in onCreate; these update the map and re-announce the outcome under
 * this service's own action names. The fields savingFile, loadingFile and pendingLoadFile order a
 * switch of cache file: the save of the current file must report back before the pending load
 * starts. The store-interface methods delegate to the current map and return empty defaults once
 * onDestroy has cleared it.
 */
package com.app.tonosdellamada;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore 
{
	/**
	 * Each receiver is created and registered in onCreate, and unregistered and nulled in
	 * onDestroy; the null checks in onCreate keep each one registered at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file the current map was loaded from. It stays empty until a LOADED reply is
	 * accepted, and while empty, requestPlay loads directly instead of saving first.
	 */
	String cacheFile = "";
	/**
	 * Name the outstanding save was started for, or empty. Saver replies for any other name are
	 * ignored, and saveCache skips a repeat request for this name.
	 */
	String savingFile;
	/**
	 * Name the outstanding load was started for, or empty. Loader replies for any other name are
	 * ignored, and startLoad skips a repeat request for this name.
	 */
	String loadingFile;
	/**
	 * File that requestPlay wants loaded once the current save reports back; it is cleared when
	 * that load is started.
	 */
	String pendingLoadFile = "";
	boolean saving;
	boolean loading;
	/**
	 * The map that every store call goes through. A LOADED reply replaces it with the map carried
	 * in the intent, and onDestroy sets it to null, after which the delegating methods return
	 * defaults.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	AudioCacheListener listener;
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// The overload that takes a flag exists from API 33; RECEIVER_NOT_EXPORTED limits delivery
		// to broadcasts sent from this app.
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Passes loading of the named file to AudioCacheLoader; AudioCacheLoaderReceiver accepts the
	 * reply only if it names loadingFile. A second call for the file already loading returns
	 * without starting another load.
	 */
	final void startLoad(String filename)
	{
		if ((null == filename) || (filename.length() <= 0) || (null == cache))
		{
			return;
		}
		if (filename.equals(loadingFile))
		{
			return;
		}

			Intent saveIntent = new Intent(this, AudioCacheLoader.class);
			saveIntent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);

			loading = true;
			// loadingFile is set before startService, so the LOADED reply for this name is already
			// expected when it arrives.
			loadingFile = filename;
			startService(saveIntent);

		// Starting the load fulfils a pending request for the same file, so it is cleared and will
		// not be started a second time.
		if (filename.equals(pendingLoadFile))
		{
			pendingLoadFile = "";
		}
	}

	/**
	 * Sends the current map and the target name to AudioCacheSaver. AudioCacheSaverReceiver
	 * matches the reply against savingFile and then starts any pending load.
	 */
	private void saveCache(String filename)
	{
		if ((null == filename) || (filename.length() <= 0) || (null == cache))
		{
			return;
		}
		// A save for the same name that is already in flight is not repeated; its reply will still
		// start the pending load.
		if (filename.equals(savingFile))
		{
			return;
		}

			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The map is put into the intent as an AudioCacheMap, so cache must hold that type
			// when a save runs.
			saveIntent.putExtra("com.app.tonosdellamada.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);

			saving = true;
			savingFile = filename;
			startService(saveIntent);

	}

	// Switches to another cache file: the current one is saved first and the
	// requested one is loaded once saving has finished.
	public final void requestPlay(String filename)
	{
		if ((null == filename) || (filename.length() <= 0))
		{
			return;
		}
		// With no file loaded yet there is nothing to save, so the load starts at once.
		if ((null == cacheFile) || (cacheFile.length() == 0))
		{
			startLoad(filename);
			return;
		}
		// Asking for the file already loaded only drops any earlier pending request.
		if (filename.equals(cacheFile))
		{
			pendingLoadFile = "";
			return;
		}
		// Example: with cacheFile "a.dat", requestPlay("b.dat") stores "b.dat" as pending and
		// saves "a.dat". The SAVED, CANCELLED or ERROR reply for "a.dat" then starts the load of
		// "b.dat".
		pendingLoadFile = filename;
		saveCache(cacheFile);
	}

	/**
	 * The broadcast methods below re-announce results under this service's own actions, all with
	 * CATEGORY_DEFAULT. The status is sent as the enum name, so receivers compare it as a string.
	 */
	final void broadcastStatusChange(String uri, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.STATUS", state.name());
		intent.putExtra("com.app.tonosdellamada.extra.FILE", uri);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String uri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", uri);
		intent.putExtra("com.app.tonosdellamada.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", uri);
		intent.putExtra("com.app.tonosdellamada.extra.TO_PATH", path);
		intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", uri);
		intent.putExtra("com.app.tonosdellamada.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message, for failures where neither a file nor a
	 * message is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.app.tonosdellamada.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FILE", filename);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Returns true when a download was queued or the file is already on disk, and false on empty
	 * input, a missing map or unavailable storage. Without overwrite, an entry whose file still
	 * exists is marked READY and announced as ALREADY_IN_CACHE instead of being downloaded again.
	 * A cached entry whose file is gone falls through to a fresh download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay)
	{
		if ((null == cache) || (null == uri) || (uri.length() <= 0))
		{
			return false;
		}
		if (!overwrite)
		{
			if (cache.isCached(uri))
			{
				String toPath = cache.getPath(uri);
				File file = new File(toPath);
				if (file.exists())
				{
					cache.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.app.tonosdellamada.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", uri);
					intent.putExtra("com.app.tonosdellamada.extra.TO_PATH", toPath);
					intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		}
		if (NetworkUtils.isStorageAvailable())
		{
			cache.setStatus(uri, CacheState.QUEUED);
			// Creates the cache directory if it is missing, so FileDownloader has somewhere to
			// write.
			File cacheDir = new File(cache.getCacheDirectory());
			cacheDir.mkdirs();
			// The generated name is stored in the map first, and TO_PATH is then read back from
			// the map, so the intent carries whatever path the map records.
			String filename = cache.generateFileName(uri);
			cache.setPath(uri, filename);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", uri);
			intent.putExtra("com.app.tonosdellamada.extra.TO_PATH", cache.getPath(uri));
			intent.putExtra("com.app.tonosdellamada.extra.ACCEPT_HEADER","audio/*");
			intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.app.tonosdellamada.extra.OVERWRITE", false);
			ArrayList<String> list = new ArrayList<String>();
			// FileDownloader is told to reject responses of type text/html, such as a web page
			// returned in place of audio.
			list.add("text/html");
			intent.putStringArrayListExtra("com.app.tonosdellamada.extra.UNACCEPTABLE_MIME_TYPES", list);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Only an entry in DOWNLOADING state gets a CANCEL request to FileDownloader; QUEUED and every
	 * other state return with nothing sent. The state change to CANCELLED arrives later through
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri)
	{
		if ((cache == null) || (uri == null) || (uri.length() <= 0))
		{
			return;
		}
		CacheState state = cache.getStatus(uri);
		if (state == CacheState.QUEUED)
		{
			return;
		}
		if (state == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.app.tonosdellamada.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", uri);
			startService(intent);
		}
	}

	/**
	 * Returns false for empty input, a missing map, unavailable storage or a URI that is not
	 * cached, and true otherwise. An existing file is deleted asynchronously by FileDeleteTask. If
	 * the file is already gone, the entry is marked unavailable and READY here.
	 */
	public final boolean deleteCachedFile(String uri)
	{
		if ((null == cache) || (null == uri) || (uri.length() <= 0) || !NetworkUtils.isStorageAvailable())
		{
			return false;
		}
		if (cache.isCached(uri))
		{
			String path = cache.getPath(uri);
			// A cached entry with no path has no file to remove, so the delete counts as done.
			if ((null == path) || (path.length() <= 0))
			{
				return true;
			}
			File file = new File(path);
			if (file.exists())
			{
				FileDeleteRequest request = new FileDeleteRequest(this, uri, path);
				FileDeleteTask task = new FileDeleteTask(request);
				String[] args = {path };
				task.execute(args);
			}
			else
			{
				cache.setAvailable(uri, false);
				cache.setStatus(uri, CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces a missing map, or the EMPTY constant, with a new map before attaching the change
	 * listener, then registers one receiver per helper service. The saving and loading state is
	 * reset when the matching receiver is registered, so no earlier name can match a reply.
	 */
	@Override
	public void onCreate()
	{
		if ((null == cache) || (cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheChangeListener(this));
		if (null == downloaderReceiver)
		{
			IntentFilter filter = new IntentFilter("com.app.tonosdellamada.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.app.tonosdellamada.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.app.tonosdellamada.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.app.tonosdellamada.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (null != downloaderReceiver)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (null == saverReceiver)
		{
			IntentFilter filter = new IntentFilter("com.app.tonosdellamada.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.app.tonosdellamada.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.app.tonosdellamada.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (null != saverReceiver)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (null == loaderReceiver)
		{
			IntentFilter filter = new IntentFilter("com.app.tonosdellamada.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.app.tonosdellamada.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.app.tonosdellamada.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (null != loaderReceiver)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * Receivers are unregistered before the final save, so this service does not handle that
	 * save's reply. Because savingFile has just been cleared, saveCache will not skip the save as
	 * a duplicate; with no file loaded, cacheFile is empty and nothing is saved. The map is then
	 * detached from its listener and dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (null != downloaderReceiver)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (null != loaderReceiver)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(cacheFile);
		if (cache != null)
		{
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Every branch returns START_NOT_STICKY, so the system does not restart the service by itself
	 * after killing it. START, SET_ITEM and unknown actions do nothing else.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int id)
	{
		String action = intent.getAction();
		if (action.equals("com.app.tonosdellamada.AudioCache.action.START"))
		{
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.app.tonosdellamada.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
			// below uses the same fallback.
			if ((null == filename) || (filename.length() == 0))
			{
				filename = "com.app.tonosdellamada_cache.dat";
			}
			saveCache(filename);
			return Service.START_NOT_STICKY;
		}

		if (action.equals("com.app.tonosdellamada.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (filename.length() == 0))
			{
				filename = "com.app.tonosdellamada_cache.dat";
			}
			startLoad(filename);
			return Service.START_NOT_STICKY;
		}

		if (action.equals("com.app.tonosdellamada.AudioCache.action.SET_ITEM"))
		{

			return Service.START_NOT_STICKY;
		}


		if (action.equals("com.app.tonosdellamada.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.app.tonosdellamada.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
			download(uri, overwrite, autoplay);
			return Service.START_NOT_STICKY;
		}
		if (action.equals("com.app.tonosdellamada.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
			deleteCachedFile(uri);
			return Service.START_NOT_STICKY;
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * The store methods from here on delegate to the current map. After onDestroy sets it to null,
	 * getters return CacheItem.empty(), "", NONE or false, and setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String generateFileName(String uri)
	{
		return (cache != null) ? cache.generateFileName(uri) : "";
	}

	@Override
	public final void setAvailable(String uri, boolean available)
	{
		if (cache != null)
		{
			cache.setAvailable(uri, available);
		}
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final String getPath(String uri)
	{
		return (cache != null) ? cache.getPath(uri) : "";
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null)
		{
			cache.setPath(uri, path);
		}
	}

	@Override
	public final String getDisplayName(String uri)
	{
		return(cache != null) ? cache.getDisplayName(uri) : "";
	}

	@Override
	public final CacheState getStatus(String uri)
	{
		return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final void setStatus(String uri, CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheState status)
	{
		if (cache != null)
		{
			cache.setProgressStatus(uri, progress, status);
		}
	}

	@Override
	public final boolean isCached(String uri)
	{
		return (cache != null) ? cache.isCached(uri) : false;
	}

	@Override
	public final boolean hasEntry(String uri)
	{
		return (cache != null) ? cache.hasEntry(uri): false;
	}

	@Override
	public final void setListener(AudioCacheListener listener)
	{
		// The listener is kept only on this service; it is not passed to the map, whose listener
		// is set in onCreate and when a load is accepted.
		this.listener = listener;
	}

	/**
	 * Maps FileDownloader reports to cache states: DOWNLOADING, then DOWNLOADED with the file
	 * marked available, or CANCELLED, or ERROR. Reports for URIs with no entry in the current map
	 * are ignored, for example after a load has replaced the map.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.app.tonosdellamada.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
				if ((null == uri) || (uri.length() <= 0))
				{
					return;
				}
				if (service.cache.hasEntry(uri))
				{
					String path = intent.getStringExtra("com.app.tonosdellamada.extra.TO_PATH");
					service.cache.setStatus(uri, CacheState.DOWNLOADING);
					service.broadcastDownloading(uri, path);
				}
			}
			// The DOWNLOADING check above is a separate if, but both compare the same action, so
			// at most one branch runs.
			if ("com.app.tonosdellamada.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
				if ((null == uri) || (uri.length() <= 0))
				{
					return;
				}
				if (!service.cache.hasEntry(uri))
				{
					return;
				}
				String path = intent.getStringExtra("com.app.tonosdellamada.extra.TO_PATH");
				service.cache.setAvailable(uri, true);
				service.cache.setStatus(uri, CacheState.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, path, autoplay);
			}
			else if ("com.app.tonosdellamada.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
				if ((null == uri) || (uri.length() <= 0))
				{
					return;
				}
				if (!service.cache.hasEntry(uri))
				{
					return;
				}
				service.cache.setStatus(uri, CacheState.CANCELLED);
			}
			else if ("com.app.tonosdellamada.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
				if ((null == uri) || (uri.length() <= 0))
				{
					return;
				}
				if (!service.cache.hasEntry(uri))
				{
					return;
				}
				service.cache.setStatus(uri, CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");
				// A missing or empty message leads to the plain ERROR broadcast with an empty FILE
				// extra.
				if ((null == errorMessage) || (errorMessage.length() <= 0))
				{
					service.broadcastError();
					return;
				}
				else
				{
					service.broadcastFileError(errorMessage);
					return;
				}
			}
		}
	}

	/**
	 * Every reply for savingFile, whether saved, cancelled or failed, clears the saving state and
	 * then starts the pending load, so a file switch goes ahead even when the save did not
	 * succeed. Replies naming any other file are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService service)
		{
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.app.tonosdellamada.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
				if ((null == filename) || (!filename.equals(service.savingFile)))
				{
					return;
				}
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				if ((null == service.pendingLoadFile) || (service.pendingLoadFile.length() <= 0))
				{
					return;
				}
				service.startLoad(service.pendingLoadFile);
				service.pendingLoadFile = "";
			}
			else if ("com.app.tonosdellamada.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
				if ((null == filename) || (!filename.equals(service.savingFile)))
				{
					return;
				}
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if ((null == service.pendingLoadFile) || (service.pendingLoadFile.length() <= 0))
				{
					return;
				}
				service.startLoad(service.pendingLoadFile);
				service.pendingLoadFile = "";
			}
			else if ("com.app.tonosdellamada.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
				if ((null == filename) || (!filename.equals(service.savingFile)))
				{
					return;
				}
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if ((null == service.pendingLoadFile) || (service.pendingLoadFile.length() <= 0))
				{
					return;
				}
				service.startLoad(service.pendingLoadFile);
				service.pendingLoadFile = "";
			}
		}
	}

	/**
	 * Only a LOADED reply for loadingFile changes cacheFile and replaces the map with the one
	 * carried in the intent. Cancelled and failed loads keep the previous map and file and only
	 * clear the loading state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service)
		{
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.app.tonosdellamada.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
				if ((null == filename) || (!filename.equals(service.loadingFile)))
				{
					return;
				}
				service.cacheFile = filename;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.app.tonosdellamada.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingLoadFile))
				{
					service.pendingLoadFile = "";
				}
				// The new map needs a listener of its own, because the previous one stayed
				// attached to the map that was replaced.
				service.cache.setListener(new CacheMapListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
			else if ("com.app.tonosdellamada.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
				if ((null == filename) || (!filename.equals(service.loadingFile)))
				{
					return;
				}
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
			else if ("com.app.tonosdellamada.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
				if ((null == filename) || (!filename.equals(service.loadingFile)))
				{
					return;
				}
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
