/*
 * Holds the URI and path a FileDeleteTask works on and is called on the main thread with its
 * result. On success the entry is cleared and set READY before DELETED goes out; on failure only
 * the path is reported and the entry stays as it was.
 */
package com.tordevel.nad.apps;

/**
 * Applies the outcome of a FileDeleteTask to the service's cache entry.
 */
public class FileDeleteCallback {

	final AudioCacheService service;
	final String fromUri;
	final String toPath;

	public FileDeleteCallback(final AudioCacheService service, final String fromUri, final String toPath) {
		super();
		this.service = service;
		this.fromUri = fromUri;
		this.toPath = toPath;
	}

	final void onDelete(boolean gone) {
		if (gone) {
			//the entry is not downloaded any more, as when deleteItem finds the file gone
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, DownloadStatus.READY);
			service.broadcastDeleted(fromUri, toPath);
		} else
			service.broadcastErrorFile(toPath);
	}

}
