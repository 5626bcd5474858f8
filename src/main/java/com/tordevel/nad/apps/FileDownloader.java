/*
 * Every non-CANCEL intent is a download, handled one by one on the IntentService worker thread,
 * while onStartCommand runs first, on the main thread, for every intent. That is how a CANCEL can
 * mark a URI while the download ahead of it is still reading. Each reply is a copy of one base
 * intent holding FROM_URI, TO_PATH and AUTOPLAY, with only its own action set.
 */
package com.tordevel.nad.apps;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL request stops the running download of its URI and
 * deletes the partial file.
 */
public class FileDownloader extends IntentService {

	/**
	 * URIs whose running download is to stop. A CANCEL is also queued behind the download it
	 * stops, and clears its URI there if that download finished first.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Marked here at once, not in onHandleIntent, which would only run after the download in
		// progress has ended.
		if ("com.tordevel.nad.apps.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI");
		if ("com.tordevel.nad.apps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra("com.tordevel.nad.apps.extra.TO_PATH");
		Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", fromUri);
		i.putExtra("com.tordevel.nad.apps.extra.TO_PATH", toPath);
		i.putExtra("com.tordevel.nad.apps.extra.AUTOPLAY", intent.getBooleanExtra("com.tordevel.nad.apps.extra.AUTOPLAY", false));
		File f = new File(toPath);
		//a file already there is kept unless overwrite is asked
		if (intent.getBooleanExtra("com.tordevel.nad.apps.extra.OVERWRITE", false) || !f.exists()) {
			// Copies leave i without an action, so ERROR_MESSAGE, added later, goes only on the
			// ERROR reply.
			sendBroadcast(new Intent(i).setAction("com.tordevel.nad.apps.FileDownloader.broadcast.DOWNLOADING"));
			try {
				// false means cancelled: the partial file is deleted before CANCELLED is sent.
				if (!fetch(intent, fromUri, f)) {
					f.delete();
					sendBroadcast(new Intent(i).setAction("com.tordevel.nad.apps.FileDownloader.broadcast.CANCELLED"));
					return;
				}
			} catch (IOException e) {
				//nothing is stored on an error
				f.delete();
				i.putExtra("com.tordevel.nad.apps.extra.ERROR_MESSAGE", e.getMessage());
				sendBroadcast(new Intent(i).setAction("com.tordevel.nad.apps.FileDownloader.broadcast.ERROR"));
				return;
			}
		}
		// Also reached when an existing file was kept, so DOWNLOADED does not always mean bytes
		// were fetched.
		sendBroadcast(new Intent(i).setAction("com.tordevel.nad.apps.FileDownloader.broadcast.DOWNLOADED"));
	}

	//writes the reply's body to f; false when the download was cancelled
	private boolean fetch(Intent intent, String fromUri, File f) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			c.setRequestProperty("Accept", intent.getStringExtra("com.tordevel.nad.apps.extra.ACCEPT_HEADER"));
			int code = c.getResponseCode();
			// Only 2xx passes: 200 / 100 is 2, while 404 / 100 is 4 and throws.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " for " + fromUri);
			// Parameters are cut off, so "text/html; charset=utf-8" is checked as "text/html"; a
			// reply with no type is checked with no type.
			String type = (c.getContentType() != null) ? c.getContentType().split(";")[0].trim() : "";
			// The match is exact and case-sensitive against the list the caller sent.
			if (intent.getStringArrayListExtra("com.tordevel.nad.apps.extra.UNACCEPTABLE_MIME_TYPES").contains(type))
				throw new IOException("unacceptable content type " + type + " for " + fromUri);
			// The file is created only once both checks have passed.
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					// Checked before each write of up to 8192 bytes; remove clears the mark, so
					// one CANCEL stops one download only.
					if (cancelled.remove(fromUri))
						return false;
					out.write(buffer, 0, n);
				}
			}
			return true;
		} finally {
			// Runs after the streams are closed, on success, cancel and error alike.
			c.disconnect();
		}
	}

}
