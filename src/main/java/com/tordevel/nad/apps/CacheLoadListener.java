/*
 * Reaches the service only through the receiver's service field; all the forwarding is
 * CacheChangeListener's onStatusChange.
 */
package com.tordevel.nad.apps;

/**
 * The listener of a cache loaded from a file: it tells the receiver's service, as
 * CacheChangeListener does.
 */
public class CacheLoadListener extends CacheChangeListener {

	public CacheLoadListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}

}
