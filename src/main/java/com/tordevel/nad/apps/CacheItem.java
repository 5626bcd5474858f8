/*
 * A plain holder whose package-level fields AudioCacheMap sets directly; a new item has an empty
 * path, status NONE, progress 0 and downloaded false.
 */
package com.tordevel.nad.apps;

/**
 * One cache entry: where its file is stored, its status and progress, and whether the file was
 * downloaded.
 */
public class CacheItem {

	String path = "";
	DownloadStatus status = DownloadStatus.NONE;
	int progress;
	boolean downloaded;

	//a new entry with nothing downloaded
	public static CacheItem empty() {
		return new CacheItem();
	}

}
