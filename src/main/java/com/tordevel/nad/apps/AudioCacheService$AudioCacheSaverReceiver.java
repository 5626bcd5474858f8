package com.tordevel.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Clears the saving state once AudioCacheSaver finishes, whatever the outcome. Then it loads any
 * file requested through requestCacheFile while the save ran.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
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
				// savingFileName is cleared before a pending load starts, so a later save of the
				// same name is not treated as a repeat.
				service.savingFileName = "";
				//if a file is pending load it now
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if ("com.tordevel.nad.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
			if (fileName != null && fileName.equals(service.savingFileName)) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				// A pending file is loaded even when the save was cancelled; the unsaved changes
				// of the old cache are then lost.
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
