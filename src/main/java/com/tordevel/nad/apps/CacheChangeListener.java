/*
 * Set as a cache's listener, it forwards each change to the service: first the broadcast, then the
 * service's own listener field, which is read on every call, so a listener set later is still
 * reached.
 */
package com.tordevel.nad.apps;

/**
 * Sends each status change of the service's cache out as a STATUS_CHANGE broadcast and to the
 * listener set through the service's setListener.
 */
public class CacheChangeListener implements CacheListener {

	final AudioCacheService service;

	public CacheChangeListener(final AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, DownloadStatus status) {
		service.broadcastStatusChange(fromUri, status);
		//pass the change on to the service's listener
		if (service.listener != null)
			service.listener.onStatusChange(fromUri, status);
	}

}
