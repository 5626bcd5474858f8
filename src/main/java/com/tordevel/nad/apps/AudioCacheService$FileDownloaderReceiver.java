package com.tordevel.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes. Any URI not in the current cache is
 * ignored, such as one queued before a different cache file was loaded.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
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
					service.cache.setDownloaded(fromUri, true);
					// The downloaded flag and the DOWNLOADED status are both set, so isCached and
					// getStatus agree for later download and delete calls.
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
					service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
				}
			}
		} else if ("com.tordevel.nad.apps.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.contains(fromUri)) {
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
