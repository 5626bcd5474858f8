/*
 * One HashMap keyed by the URI string holds every entry, and all setters reach it through addItem.
 * Only setStatus calls the listener, after the new status is stored, so progress, path and
 * downloaded change without notice. writeToParcel and CREATOR must keep the same field order,
 * since the parcel carries no field names.
 */
package com.tordevel.nad.apps;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entries by URI. A setter on a URI it doesn't hold adds the entry; a getter on one
 * gives the empty values. Its Parcelable form, which AudioCacheSaver writes to a file, carries
 * every entry but not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	//an empty cache that the service replaces when it is created
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	CacheListener listener;

	public AudioCacheMap() {
		super();
	}

	//the entry of a URI, added if it isn't held yet
	private CacheItem addItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets a fresh empty item on each call, so changing that item's fields
		// never adds it and contains stays false.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public DownloadStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getCachePath() {
		// Built again on every call from the external storage root; nothing here creates the
		// folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.tordevel.nad.apps/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		addItem(fromUri).progress = progress;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, DownloadStatus status) {
		// Progress is stored first, so a listener called from setStatus already reads the new
		// progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, DownloadStatus status) {
		addItem(fromUri).status = status;
		if (listener != null)
			listener.onStatusChange(fromUri, status);
	}

	@Override
	public void setPath(String fromUri, String filePath) {
		addItem(fromUri).path = filePath;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		addItem(fromUri).downloaded = downloaded;
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public String getFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		// A URI with no path segment, such as a bare host, gives an empty name.
		return (name != null) ? name : "";
	}

	/**
	 * A path in the cache folder that no file has yet: the URI's file name, or that name behind
	 * the first free number, such as 1_a.mp3.
	 */
	@Override
	public String generatePath(String fromUri) {
		String name = getFileName(fromUri);
		File dir = new File(getCachePath());
		File f = new File(dir, name);
		// With a.mp3 and 1_a.mp3 both present this tries 1_a.mp3, then 2_a.mp3 and stops there;
		// nothing is created, so two calls before either file is written return the same path.
		for (int n = 1; f.exists(); n++)
			f = new File(dir, n + "_" + name);
		return f.getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			// The status is stored by constant name, which CREATOR reads back with valueOf.
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// A count, then that many records in writeToParcel's order; an unknown status name
			// makes valueOf throw, which AudioCacheLoader reports as ERROR. The new map has no
			// listener.
			for (int n = source.readInt(); n > 0; n--) {
				// addItem folds a repeated URI into one entry, the later record winning.
				CacheItem item = map.addItem(source.readString());
				item.path = source.readString();
				item.status = DownloadStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.downloaded = source.readInt() == 1;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

}
