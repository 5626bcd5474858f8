/*
 * Android service that tracks downloaded audio files by source URI in a CacheStore and takes
 * commands both from start intents and through a binder. Downloads, cache saves and cache loads
 * are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their results
 * come back as broadcasts to three nested receivers, which are registered in onCreate and
 * unregistered in onDestroy. The receivers update entry status, swap in a loaded cache and
 * re-broadcast under AudioCache actions. The loading, saving and pending file-name fields pair
 * each reply with its request and chain a load after a save.
 */
package com.tordevel.nad.apps;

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

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Names the file whose contents are in cache. It is set only when the loader reports LOADED.
	 * While it is empty, requestCacheFile loads straight away, and the save in onDestroy is
	 * skipped because saveCache ignores empty names.
	 */
	String loadedFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set when a save is sent to AudioCacheSaver and cleared by the saver receiver. savingFileName
	 * is matched against the reply's FILENAME, so only the reply for the latest save is acted on.
	 */
	boolean saving;
	String savingFileName;
	/**
	 * Counterpart of the saving fields for loads: loadCache sets them and the loader receiver
	 * clears them once the matching reply arrives.
	 */
	String loadingFileName;
	boolean loading;
	/**
	 * File waiting to be loaded once the save of the current file ends, whether that save
	 * succeeds, is cancelled or fails.
	 */
	String pendingFileName = "";
	private final Handler handler = new Handler();
	//the cache objects
	CacheStore cache = new AudioCacheMap();
	
	//listener set through setListener
	CacheListener listener;

	public AudioCacheService() {
		super();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Dispatches on the action string. Every branch that does work goes through the same
		// methods that bound clients call.
		String action = intent.getAction();
		
		
		// START and SET_ITEM do no work here. Starting the service is enough to run onCreate and
		// register the receivers.
		if (action.equals("com.tordevel.nad.apps.AudioCache.action.START")) {
			
		} else if (action.equals("com.tordevel.nad.apps.AudioCache.action.SAVE_CACHE")) { 
			String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, so save and
			// load are always called with a non-empty name from here.
			if (fileName == null || fileName.length() == 0)
				fileName = "com.tordevel.nad.apps_cache.dat";
			saveCache(fileName);
		} else if (action.equals("com.tordevel.nad.apps.AudioCache.action.LOAD_CACHE")) { 
			String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "com.tordevel.nad.apps_cache.dat";
			loadCache(fileName);
		} else if (action.equals("com.tordevel.nad.apps.AudioCache.action.SET_ITEM")) { 
		} else if (action.equals("com.tordevel.nad.apps.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
			// Both flags default to false when the extra is absent.
			boolean overwrite = intent.getBooleanExtra("com.tordevel.nad.apps.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.tordevel.nad.apps.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.tordevel.nad.apps.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// start requests are still pending.
		return START_NOT_STICKY;
	}



	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets a new ServiceBinder built around this instance.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	// Called when the service is first created. 
	@Override
	public void onCreate() {
		//get a cache if none has been loaded
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		//set a listener on the cache
		cache.setListener(new CacheChangeListener(this));
		
		//instantiate a receiver for file downloader broadcasts
		if (downloaderReceiver == null) {
			// One receiver handles all four downloader outcomes. The default category matches the
			// broadcasts, which add CATEGORY_DEFAULT.
			IntentFilter filter = new IntentFilter("com.tordevel.nad.apps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.tordevel.nad.apps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.tordevel.nad.apps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.tordevel.nad.apps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) 
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		//instantiate a receiver for saver broadcasts
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tordevel.nad.apps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.tordevel.nad.apps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.tordevel.nad.apps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save and load state is reset only when the matching receiver is first created,
				// so no reply left over from before can match.
				saving = false;
				savingFileName = "";
			}
		}	
		
		//instantiate a receiver for loader broadcasts
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tordevel.nad.apps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.tordevel.nad.apps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.tordevel.nad.apps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
			
	}

	/**
	 * On API 33 and later, receivers are registered as not exported, so only broadcasts from
	 * inside this app reach them. Older versions use the two-argument form, which has no such
	 * flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	// Called when the service is no longer used and is being destroyed
	@Override
	public void onDestroy() {
		//release the downloader receiver
		if (downloaderReceiver != null) {
			// Each receiver is unregistered and nulled so the null checks in onCreate stay
			// meaningful.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		//release the saver receiver
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;	
			// Clearing the saving fields here is followed by a new save in the next steps, but the
			// saver receiver is already gone, so this instance never handles that save's reply.
			saving = false;
			savingFileName = "";
		}
		
		//release the loader receiver
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;	
			loading = false;
			loadingFileName = "";
		}
		

		
		// Writes the live cache back to the file it came from. If nothing was ever loaded, the
		// name is empty and saveCache does nothing.
		saveCache(loadedFileName);
		
		//release the cache objects
		if (cache != null) {
			// The listener is detached before the cache is dropped. From then on every delegating
			// method returns its neutral default.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		// Each CacheStore getter delegates to cache and returns a neutral value (an empty item,
		// NONE, "" or false) when cache is null, as after onDestroy.
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final DownloadStatus getStatus(String fromUri){
		return (cache != null) ?  cache.getStatus(fromUri) : DownloadStatus.NONE;
	}
	
	@Override
	public final String getPath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}


	@Override
	public final String getCachePath() {
		return (cache != null) ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Kept on the service only. The cache gets its own listener in onCreate or when a loaded
		// cache is swapped in.
		this.listener = listener;
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		//broadcast the downloading status
		Intent i = new Intent();
		// Each broadcast helper sends an implicit broadcast with CATEGORY_DEFAULT under an
		// AudioCache.broadcast action, which clients filter on.
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
		i.putExtra("com.tordevel.nad.apps.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	/**
	 * Three helpers share the ERROR action but differ in extras. This one carries ERROR_MESSAGE
	 * and FILE, broadcastErrorFile carries only FILE, and broadcastError sends an empty FILE.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		//broadcast an error with its message
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.tordevel.nad.apps.extra.FILE", file);
		sendBroadcast(i);
	}

	final void broadcastStatusChange(String fromUri, DownloadStatus status) {
		//broadcast a status change
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, so a receiver can rebuild it with
		// DownloadStatus.valueOf.
		i.putExtra("com.tordevel.nad.apps.extra.STATUS", status.name());
		i.putExtra("com.tordevel.nad.apps.extra.FILE", fromUri);
		sendBroadcast(i);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		//broadcast the downloaded status
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
		i.putExtra("com.tordevel.nad.apps.extra.TO_PATH", toPath);
		// AUTOPLAY is passed through so a listener can start playback as soon as the file is
		// ready.
		i.putExtra("com.tordevel.nad.apps.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}

	final void broadcastError() {
		//broadcast an error without a file
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILE", "");
		sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		//broadcast the deleted status
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
		i.putExtra("com.tordevel.nad.apps.extra.TO_PATH", toPath);
		sendBroadcast(i);
	}

	final void broadcastErrorFile(String file) {
		//broadcast an error for a file
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILE", file);
		sendBroadcast(i);
	}

	final void broadcastSaved(String filename) {
		//broadcast the saved status
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		//broadcast the loaded status
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		//broadcast the cancelled status
		Intent i = new Intent();
		i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		// Each setter does nothing while cache is null.
		if (cache != null) 
			cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, DownloadStatus status) {
		if (cache != null) 
			cache.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, DownloadStatus status) {
		if (cache != null) 
			cache.setStatus(fromUri, status);
	}

	@Override
	public final void setPath(String fromUri, String filePath) {
		if (cache != null) 
			cache.setPath(fromUri, filePath);
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) 
			cache.setDownloaded(fromUri, downloaded);
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cache != null) ? cache.isCached(fromUri) : false;
	}

	@Override
	public final boolean contains(String fromUri) {
		return (cache != null) ? cache.contains(fromUri) : false;
	}

	public final void cancelDownload(String fromUri) {
		// Does nothing for a null cache or an empty URI.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			DownloadStatus s = cache.getStatus(fromUri);
			// Only an entry in DOWNLOADING sends CANCEL to FileDownloader. QUEUED, READY and every
			// other status are left alone. The status itself changes only when the downloader's
			// CANCELLED broadcast reaches FileDownloaderReceiver.
			if (s != DownloadStatus.QUEUED) {
				if (s == DownloadStatus.DOWNLOADING) {
					// Explicit intent with the CANCEL action and no data URI, aimed at the
					// FileDownloader class.
					Intent i = new Intent("com.tordevel.nad.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
					startService(i);
				}
			}

		}
	}

	/**
	 * Returns false for a null cache, a null or empty URI, or no network. Otherwise it returns
	 * true, either after finding the file already on disk or after queueing the download.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		boolean rtrn = false;
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				rtrn = true;
				//if not overwrite then check to see if file exists instead of downloading it
				if (!overwrite && cache.isCached(fromUri)) {
					String toPath = cache.getPath(fromUri);
					File f = new File(toPath);
					// A cached entry whose file is missing falls through and is downloaded again.
					if (f.exists()) {
						cache.setStatus(fromUri, DownloadStatus.READY);
						//tell listeners the file is already in the cache
						Intent i = new Intent();
						i.setAction("com.tordevel.nad.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
						i.putExtra("com.tordevel.nad.apps.extra.TO_PATH", toPath);
						i.putExtra("com.tordevel.nad.apps.extra.AUTOPLAY", autoplay);
						sendBroadcast(i);

						return rtrn;
					}
				}
				// Without a network the status is left unchanged and the call returns false.
				if (NetworkUtils.isNetworkAvailable()) {
					// QUEUED is set before the downloader starts, so cancelDownload ignores the
					// entry until the downloader reports DOWNLOADING.
					cache.setStatus(fromUri, DownloadStatus.QUEUED);
					//make sure the cache directory exists
					new File(cache.getCachePath()).mkdirs();
					//set in cache and download
					String toPath = cache.generatePath(fromUri);
					// A fresh path is generated and stored on each download. The TO_PATH extra
					// below reads it back from the cache.
					cache.setPath(fromUri, toPath);
					//now download the file
					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
					i.putExtra("com.tordevel.nad.apps.extra.TO_PATH", cache.getPath(fromUri));
					// The Accept header asks for audio of any subtype.
					i.putExtra("com.tordevel.nad.apps.extra.ACCEPT_HEADER", "audio/*");
					i.putExtra("com.tordevel.nad.apps.extra.AUTOPLAY", autoplay);
					// The caller's overwrite flag only decides whether the on-disk check above
					// runs. The downloader is always sent false.
					i.putExtra("com.tordevel.nad.apps.extra.OVERWRITE", false);
					// The list holds one MIME type, text/html, which the downloader is told not to
					// accept.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					i.putStringArrayListExtra("com.tordevel.nad.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(i);
				} else {
					rtrn = false;
				}

			}
		} else
			rtrn = false;
		return rtrn;
	}

	@Override
	public final String getFileName(String fromUri) {
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String generatePath(String fromUri) {
		return (cache != null) ? cache.generatePath(fromUri) : "";
	}

	/**
	 * Returns true only for a non-empty URI that is cached while a network is available. A cached
	 * entry with an empty path still returns true but changes nothing.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean rtrn = false;
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				rtrn = true;
				//check if has network access
				if (NetworkUtils.isNetworkAvailable()) {
					if (cache.isCached(fromUri)) {
						String toPath = cache.getPath(fromUri);
						if (toPath != null && toPath.length() > 0) {
							File f = new File(toPath);
							if (f.exists()) {
								// An existing file is deleted through FileDeleteTask. Its callback
								// receives this service, the URI and the path to finish the
								// removal.
								FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, fromUri, toPath));
								task.execute(toPath);
							} else {
								// The file is already gone, so the entry is marked not downloaded
								// and READY with no delete task.
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, DownloadStatus.READY);
							}
						}
					} else
						rtrn = false;
				} else 
					rtrn = false;
			}
		}
		return rtrn;
	}

	/**
	 * Requires a non-empty name and a live cache.
	 */
	final void loadCache(String fileName) {
		//first check if not already loaded
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// A repeat request for the file already loading is skipped; for example,
			// loadCache("a") while loadingFileName is "a" does nothing. Loading another file
			// overwrites loadingFileName, so a later reply for the earlier file no longer matches
			// and is ignored.
			if (!fileName.equals(loadingFileName)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.tordevel.nad.apps.extra.FILENAME", fileName);
				//make sure to set loading flag
				loading = true;
				// The loading fields are set before the loader starts, so its reply can always be
				// matched.
				loadingFileName = fileName;
				startService(i);
				
				//if the pending file is the one being loaded clear the pending name
				if (fileName.equals(pendingFileName))
					this.pendingFileName = "";
			}

		}
	}
	
	/**
	 * Same duplicate guard as loadCache, keyed on savingFileName only.
	 */
	private void saveCache(String fileName) {
		
		//save cache if has data
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFileName)) {
				Intent i = new Intent(this, AudioCacheSaver.class);
				// The whole cache goes to the saver as a parcelable extra, which requires cache to
				// be an AudioCacheMap.
				i.putExtra("com.tordevel.nad.apps.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				i.putExtra("com.tordevel.nad.apps.extra.FILENAME", fileName);
				//make sure to set saving flag
				saving = true;
				savingFileName = fileName;
				startService(i);
			}
		}
	}

	/**
	 * Switches the live cache to another file. If nothing is loaded, it loads now. If file "a" is
	 * loaded and "b" is requested, "b" becomes pending and "a" is saved, and the saver receiver
	 * loads "b" on any outcome. Requesting "a" while "a" is loaded just clears any pending
	 * request.
	 */
	public final void requestCacheFile(String fileName) {
		
		if (fileName != null && fileName.length() > 0) {
			//if nothing is loaded then load the file now
			//else save the loaded cache first and keep the file as pending
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(loadedFileName)) {
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
		
	
	}

	/**
	 * Applies FileDownloader outcomes to the cache and re-broadcasts them to clients. A URI that
	 * is not in the cache is ignored, and so is any broadcast without a non-empty FROM_URI.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public FileDownloaderReceiver(final AudioCacheService service) {
			super();
			this.service =  service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.tordevel.nad.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.tordevel.nad.apps.extra.TO_PATH");
						// The status is set first so listeners see DOWNLOADING before the
						// AudioCache broadcast goes out.
						service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
						service.broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.tordevel.nad.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.tordevel.nad.apps.extra.TO_PATH");
						// Marks the entry downloaded, sets DOWNLOADED and re-broadcasts with the
						// AUTOPLAY value from this broadcast, which defaults to false.
						service.cache.setDownloaded(fromUri, true);
						service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
						//broadcast the downloaded status
						boolean autoplay = intent.getBooleanExtra("com.tordevel.nad.apps.extra.AUTOPLAY", false);
						service.broadcastDownloaded(fromUri, toPath, autoplay);
					}
				}
			} else if ("com.tordevel.nad.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.contains(fromUri)) {
						// Only the status changes. This receiver sends no broadcast of its own for
						// cancellation.
						service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
					}
				}
			} else if ("com.tordevel.nad.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.contains(fromUri)) {
						// The entry moves to ERROR before the error broadcast is chosen.
						service.cache.setStatus(fromUri, DownloadStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.tordevel.nad.apps.extra.ERROR_MESSAGE");
						// A non-empty message goes out with the URI as the FILE extra of an ERROR
						// broadcast; without one, the broadcast carries an empty file.
						if (errorMessage != null && errorMessage.length() > 0)
							service.broadcastErrorMessage(fromUri, errorMessage);
						else
							service.broadcastError();
					}
				}
			}
		
		}

	}

	/**
	 * Handles the saver's three outcomes alike apart from the broadcast sent. Each clears the
	 * saving state and then starts any pending load, so a switch started by requestCacheFile goes
	 * on even after a failed or cancelled save. Replies whose FILENAME does not match
	 * savingFileName are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(final AudioCacheService service) {
			super();
			this.service =  service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tordevel.nad.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastSaved(fileName);
					service.saving = false;
					service.savingFileName = "";
					//if a file is pending load it now
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						// This is the second half of the switch begun in requestCacheFile, which
						// stored the name and saved the old file first.
						service.loadCache(service.pendingFileName);
						// loadCache clears the pending name only when it actually starts a load.
						// This line also clears it when that load was skipped as a duplicate.
						service.pendingFileName = "";
					}
				}
			} else if ("com.tordevel.nad.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastCancelled(fileName);
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			} else if ("com.tordevel.nad.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.savingFileName)) {
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
		
		}

	}

	/**
	 * Handles the loader's replies that match loadingFileName. Only LOADED replaces the cache.
	 * After CANCELLED or ERROR, the previous cache and loadedFileName stay in place.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(final AudioCacheService service) {
			super();
			this.service =  service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tordevel.nad.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {	
					// Recording the name makes the next switch, or onDestroy, save back to this
					// file.
					service.loadedFileName  = fileName;
					// The parceled map from the loader becomes the live cache, replacing the
					// object the service held before.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("com.tordevel.nad.apps.extra.AUDIO_CACHE");

					//if the pending file is the one just loaded clear the pending name
					if (fileName.equals(service.pendingFileName))
						service.pendingFileName = "";
					//set a listener on the loaded cache
					service.cache.setListener(new CacheLoadListener(this));
					// LOADED is broadcast only after the new cache and its listener are in place,
					// so clients that query in response see the loaded data.
					service.broadcastLoaded(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("com.tordevel.nad.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastCancelled(fileName);
					service.loading = false;
					service.loadingFileName = "";
				}
			} else if ("com.tordevel.nad.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
				if (fileName != null && fileName.equals(service.loadingFileName)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		
		}

	}

}
