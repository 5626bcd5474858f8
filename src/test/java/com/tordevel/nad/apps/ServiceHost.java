/*
 * Builds AudioCacheService once and feeds it intents through its controller. Every startService
 * the code makes is taken from Robolectric's queue, resolved against the manifest and started on a
 * controller kept per service class. AsyncTasks get a thread each and are counted, so run can wait
 * both for the started services and for those tasks, idling the main looper between checks.
 */
package com.tordevel.nad.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, which Robolectric leaves out: it runs AudioCacheService, hands each service
 * start that the code requests to the service that the manifest declares for it, and runs the
 * main looper until the started work is done.
 */
public class ServiceHost {

	final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
	final AudioCacheService service = controller.get();
	//the other services by class name, and the last start id that each was given
	private final HashMap<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final HashMap<String, Integer> lastStartIds = new HashMap<>();
	//background tasks that have not finished yet
	private final AtomicInteger tasks = new AtomicInteger();
	/**
	 * One counter serves AudioCacheService's starts and the other services' starts, and is raised
	 * on every start.
	 */
	private int startId;

	public ServiceHost() {
		// The count falls in finally, so a task that throws still lets run finish.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			tasks.incrementAndGet();
			new Thread(() -> {
				try {
					r.run();
				} finally {
					tasks.decrementAndGet();
				}
			}).start();
		});
	}

	public void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	public AudioCacheService bind() {
		return ((ServiceBinder) service.onBind(new Intent())).getService();
	}

	public void destroy() throws Exception {
		controller.destroy();
		// Running after destroy lets the work that onDestroy started finish.
		run();
	}

	//runs until every started service has stopped itself and every background task has finished
	public void run() throws Exception {
		runUntil(() -> tasks.get() == 0 && lastStartIds.keySet().stream().allMatch(this::stopped));
	}

	//true when the service has stopped itself with the last start id that it was given
	private boolean stopped(String name) {
		// An IntentService calls stopSelf with each intent's start id once that intent is handled,
		// so the ids match only after the last intent it was given.
		return shadowOf(running.get(name).get()).getStopSelfId() == lastStartIds.get(name);
	}

	public void runUntil(BooleanSupplier done) throws Exception {
		// The work has 20 seconds before the test fails.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			//what finished work sends is posted before done turns true, so this idle delivers it
			boolean finished = done.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			// A start requested during the idle is handed on before done is trusted, since the new
			// service means more work; done must hold both before and after an idle that leaves no
			// start pending.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null)
				startService(next);
			else if (finished && done.getAsBoolean())
				return;
			else if (System.currentTimeMillis() > end)
				throw new AssertionError("the work did not finish in time");
			else
				Thread.sleep(10);
		}
	}

	//a started service gets a copy of the intent, as it would from another process
	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		ServiceController<? extends Service> c = running.get(name);
		// A service that has stopped itself is destroyed and a new one is made, as for a fresh
		// start; a running one is reused, so its queue keeps its order.
		if (c == null || stopped(name)) {
			if (c != null)
				c.destroy();
			c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), copy).create();
			running.put(name, c);
		}
		// The id is recorded before the start, so stopped compares against it.
		lastStartIds.put(name, ++startId);
		c.withIntent(copy).startCommand(0, startId);
	}

}
