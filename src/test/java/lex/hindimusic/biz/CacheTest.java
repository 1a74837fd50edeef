/*
 * Drives AudioCacheService through the screen against a local HTTP server: tests open a row's
 * context menu, pick an entry by its group id, let the host settle, then check cache items, files
 * on disk, request counts and recorded broadcasts. hits and events are shared with the server
 * threads and the receiver; the two latches hold the /slow response halfway. setUp must run before
 * start(), which writes the playlist file before the screen launches so the screen loads those
 * four tracks.
 */
package lex.hindimusic.biz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String P = "lex.hindimusic.biz.";
	/**
	 * Requests per path; concurrent because the server's pool threads update it.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	/**
	 * requested opens once /slow has sent its first 1000 bytes; release lets it send the rest, or
	 * it gives up after 10 seconds. tearDown counts release down so a held handler cannot stall
	 * server.stop.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private final List<String> events = new ArrayList<>();
	private HttpServer server;
	private String url;
	private Audio47594 a;
	private AudioCacheService cs;

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// Drops the package prefix and "broadcast.", so
			// "lex.hindimusic.biz.FileDownloader.broadcast.PROGRESS" is recorded as
			// "FileDownloader.PROGRESS".
			String n = i.getAction().replace(P, "").replace("broadcast.", "");
			// FileDownloader events get "+n" when the download notification is posted at that
			// moment, which lets tests see it shown during a download and gone at the end.
			events.add(n.startsWith("FileDownloader") && note() ? n + "+n" : n);
		}
	};

	@Before
	public void setUp() throws IOException {
		// Clears the static caches so each test begins without a map left by an earlier test in
		// the same process.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port; url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			hits.merge(p, 1, Integer::sum);
			// page.mp3 is served as text/html, and the download test expects that track to end in
			// ERROR.
			ex.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html" : "audio/mpeg");
			// Length 0 sends the body chunked, with no length announced.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				if (p.startsWith("/slow")) {
					requested.countDown();
					release.await(10, TimeUnit.SECONDS);
					out.write(new byte[1000]);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void start() throws IOException {
		StringBuilder items = new StringBuilder();
		// Rows 0 to 3 are a, b, page and slow in this order, the same order key(row) uses.
		for (String f : "a.mp3 b.mp3 page.mp3 slow.mp3".split(" ")) {
			items.append(items.length() > 0 ? "," : "").append("{\"title\":\"" + f + "\",\"uri\":\"" + url + f + "\",\"type\":\"AUDIO\"}");
		}
		write("Audio47594_playlist.json", ("{\"loadedAtMillis\":" + System.currentTimeMillis() + ",\"playlistId\":\"t\",\"playlistMode\":\"SEQUENTIAL\","
				+ "\"repeatMode\":\"OFF\",\"updateMode\":\"AUTOMATIC\",\"items\":[" + items + "]}").getBytes());
		a = AppHost.start();
		cs = AppHost.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String n : "FileDownloader.broadcast.DOWNLOADING FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.DOWNLOADED AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED".split(" ")) {
			filter.addAction(P + n);
		}
		// An intent's categories must all be in the filter, so this lets broadcasts carrying the
		// default category match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(recorder, filter);
	}

	private static void write(String name, byte[] bytes) throws IOException {
		try (FileOutputStream out = AppHost.app().openFileOutput(name, 0)) {
			out.write(bytes);
		}
	}

	private boolean note() {
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification) != null;
	}

	private List<MenuItem> menu(int row) {
		// Long-presses a row of the ListView that is the recycler's first child and returns the
		// entries of the dialog that opens, dismissing it.
		ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add((MenuItem) adapter.getItem(i));
		}
		dialog.dismiss();
		return items;
	}

	private String groups(int row) {
		StringBuilder s = new StringBuilder();
		for (MenuItem m : menu(row)) {
			// Only group ids above 10 are listed, giving for example "11 12 14 18".
			s.append(m.getGroupId() > 10 ? m.getGroupId() + " " : "");
		}
		return s.toString().trim();
	}

	private void pick(int row, int group) {
		for (MenuItem m : menu(row)) {
			if (m.getGroupId() == group) {
				assertTrue(a.onContextItemSelected(m));
				return;
			}
		}
		fail("no entry " + group + " on row " + row);
	}

	private String key(int row) {
		return url + "a.mp3 b.mp3 page.mp3 slow.mp3".split(" ")[row];
	}

	private void deliver() throws Exception {
		Intent i;
		while ((i = shadowOf(AppHost.app()).getNextStartedService()) != null) {
			// Starts commands directly, without running IntentService workers, AsyncTasks or the
			// main looper as AppHost.settle does, so the cancel test can act while a download is
			// still running.
			AppHost.service((Class<? extends Service>) Class.forName(i.getComponent().getClassName())).onStartCommand(i, 0, 99);
		}
	}

	private void send(String action, Object... extras) {
		Intent i = new Intent(P + "AudioCache.action." + action, null, AppHost.app(), AudioCacheService.class);
		// Extras come in name, value pairs; names get the "lex.hindimusic.biz.extra." prefix, and
		// a value that is neither Boolean nor String throws ClassCastException.
		for (int k = 0; k < extras.length; k += 2) {
			if (extras[k + 1] instanceof Boolean) {
				i.putExtra(P + "extra." + extras[k], (Boolean) extras[k + 1]);
			} else {
				i.putExtra(P + "extra." + extras[k], (String) extras[k + 1]);
			}
		}
		AppHost.app().startService(i);
	}

	private int count(String event) {
		return Collections.frequency(events, event);
	}

	private void restart() {
		AppHost.controller.pause().stop().start().resume();
		AppHost.settle();
	}

	@Test
	public void download() throws Exception {
		start();
		assertEquals("11 12 14 18", groups(1));
		pick(1, 12);
		AppHost.settle();
		File file = new File(cs.getCachePath(key(1)));
		assertTrue(file.exists() && file.getParent().equals(cs.cacheMap.getDirectory()));
		assertTrue(cs.isInCache(key(1)));
		assertEquals(CacheItem.Status.DOWNLOADED, cs.getItem(key(1)).status);
		assertTrue(events.containsAll(Arrays.asList("FileDownloader.DOWNLOADING+n", "FileDownloader.PROGRESS+n", "FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADED")));
		assertFalse(note());
		// After the download, entry 12 is gone and 19 is offered in its place.
		assertEquals("14 18 19", groups(1));

		pick(2, 12);
		AppHost.settle();
		assertEquals(CacheItem.Status.ERROR, cs.getItem(key(2)).status);
		assertFalse(cs.isInCache(key(2)) || new File(cs.getCachePath(key(2))).exists());
		assertEquals(1, count("AudioCache.ERROR"));

		// A cached track is not fetched again: /b.mp3 stays at one request and ALREADY_IN_CACHE is
		// sent.
		send("DOWNLOAD", "FROM_URI", key(1));
		AppHost.settle();
		assertEquals(1, (int) hits.get("/b.mp3"));
		assertEquals(1, count("AudioCache.ALREADY_IN_CACHE"));
		assertFalse(note());
	}

	@Test
	public void downloadAndPlay() throws Exception {
		start();
		AudioService player = AppHost.service(AudioService.class);
		// Another playlist is set first, so playlistId "t" afterwards shows that entry 11 put the
		// screen's playlist back.
		player.setPlaylist(new Playlist.PlaylistExpander("other", null).build());
		pick(1, 11);
		AppHost.settle();
		assertEquals("t", player.getPlaylist().playlistId);
		assertTrue(player.isPlaying());
		assertEquals(key(1), player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancel() throws Exception {
		start();
		pick(3, 12);
		deliver();
		// Waits until /slow has sent its first bytes, so that download is in progress.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// Runs the main looper alone so the DOWNLOADING status lands while the worker stays
		// blocked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.DOWNLOADING, cs.getItem(key(3)).status);
		// b is queued behind the blocked /slow download, so its menu offers 13.
		pick(1, 12);
		deliver();
		assertEquals("13 14 18", groups(1));
		pick(3, 13);
		pick(1, 13);
		deliver();
		// Both downloads are cancelled before /slow is released; b is never requested.
		release.countDown();
		AppHost.settle();
		for (int row : new int[] {1, 3}) {
			assertEquals(CacheItem.Status.CANCELLED, cs.getItem(key(row)).status);
			assertFalse(cs.isInCache(key(row)) || new File(cs.getCachePath(key(row))).exists());
		}
		assertNull(hits.get("/b.mp3"));
		assertFalse(note());
	}

	@Test
	public void deleteAndPlayback() throws Exception {
		start();
		pick(0, 12);
		AppHost.settle();
		File file = new File(cs.getCachePath(key(0)));
		pick(0, 19);
		AppHost.settle();
		assertFalse(file.exists() || cs.isInCache(key(0)));
		assertEquals(1, count("AudioCache.DELETED"));
		assertFalse(groups(0).contains("19"));

		AudioService player = AppHost.service(AudioService.class);
		pick(0, 14);
		AppHost.settle();
		assertTrue(player.isPlaying());
		// Advances the clock five seconds of the 30-second track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(player.getCurrentPosition() >= 5000);
		pick(0, 18);
		AppHost.settle();
		// Entry 18 restarts the playing track from the beginning.
		assertTrue(player.getCurrentPosition() < 1000);
		// On a row that is not playing, 18 resets the stored position from 7000 to 0.
		cs.setPlaybackPosition(key(1), 7000);
		pick(1, 18);
		assertEquals(0, cs.getItem(key(1)).progress);
		pick(0, 16);
		AppHost.settle();
		assertTrue(player.isPaused());
		pick(0, 17);
		AppHost.settle();
		assertTrue(player.isStopped());
	}

	@Test
	public void cacheFiles() throws Exception {
		// Prepares an Audio47594_cache.dat naming the existing file kept.mp3 as track b's
		// persistent copy and track page as DOWNLOADING; start() must take it over and remove that
		// file.
		File kept = new File(new AudioCacheMap(null).getDirectory(), "kept.mp3");
		kept.getParentFile().mkdirs();
		kept.createNewFile();
		AudioCacheMap screen = new AudioCacheMap(null);
		screen.setPath(key(1), kept.getPath());
		screen.setPersistent(key(1), true);
		screen.setStatus(key(2), CacheItem.Status.DOWNLOADING);
		screen.save(AppHost.app(), "Audio47594_cache.dat");
		start();
		assertTrue(cs.isInCache(key(1)));
		assertFalse(AppHost.app().getFileStreamPath("Audio47594_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(cs, "Audio47594_cache.dat"));
		assertEquals("11 12 13 14 18", groups(2));
		pick(0, 12);
		AppHost.settle();
		assertTrue(AudioCacheMap.load(AppHost.app(), "audio_cache.dat").isInCache(key(0)));
		String path = cs.getCachePath(key(0));

		// A restart keeps both tracks; once kept.mp3 is deleted, the next restart drops b but
		// keeps a.
		restart();
		assertTrue(cs.isInCache(key(0)) && cs.isInCache(key(1)));
		kept.delete();
		restart();
		assertTrue(cs.isInCache(key(0)));
		assertFalse(cs.isInCache(key(1)));

		// Full shutdown and a cleared static map, so the next start rebuilds the cache from
		// audio_cache.dat and finds a at the same path.
		AppHost.controller.pause().stop().destroy();
		cs.onDestroy();
		AppHost.settle();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		start();
		assertTrue(cs.isInCache(key(0)));
		assertEquals(path, cs.getCachePath(key(0)));
	}

	@Test
	public void downloadRules() throws Exception {
		start();
		// a twice and b once, all queued before settling: each is fetched once, only the first
		// DOWNLOADED has the notification up, and one SAVED follows both.
		for (int row : new int[] {0, 0, 1}) {
			send("DOWNLOAD", "FROM_URI", key(row));
		}
		AppHost.settle();
		assertEquals(1, (int) hits.get("/a.mp3"));
		assertEquals(1, (int) hits.get("/b.mp3"));
		events.removeIf(e -> !e.startsWith("FileDownloader.DOWNLOADED") && !e.equals("AudioCache.SAVED"));
		assertEquals(Arrays.asList("FileDownloader.DOWNLOADED+n", "FileDownloader.DOWNLOADED", "AudioCache.SAVED"), events);
		assertTrue(AudioCacheMap.load(AppHost.app(), "audio_cache.dat").isInCache(key(1)));
		// A cached a and a new c add exactly one more SAVED.
		send("DOWNLOAD", "FROM_URI", key(0));
		send("DOWNLOAD", "FROM_URI", url + "c.mp3");
		AppHost.settle();
		assertEquals(2, count("AudioCache.SAVED"));
		assertFalse(note());
	}

	@Test
	public void fileRules() throws Exception {
		start();
		assertTrue(AudioCacheService.isNotFound(cs, "Audio47594_cache.dat"));
		new AudioCacheMap(null).save(AppHost.app(), "Audio47594_cache.dat");
		restart();
		assertTrue(AppHost.app().getFileStreamPath("Audio47594_cache.dat").exists());

		pick(0, 12);
		AppHost.settle();
		// A one-byte cache file fails to load twice, and a missing one fails too; the cache
		// already in memory keeps track a.
		write("audio_cache.dat", new byte[] {1});
		send("LOAD_CACHE");
		AppHost.settle();
		send("LOAD_CACHE");
		AppHost.settle();
		assertEquals(2, count("AudioCache.ERROR"));
		AppHost.app().deleteFile("audio_cache.dat");
		send("LOAD_CACHE");
		AppHost.settle();
		assertEquals(3, count("AudioCache.ERROR"));
		assertTrue(cs.isInCache(key(0)));

		// A directory named dir.dat cannot be written, so both saves give ERROR, five in all.
		AppHost.app().getFileStreamPath("dir.dat").mkdirs();
		send("SAVE_CACHE", "FILENAME", "dir.dat");
		AppHost.settle();
		send("SAVE_CACHE", "FILENAME", "dir.dat");
		AppHost.settle();
		assertEquals(5, count("AudioCache.ERROR"));
		send("SAVE_CACHE", "FILENAME", "copy.dat");
		AppHost.settle();
		send("SAVE_CACHE", "FILENAME", "copy.dat", "ONLY_IF_CHANGED", true);
		AppHost.settle();
		// Two SAVED in all: one from the earlier download and one from the first copy.dat save;
		// the ONLY_IF_CHANGED save adds none.
		assertEquals(2, count("AudioCache.SAVED"));
		assertTrue(AudioCacheMap.load(AppHost.app(), "copy.dat").isInCache(key(0)));
	}
}
