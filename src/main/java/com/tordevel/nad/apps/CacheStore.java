/*
 * AudioCacheMap implements it: getters on an unknown URI return empty values without adding it,
 * setters add it, and only setStatus tells the listener. contains is the one check that tells a
 * held entry from an empty one.
 */
package com.tordevel.nad.apps;

/**
 * The cache's entries by the URI they are downloaded from, and where their files go.
 */
public interface CacheStore {

	CacheItem getItem(String fromUri);

	DownloadStatus getStatus(String fromUri);

	String getPath(String fromUri);

	String getCachePath();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, DownloadStatus status);

	void setStatus(String fromUri, DownloadStatus status);

	void setPath(String fromUri, String filePath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean isCached(String fromUri);

	boolean contains(String fromUri);

	String getFileName(String fromUri);

	String generatePath(String fromUri);

}
