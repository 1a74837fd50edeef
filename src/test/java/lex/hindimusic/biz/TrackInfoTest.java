/*
 * Robolectric tests for the playlist screen's "Track info" action. Each test writes a playlist
 * file, starts the activity through AppHost, long-presses a row and picks the menu entry, then
 * checks the progress dialog and the info dialog that follows it. Live-stream rows point at a
 * local HttpServer whose response body and status the tests change between requests; its hit
 * counter shows whether the status page was fetched. Asset and remote rows get their tags from
 * ShadowMediaMetadataRetriever.
 */
package lex.hindimusic.biz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins text with the platform line separator, so expected strings use it rather
	 * than a bare newline.
	 */
	private static final String NL = System.getProperty("line.separator");
	private HttpServer server;
	/**
	 * Written on the test thread and read on the server thread; changing it changes the next
	 * response without restarting the server.
	 */
	private volatile String body;
	private volatile int code = 200;
	/**
	 * Counts requests to the status page, to prove a fetch did or did not happen.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private String serve(String page) throws Exception {
		body = page;
		// Port 0 lets the system pick a free port. The returned URL ends in /stream but only
		// /7.html is served, so live-stream tests pass only when the status request goes to
		// /7.html on the same host and port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", ex -> {
			hits.incrementAndGet();
			// The length header is the UTF-8 byte count, not the character count.
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * The playlist file must be written before AppHost.start so the activity loads it when
	 * created; mode 0 replaces any earlier file.
	 */
	private static Audio47594 start(String... items) throws Exception {
		String json = "{\"loadedAtMillis\":" + System.currentTimeMillis() + ",\"playlistId\":\"t\",\"playlistMode\":\"SEQUENTIAL\","
				+ "\"repeatMode\":\"OFF\",\"updateMode\":\"AUTOMATIC\",\"items\":[" + String.join(",", items) + "]}";
		try (FileOutputStream out = AppHost.app().openFileOutput("Audio47594_playlist.json", 0)) {
			out.write(json.getBytes("UTF-8"));
		}
		return AppHost.start();
	}

	/**
	 * Values are pasted in unescaped, so titles and URIs must hold no quotes or backslashes. Every
	 * description is "About", which the dialog tests expect.
	 */
	private static String item(String title, String uri, String type) {
		return "{\"title\":\"" + title + "\",\"uri\":\"" + uri + "\",\"description\":\"About\",\"type\":\"" + type + "\"}";
	}

	/** Long-presses the row and picks "Track info" from its context menu; returns the progress dialog. */
	private static Dialog pick(int row) {
		ListView list = (ListView) ((ViewGroup) AppHost.controller.get().findViewById(R.id.recycler)).getChildAt(0);
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must already be showing before any background work is settled.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		return progress;
	}

	private static Dialog trackInfo(int row) {
		pick(row);
		return shownDialog();
	}

	private static Dialog shownDialog() {
		// Settling lets the background lookup finish; the latest dialog must then be the info
		// dialog, recognised by its title_text view.
		AppHost.settle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing() && d.findViewById(R.id.title_text) != null);
		return d;
	}

	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** V or - for the heading, line and text of each field. */
	private static String shown(Dialog d) {
		// For example "--- VVV VVV --- VVV" means artist and shoutcast hidden, and album, year and
		// description shown.
		StringBuilder s = new StringBuilder();
		for (String n : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
			for (String p : new String[] {"_heading", "_line", "_text"}) {
				int id = d.getContext().getResources().getIdentifier(n + p, "id", "lex.hindimusic.biz");
				s.append(d.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
			}
			s.append(' ');
		}
		// Trim drops the space after the last group, leaving five groups of three.
		return s.toString().trim();
	}

	private static void tagAsset(String name, int key, String value) throws Exception {
		// Asset tags are registered under a data source built from the asset's start offset in the
		// apk.
		long offset = AppHost.app().getAssets().openFd(name).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("apk-offset:" + offset), key, value);
	}

	@Test
	public void assetTrackTagsFillTheDialog() throws Exception {
		start(item("Yaman", "raag_yaman.wav", "AUDIO"), item("", "raag_des.wav", "AUDIO"));
		tagAsset("raag_yaman.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Yaman");
		tagAsset("raag_yaman.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening Raags");
		tagAsset("raag_yaman.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog d = trackInfo(0);
		assertEquals("Tagged Yaman", text(d, R.id.title_text));
		assertEquals("Evening Raags", text(d, R.id.album_text));
		assertEquals("1999", text(d, R.id.year_text));
		assertEquals("About", text(d, R.id.description_text));
		assertEquals("--- VVV VVV --- VVV", shown(d));
		ok(d);
		d = trackInfo(1);
		// An empty playlist title with no title tag falls back to this placeholder.
		assertEquals("This track has no title", text(d, R.id.title_text));
		assertEquals("--- --- --- --- VVV", shown(d));
	}

	@Test
	public void remoteTrackTagsAreReadByUrl() throws Exception {
		String url = "http://127.0.0.1/remote.mp3";
		start(item("Remote", url, "AUDIO"));
		// Remote tags are keyed by the URL string, so no server is needed here.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ravi Shankar");
		Dialog d = trackInfo(0);
		assertEquals("Remote", text(d, R.id.title_text));
		assertEquals("Ravi Shankar", text(d, R.id.artist_text));
		assertEquals("VVV --- --- --- VVV", shown(d));
	}

	@Test
	public void liveStreamShowsShoutcastStatus() throws Exception {
		// Fields in order are current, status, peak, max, unique, bitrate and song title: 12
		// listeners, status 1 (online), peak 30, max 100, unique 20, 128 kbps, and "Raga, live",
		// whose comma stays in the title.
		start(item("Live", serve("<html><body>12,1,30,100,20,128,Raga, live</body></html>"), "LIVE_STREAM"));
		Dialog d = trackInfo(0);
		assertEquals("Live" + NL + NL + "Raga, live", text(d, R.id.title_text));
		assertEquals("Server online" + NL + "Listeners: 12 (20 unique)" + NL + "Peak listeners: 30" + NL + "Max listeners: 100"
				+ NL + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
		assertEquals("--- --- --- VVV VVV", shown(d));
		ok(d);
		// Status 0 shows as offline, and an empty song title leaves the title without the blank
		// lines.
		body = "3,0,5,50,4,64,";
		d = trackInfo(0);
		assertEquals("Live", text(d, R.id.title_text));
		assertTrue(text(d, R.id.shoutcast_text).startsWith("Server offline" + NL + "Listeners: 3 (4 unique)"));
	}

	@Test
	public void unreadableStatusPageShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
		String url = serve("<html><body>Server busy</body></html>");
		Audio47594 a = start(item("Live", url, "LIVE_STREAM"));
		Dialog d = trackInfo(0);
		assertEquals("Live", text(d, R.id.title_text));
		assertEquals("--- --- --- --- VVV", shown(d));
		// A page that cannot be parsed has its URL kept in lastBadHtml.
		assertEquals(url, a.lastBadHtml);
		ok(d);
		AppHost.controller.recreate();
		AppHost.settle();
		body = "1,1,1,1,1,1,Song";
		d = trackInfo(0);
		assertEquals("Live", text(d, R.id.title_text));
		// One hit after recreating shows the bad URL is remembered and the page is not fetched a
		// second time.
		assertEquals(1, hits.get());
	}

	@Test
	public void statusLineParsing() throws Exception {
		// Tags are stripped and spaces around numbers trimmed, so "7, 1 ,9" reads as 7, 1, 9 and
		// "A, <b>B</b> " as "A, B".
		String url = serve("<HTML><meta x=1><BODY bgcolor=#fff> 7, 1 ,9,100,8,128,A, <b>B</b> </body></html>");
		TrackMetadata[] got = new TrackMetadata[1];
		ShoutcastMetadataTask task = new ShoutcastMetadataTask(m -> got[0] = m);
		// Called directly on the test thread; the callback has run by the time it returns.
		task.doInBackground(url);
		TrackMetadata m = got[0];
		assertEquals("7 1 9 100 8 128 A, B", m.currentListeners + " " + m.serverStatus + " " + m.peakListeners + " "
				+ m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
		// Six fields with no title, a non-numeric field and an empty body each yield the shared
		// empty instance.
		for (String bad : new String[] {"1,2,3,4,5,6", "1,x,3,4,5,6,Song", "<body></body>"}) {
			body = bad;
			task.doInBackground(url);
			assertSame(bad, TrackMetadata.empty(), got[0]);
		}
		body = "1,1,1,1,1,1,Song";
		// A non-200 status yields empty even with a valid body.
		code = 404;
		task.doInBackground(url);
		assertSame(TrackMetadata.empty(), got[0]);
		server.stop(0);
		// Reset to null so the check proves the callback still ran after the connection failed.
		got[0] = null;
		task.doInBackground(url);
		assertSame(TrackMetadata.empty(), got[0]);
	}

	@Test
	public void errorPathsAndCancel() throws Exception {
		// missing.wav is not an asset, so its lookup fails and shows the toast.
		Audio47594 a = start(item("Gone", "missing.wav", "AUDIO"), item("Live", serve("1,1,1,1,1,1,Song"), "LIVE_STREAM"));
		Dialog progress = pick(0);
		AppHost.settle();
		assertFalse(progress.isShowing() || a.showingTrackInfo);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// Opens a dialog directly with no row picked; it also closes at once and adds a second
		// toast.
		a.showDialog(3);
		progress = ShadowDialog.getLatestDialog();
		AppHost.settle();
		assertFalse(progress.isShowing() || a.showingTrackInfo);
		assertEquals(2, ShadowToast.shownToastCount());
		progress = pick(1);
		// Cancelling before settling stops the live lookup: the task reference is cleared and the
		// server gets no hit.
		progress.cancel();
		// Runs the cancel handling posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.settle();
		assertFalse(progress.isShowing() || a.showingTrackInfo);
		assertNull(a.trackInfoTask);
		assertEquals(0, hits.get());
	}

	@Test
	public void dialogSurvivesRotation() throws Exception {
		start(item("Yaman", "raag_yaman.wav", "AUDIO"), item("Des", "raag_des.wav", "AUDIO"));
		tagAsset("raag_yaman.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustad");
		Dialog d = trackInfo(0);
		// Recreating builds a new dialog instance with the same content.
		AppHost.controller.recreate();
		Dialog r = shownDialog();
		assertNotSame(d, r);
		assertEquals("Yaman", text(r, R.id.title_text));
		assertEquals("Ustad", text(r, R.id.artist_text));
		ok(r);
		// The lookup is still pending when the activity is recreated, and its result still shows
		// in the new activity.
		pick(1);
		AppHost.controller.recreate();
		r = shownDialog();
		assertEquals("Des", text(r, R.id.title_text));
		assertEquals("--- --- --- --- VVV", shown(r));
	}
}
