/*
 * Runs on the IntentService worker thread, one request at a time: it turns the named file's bytes
 * back into a Parcel and hands that to AudioCacheMap.CREATOR, the reverse of what AudioCacheSaver
 * writes. The reply always carries FILENAME back, so a receiver can tell which load it answers.
 */
package com.tordevel.nad.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;

/**
 * Reads the app's private file FILENAME back into an AudioCacheMap and broadcasts LOADED with it,
 * or ERROR when the file is missing or can't be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILENAME", fileName);
		Parcel parcel = Parcel.obtain();
		try (FileInputStream in = openFileInput(fileName)) {
			byte[] data = in.readAllBytes();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data; without this rewind
			// createFromParcel would read nothing that was loaded.
			parcel.setDataPosition(0);
			i.putExtra("com.tordevel.nad.apps.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
			i.setAction("com.tordevel.nad.apps.AudioCacheLoader.broadcast.LOADED");
		} catch (Exception e) {
			//a missing file, or one that doesn't hold a cache
			i.setAction("com.tordevel.nad.apps.AudioCacheLoader.broadcast.ERROR");
		}
		// Placed after the try, so the parcel is recycled on both the LOADED and the ERROR path.
		parcel.recycle();
		sendBroadcast(i);
	}

}
