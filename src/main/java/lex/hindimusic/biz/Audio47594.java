/*
 * Runs one screen that lists audio tracks, plays them through a bound AudioService and keeps
 * downloaded copies through a bound AudioCacheService. onCreate either builds a fixed playlist
 * from resource arrays or asks Audio47594_PlaylistManager to load or expand one. The manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, which is
 * then pushed to the service, the list adapter and the cache scan. onStart binds both services and
 * registers the receivers, and onStop undoes that, so bindings and broadcasts last from one call
 * to the other. Taps, options and the per-track context menu send action intents to the services,
 * while AudioServiceReceiver and a one-second progress runnable keep the seek bar, times, title
 * and buttons in step. Track details come from a progress dialog (id 3) whose background task
 * fills fields that a details dialog (id 2) shows, and those fields survive recreation through the
 * saved bundle.
 */
package lex.hindimusic.biz;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener and its own track click and context-menu listener, which
 * is why refreshPlaylistAdapter passes this three times to TrackListAdapter. Playback state lives
 * in the service; most fields below cache views, hold choices that must survive permission and
 * dialog round trips, or carry values into the saved bundle.
 */
public class Audio47594
		extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance and created once in the static block; isParentReachable asks it
	 * whether the parent screen can be reached for the "material" style.
	 */
	static private AndromoActivity.ParentChecker parentChecker;

	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Texts for the details dialog (id 2). They are filled either by showTrackInfo for live
	 * streams or by the tag callback in prepareDialog, read by prepareDialog when the dialog is
	 * prepared, and copied into the saved bundle so an open dialog shows the same text after
	 * recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the details dialog; onSaveInstanceState reads it from the dialog's
	 * ScrollView and prepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is open. prepareDialog
	 * reads it to pick a fetch, and onSaveInstanceState stores it under "GettingTrackInfo" so
	 * onCreate knows a fetch was under way. It is cleared when the fetch ends, fails or is
	 * cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running details fetch; the progress dialog's cancel listener and onDestroy cancel it
	 * through this field.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last live stream whose status lookup returned nothing; isNewHtml compares
	 * against it so that stream is not looked up again. It is kept in the saved bundle under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; stays -1 when
	 * the class is not listed. The share actions use it to pick a title when there is no track
	 * text.
	 */
	int activityIndex = -1;
	/**
	 * A ringtone request waiting on a permission step: the code is 1, 2 or 3 as in the context
	 * menu groups, the index is the track. Both are -1 when nothing waits, and every end of the
	 * flow resets them together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu has created refreshItem;
	 * onCreateOptionsMenu starts the spinner then. It is saved in the bundle so a spinner started
	 * before recreation comes back.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Tints for the player controls. applyColorTheme replaces both in onCreate and again when the
	 * toolbar colors arrive; the inactive one marks shuffle and repeat when off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until unbind; serviceBinding marks a
	 * bindService call already made. onStart binds only when both are false, so a second start
	 * while a bind is pending does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Which optional entries the track context menu offers. They are private and set only here, so
	 * of these entries only sharing is offered; onContextItemSelected checks the same flags again
	 * before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Whether the options menu keeps its refresh item. It is true when the playlist can be
	 * expanded, and it is saved in the bundle because onCreate recomputes it only on a fresh
	 * start.
	 */
	private boolean needRefreshAction;
	/**
	 * Flips on each blink tick so the current-time text alternates between shown and hidden while
	 * paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Posts work to the main thread; track-info results pass through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start once both playlist and service are ready, taken from the "AutoPlayTrack"
	 * extra on a fresh start only; -1 means none. The place that plays it resets it, so it plays
	 * once.
	 */
	private int autoPlayTrackIndex = -1;
	private View trackInfoView;
	/**
	 * Bind callbacks for AudioService. On connect the activity takes the service, draws the
	 * player, shares or adopts the playlist and performs a waiting auto-play; the playlist steps
	 * need the playlist to be loaded already, otherwise refreshPlaylistAdapter does the auto-play
	 * later.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			Audio47594.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio47594.this.serviceBound = true;
			Audio47594.this.refreshPlaybackUi();
			// A service that connects while paused on this playlist starts the current-time blink,
			// as a Paused broadcast does.
			if (Audio47594.this.audioService != null && Audio47594.this.isPlayingCurrentPlaylist()
					&& Audio47594.this.audioService.getState() == AudioService.State.Paused
					&& Audio47594.this.progressBlinker != null) {
				BlinkTimer blinkTimer = Audio47594.this.progressBlinker;
				// running guards against posting the blink task a second time, which would start
				// two chains of toggles.
				if (!blinkTimer.running) {
					blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
					blinkTimer.running = true;
				}
			}
			if (!(Audio47594.this.playlist == null || Audio47594.this.audioService == null)) {
				Playlist playlist = Audio47594.this.audioService.getPlaylist();
				// An empty service takes this playlist with no resume point. When the service
				// already holds the same playlist, the activity adopts the service's object
				// instead, so the list shows the service's current track and state rather than its
				// own copy's.
				if (playlist == null || playlist.size() == 0) {
					Audio47594.this.audioService.setPlaylist(Audio47594.this.playlist);
					Audio47594.this.audioService.resumePosition = 0;
					Audio47594.this.audioService.setResumeOnStart(false);
				} else if (Audio47594.this.playlist.isSamePlaylist(playlist)) {
					Audio47594.this.playlist = playlist;
					Audio47594.this.audioService.resumePosition = 0;
					Audio47594.this.audioService.setResumeOnStart(false);
					TrackListAdapter trackListAdapter = (TrackListAdapter) Audio47594.this.recyclerView.getAdapter();
					if (trackListAdapter != null) {
						trackListAdapter.setPlaylist(playlist);
					}
				}
				// An explicit index wins over the plain auto-play flag. Example: a launch with
				// AutoPlayTrack 3 plays track 3 and clears both; a plain launch plays track 0.
				// Unlike refreshPlaylistAdapter, this path plays without checking the service
				// state.
				if (Audio47594.this.autoPlayTrackIndex >= 0) {
					Audio47594.this.playTrack(Audio47594.this.autoPlayTrackIndex);
					Audio47594.this.autoPlayTrackIndex = -1;
					Audio47594.this.autoPlayPending = false;
				} else if (Audio47594.this.autoPlayPending) {
					Audio47594.this.playTrack(0);
					Audio47594.this.autoPlayPending = false;
				}
			}
			// The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
			// read first.
			Audio47594.this.updateShuffleIndicator(Audio47594.this.getShuffleMode());
			Audio47594.this.updateRepeatIndicator(Audio47594.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag changes; audioService keeps its last value until onDestroy clears it.
			Audio47594.this.serviceBound = false;
		}
	};
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private boolean configurationChanging;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private SeekBar seekBar;
	private AudioService audioService;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;
	private CacheRefreshTask cacheRefreshTask;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Bind callbacks for AudioCacheService. On connect the service is pointed at the shared cache
	 * file, a per-activity cache file is merged into it, and the cache scan starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			Audio47594.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio47594.this.cacheBound = true;
			AudioCacheService audioCacheService = Audio47594.this.cacheService;
			// Selects "audio_cache.dat" as the service's cache. With no map loaded it is simply
			// selected; with another file in use, that file's map is registered and saved before
			// switching so its marks are kept; with a map but no file name the switch is made with
			// true as the second argument.
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
							audioCacheService.selectCache("audio_cache.dat", true);
						} else {
							AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.cacheMap);
							audioCacheService.saveCache(audioCacheService.currentFileName);
							audioCacheService.selectCache("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.selectCache("audio_cache.dat", false);
				}
			}
			// When a per-activity cache file exists and is not the one in use, AudioCacheLoader is
			// started with MERGE_AND_DELETE to fold it into the shared cache.
			if ("Audio47594_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio47594_cache.dat")
					&& !"Audio47594_cache.dat".equals(audioCacheService.currentFileName)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("lex.hindimusic.biz.extra.FILENAME", "Audio47594_cache.dat");
				intent.putExtra("lex.hindimusic.biz.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// The scan needs cacheBound, so it can start only from here on, or later from
			// refreshPlaylistAdapter.
			Audio47594.this.startCacheRefresh();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Audio47594.this.cacheBound = false;
			Audio47594.this.cacheSyncTask = null;
		}
	};
	/**
	 * Blinks the current-time text while paused. Each run sets visibility from blinkVisible and
	 * then flips it, so successive runs alternate hidden and shown; the BlinkTimer's handler posts
	 * it and stopBlinking removes it and leaves the text shown.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio47594.this.currentTimeView != null) {
				if (Audio47594.this.blinkVisible) {
					Audio47594.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio47594.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio47594.this.blinkVisible = !Audio47594.this.blinkVisible;
			}
		}
	});

	/**
	 * Builds the share text for a track. Artist, album and year that are present go in brackets
	 * after the title, comma separated; a remote item's address follows after a space; with no
	 * title the address alone is used. Example: title "T", artist "A", year "Y", no album, local
	 * file gives "T (A, Y)" inside the listening_to format.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// The result is always wrapped in listening_to, so it is never empty, even for a null
		// item. The context-menu share's empty-text fallback therefore never applies.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs the storage permission step of a ringtone, notification or alarm request. The code and
	 * track are kept in fields because the answer comes back later in onRequestPermissionsResult,
	 * which reads pendingTrackIndex rather than an argument.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// The request code doubles as the menu kind: 1 ringtone, 2 notification, 3 alarm.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a reason should be shown, the user first sees a confirm
			// dialog; OK then asks for the permission with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Any answer except OK
						// clears the pending request, so a later result cannot act on a stale
						// track.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio47594.this.pendingRequestCode = -1;
								Audio47594.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio47594.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio47594.this.pendingRequestCode);
								return;
							default:
								Audio47594.this.pendingRequestCode = -1;
								Audio47594.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio47594.this.pendingRequestCode = -1;
						Audio47594.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// Without a reason to show, the system request is made at once; the pending fields
				// stay set until the result arrives.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission already held: the setting is made now and nothing is left pending.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to allow changing system settings before a ringtone request. OK opens the
	 * platform screen for this package with request code 50; onActivityResult then checks the
	 * grant and continues with requestStorageAndSetRingtone using the stored code and track.
	 */
	private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio47594.this.pendingRequestCode = -1;
						Audio47594.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:lex.hindimusic.biz"));
						Audio47594.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio47594.this.pendingRequestCode = -1;
						Audio47594.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio47594.this.pendingRequestCode = -1;
				Audio47594.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, accepting it only when
	 * not older than maxAgeMillis. The outcome comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter starts an expansion.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("lex.hindimusic.biz.Audio47594.PlaylistManager.action.LOAD", null, this, Audio47594_PlaylistManager.class);
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.FILENAME", "Audio47594_playlist.json");
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and the which argument tells OK from Cancel; dismissing the
	 * dialog any other way calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Shows details for a live stream once its status lookup is done. The work is posted to the
	 * main thread because dialogs must be handled there, and the fetch fields are cleared first so
	 * no fetch counts as running. Metadata that is TrackMetadata.empty() gives just the item
	 * title; otherwise the song title goes under it after a blank line and status lines are built.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		this.pendingTrackInfoItem = null;
		this.trackInfoTask = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastText;
					// Closes the progress dialog; removeDialog also drops it, so the next
					// showDialog(3) creates it anew.
					Audio47594.this.removeDialog(3);
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						Audio47594.this.trackInfoTitle = audioItem.title;
						shoutcastText = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							Audio47594.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
						} else {
							Audio47594.this.trackInfoTitle = audioItem.title;
						}
						// Lines in order: online or offline from serverStatus (non-zero means
						// online), current and unique listeners, peak, maximum and bitrate.
						shoutcastText = Audio47594.this.getString(trackMetadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio47594.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator + Audio47594.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + Audio47594.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + Audio47594.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					}
					Audio47594.this.trackInfoShoutcast = shoutcastText;
					// Stream details carry no tags, so fields left by an earlier file fetch are
					// cleared and their sections hide.
					Audio47594.this.trackInfoArtist = "";
					Audio47594.this.trackInfoAlbum = "";
					Audio47594.this.trackInfoYear = "";
					Audio47594.this.trackInfoDescription = audioItem.description;
					Audio47594.this.trackInfoScrollY = 0;
					Audio47594.this.showingTrackInfo = true;
					Audio47594.this.showDialog(2);
					Audio47594.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets shuffle or sequential order on the activity's playlist and on the service's. When
	 * shuffling, the service copies the activity's shuffled order so both walk the same sequence.
	 * The choice is stored under PLAYLIST_MODE, and later reads of the mode take it over the
	 * playlists' own modes.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		Playlist servicePlaylist;
		boolean copiedOrder;
		if (this.playlist != null) {
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// The copy is skipped, and the service shuffles on its own, when the activity has
				// no order or the sizes differ. Example: an order of 8 entries is copied to a
				// service playlist of 8 items or of no items, but not to one of 9.
				if (this.playlist == null || this.playlist.shuffledOrder == null || (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && this.playlist.shuffledOrder.size() != servicePlaylist.items.size())) {
					copiedOrder = false;
				} else {
					servicePlaylist.shuffledOrder = new ArrayList<>(this.playlist.shuffledOrder);
					copiedOrder = true;
				}
				if (!copiedOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows the repeat state: the single-track icon for ONE_TRACK, the plain icon otherwise,
	 * tinted active unless OFF. Callers pass the stored mode, so the icon follows the preference.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and to the activity's playlist, redraws the indicator
	 * and stores the mode under REPEAT_MODE. A toast appears only when a message is given; the
	 * options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			SharedPreferences.Editor edit = audioPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pause shows only when the service plays and holds this playlist; otherwise play shows, so
	 * another screen's playback does not look like playing here. Buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True when the address differs from the last one that returned nothing. A null address gives
	 * false, so prepareDialog shows the dialog without a lookup.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track it plays. When the
	 * service's playlist differs from the activity's old one in a compared field but is still the
	 * same playlist, the playing track is found in the new list and made current; a different
	 * playlist returns early and leaves the service alone. With no service playlist the new one is
	 * set directly.
	 */
	private void syncServiceToPlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				Playlist current = this.playlist;
				boolean unchanged = true;
				if (current != servicePlaylist) {
					// field-by-field comparison of the activity's playlist with the service's one
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
								|| !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode) || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffledOrder, current.shuffledOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				// An unchanged playlist keeps the new list's own current index.
				if (!unchanged) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index does not point at its current item, that item is
					// searched in the new list, first by equals and then by address ignoring case.
					// Example: playing "A.MP3" matches item 2 with address "a.mp3" when no item is
					// equal. No match leaves -1, which isValidIndex rejects.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int k = 0; k < size; k++) {
									if (currentItem.equals(newPlaylist.items.get(k))) {
										index = k;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int k = 0; k < size; k++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
											index = k;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's state so the list marks play or pause
				// correctly.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * Colors the player controls. Passing -1 takes the primary color of the toolbar theme; any
	 * other value is used as is. The inactive color is derived from the theme's secondary color
	 * and the active one, and stays equal to the active color when there is no toolbar theme.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks that storage is mounted, a playlist exists, the index is valid, the track is not a
	 * live stream and, for ringtones, that the device has telephony, showing a message for the
	 * first failed check. Only then does SetRingtoneService get the item, folder and type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		AudioItem audioItem;
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			if (this.playlist.isValidIndex(trackIndex)) {
				audioItem = this.playlist.getItem(trackIndex);
			} else {
				audioItem = null;
			}
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("lex.hindimusic.biz.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("lex.hindimusic.biz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
				intent.putExtra("lex.hindimusic.biz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Starts a track: sets the playlist's index, then sends AudioService the play action with that
	 * index. The item is read through the adapter's playlist, and nothing is sent without an item
	 * or a service object. Dropping the title view makes refreshPlaybackUi take the new title;
	 * when serviceBound is false the same intent also binds, and onServiceConnected redraws
	 * instead.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = trackListAdapter != null ? (trackListAdapter.playlist != null ? trackListAdapter.playlist.getItem(trackIndex) : null) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setResumeOnStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("lex.hindimusic.biz.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative positions are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the menu for one row. Group ids name the action and item ids carry the track index,
	 * which onContextItemSelected decodes; only valid indexes get a menu. Without an item only the
	 * optional entries gated by the flags can appear.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && isTelephonyAvailable()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Groups 11 to 19 appear only where their handlers in onContextItemSelected act.
			if (audioItem != null) {
				// Cache facts are read only when the cache service is bound and the item can be
				// cached; otherwise an empty cache item yields no download, cancel or delete
				// entries.
				boolean cacheable = this.cacheBound && audioItem.isCacheable();
				CacheItem cacheItem = cacheable ? this.cacheService.getItem(audioItem.uri) : CacheItem.empty();
				boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
				boolean cached = cacheItem.cached;
				// Current means the service holds this playlist and this row is its current index;
				// pause and stop are offered only then.
				boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
				// Not for a pending download or a kept file: download() then neither fetches nor plays.
				if (cacheable && !cached && !this.cacheService.isPending(audioItem.uri)) {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				if (isCurrent) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				}
				// Rewind resets the service position for the current row or the stored cache
				// position for any row, so it needs the current row or a bound cache.
				if (this.audioService != null && (isCurrent || this.cacheBound)) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				if (cached) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Builds "audio_event" from the lower-cased type name.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio47594_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three types above are valid. Any other value throws, so callers must map request
				// codes before calling.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * The text is kept in statusText even when the view is missing, because it is saved in the
	 * bundle and restored in onCreate, and because refreshPlaybackUi and the broadcast handler
	 * compare against it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays and save it to the
	 * playlist file. A template with this playlist's id, modes and activity class is handed over
	 * first through setCurrentPlaylist. The result arrives as PLAYLIST_EXPANDED, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("lex.hindimusic.biz.Audio47594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio47594_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio47594/playlist_392127_271569_47594";
		playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistExpander.playlistMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio47594_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio47594_track_files);
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio47594_track_titles);
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio47594_track_descriptions);
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio47594_track_types);
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.FILENAME", "Audio47594_playlist.json");
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Shows the current playlist in the list, starts a cache scan and scrolls back to the saved
	 * row. A waiting auto-play runs only when the service is stopped, or paused on another
	 * playlist, so playback of this playlist is not restarted; either way the wish is used up.
	 * With no playlist or service yet nothing is consumed, and onServiceConnected handles it.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
			} else {
				TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.setPlaylist(this.playlist);
				}
			}
			startCacheRefresh();
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrackIndex >= 0) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// Example: a service paused on this playlist's track 4 stays there; one paused
					// on another screen's playlist switches to this list.
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
						playTrack(this.autoPlayTrackIndex);
					}
					this.autoPlayTrackIndex = -1;
				} else if (this.autoPlayPending) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Mode preferences live in their own named file, apart from getPreferences, which holds the
	 * list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("lex.hindimusic.biz.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF. valueOf never returns null, so the playlist and
	 * service fallbacks are reached only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode;
		SharedPreferences audioPreferences = getAudioPreferences();
		if (audioPreferences != null) {
			mode = Playlist.PlaylistMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.playlistMode;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaylistMode();
			}
			return Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Before API 23 apps need no per-app grant to write system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing TelephonyManager is treated as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes back from the system settings screen. Its resultCode is not used;
		// the grant is checked directly, a granted request continues with the stored code and
		// track, and a refused one is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
					requestStorageAndSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the player buttons. Play sends the playlist's current index; prev and next go to the
	 * service only while it holds this playlist, and otherwise just move the cursor in the
	 * activity's playlist and redraw. Shuffle toggles; repeat steps OFF, one track, all tracks,
	 * then OFF again.
	 */
	@Override
	public void onClick(View view) {
		int id = view != null ? view.getId() : -1;
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.resumePosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// With no playlist, track 0 is requested.
				intent.putExtra("lex.hindimusic.biz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("lex.hindimusic.biz.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Dispatches the track menu. Each group's handler returns true even when its checks stop it
	 * from acting, so the click is not passed on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		// Group ids encode the action and item ids encode the track index. Groups 1 to 4, 6 and 11
		// to 19 are added in onCreateTrackContextMenu.
		switch (menuItem.getGroupId()) {
			// Writing system settings is asked for first when missing, then storage permission;
			// both steps keep the code and track in the pending fields.
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(1, itemId);
					} else {
						requestWriteSettingsAndSetRingtone(1, itemId);
					}
				}
				return true;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(2, itemId);
					} else {
						requestWriteSettingsAndSetRingtone(2, itemId);
					}
				}
				return true;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(3, itemId);
					} else {
						requestWriteSettingsAndSetRingtone(3, itemId);
					}
				}
				return true;
			case 4:
				if (this.shareMenuEnabled) {
					// Shares the row's description, or "listening to" this screen's title when
					// that text is empty.
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String description = describeNowPlaying(audioItem);
							String shareText;
							if (description.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
							} else {
								shareText = description;
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// The item is parked in pendingTrackInfoItem and the progress dialog opened;
			// onPrepareDialog then calls prepareDialog(3), which starts the fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Download then play. The cache service receives a PendingIntent for the PLAY action
			// carrying the track index, playlist id, manager prefix, title and a second
			// PendingIntent that reloads the playlist file, so playback can be started later from
			// outside this activity.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestIdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("lex.hindimusic.biz.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("lex.hindimusic.biz.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("lex.hindimusic.biz.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("lex.hindimusic.biz.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("lex.hindimusic.biz.extra.PLAYLIST_MANAGER_PREFIX", Audio47594_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("lex.hindimusic.biz.extra.TITLE", title);
						}
						Intent loadIntent = Audio47594_PlaylistManager.createLoadIntent(this, "Audio47594_playlist.json");
						playIntent.putExtra("lex.hindimusic.biz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
						// Request codes come from RequestIdGenerator.next() because the platform
						// matches PendingIntents by request code and Intent equality, ignoring
						// extras, and with flags 0 hands back an existing match unchanged.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes as a DOWNLOAD intent with AUTOPLAY set.
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("lex.hindimusic.biz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("lex.hindimusic.biz.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("lex.hindimusic.biz.extra.AUTOPLAY", true);
							downloadIntent.putExtra("lex.hindimusic.biz.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Queues a download without playback, again directly or through a DOWNLOAD intent.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("lex.hindimusic.biz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("lex.hindimusic.biz.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("lex.hindimusic.biz.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Cancels only a queued or running download: FileDownloader gets the address, the
			// current time and the cache file in use.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						AudioCacheService service = this.cacheService;
						String uri = audioItem.uri;
						if (service.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = service.cacheMap.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("lex.hindimusic.biz.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("lex.hindimusic.biz.extra.FROM_URI", uri);
								cancelIntent.putExtra("lex.hindimusic.biz.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("lex.hindimusic.biz.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			// Group 15 is handled like play.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only on the row the service is playing from this playlist; resume
			// data is cleared first.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setResumeOnStart(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.resumePosition = 0;
					this.audioService.setResumeOnStart(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				return true;
			// For the playing row the service seeks to the start and the cached position is reset;
			// for another row only the cached position is reset, which needs a cache service. The
			// list is redrawn only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.resumePosition = 0;
						this.audioService.setResumeOnStart(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.cacheService != null) {
							this.cacheService.delete(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("lex.hindimusic.biz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("lex.hindimusic.biz.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the screen: inflates the player controls into their stub, wires the buttons,
	 * prepares the list, restores saved fields, then gets a playlist. A fresh start reads
	 * auto-play wishes from the intent; a recreated one takes none.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		boolean gettingTrackInfo;
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio47594_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Example: with package "lex.hindimusic.biz", the array entry "Audio47594" matches this
		// class and gives its index.
		if (this.activityIndex == -1) {
			// position of this activity in the list of top-level activity classes
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int k = 0; k < classNames.length; k++) {
				if (name.equals(prefix + classNames[k])) {
					index = k;
					break;
				}
			}
			this.activityIndex = index;
		}
		// Restores dialog texts, spinner and refresh flags. A restored pending item means a fetch
		// was under way when the activity went away.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			} else {
				gettingTrackInfo = false;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Example: a fresh launch with AutoPlayTrack 2 plays track 2; after recreation the
			// extra is ignored because the bundle is non-null.
			this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Opening from the notification or recreating must not start playback by itself.
		this.autoPlayPending = bundle == null && !fromNotification;
		// When the manager is already loading, no second load is started and the receiver gets its
		// result. Only a fresh start recomputes whether the playlist can expand.
		if (Audio47594_PlaylistManager.isLoading(this)) {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio47594_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A normal launch accepts a saved playlist file up to one day old.
				// While the track-info dialog is showing or being fetched, the age limit is 0. The
				// service receives this limit as MAX_AGE_MILLISECS; what 0 means there is decided
				// by the playlist manager.
				loadPlaylistFile(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A fixed playlist is built from the resource arrays and shown at once, with no
				// manager round trip.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio47594/playlist_392127_271569_47594";
				playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.STATIC;
				Resources resources = getResources();
				playlistExpander.setTracks(resources.getStringArray(R.array.Audio47594_track_files), resources.getStringArray(R.array.Audio47594_track_titles), resources.getStringArray(R.array.Audio47594_track_descriptions), resources.getStringArray(R.array.Audio47594_track_types));
				playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistExpander.playlistMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.activityClassName = getClass().getName();
				this.playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// Until onToolbarSwatchReady passes colors, the controls take the toolbar theme's.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows details; its view is kept in trackInfoView because prepareDialog and
		// onSaveInstanceState look inside it, and closing it either way clears showingTrackInfo.
		// Dialog 3 is the spinner during a fetch.
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio47594.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio47594.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner cancels the fetch and forgets the item; with no
						// task recorded the listener does nothing.
						if (Audio47594.this.trackInfoTask != null) {
							Audio47594.this.trackInfoTask.cancel(true);
							Audio47594.this.trackInfoTask = null;
							Audio47594.this.pendingTrackInfoItem = null;
							Audio47594.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an always-visible toolbar action. The refresh item is kept only when the
	 * playlist can be expanded, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and re-expands the playlist. Share prefers the service's
	 * now-playing text when it is prepared, adds a remote item's address, and falls back to this
	 * screen's title. The shuffle entries set the mode but leave handled false, so the superclass
	 * also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// Without a prepared service, the playlist's current item is described instead.
				if (this.audioService == null || !this.audioService.isPrepared()) {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						text = describeNowPlaying(this.playlist.getCurrentItem());
					}
				} else {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		// The list position is written on every pause, and configurationChanging goes back to
		// false.
		super.onPause();
		savePlaybackState();
		this.configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Passes the current showingTrackInfo, so dialog 2 is filled only while it is meant to
		// show.
		prepareDialog(id, this.showingTrackInfo);
	}

	/**
	 * Ends any track-info fetch, as showTrackInfo does, and starts the next dialog at its top.
	 */
	void resetTrackInfoState() {
		this.pendingTrackInfoItem = null;
		this.trackInfoTask = null;
		this.trackInfoScrollY = 0;
	}

	/**
	 * Writes the track info fields into the dialog's views, if it was created, before it is shown.
	 */
	void applyTrackInfoFields() {
		prepareDialog(2, true);
	}

	/**
	 * The track info part of onPrepareDialog: fills the dialog while it is showing track info.
	 */
	void prepareTrackInfoDialog() {
		prepareDialog(2, this.showingTrackInfo);
	}

	/**
	 * Fills dialog 2 from the track info fields, or for dialog 3 starts the fetch that fits the
	 * pending item: a status lookup for a live stream with a new address, the details at once for
	 * a stream whose last lookup was empty, file tags for an asset, or tags read from the address
	 * otherwise. Without an item the spinner closes with an error message.
	 */
	private void prepareDialog(int id, boolean showingTrackInfo) {
		int artistVisibility;
		int albumVisibility;
		int yearVisibility;
		int shoutcastVisibility;
		int descriptionVisibility;
		String titleText;
		if (id == 2) {
			if (showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
						titleText = getString(R.string.track_has_no_title);
					} else {
						titleText = this.trackInfoTitle;
					}
					textView.setText(titleText);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider line, text) is hidden when its field is null or
				// empty, so only known details show.
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					artistVisibility = View.GONE;
				} else {
					artistVisibility = View.VISIBLE;
				}
				if (artistHeading != null) {
					artistHeading.setVisibility(artistVisibility);
				}
				if (artistLine != null) {
					artistLine.setVisibility(artistVisibility);
				}
				if (artistText != null) {
					if (artistVisibility == View.VISIBLE) {
						artistText.setText(this.trackInfoArtist);
					}
					artistText.setVisibility(artistVisibility);
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					albumVisibility = View.GONE;
				} else {
					albumVisibility = View.VISIBLE;
				}
				if (albumHeading != null) {
					albumHeading.setVisibility(albumVisibility);
				}
				if (albumLine != null) {
					albumLine.setVisibility(albumVisibility);
				}
				if (albumText != null) {
					if (albumVisibility == View.VISIBLE) {
						albumText.setText(this.trackInfoAlbum);
					}
					albumText.setVisibility(albumVisibility);
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					yearVisibility = View.GONE;
				} else {
					yearVisibility = View.VISIBLE;
				}
				if (yearHeading != null) {
					yearHeading.setVisibility(yearVisibility);
				}
				if (yearLine != null) {
					yearLine.setVisibility(yearVisibility);
				}
				if (yearText != null) {
					if (yearVisibility == View.VISIBLE) {
						yearText.setText(this.trackInfoYear);
					}
					yearText.setVisibility(yearVisibility);
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					shoutcastVisibility = View.GONE;
				} else {
					shoutcastVisibility = View.VISIBLE;
				}
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(shoutcastVisibility);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(shoutcastVisibility);
				}
				if (shoutcastText != null) {
					if (shoutcastVisibility == View.VISIBLE) {
						shoutcastText.setText(this.trackInfoShoutcast);
					}
					shoutcastText.setVisibility(shoutcastVisibility);
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					descriptionVisibility = View.GONE;
				} else {
					descriptionVisibility = View.VISIBLE;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(descriptionVisibility);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(descriptionVisibility);
				}
				if (descriptionText != null) {
					if (descriptionVisibility == View.VISIBLE) {
						descriptionText.setText(this.trackInfoDescription);
					}
					descriptionText.setVisibility(descriptionVisibility);
					if (descriptionVisibility == View.VISIBLE) {
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; before layout the
							// ScrollView has no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio47594.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						this.pendingTrackInfoItem = audioItem;
						ShoutcastMetadataTask.Callback metadataCallback = new ShoutcastMetadataTask.Callback() {
							@Override
							public void onMetadataLoaded(TrackMetadata trackMetadata) {
								// Null metadata becomes TrackMetadata.empty(), which showTrackInfo
								// compares by identity.
								TrackMetadata result = trackMetadata != null ? trackMetadata : TrackMetadata.empty();
								// remember a stream whose status page could not be read, so it is not queried again
								Audio47594.this.lastBadHtml = result == TrackMetadata.empty() ? audioItem.uri : null;
								Audio47594.this.showTrackInfo(audioItem, result);
							}
						};
						ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(metadataCallback);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
						return;
					}
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				this.pendingTrackInfoItem = audioItem;
				TrackInfoTask.Callback tagsCallback = new TrackInfoTask.Callback() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
						// The callback clears the fetch fields at once, then posts the dialog
						// switch to the main thread. A tag title replaces the item's title only
						// when non-empty.
						Audio47594.this.trackInfoTask = null;
						Audio47594.this.pendingTrackInfoItem = null;
						if (Audio47594.this.handler != null) {
							Audio47594.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio47594.this.removeDialog(3);
									Audio47594.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									Audio47594.this.trackInfoAlbum = album;
									Audio47594.this.trackInfoArtist = artist;
									Audio47594.this.trackInfoYear = year;
									Audio47594.this.trackInfoShoutcast = "";
									Audio47594.this.trackInfoDescription = audioItem.description;
									Audio47594.this.trackInfoScrollY = 0;
									Audio47594.this.showingTrackInfo = true;
									Audio47594.this.showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					FileMetadataLoadTask fileTask = new FileMetadataLoadTask(tagsCallback);
					this.trackInfoTask = fileTask;
					try {
						String uri = audioItem.uri;
						// A dialog restored after a rotation runs before the playlist is loaded again.
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and address "a.mp3" open "audio/a.mp3" from the
						// assets; with no folder, "a.mp3" is opened.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						fileTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio47594.this.removeDialog(3);
									Toast.makeText(Audio47594.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				StreamMetadataLoadTask streamTask = new StreamMetadataLoadTask(tagsCallback);
				this.trackInfoTask = streamTask;
				streamTask.execute(audioItem.uri);
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio47594.this.removeDialog(3);
						Toast.makeText(Audio47594.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatChoice = subMenu.findItem(itemId);
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ringtone, notification and alarm requests. The track comes from
		// pendingTrackIndex, and the pending fields are cleared after every result, including
		// codes passed to the superclass.
		switch (requestCode) {
			case 1:
				// An empty result array means the request was interrupted
				// and is treated as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from stopped, an expandable playlist is rebuilt if the manager's last status
		// was EXPANDED, or reloaded from the file accepting one day's age if it was SAVED.
		if (this.playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio47594_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets it.
		this.configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the dialog at save time, as nothing tracks it while
		// scrolling.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// Binds AudioService with the START action unless a bind is done or pending, binds the
		// cache service, and registers the three local receivers, each only if not yet registered.
		// refreshPlaybackUi runs before any service connects, so the idle player shows until
		// onServiceConnected redraws.
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("lex.hindimusic.biz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("lex.hindimusic.biz.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound once per start cycle as well; onStop unbinds it.
		bindService(new Intent("lex.hindimusic.biz.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lex.hindimusic.biz.broadcast.STATE_CHANGED");
			intentFilter.addAction("lex.hindimusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("lex.hindimusic.biz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("lex.hindimusic.biz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("lex.hindimusic.biz.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lex.hindimusic.biz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("lex.hindimusic.biz.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Once the cache service is bound and a playlist is shown, reconciles the playlist's cache marks
	 * with the files and the player in the background. A scan still running is replaced.
	 */
	private void startCacheRefresh() {
		if (this.cacheBound && this.playlist != null) {
			if (this.cacheRefreshTask != null) {
				this.cacheRefreshTask.cancel(true);
			}
			this.cacheRefreshTask = new CacheRefreshTask();
			this.cacheRefreshTask.activity = this;
			this.cacheRefreshTask.execute();
		}
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless a save is already under way, cancels the scan,
		// unbinds both services and unregisters the receivers. Cached views are dropped so the
		// next start looks them up again.
		super.onStop();
		if (this.playlistExpandable && !Audio47594_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.cacheRefreshTask != null) {
			this.cacheRefreshTask.cancel(true);
			this.cacheRefreshTask = null;
		}
		// A bind that is connected or still pending is undone. Unbinding clears both flags, so
		// onStart binds again.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		unbindService(this.cacheServiceConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// swatchColor -1 leaves the controls' background as is; textColor goes to applyColorTheme,
		// where -1 means the theme's colors.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows a spinner in the refresh item or, before the menu exists, sets startProgressWhenReady
	 * so onCreateOptionsMenu shows it later.
	 */
	private void startRefreshIndicator() {
		boolean pending;
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(new android.widget.ProgressBar(this));
			pending = false;
		} else {
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	private void stopRefreshIndicator() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Redraws the player. If the service is missing or holds another playlist, everything resets
	 * to the idle state with "no track". Otherwise the bar spans the duration, times and title
	 * come from the service, and while playing the progress runnable is posted to tick each
	 * second. The seek listener seeks only for user drags on this playlist.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is taken from the service only when the view was dropped, no text is
				// known, or it shows "no track", so text set by a broadcast is not overwritten.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getCurrentPosition();
				// A position or duration of -1 shows 0:00.
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio47594.this.audioService != null) {
						if (Audio47594.this.isPlayingCurrentPlaylist()) {
							Audio47594.this.audioService.seekTo(progress);
						}
						Audio47594.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing or not.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row (0 when none) for refreshPlaylistAdapter, plus the
	 * playlist's state and current index.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Moves the bar and time to the service's position and posts itself again after 1000 ms while
	 * the service plays, so the ticking stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio47594.this.audioService != null && Audio47594.this.seekBar != null) {
				int position = Audio47594.this.audioService.getCurrentPosition();
				if (position != -1) {
					Audio47594.this.seekBar.setProgress(position);
					Audio47594.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					Audio47594.this.seekBar.setProgress(position);
					Audio47594.this.setCurrentTimeText("0:00");
				}
				if (Audio47594.this.audioService.isPlaying()) {
					Audio47594.this.seekBar.postDelayed(Audio47594.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Handles service broadcasts only while the service holds this playlist. A state change
	 * updates title, buttons, bar and blink for that state and redraws the list; POSITION_CHANGED
	 * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio47594.this.isPlayingCurrentPlaylist()) {
				if ("lex.hindimusic.biz.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.State state = AudioService.State.valueOf(intent.getStringExtra("lex.hindimusic.biz.extra.STATE"));
					intent.getIntExtra("lex.hindimusic.biz.extra.PLAYER_TYPE", 0);
					switch (state) {
						// Preparing shows pause at once and resets the bar to 0.
						case Preparing:
							if (Audio47594.this.audioService != null) {
								Audio47594.this.setTrackTitle(Audio47594.this.audioService.getNowPlayingText());
							}
							Audio47594.this.updatePlayPauseButtons(true);
							Audio47594.this.stopBlinking();
							if (Audio47594.this.seekBar != null) {
								Audio47594.this.seekBar.setProgress(0);
							}
							Audio47594.this.setCurrentTimeText("0:00");
							break;
						case Playing:
							Audio47594.this.refreshPlaybackUi();
							Audio47594.this.updatePlayPauseButtons(true);
							Audio47594.this.stopBlinking();
							break;
						case Paused:
							Audio47594.this.updatePlayPauseButtons(false);
							if (Audio47594.this.progressBlinker != null) {
								BlinkTimer blinkTimer = Audio47594.this.progressBlinker;
								if (!blinkTimer.running) {
									blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
									blinkTimer.running = true;
								}
							}
							break;
						case Stopped:
							if (Audio47594.this.seekBar == null) {
								Audio47594.this.seekBar = (SeekBar) Audio47594.this.findViewById(R.id.seekbar);
							}
							if (Audio47594.this.seekBar != null) {
								Audio47594.this.seekBar.setProgress(0);
							}
							Audio47594.this.setCurrentTimeText("0:00");
							Audio47594.this.updatePlayPauseButtons(false);
							Audio47594.this.stopBlinking();
							// A stop clears the title unless it already says "no track".
							if (Audio47594.this.statusText != null && !Audio47594.this.statusText.equals(Audio47594.this.getString(R.string.no_track))) {
								Audio47594.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio47594.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("lex.hindimusic.biz.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio47594.this.seekBar != null) {
						int seekPosition = intent.getIntExtra("lex.hindimusic.biz.extra.SEEK_POSITION", 0);
						Audio47594.this.seekBar.setProgress(seekPosition);
						Audio47594.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("lex.hindimusic.biz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("lex.hindimusic.biz.extra.NOW_PLAYING_TEXT");
					// Empty text becomes "no track"; new text while stopped clears a title that is
					// not "no track".
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio47594.this.getString(R.string.no_track);
					} else if (Audio47594.this.audioService != null && Audio47594.this.audioService.getState() == AudioService.State.Stopped && Audio47594.this.statusText != null && !Audio47594.this.statusText.equals(Audio47594.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio47594.this.setTrackTitle(nowPlayingText);
				} else if (!"lex.hindimusic.biz.broadcast.TRACK_CHANGED".equals(action)
						&& "lex.hindimusic.biz.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("lex.hindimusic.biz.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio47594.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * SEQUENTIAL and any other mode get the plain icon in the inactive tint; SHUFFLE keeps the
	 * current drawable and switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stops the blink and leaves the time shown, so blinking never ends hidden. Nothing happens
	 * until the time view has been looked up.
	 */
	private void stopBlinking() {
		if (this.progressBlinker != null && this.currentTimeView != null) {
			BlinkTimer blinkTimer = this.progressBlinker;
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The playlist goes over through setCurrentPlaylist, since only the file name travels in the
	 * intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("lex.hindimusic.biz.Audio47594.PlaylistManager.action.SAVE", null, this, Audio47594_PlaylistManager.class);
		intent.putExtra("lex.hindimusic.biz.PlaylistManager.extra.FILENAME", "Audio47594_playlist.json");
		Audio47594_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"lex.hindimusic.biz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"lex.hindimusic.biz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED take the manager's playlist, apply the stored
	 * modes, sync the service and redraw; NOT_LOADED starts an expansion; an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the playlist is replaced: the service takes the new list only if
				// it has none or holds the same playlist as the old one.
				if (Audio47594.this.audioService == null
						|| Audio47594.this.audioService.getPlaylist() != null && !Audio47594.this.audioService.getPlaylist().isSamePlaylist(Audio47594.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio47594.this.getRepeatMode();
				Playlist.PlaylistMode shuffleMode = Audio47594.this.getShuffleMode();
				Playlist currentPlaylist = Audio47594_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio47594.this.playlist = currentPlaylist;
					// Stored modes override those in the loaded file.
					Audio47594.this.playlist.repeatMode = repeatMode;
					Audio47594.this.playlist.playlistMode = shuffleMode;
					Audio47594.this.syncServiceToPlaylist(Audio47594.this.playlist);
					Audio47594.this.refreshPlaylistAdapter();
					Audio47594.this.updateShuffleIndicator(Audio47594.this.getShuffleMode());
					Audio47594.this.updateRepeatIndicator(Audio47594.this.getRepeatMode());
					// LOADED writes the playlist back at once; EXPANDED does not, since the
					// expansion was asked to save already.
					Audio47594.this.savePlaylist();
					if (updateService) {
						Audio47594.this.audioService.setPlaylist(Audio47594.this.playlist);
						Audio47594.this.audioService.resumePosition = 0;
					}
					Audio47594.this.refreshPlaybackUi();
					if (Audio47594.this.audioService != null && Audio47594.this.isPlayingCurrentPlaylist() && Audio47594.this.audioService.getState() == AudioService.State.Paused && Audio47594.this.progressBlinker != null) {
						BlinkTimer blinkTimer = Audio47594.this.progressBlinker;
						if (!blinkTimer.running) {
							blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.intervalMillis);
							blinkTimer.running = true;
						}
					}
				}
			} else if ("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio47594.this.expandPlaylist();
			} else if ("lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Audio47594.this.audioService == null
						|| Audio47594.this.audioService.getPlaylist() != null && !Audio47594.this.audioService.getPlaylist().isSamePlaylist(Audio47594.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio47594.this.getRepeatMode();
				Playlist.PlaylistMode shuffleMode = Audio47594.this.getShuffleMode();
				Playlist currentPlaylist = Audio47594_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio47594.this.playlist = currentPlaylist;
					Audio47594.this.playlist.repeatMode = repeatMode;
					Audio47594.this.playlist.playlistMode = shuffleMode;
					Audio47594.this.syncServiceToPlaylist(Audio47594.this.playlist);
					Audio47594.this.refreshPlaylistAdapter();
					Audio47594.this.updateShuffleIndicator(Audio47594.this.getShuffleMode());
					Audio47594.this.updateRepeatIndicator(Audio47594.this.getRepeatMode());
					if (updateService) {
						Audio47594.this.audioService.setPlaylist(Audio47594.this.playlist);
						Audio47594.this.audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				Audio47594.this.stopRefreshIndicator();
			} else if (!"lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "lex.hindimusic.biz.Audio47594.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("lex.hindimusic.biz.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio47594.this.stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background scan that makes the cache marks of the playlist's tracks agree with the files on
	 * storage and with the player. doInBackground returns whether any mark changed, and
	 * onPostExecute redraws the list only then and only if not cancelled. It reads the activity's
	 * fields from a worker thread.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio47594 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (this.activity.playlist == null || this.activity.cacheService == null) {
				changed = false;
			} else {
				String externalStorageState = Environment.getExternalStorageState();
				// Read-only mounted storage also counts, since checking a file only needs reading.
				boolean storageMounted = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
				boolean networkConnected = NetworkUtils.isConnected();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int k = 0; k < size && !isCancelled(); k++) {
						AudioItem audioItem = this.activity.playlist.getItem(k);
						if (audioItem != null) {
							String uri = audioItem.uri;
							// The current track is matched by normalized address, ignoring case.
							boolean isCurrent = currentItem != null && audioItem.uri != null && currentItem.uri != null && AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							if (this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// Cached but the file is gone or storage is unavailable: the
									// cached flag is cleared.
									if (!(storageMounted && (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists()))) {
										this.activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageMounted && (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// While online, queued items are queued again if they can be
								// cached and are not streams. Otherwise a PLAYING or STREAMING
								// mark left on a track that is not current becomes STOPPED.
								if (!networkConnected || status != CacheItem.Status.QUEUED) {
									if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
										if (!samePlaylist || !isCurrent) {
											this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
											changed = true;
										}
									}
								} else if (audioItem.isCacheable()) {
									if (!audioItem.type.isLiveStream()) {
										this.activity.cacheService.queueDownload(audioItem.uri);
									}
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, as there is no current track.
					int size = this.activity.playlist.size();
					changed = false;
					for (int k = 0; k < size && !isCancelled(); k++) {
						AudioItem audioItem = this.activity.playlist.getItem(k);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageMounted && (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())) {
										// continue skips the changed flag because the mark is
										// already right.
										continue;
									}
									this.activity.cacheService.setCached(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageMounted && (this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists())) {
										this.activity.cacheService.setCached(uri, true);
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
