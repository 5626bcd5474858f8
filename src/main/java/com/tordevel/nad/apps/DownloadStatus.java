/*
 * Saved caches hold these by name, so renaming a constant makes files that use it fail to load.
 */
package com.tordevel.nad.apps;

/**
 * The state of one cache entry, from NONE for an unknown URI to READY for a file that is on disk
 * or was removed from it.
 */
public enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
