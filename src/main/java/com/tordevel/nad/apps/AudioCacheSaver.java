/*
 * Works like AudioCacheLoader in reverse, on the IntentService worker thread: the cache from the
 * intent is written into a fresh Parcel, and Parcel.marshall's bytes replace the file's contents,
 * since MODE_PRIVATE truncates it. FILENAME is echoed in the reply.
 */
package com.tordevel.nad.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE extra into the app's private file FILENAME, in its Parcelable form, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.tordevel.nad.apps.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.tordevel.nad.apps.extra.AUDIO_CACHE");
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FILENAME", fileName);
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
			i.setAction("com.tordevel.nad.apps.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException e) {
			i.setAction("com.tordevel.nad.apps.AudioCacheSaver.broadcast.ERROR");
		}
		// Recycled on both paths, once marshall has copied the bytes out.
		parcel.recycle();
		sendBroadcast(i);
	}

}
