/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each outcome goes out as a local broadcast, and progress is stored as a PlaylistStatus
 * name in private SharedPreferences so other components can query it through getStatus and the is*
 * helpers. LOAD reads a file through PlaylistLoader and can reject it as too old. EXPAND builds a
 * full playlist from the static currentPlaylist and four string-array resources through
 * PlaylistExpander, then may save it. SAVE writes currentPlaylist to a file. CANCEL is handled in
 * onStartCommand, on the main thread, by setting the volatile fields the worker checks after
 * loading or expanding.
 */
package lex.hindimusic.biz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lex.hindimusic.biz.Playlist.PlaylistExpander;
import lex.hindimusic.biz.Playlist.PlaylistLoader;

public class Audio47594_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is set by a successful load or expand and
     * by setCurrentPlaylist; EXPAND uses it as the parent and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also stores it in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing here clears it, so it affects every later request
     * this instance handles.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String PM_NAME = "Audio47594.PlaylistManager";
    private static final String PM_PACKAGE = "lex.hindimusic.biz." + PM_NAME;

    /**
     * Action and broadcast names use the PM_PACKAGE prefix, while the extras use the separate
     * EXTRA_PACKAGE prefix.
     */
    private static final String ACTION_PREFIX = PM_PACKAGE + '.';
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String PREF_NAME = PM_PACKAGE;
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_PACKAGE = "lex.hindimusic.biz.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";

    public Audio47594_PlaylistManager() {
        super("Audio47594" + "_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is accepted however old it is.
     */
    static final Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio47594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. A loader that reports
     * finished or FAILED without throwing also gives null, with status left as the caller set it.
     * On success, status becomes FRESH and AudioService is told before returning.
     */
    private final Playlist loadPlaylist(final String filename,
                                        final long maxPlaylistAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so the age is measured against the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFinished()) {
                    if (!(loader.state == PlaylistLoader.LoaderState.FAILED)) {
                        // Example: with the one-day default of 86,400,000 ms, a file loaded
                        // 90,000,000 ms earlier is STALE. A negative age means loadedAtMillis lies
                        // in the future and is treated the same way.
                        long playlistAge = (now - loader.loadedAtMillis);
                        if (maxPlaylistAgeMilliSecs > 0) {
                            if (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs) {
                                // Playlist is too old. We must refresh.
                                setStatus(PlaylistStatus.STALE);
                                return null;
                            }
                        }
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string matches no constant name.
     */
    static final PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);

    }

    final static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader built from it. On success it ends with
     * SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty filename, or an
     * IOException ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Status is SAVING before the write starts, so onDestroy leaves this loader's state alone
        // and the save can finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.state = PlaylistLoader.LoaderState.SAVING;
            DataOutputStream stream = null;
            try {
                stream = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, MODE_PRIVATE)));
                loader.write(stream);
                loader.state = PlaylistLoader.LoaderState.SAVED;
            } catch (IOException e) {
                loader.state = PlaylistLoader.LoaderState.FAILED;
                // Rethrown after marking the loader FAILED, so the outer catch skips the success
                // broadcast and reports ERROR_SAVING.
                throw e;
            } finally {
                if (stream != null) {
                    try {
                        // Flush runs before close, and the nested finally still closes the stream
                        // if flush throws.
                        stream.flush();
                    } finally {
                        stream.close();
                    }
                }
            }
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, then stores the name. commit writes synchronously, so a getStatus call
     * after it returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    final static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    final static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    final static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING);
    }

    final static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
             || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so broadcasts depend on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not cancelled; the expander is cancelled whenever
        // it is EXPANDING or PENDING.
        if (!(status == PlaylistStatus.SAVING)) {
            // Let saves complete if they've got that far.
            if (loader != null) {
                if (loader.state == PlaylistLoader.LoaderState.LOADING
                 || loader.state == PlaylistLoader.LoaderState.SAVING) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == PlaylistExpander.ExpanderState.EXPANDING
             || expander.state == PlaylistExpander.ExpanderState.PENDING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                   DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
                // Any cancel signal ends the request as CANCELLED_LOADING: the flag, a loader
                // reporting finished, or a cancelled expander. The expander may be left over from
                // an earlier EXPAND on this instance.
                if (cancelled
                 || (loader != null && loader.isFinished())
                 || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                }
                // The not-loaded broadcast carries whatever status loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist as its parent; without one it ends as
                // ERROR_EXPANDING with no filename or id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist parent = currentPlaylist;
                if (parent != null) {
                    final String playlistId = parent.playlistId;
                    // The four ids name string arrays that are read in parallel and passed
                    // together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set and a filename other than "". A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                                              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                        false);
                    // The cancel flag is checked before any resources are read or an expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.playlistId);
                        return;
                    }
                    else {
                        if (parent != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistExpander(parent.playlistId,
                                                                parent.sourcePath);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The parent's description becomes the expander's title, and
                                    // its details become the expander's description.
                                    expander.folder = parent.folder;
                                    expander.title = parent.description;
                                    expander.name = parent.name;
                                    expander.description = parent.details;

                                    playlist = expander.expand(files,
                                                               titles,
                                                               descriptions,
                                                               trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that arrives during expand is reported as CANCELLED_EXPANDING, even
                    // if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expand notification, the broadcast and currentPlaylist all use the
                        // expanded playlist (the parent, from the screen, has no tracks).
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                        // A save here replaces EXPANDED with SAVED or ERROR_SAVING as the final
                        // status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist a load, expand or setCurrentPlaylist last stored.
                Playlist playlist = Audio47594_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Ignored.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because queued intents run one at a time
            // and a queued cancel would only run after the current work. The intent is still
            // passed to super, which queues it, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
