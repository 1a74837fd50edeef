/*
 * Checks the playlist manager service Audio47594_PlaylistManager through the local broadcasts it
 * sends, covering building the list from string-array resources, saving it to a JSON file, loading
 * that file, rebuilding it when stale, the refresh spinner, and error and cancel statuses. Before
 * each test a receiver records every broadcast as its action suffix plus ":STATUS" when a status
 * extra is present, so tests compare whole event sequences. Some tests launch the activity through
 * AppHost and edit the saved file or preferences between launches. Others hand intents straight to
 * a new manager whose worker looper is paused, so several commands queue before any runs.
 */
package lex.hindimusic.biz;

import static lex.hindimusic.biz.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * P prefixes the manager's actions and broadcasts and, without its trailing dot, names its
	 * preference file; E prefixes its extras.
	 */
	private static final String P = "lex.hindimusic.biz.Audio47594.PlaylistManager.", E = "lex.hindimusic.biz.PlaylistManager.extra.";
	private final List<String> events = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + "broadcast." + a);
		}
		// A broadcast matches only if each of its categories is in the filter, so adding DEFAULT
		// lets broadcasts tagged with it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(E + "STATUS");
				// Skipping P and the 10 characters of "broadcast." leaves the bare name, so an
				// error with status ERROR_SAVING is recorded as "ERROR:ERROR_SAVING".
				events.add(intent.getAction().substring(P.length() + 10) + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	@Test
	public void firstLaunchExpandsShowsAndSavesThePlaylist() throws Exception {
		Audio47594 activity = AppHost.start();
		// With no saved file the first launch reports NOT_FOUND, builds the list, then saves it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(arrayRows(), rows(activity));
		JSONArray items = json().getJSONArray("items");
		List<String> saved = new ArrayList<>();
		for (int k = 0; k < items.length(); k++) {
			saved.add(items.getJSONObject(k).getString("title") + "|" + items.getJSONObject(k).getString("description"));
		}
		assertEquals(arrayRows(), saved);
		// No spinner is left on the refresh item once saving is done.
		assertNull(refreshItem(activity).getActionView());
	}

	@Test
	public void nextLaunchShowsTheFreshFileAndRebuildsAStaleOne() throws Exception {
		AppHost.start();
		stop();
		JSONObject file = json();
		long builtAt = file.getLong("loadedAtMillis");
		// Marks item 2 in the saved file so the next launch can show whether it used the file or
		// the resources.
		file.getJSONArray("items").getJSONObject(2).put("type", "LIVE_STREAM");
		write(file);
		// Modes stored in the activity's preferences must be applied to the loaded playlist.
		app().getSharedPreferences("lex.hindimusic.biz.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE")
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
		events.clear();
		Audio47594 activity = AppHost.start();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
		assertEquals(arrayRows(), rows(activity));
		Playlist playlist = Audio47594_PlaylistManager.getCurrentPlaylist();
		assertEquals(AudioItem.Type.LIVE_STREAM, playlist.getItem(2).type);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		// A fresh file is loaded and saved again, yet its build time stays the same.
		assertEquals(builtAt, json().getLong("loadedAtMillis"));

		long now = System.currentTimeMillis();
		stop();
		// Backdating the build time by two days (2 × 86400000 ms) makes the file stale, so the
		// next launch rebuilds from resources, item 2 is AUDIO again and the time is renewed.
		write(json().put("loadedAtMillis", now - 2 * 86400000L));
		events.clear();
		activity = AppHost.start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(arrayRows(), rows(activity));
		assertEquals(AudioItem.Type.AUDIO, Audio47594_PlaylistManager.getCurrentPlaylist().getItem(2).type);
		assertTrue(json().getLong("loadedAtMillis") >= now);
	}

	@Test
	public void menuRefreshExpandsWithSpinnerUntilExpandedOrError() throws Exception {
		Audio47594 activity = AppHost.start();
		Menu menu = shadowOf(activity).getOptionsMenu();
		events.clear();
		assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
		// The spinner is checked before settling, while the refresh request is still queued.
		assertTrue(refreshItem(activity).getActionView() instanceof ProgressBar);
		AppHost.settle();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertNull(refreshItem(activity).getActionView());
		assertEquals(arrayRows(), rows(activity));

		events.clear();
		menu.performIdentifierAction(R.id.refresh, 0);
		// Clearing the current playlist after the refresh is queued but before it runs makes the
		// build fail with ERROR_EXPANDING; the spinner still goes away and the rows stay.
		Audio47594_PlaylistManager.setCurrentPlaylist(null);
		AppHost.settle();
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), events);
		assertNull(refreshItem(activity).getActionView());
		assertEquals(arrayRows(), rows(activity));
	}

	@Test
	public void launchWhileTheManagerIsExpandingShowsTheSpinnerAndLoadsNothing() {
		// A stored EXPANDING status makes the launch treat the manager as busy on every count: no
		// broadcasts, no rows, and the spinner showing.
		app().getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
		Audio47594 activity = AppHost.start();
		assertTrue(Audio47594_PlaylistManager.isLoading(app()) && Audio47594_PlaylistManager.isSaving(app()));
		assertTrue(Audio47594_PlaylistManager.isExpanding(app()));
		assertTrue(events.isEmpty());
		assertTrue(rows(activity).isEmpty());
		assertTrue(refreshItem(activity).getActionView() instanceof ProgressBar);
	}

	@Test
	public void managerIntentsSaveFailExpandFailAndCancel() throws Exception {
		Playlist parent = new Playlist.PlaylistExpander("p", null).build();
		String name = "Audio47594_playlist.json";
		// SAVE needs both a current playlist and a filename; EXPAND with no current playlist
		// fails.
		assertEquals(SAVED, run(parent, intent("SAVE", name)));
		assertEquals(ERROR_SAVING, run(parent, intent("SAVE", null)));
		assertEquals(ERROR_SAVING, run(null, intent("SAVE", name)));
		assertEquals(ERROR_EXPANDING, run(null, intent("EXPAND", name)));
		// A CANCEL delivered before the worker runs ends a LOAD or EXPAND as cancelled and leaves
		// the very same playlist object current.
		assertEquals(CANCELLED_LOADING, run(parent, intent("LOAD", name), intent("CANCEL", null)));
		assertSame(parent, Audio47594_PlaylistManager.getCurrentPlaylist());
		assertEquals(CANCELLED_EXPANDING, run(parent, intent("EXPAND", name), intent("CANCEL", null)));
		assertSame(parent, Audio47594_PlaylistManager.getCurrentPlaylist());
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING",
				"ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), events);
		// After these runs no busy flag remains set.
		assertFalse(Audio47594_PlaylistManager.isLoading(app()) || Audio47594_PlaylistManager.isSaving(app())
				|| Audio47594_PlaylistManager.isExpanding(app()));
	}

	/** Delivers the intents to a new manager before its worker runs any of them, then runs them. */
	private static PlaylistStatus run(Playlist current, Intent... intents) {
		// The manager's worker looper is read by reflection from its mServiceLooper field and
		// paused, so startCommand only queues each intent.
		ServiceController<Audio47594_PlaylistManager> controller = Robolectric.buildService(Audio47594_PlaylistManager.class).create();
		ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
		worker.pause();
		Audio47594_PlaylistManager.setCurrentPlaylist(current);
		for (Intent intent : intents) {
			// Flags 0 and start id 1 for every intent.
			controller.withIntent(intent).startCommand(0, 1);
		}
		// Runs the queued commands in order, then idles the main looper so the broadcasts they
		// posted are delivered; the returned status is the last one the manager stored.
		worker.idle();
		shadowOf(Looper.getMainLooper()).idle();
		return Audio47594_PlaylistManager.getStatus(app());
	}

	private static Intent intent(String action, String filename) {
		Intent intent = new Intent(P + "action." + action, null, app(), Audio47594_PlaylistManager.class);
		// A null filename leaves the extra off, as for CANCEL and the failing SAVE.
		return filename == null ? intent : intent.putExtra(E + "FILENAME", filename);
	}

	private static Application app() {
		return AppHost.app();
	}

	private static void stop() {
		AppHost.controller.pause().stop().destroy();
		AppHost.settle();
	}

	private static MenuItem refreshItem(Audio47594 activity) {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
	}

	private static File file() {
		// The manager's JSON file in the app's private files directory.
		return app().getFileStreamPath("Audio47594_playlist.json");
	}

	private static JSONObject json() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
	}

	private static void write(JSONObject json) throws Exception {
		Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> arrayRows() {
		Resources resources = app().getResources();
		String[] titles = resources.getStringArray(R.array.Audio47594_track_titles);
		// Expected rows built straight from resources as "title|description" by index; the
		// descriptions array must be at least as long as the titles array.
		String[] descriptions = resources.getStringArray(R.array.Audio47594_track_descriptions);
		List<String> rows = new ArrayList<>();
		for (int k = 0; k < titles.length; k++) {
			rows.add(titles[k] + "|" + descriptions[k]);
		}
		return rows;
	}

	/** Title and description of each row the track list shows. */
	private static List<String> rows(Audio47594 activity) {
		// Only attached child rows are read, so the comparison covers the rows on screen.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		List<String> rows = new ArrayList<>();
		for (int k = 0; k < list.getChildCount(); k++) {
			View row = list.getChildAt(k);
			rows.add(((TextView) row.findViewById(R.id.track_row_title)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.track_row_description)).getText());
		}
		return rows;
	}
}
