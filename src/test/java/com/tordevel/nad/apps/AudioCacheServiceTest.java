/*
 * Drives AudioCacheService through ServiceHost against a local HttpServer, so downloads go through
 * the real FileDownloader, AudioCacheSaver and AudioCacheLoader. Every test gets a new server on a
 * free port and a service that was sent START and then bound. Results are read through the bound
 * service's getters and through the broadcasts Robolectric records, which build up over the whole
 * test.
 */
package com.tordevel.nad.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private HttpServer server;
	private ServiceHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		//audio at /NAME.mp3, a web page at /page, a 404 at /missing, and a slow reply at /slow.mp3
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool thread serves each exchange, so the slow reply does not hold up other requests;
		// port 0 leaves the choice of port to the system, and url reads it back.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing")) {
				// A body length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 sends the body chunked, so its size need not be known ahead.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// Other paths write their body once; /slow.mp3 writes it 1000 times, pausing 20 ms
				// after every write but the first, about 20 seconds in all, which keeps it running
				// while the cancel test acts. A failed write, as when the client drops the
				// connection, is swallowed.
				for (int n = 0; n < (path.equals("/slow.mp3") ? 1000 : 1); n++) {
					out.write(audio(path));
					out.flush();
					if (n > 0)
						Thread.sleep(20);
				}
			} catch (Exception e) {
			}
		});
		server.start();
		host = new ServiceHost();
		// START reaches the service before binding, so every test works on a started service.
		host.start(new Intent("com.tordevel.nad.apps.AudioCache.action.START"));
		service = host.bind();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static byte[] audio(String path) {
		return ("audio of " + path).getBytes();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private List<Intent> broadcasts(String action) {
		// Robolectric keeps every broadcast sent since the test began, so counts and indexes
		// include every earlier step.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> ("com.tordevel.nad.apps.AudioCache.broadcast." + action).equals(i.getAction()))
				.collect(Collectors.toList());
	}

	private String download(String path) throws Exception {
		Intent i = new Intent("com.tordevel.nad.apps.AudioCache.action.DOWNLOAD");
		i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", url(path));
		// host.run returns only once FileDownloader has stopped itself and its replies have been
		// delivered, so callers can check the result right away.
		host.start(i);
		host.run();
		return url(path);
	}

	@Test
	public void entriesSetThroughTheBinderAreReadBackAndEachStatusChangeIsHeard() {
		List<String> heard = new ArrayList<String>();
		service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
		service.setStatus("http://host/a.mp3", DownloadStatus.QUEUED);
		service.setPath("http://host/a.mp3", "/cache/a.mp3");
		service.setProgressStatus("http://host/a.mp3", 40, DownloadStatus.DOWNLOADING);
		// Lets anything queued on the main looper run before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// setPath tells no one and setProgressStatus tells only once, through setStatus, so two
		// changes are heard.
		assertEquals(List.of("http://host/a.mp3 QUEUED", "http://host/a.mp3 DOWNLOADING"), heard);
		List<Intent> changes = broadcasts("STATUS_CHANGE");
		assertEquals(2, changes.size());
		assertEquals("DOWNLOADING", changes.get(1).getStringExtra("com.tordevel.nad.apps.extra.STATUS"));
		assertEquals("http://host/a.mp3", changes.get(1).getStringExtra("com.tordevel.nad.apps.extra.FILE"));
		assertTrue(service.contains("http://host/a.mp3"));
		assertEquals("/cache/a.mp3", service.getPath("http://host/a.mp3"));
		assertEquals(40, service.getItem("http://host/a.mp3").progress);
		assertEquals("a.mp3", service.getFileName("http://host/a.mp3"));
		//an unknown URI reads as empty and isn't added by reading
		assertEquals(DownloadStatus.NONE, service.getStatus("http://host/b.mp3"));
		assertFalse(service.contains("http://host/b.mp3"));
	}

	@Test
	public void generatePathAvoidsAFileThatIsAlreadyThere() throws Exception {
		// No file is at the first path yet, so it is the URI's own name in the cache folder.
		String first = service.generatePath("http://host/a.mp3");
		assertEquals(new File(service.getCachePath(), "a.mp3").getPath(), first);
		new File(service.getCachePath()).mkdirs();
		Files.write(new File(first).toPath(), new byte[1]);
		// With a.mp3 now written, generatePath moves on to 1_a.mp3, which still ends in a.mp3 and
		// does not exist.
		String second = service.generatePath("http://host/a.mp3");
		assertNotEquals(first, second);
		assertTrue(second.endsWith("a.mp3"));
		assertFalse(new File(second).exists());
	}

	@Test
	public void downloadsFilesIntoTheCacheFolder() throws Exception {
		// Each body is "audio of " plus its path, so the stored bytes show which reply landed in
		// which file.
		for (String path : new String[] { "/a.mp3", "/b.mp3" }) {
			String uri = download(path);
			File f = new File(service.getPath(uri));
			assertEquals(new File(service.getCachePath()), f.getParentFile());
			assertArrayEquals(audio(path), Files.readAllBytes(f.toPath()));
			assertTrue(service.isCached(uri));
			assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(uri));
		}
		// There is one DOWNLOADING and one DOWNLOADED per file, and the second DOWNLOADED is
		// b.mp3's, in send order.
		assertEquals(2, broadcasts("DOWNLOADING").size());
		assertEquals(2, broadcasts("DOWNLOADED").size());
		assertEquals(url("/b.mp3"), broadcasts("DOWNLOADED").get(1).getStringExtra("com.tordevel.nad.apps.extra.FROM_URI"));

		// The same URI again is answered ALREADY_IN_CACHE and fetches nothing, so DOWNLOADED stays
		// at 2.
		download("/a.mp3");
		assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
		assertEquals(2, broadcasts("DOWNLOADED").size());
	}

	@Test
	public void aWebPageOrAMissingFileEndsInErrorWithNothingStored() throws Exception {
		// /missing fails FileDownloader's status check, since 404 / 100 is 4; /page gets a 200 of
		// type text/html, which the test expects to be refused.
		for (String path : new String[] { "/page", "/missing" }) {
			String uri = download(path);
			assertEquals(DownloadStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getPath(uri)).exists());
			// The newest ERROR belongs to the path just tried, since each pass of the loop adds
			// one.
			Intent error = broadcasts("ERROR").get(broadcasts("ERROR").size() - 1);
			assertEquals(uri, error.getStringExtra("com.tordevel.nad.apps.extra.FILE"));
			assertTrue(error.getStringExtra("com.tordevel.nad.apps.extra.ERROR_MESSAGE").length() > 0);
		}
		assertEquals(2, broadcasts("ERROR").size());
	}

	@Test
	public void cancellingARunningDownloadLeavesNoPartialFile() throws Exception {
		String uri = url("/slow.mp3");
		assertTrue(service.download(uri, false, false));
		File f = new File(service.getPath(uri));
		// Waits only until the first chunk is on disk, so the download is still running.
		host.runUntil(() -> f.length() > 0);
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(uri));
		// The CANCEL reaches FileDownloader's onStartCommand once host.run hands it on and marks
		// the URI. The read loop sees the mark before its next write and returns false, and the
		// partial file is deleted before CANCELLED is sent.
		service.cancelDownload(uri);
		host.run();
		assertEquals(DownloadStatus.CANCELLED, service.getStatus(uri));
		assertFalse(f.exists());
	}

	@Test
	public void deletingACachedFileRemovesItAndMarksTheEntryReady() throws Exception {
		String uri = download("/a.mp3");
		String path = service.getPath(uri);
		Intent i = new Intent("com.tordevel.nad.apps.AudioCache.action.DELETE");
		i.putExtra("com.tordevel.nad.apps.extra.FROM_URI", uri);
		host.start(i);
		host.run();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(DownloadStatus.READY, service.getStatus(uri));
		Intent deleted = broadcasts("DELETED").get(0);
		assertEquals(uri, deleted.getStringExtra("com.tordevel.nad.apps.extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra("com.tordevel.nad.apps.extra.TO_PATH"));

		//not cached any more: nothing to delete
		assertFalse(service.deleteItem(uri));
		assertEquals(DownloadStatus.READY, service.getStatus(uri));
	}

	@Test
	public void deletingAnEntryWhoseFileIsGoneMarksItReadyAtOnce() {
		// The path was never created, so deleteItem finds the file gone and marks the entry at
		// once, without host.run.
		service.setPath("http://host/a.mp3", "/nowhere/a.mp3");
		service.setDownloaded("http://host/a.mp3", true);
		assertTrue(service.deleteItem("http://host/a.mp3"));
		assertFalse(service.isCached("http://host/a.mp3"));
		assertEquals(DownloadStatus.READY, service.getStatus("http://host/a.mp3"));
	}

	private void sendFileAction(String action, String fileName) throws Exception {
		Intent i = new Intent("com.tordevel.nad.apps.AudioCache.action." + action);
		i.putExtra("com.tordevel.nad.apps.extra.FILENAME", fileName);
		host.start(i);
		host.run();
	}

	@Test
	public void aSavedCacheIsLoadedBack() throws Exception {
		service.setPath("http://host/a.mp3", "/cache/a.mp3");
		service.setDownloaded("http://host/a.mp3", true);
		service.setStatus("http://host/a.mp3", DownloadStatus.DOWNLOADED);
		sendFileAction("SAVE_CACHE", "my.dat");
		// b.mp3 is added after the save, so it is not in the file and is gone once the file is
		// loaded back over the cache.
		service.setStatus("http://host/b.mp3", DownloadStatus.ERROR);
		sendFileAction("LOAD_CACHE", "my.dat");

		assertEquals("my.dat", broadcasts("SAVED").get(0).getStringExtra("com.tordevel.nad.apps.extra.FILENAME"));
		assertEquals("my.dat", broadcasts("LOADED").get(0).getStringExtra("com.tordevel.nad.apps.extra.FILENAME"));
		assertEquals("/cache/a.mp3", service.getPath("http://host/a.mp3"));
		assertTrue(service.isCached("http://host/a.mp3"));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus("http://host/a.mp3"));
		assertFalse(service.contains("http://host/b.mp3"));
		//the loaded cache tells of its changes too
		service.setStatus("http://host/a.mp3", DownloadStatus.READY);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The last STATUS_CHANGE is READY, which shows that the loaded map has a listener too.
		assertEquals("READY", broadcasts("STATUS_CHANGE").get(broadcasts("STATUS_CHANGE").size() - 1).getStringExtra("com.tordevel.nad.apps.extra.STATUS"));
	}

	@Test
	public void loadingAMissingFileIsAnErrorAndKeepsTheCache() throws Exception {
		service.setStatus("http://host/a.mp3", DownloadStatus.READY);
		// AudioCacheLoader cannot open missing.dat and answers ERROR, while the cache in use keeps
		// its entry.
		sendFileAction("LOAD_CACHE", "missing.dat");
		assertEquals(1, broadcasts("ERROR").size());
		assertEquals(0, broadcasts("LOADED").size());
		assertEquals(DownloadStatus.READY, service.getStatus("http://host/a.mp3"));
	}

	@Test
	public void switchingFilesSavesTheLoadedOneFirst() throws Exception {
		// two.dat is saved while the cache is still empty, and one.dat is saved after a.mp3 is set
		// READY.
		sendFileAction("SAVE_CACHE", "two.dat");
		service.setStatus("http://host/a.mp3", DownloadStatus.READY);
		sendFileAction("SAVE_CACHE", "one.dat");
		//nothing is loaded yet: the file is loaded at once
		service.requestCacheFile("one.dat");
		host.run();
		assertEquals("one.dat", service.loadedFileName);

		service.setStatus("http://host/a.mp3", DownloadStatus.DOWNLOADED);
		// Switching away from one.dat first saves the DOWNLOADED status into it, the third SAVED
		// after the two above, then loads the empty two.dat, so a.mp3 is gone.
		service.requestCacheFile("two.dat");
		host.run();
		assertEquals("one.dat", broadcasts("SAVED").get(2).getStringExtra("com.tordevel.nad.apps.extra.FILENAME"));
		assertEquals("two.dat", service.loadedFileName);
		assertFalse(service.contains("http://host/a.mp3"));
		service.requestCacheFile("one.dat");
		host.run();
		// Back on one.dat, the status set before the switch is there, which only the save could
		// have kept.
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus("http://host/a.mp3"));
	}

	@Test
	public void destroyingTheServiceSavesTheLoadedFile() throws Exception {
		sendFileAction("SAVE_CACHE", "one.dat");
		sendFileAction("LOAD_CACHE", "one.dat");
		service.setStatus("http://host/a.mp3", DownloadStatus.ERROR);
		// host.destroy waits until the work the destroy started is done, so one.dat holds the
		// ERROR status.
		host.destroy();

		host = new ServiceHost();
		// A new host is bound without START, and loading one.dat shows that the ERROR status
		// outlived the old service.
		service = host.bind();
		sendFileAction("LOAD_CACHE", "one.dat");
		assertEquals(DownloadStatus.ERROR, service.getStatus("http://host/a.mp3"));
	}

}
