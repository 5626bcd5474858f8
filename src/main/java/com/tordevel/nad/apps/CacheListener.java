/*
 * AudioCacheMap calls onStatusChange only from setStatus, after storing the status.
 */
package com.tordevel.nad.apps;

/**
 * Told each new status of a cache entry.
 */
public interface CacheListener {

	void onStatusChange(String fromUri, DownloadStatus status);

}
