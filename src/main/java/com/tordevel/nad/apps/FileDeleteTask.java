/*
 * doInBackground ignores what delete returns and checks afterwards whether the file exists, so a
 * file that was already missing counts as gone; only the first path is used.
 */
package com.tordevel.nad.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File f = new File(paths[0]);
		f.delete();
		return !f.exists();
	}

	@Override
	protected void onPostExecute(Boolean gone) {
		callback.onDelete(gone);
	}

}
