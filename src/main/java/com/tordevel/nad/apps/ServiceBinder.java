/*
 * ServiceHost.bind casts what the service's onBind returns to this type and calls getService to
 * reach the service's methods directly.
 */
package com.tordevel.nad.apps;

import android.os.Binder;

/**
 * Hands a bound caller the service itself.
 */
public class ServiceBinder extends Binder {

	final AudioCacheService service;

	public ServiceBinder(final AudioCacheService service) {
		super();
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}

}
