/*
 * Registers a receiver for every AudioCache broadcast with the default category and prints each
 * one as the last word of its action followed by its extras. Each step is sent to the service, and
 * host.run waits until the work it started is done before the next step goes.
 */
package com.tordevel.nad.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: sends START, then one intent a step of -Dsteps (ACTION or ACTION=value), and prints
 * every AudioCache broadcast as it arrives. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

	@Test
	public void run() throws Exception {
		ServiceHost host = new ServiceHost();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE" })
			filter.addAction("com.tordevel.nad.apps.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.service.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder line = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				// The TreeSet sorts the keys alphabetically, so the extras print in the same order
				// on every run.
				for (String key : new TreeSet<String>(intent.getExtras().keySet()))
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
				System.out.println(line);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		host.start(new Intent("com.tordevel.nad.apps.AudioCache.action.START"));
		// An unset property splits into one empty step, which is skipped.
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.isEmpty())
				continue;
			String[] parts = step.split("=", 2);
			Intent i = new Intent("com.tordevel.nad.apps.AudioCache.action." + parts[0]);
			if (parts.length > 1)
				i.putExtra(parts[0].endsWith("CACHE") ? "com.tordevel.nad.apps.extra.FILENAME" : "com.tordevel.nad.apps.extra.FROM_URI", parts[1]);
			host.start(i);
			host.run();
		}
		host.destroy();
	}

}
