package com.tordevel.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service, but only for the file named in loadingFileName.
 * Replies for any other file are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
		super();
		this.service =  service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.tordevel.nad.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
			if (fileName != null && fileName.equals(service.loadingFileName)) {	
				service.loadedFileName  = fileName;
				// The whole in-memory cache is replaced by the one read from the file, so entries
				// from the previous cache are gone.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.tordevel.nad.apps.extra.AUDIO_CACHE");

				//if the pending file is the one just loaded clear the pending name
				if (fileName.equals(service.pendingFileName))
					service.pendingFileName = "";
				//set a listener on the loaded cache
				service.cache.setListener(new CacheLoadListener(this));
				// The listener is attached before LOADED goes out, so changes made by receivers of
				// LOADED are seen.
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
