/*
 * A PLAY request either plays a track of the held playlist at once or, for another playlist, sends
 * the request's load PendingIntent and waits. The playlist manager then calls onPlaylistLoaded or
 * onPlaylistExpanded on its worker thread, and the static instance posts the takeover to the main
 * thread. Each play builds a fresh MediaPlayer whose source is the cached download, an asset under
 * the playlist folder, or the URI itself, and prepares it asynchronously. onPrepared starts the
 * player and onCompletion asks the playlist for the next track. Every state change is copied into
 * the playlist's playerState and decides whether the service stays in the foreground.
 */
package lex.hindimusic.biz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. The activity binds to it for its state and
 * starts it with the action strings it returns. State changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing leaves the foreground status as it was, Playing enters it, and Paused and Stopped
	 * leave it.
	 */
	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Callers read these through the get...Action methods, since the constants are private.
	 */
	private static final String ACTION_PLAY = "lex.hindimusic.biz.audio.action.PLAY";
	private static final String ACTION_PAUSE = "lex.hindimusic.biz.audio.action.PAUSE";
	private static final String ACTION_STOP = "lex.hindimusic.biz.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "lex.hindimusic.biz.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "lex.hindimusic.biz.audio.action.NEXT";

	/**
	 * sendLocalBroadcast adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list
	 * that category to match.
	 */
	private static final String BROADCAST_STATE_CHANGED = "lex.hindimusic.biz.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "lex.hindimusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "lex.hindimusic.biz.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "lex.hindimusic.biz.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "lex.hindimusic.biz.broadcast.ERROR";

	/**
	 * EXTRA_STATE carries the State constant's name, not its ordinal.
	 */
	private static final String EXTRA_STATE = "lex.hindimusic.biz.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "lex.hindimusic.biz.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "lex.hindimusic.biz.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "lex.hindimusic.biz.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "lex.hindimusic.biz.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "lex.hindimusic.biz.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "lex.hindimusic.biz.extra.PLAYLIST_LOAD_INTENT";

	// The offline cache file the activity selects in the cache service.
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * The channel is created in onCreate, and only on API 26 and later, where channels exist.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * One id for every Playing state, so each startForeground replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	// The running service, so the playlist manager's static calls can hand a playlist over.
	private static volatile AudioService instance;

	// Position to seek to once the next track is prepared; 0 starts at the beginning.
	int resumePosition;
	// Set on pause: a PLAY of the paused track then resumes instead of starting again.
	private boolean resumeOnStart;

	/**
	 * Tied to the main looper, so handovers from the worker thread run on the thread where play()
	 * and the player live.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next release; duration, position and seeks are refused
	 * while it is false.
	 */
	private boolean prepared;
	private boolean streaming;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;

	// A PLAY request waiting for its playlist to be loaded.
	private String pendingPlaylistId;
	/**
	 * Read only once a playlist with pendingPlaylistId arrives.
	 */
	private int pendingTrackIndex;

	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	// Called on the playlist manager's worker thread; the playlist is taken over on the main thread.
	private static void handOver(final Playlist playlist) {
		// Read once into a local, so an onDestroy that nulls the field cannot strike between the
		// check and the post.
		final AudioService service = instance;
		if (service != null && playlist != null) {
			// A post still queued when the service is destroyed is dropped by onDestroy's
			// removeCallbacksAndMessages.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist);
				}
			});
		}
	}

	private void takePlaylist(Playlist loadedPlaylist) {
		// For example, while holding playlist "a", a PLAY for "b" waits; when "b" arrives it
		// replaces "a" and plays the saved index. A playlist that is neither awaited nor the same
		// as the held one is ignored.
		if (this.pendingPlaylistId != null && this.pendingPlaylistId.equals(loadedPlaylist.playlistId)) {
			this.pendingPlaylistId = null;
			setPlaylist(loadedPlaylist);
			play(this.pendingTrackIndex);
		} else if (loadedPlaylist.isSamePlaylist(this.playlist)) {
			// A reloaded or expanded copy of the held playlist replaces it, on the track playing.
			for (int k = 0; k < loadedPlaylist.size(); k++) {
				// When the playing track is not in the copy, the copy keeps its own current index.
				if (AudioItem.isSameTrack(loadedPlaylist.getItem(k), this.currentItem)) {
					loadedPlaylist.setCurrentIndex(k);
					break;
				}
			}
			// Copied over so the new playlist reports the player's real state.
			loadedPlaylist.playerState = this.state;
			setPlaylist(loadedPlaylist);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Published last, after broadcastManager is ready, so a handover never reaches a
		// half-built service.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so new handovers stop targeting this service before its queue is emptied.
		instance = null;
		this.handler.removeCallbacksAndMessages(null);
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A request for another playlist loads it first; the track plays when it is handed over.
			if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.playlistId))) {
				this.pendingPlaylistId = playlistId;
				this.pendingTrackIndex = trackIndex;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// When the load cannot be sent, the request is dropped and nothing plays.
					this.pendingPlaylistId = null;
				}
			} else {
				play(trackIndex);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause during Preparing or while stopped is ignored.
			if (this.state == State.Playing) {
				this.player.pause();
				this.resumeOnStart = true;
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (this.playlist != null && this.playlist.previous()) {
				play(this.playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(this.playlist.getCurrentIndex());
			}
		}
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	private void play(int trackIndex) {
		AudioItem item = this.playlist != null ? this.playlist.getItem(trackIndex) : null;
		// No playlist, or a null item, ends the request without any state change.
		if (item == null) {
			return;
		}
		// Paused on track 3, a PLAY of track 3 resumes the same player, while a PLAY of track 4
		// builds a new one. The flag is cleared either way, so later PLAYs start fresh.
		boolean resume = this.resumeOnStart && this.state == State.Paused && this.prepared && AudioItem.isSameTrack(item, this.currentItem);
		this.resumeOnStart = false;
		if (resume) {
			this.player.start();
			setState(State.Playing);
			return;
		}
		this.playlist.setCurrentIndex(trackIndex);
		// The old player is released before the new one is made, so at most one player is held.
		releasePlayer();
		this.currentItem = item;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			// Checked first, so a downloaded remote track plays from the device rather than the
			// network.
			String cachedPath = getCachedPath(item);
			if (cachedPath != null) {
				this.player.setDataSource(cachedPath);
				this.streaming = false;
			} else if (item.isAsset()) {
				String folder = this.playlist.folder;
				// A folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; with no
				// folder the uri is used as is.
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// Closed once setDataSource returns, since the player has taken the range it
				// needs.
				afd.close();
				this.streaming = false;
			} else {
				this.player.setDataSource(item.uri);
				// Reached by remote URIs and by an empty or null URI, which isAsset rejects; only
				// a remote URI counts as streaming.
				this.streaming = item.isRemote();
			}
			// The Preparing state and the new track are announced before prepareAsync, so
			// listeners see them before onPrepared.
			setState(State.Preparing);
			Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
			trackIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			sendLocalBroadcast(trackIntent);
			Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
			sendLocalBroadcast(textIntent);
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			reportError();
		}
	}

	// The downloaded copy of a remote item, when the offline cache has its file.
	private String getCachedPath(AudioItem item) {
		if (item.isCacheable()) {
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
			if (cache != null && cache.isInCache(item.uri)) {
				String path = cache.getPath(item.uri);
				// The file's existence is checked, so an entry whose file was removed falls back
				// to the URL.
				if (path != null && path.length() > 0 && new File(path).exists()) {
					return path;
				}
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		this.prepared = true;
		// The position is used once and reset, so the next track starts at its beginning.
		if (this.resumePosition > 0) {
			mediaPlayer.seekTo(this.resumePosition);
			this.resumePosition = 0;
		}
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist's repeat and shuffle modes decide the next track, if any.
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
			play(this.playlist.getCurrentIndex());
		} else {
			// When the playlist has no next track, playback stops and the service asks to end.
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		reportError();
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}

	private void reportError() {
		String name = getNowPlayingText();
		releasePlayer();
		setState(State.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
		sendLocalBroadcast(intent);
	}

	private void stopPlayback() {
		releasePlayer();
		this.resumeOnStart = false;
		setState(State.Stopped);
		// Only ends the started state; a bound activity keeps the service alive.
		stopSelf();
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// Cleared even when there is no player, so the prepared-only methods stay refused.
		this.prepared = false;
	}

	private void setState(State newState) {
		this.state = newState;
		if (this.playlist != null) {
			this.playlist.playerState = newState;
		}
		// In the foreground only while playing; a new Playing state refreshes the notification.
		if (newState == State.Playing) {
			// Each Playing state rebuilds the notification, so its title follows the current
			// track.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState != State.Preparing) {
			stopForeground(true);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		sendLocalBroadcast(intent);
	}

	private Notification buildNotification() {
		Intent intent = new Intent(this, Audio47594.class);
		intent.putExtra("fromNotification", true);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists from API 23.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
				.setOngoing(true)
				.setShowWhen(false);
		if (this.playlist != null && this.playlist.name != null) {
			builder.setContentText(this.playlist.name);
		}
		return builder.build();
	}

	private void sendLocalBroadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// OFF when no playlist is held.
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (this.playlist != null) {
			// Does nothing without a playlist, since the mode lives on the playlist.
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return this.playlist != null ? this.playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public State getState() {
		return this.state;
	}

	public boolean isPlaying() {
		return this.state == State.Playing;
	}

	public boolean isPaused() {
		return this.state == State.Paused;
	}

	public boolean isStopped() {
		return this.state == State.Stopped;
	}

	public boolean isPrepared() {
		return this.prepared;
	}

	// True while a remote item plays from its URL rather than from a cached copy.
	public boolean isStreaming() {
		return this.streaming;
	}

	// The track last handed to the player, or null before the first play.
	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public String getNowPlayingText() {
		if (this.currentItem == null) {
			return getString(R.string.no_track);
		}
		return this.currentItem.title != null && this.currentItem.title.length() > 0 ? this.currentItem.title : this.currentItem.uri;
	}

	public int getDuration() {
		// -1 until the player is prepared.
		return this.prepared ? this.player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		// The position broadcast goes out only when the seek was made.
		if (this.prepared) {
			this.player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendLocalBroadcast(intent);
		}
	}
}
