/*
 * Drives the Audio47594 screen under Robolectric and checks the AudioService behind it: autoplay
 * on launch, tapping rows, the seek bar, pause and resume, stop, next and previous under each
 * repeat mode, shuffle, modes kept across launches, sharing, the foreground notification, and
 * broadcasts for another playlist. Each test starts the screen through AppHost and keeps it in the
 * field a, and the helpers read views from that activity. Every simulated user action is followed
 * by AppHost.settle so queued work has run before the asserts. Playback time moves only when the
 * main looper is idled, so positions and end-of-track moves follow the milliseconds passed to
 * idle.
 */
package lex.hindimusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Title of the track at index 0, which a fresh launch plays; DES is the title of index 2.
	 */
	private static final String YAMAN = "Raag Yaman (राग यमन)";
	private static final String DES = "Raag Des (राग देस)";
	private Audio47594 a;

	/**
	 * Looked up on every call, so after a relaunch the helpers use whatever instance AppHost
	 * reports at that moment.
	 */
	private AudioService svc() {
		return AppHost.service(AudioService.class);
	}

	private View row(int i) {
		// Idles 20 ms first so the list has laid out its rows before they are read.
		idle(20);
		// The ListView is the first child of the recycler container.
		ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
		// ListView children are only the rows currently on screen, so adapter position i is
		// shifted by the first visible position; a row scrolled out of view gives null.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private void tap(int i) {
		row(i).performClick();
		AppHost.settle();
	}

	private boolean bold(int i) {
		Typeface typeface = ((TextView) row(i).findViewById(R.id.track_row_title)).getTypeface();
		// A null typeface counts as not bold, so rows with default styling read as not current.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		AppHost.settle();
	}

	private void idle(long ms) {
		// idleFor runs every main-looper task due within ms of simulated time, which is how the
		// tests move playback forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.settle();
	}

	private int current() {
		return svc().getPlaylist().getCurrentIndex();
	}

	private void relaunch(Intent intent) {
		// Tears the current activity down in lifecycle order, pause then stop then destroy, before
		// starting a new one; a null intent starts it with AppHost's default launch.
		AppHost.controller.pause().stop().destroy();
		a = intent == null ? AppHost.start() : AppHost.start(intent);
	}

	private Intent launchIntent() {
		// The package's own launcher intent, so extras put on it reach the activity as they would
		// from a home-screen launch.
		return AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
	}

	private PorterDuffColorFilter tint(boolean active) {
		// The two SRC_IN tints an indicator is expected to carry; the asserts expect filters with
		// the same colour and mode to compare equal.
		return new PorterDuffColorFilter(active ? 0xFF6A1B9A : 0xFF8E8E8E, PorterDuff.Mode.SRC_IN);
	}

	@Test
	public void launchAutoplaysOnlyOnAFreshStart() {
		a = AppHost.start();
		assertEquals(AudioService.State.Playing, svc().getState());
		assertEquals(0, current());
		assertEquals(YAMAN, text(R.id.track_title));
		// A launch carrying AutoPlayTrack switches playback to that index, here 2.
		relaunch(launchIntent().putExtra("AutoPlayTrack", 2));
		assertEquals(2, current());
		assertEquals(DES, text(R.id.track_title));
		menu(R.id.stop);
		// After a stop, recreate rebuilds the activity in place; the rebuilt screen must not start
		// playback again.
		AppHost.controller.recreate();
		a = AppHost.controller.get();
		AppHost.settle();
		assertEquals(AudioService.State.Stopped, svc().getState());
		// A launch marked fromNotification leaves a stopped service stopped and shows the play
		// button.
		relaunch(launchIntent().putExtra("fromNotification", true));
		assertEquals(AudioService.State.Stopped, svc().getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void tapPlaysRowAndSeekBarFollowsAndSeeks() {
		a = AppHost.start();
		tap(1);
		assertEquals(1, current());
		assertEquals(AudioService.State.Playing, svc().getState());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("Raag Bhairav (राग भैरव)", text(R.id.track_title));
		// Track 1 lasts 30000 ms, shown as 0:30, which is also the seek bar maximum checked below.
		assertEquals("0:30", text(R.id.time_total));
		assertTrue(bold(1));
		assertFalse(bold(0));
		idle(5000);
		SeekBar seekBar = a.findViewById(R.id.seekbar);
		assertEquals("0:05", text(R.id.time_current));
		assertEquals(30000, seekBar.getMax());
		// After 5000 ms the bar only has to reach 4000, so progress may lag the clock by up to a
		// second.
		assertTrue(seekBar.getProgress() >= 4000);
		// Calls the listener directly with fromUser true, as a drag would; the service must then
		// sit at 20000 ms within 100 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		AppHost.settle();
		assertEquals(20000, svc().getCurrentPosition(), 100);
		assertEquals("0:20", text(R.id.time_current));
		assertTrue(seekBar.getProgress() >= 20000);
	}

	@Test
	public void pauseKeepsPositionAndBlinksPlayResumesStopResets() {
		a = AppHost.start();
		idle(3000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, svc().getState());
		assertTrue(shown(R.id.play));
		int position = svc().getCurrentPosition();
		boolean hidden = false;
		// Samples visibility four times at 500 ms steps over two seconds; one hidden sample is
		// enough to show the blink, so the results are OR-ed.
		for (int k = 0; k < 4; k++) {
			idle(500);
			hidden |= !shown(R.id.time_current);
		}
		assertTrue(hidden);
		// While paused the position does not move, even after two seconds of idling.
		assertEquals(position, svc().getCurrentPosition());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, svc().getState());
		assertTrue(shown(R.id.time_current));
		idle(1000);
		// One second after resuming, the position is at least one second past where it was paused.
		assertTrue(svc().getCurrentPosition() >= position + 1000);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, svc().getState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void nextPrevAndTrackEndFollowRepeatMode() {
		a = AppHost.start();
		click(R.id.next);
		assertEquals(1, current());
		click(R.id.prev);
		// The second prev is pressed at index 0 and leaves the index at 0.
		click(R.id.prev);
		assertEquals(0, current());
		// 30500 ms runs just past the end of the 30 s track; with the default mode playback moves
		// on to index 1 and keeps playing.
		idle(30500);
		assertEquals(1, current());
		assertEquals(AudioService.State.Playing, svc().getState());
		// Single-track repeat replays index 1 at its end, yet next still advances to index 2.
		menu(R.id.repeat_mode_single);
		idle(30500);
		assertEquals(1, current());
		assertEquals(AudioService.State.Playing, svc().getState());
		click(R.id.next);
		assertEquals(2, current());
		menu(R.id.repeat_mode_off);
		// With repeat off, next at the last index 2 stays there, and reaching the end of that
		// track stops playback.
		click(R.id.next);
		assertEquals(2, current());
		idle(30500);
		assertEquals(AudioService.State.Stopped, svc().getState());
		assertTrue(shown(R.id.play));
		menu(R.id.repeat_mode_all);
		tap(2);
		// With repeat on all tracks, the end of index 2 wraps to 0, and prev from 0 wraps back to
		// 2.
		idle(30500);
		assertEquals(0, current());
		assertEquals(AudioService.State.Playing, svc().getState());
		click(R.id.prev);
		assertEquals(2, current());
	}

	@Test
	public void shuffleButtonOrdersNextAndRepeatButtonCycles() {
		a = AppHost.start();
		ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		assertEquals(tint(false), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(tint(true), shuffle.getColorFilter());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, svc().getPlaylistMode());
		// Turning shuffle on keeps the current track 0 first in shuffledOrder.
		assertEquals(0, (int) svc().getPlaylist().shuffledOrder.get(0));
		// Replaces the random order with 0, 2, 1 so next can be traced: 0 goes to 2, then to 1,
		// the last entry, and with repeat still off the third next stays on 1.
		svc().getPlaylist().shuffledOrder = java.util.Arrays.asList(0, 2, 1);
		click(R.id.next);
		assertEquals(2, current());
		click(R.id.next);
		click(R.id.next);
		assertEquals(1, current());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(tint(false), shuffle.getColorFilter());
		// Each tap on the repeat indicator moves ONE_TRACK, then ALL_TRACKS, then OFF, with a
		// toast each time; ONE_TRACK swaps in the repeat-one icon, and only OFF takes the inactive
		// tint.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, svc().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(tint(true), repeat.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(tint(false), repeat.getColorFilter());
	}

	@Test
	public void menuModesAreKeptAcrossLaunches() {
		a = AppHost.start();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, svc().getPlaylistMode());
		relaunch(null);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, svc().getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc().getRepeatMode());
		assertEquals(tint(true), ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(tint(true), ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
		// Rebuilds the options menu so its checked items reflect the modes restored at launch.
		a.invalidateOptionsMenu();
		AppHost.settle();
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		// Both modes are turned off before relaunching, so the restored values must come back as
		// SEQUENTIAL and OFF.
		relaunch(null);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, svc().getPlaylistMode());
		assertEquals(Playlist.RepeatMode.OFF, svc().getRepeatMode());
	}

	@Test
	public void shareAndGotoCurrentTrack() {
		a = AppHost.start();
		menu(R.id.share);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to " + YAMAN, sent.getStringExtra(Intent.EXTRA_TEXT));
		// Builds row 2's context menu by hand; its share item is found by group id 4, and
		// selecting it shares that row's title, not the title of the playing track.
		ContextMenuBuilder contextMenu = new ContextMenuBuilder(a);
		row(2).createContextMenu(contextMenu);
		MenuItem share = null;
		for (int k = 0; k < contextMenu.size(); k++) {
			if (contextMenu.getItem(k).getGroupId() == 4) {
				share = contextMenu.getItem(k);
			}
		}
		assertTrue(a.onContextItemSelected(share));
		assertEquals("Listening to " + DES, shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playingServiceIsForegroundWithNotificationReopeningScreen() {
		a = AppHost.start();
		AudioService service = svc();
		assertFalse(shadowOf(service).isForegroundStopped());
		android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The notification's content intent reopens Audio47594 with fromNotification true, the
		// extra that keeps a launch from autoplaying.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio47594.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		click(R.id.pause);
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void broadcastsAboutAnotherPlaylistLeaveScreenAlone() {
		// Launched with fromNotification so nothing autoplays before the other playlist is
		// installed.
		a = AppHost.start(launchIntent().putExtra("fromNotification", true));
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other", null);
		// One track, given by file, title, description and type arrays, in a playlist named
		// "other".
		other.setTracks(new String[]{"raag_des.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"AUDIO"});
		svc().setPlaylist(other.build());
		// Plays index 0 of the other playlist through a service intent instead of the screen.
		a.startService(new Intent(svc().getPlayAction(), null, a, AudioService.class).putExtra("lex.hindimusic.biz.extra.TRACK_INDEX", 0));
		AppHost.settle();
		// Seeks to 20 s first, so a screen that followed this playlist would show 0:20 rather than
		// 0:00.
		svc().seekTo(20000);
		a.startService(new Intent(svc().getPauseAction(), null, a, AudioService.class));
		idle(3000);
		assertEquals(AudioService.State.Paused, svc().getState());
		assertEquals("No track", text(R.id.track_title));
		// Unlike a pause of the screen's own playlist, the time stays visible after three seconds,
		// with no blink.
		assertTrue(shown(R.id.time_current));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertFalse(bold(0));
	}

	@Test
	public void refreshWhilePlayingKeepsCurrentTrack() {
		a = AppHost.start();
		tap(1);
		// Refreshing during playback keeps index 1 current and bold, and next still moves on from
		// it.
		menu(R.id.refresh);
		assertEquals(1, current());
		assertTrue(bold(1));
		click(R.id.next);
		assertEquals(2, current());
	}

	@Test
	public void playRequestForUnloadedPlaylistPlaysOnceExpanded() {
		a = AppHost.start(launchIntent().putExtra("fromNotification", true));
		String id = svc().getPlaylist().playlistId;
		// Installs an empty "other" playlist and deletes the saved file, so the playlist named by
		// id is neither current nor on disk.
		svc().setPlaylist(new Playlist.PlaylistExpander("other", null).build());
		a.deleteFile("Audio47594_playlist.json");
		Intent load = Audio47594_PlaylistManager.createLoadIntent(a, "Audio47594_playlist.json");
		// The play request carries the wanted index, the playlist id and a PendingIntent that asks
		// the playlist manager to load the file; playback of index 2 is expected once the manager
		// has rebuilt it.
		a.startService(new Intent(svc().getPlayAction(), null, a, AudioService.class)
				.putExtra("lex.hindimusic.biz.extra.TRACK_INDEX", 2).putExtra("lex.hindimusic.biz.extra.PLAYLIST_ID", id)
				.putExtra("lex.hindimusic.biz.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(a, 1, load, 0)));
		AppHost.settle();
		assertEquals(AudioService.State.Playing, svc().getState());
		assertEquals(2, current());
		assertEquals(DES, text(R.id.track_title));
	}

	@Test
	public void timeFormat() {
		// Minutes and zero-padded seconds, with milliseconds dropped: 59999 gives 0:59, and
		// minutes do not roll into hours, so 3661000 ms, 61 minutes and 1 second, gives 61:01.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:15", TimeFormatter.format(75000));
		assertEquals("61:01", TimeFormatter.format(3661000));
	}
}
