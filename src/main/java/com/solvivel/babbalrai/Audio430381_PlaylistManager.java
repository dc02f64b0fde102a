/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. Every step's status is also
 * committed to SharedPreferences, so the static helpers can read progress from any context. Load
 * checks the header's age before reading the whole playlist and stores the result in the static
 * currentPlaylist. Expand rebuilds that playlist from string-array resources, and save writes it
 * out, so a load or setCurrentPlaylist must come first. Cancel is handled on the main thread in
 * onStartCommand: it flags the active loader and builder and stops the service.
 */
package com.solvivel.babbalrai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio430381_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.solvivel.babbalrai.Audio430381.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solvivel.babbalrai.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * In-memory copy of the last value given to setStatus; error and not-loaded broadcasts read
     * their EXTRA_STATUS from it. It is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder are replaced at each load, save or expand, and are also read on the
     * main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request, and nothing in this class clears it, so it affects every later
     * load or expand handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist survives after the service stops. Load and expand replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate, which runs before any onHandleIntent call. All result and error
     * broadcasts go through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio430381_PlaylistManager() {
        super("Audio430381_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. By contrast, a load
     * intent without this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(Audio430381_PlaylistManager.ACTION_LOAD, null,
                context, Audio430381_PlaylistManager.class);
        playlistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_FILENAME, filename);
        playlistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Reads only the header first, so a stale or failed file is never read in full. Returns null
     * on cancel, failure, staleness, a missing file or an IO error. Each of these except cancel
     * sets its own status, while a cancel leaves LOADING in place. A fresh playlist is handed to
     * AudioService before the caller stores it in currentPlaylist.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist result = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {

            try {
                // Taken before the header read, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this, filename);
                // A cancel without a failure returns null and leaves the status alone;
                // onHandleIntent then sees loader.isCancelled and reports the cancel itself.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // A non-positive max age accepts the playlist regardless of its age
                long age = now - this.loader.timestamp;
                // A negative age, meaning a save time ahead of now, is treated as stale. With a
                // max age of 86400000 ms, a file saved 90000000 ms ago is stale.
                if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                    result = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gets
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string comes only from setStatus
     * via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.solvivel.babbalrai.Audio430381.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * carrying the filename, which may be null. The playlist is wrapped in a new loader so that a
     * cancel request can reach the write, while onDestroy leaves the loader alone as long as the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;

            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent result = new Intent();
                result.setAction(Audio430381_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(Audio430381_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before preferences are touched, so broadcastError reports the new status
     * even if the preferences are unavailable. commit writes synchronously, so a getStatus call
     * made right after this returns sees the value.
     */
    private void setStatus(final PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences("com.solvivel.babbalrai.Audio430381.PlaylistManager", Context.MODE_PRIVATE);
        this.status = status;
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is taken from the field, so callers must call setStatus before this. The filename
     * and id extras are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Audio430381_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio430381_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio430381_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(Audio430381_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here and as saving below, since an expand replaces the
     * playlist and may end with a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not cancelled, so a write in progress is left
        // to finish. A pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isReading() || this.loader.isWriting()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio430381_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoading reports true as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio430381_PlaylistManager.EXTRA_FILENAME);
                // Without this extra the limit is one day, whereas createLoadIntent passes 0 to
                // accept any age.
                long maxAgeMillis = intent.getLongExtra(Audio430381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // A result is broadcast only if no cancel reached the service, the loader or
                    // the builder; the builder check can reflect an expand handled earlier by this
                    // same instance.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // A null result covers stale, not-found and error cases; the not-loaded
                        // broadcast carries the status so receivers can tell them apart.
                        if (p != null) {
                            Intent newPlaylistIntent = new Intent();
                            newPlaylistIntent.setAction(Audio430381_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audio430381_PlaylistManager.currentPlaylist = p;
                            newPlaylistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_FILENAME, filename);
                            newPlaylistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(newPlaylistIntent);
                        } else {
                            Intent newPlaylistIntent = new Intent();
                            newPlaylistIntent.setAction(Audio430381_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newPlaylistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_STATUS, this.status.name());
                            newPlaylistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newPlaylistIntent);
                        }
                    } else {
                        // Overwrites any status that loadPlaylist set, such as FRESH, with
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Audio430381_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                String id = null;
                // Read once, so a setCurrentPlaylist call made during the build cannot change
                // which playlist is used.
                Playlist current = Audio430381_PlaylistManager.currentPlaylist;
                if (current != null) {
                    id = current.id;
                    // Callers must supply all four ids: 0, the default, is not a valid resource
                    // id.
                    final int filesResId = intent.getIntExtra(Audio430381_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio430381_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio430381_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio430381_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio430381_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this check. For example, a null filename with the
                    // flag set to true gives saveAfterExpanding true, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio430381_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist takes its id, name and four metadata fields
                                // from current; its tracks come from the four string arrays.
                                this.expander = new Playlist.PlaylistBuilder(
                                        current.id, current.name);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                    this.expander.description = current.description;
                                    this.expander.artwork = current.artwork;
                                    this.expander.artist = current.artist;
                                    this.expander.category = current.category;
                                    p = this.expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    // Checked after the build, because a cancel can arrive while the tracks are
                    // being added.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passed the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            Intent newPlaylistIntent = new Intent();
                            newPlaylistIntent.setAction(Audio430381_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers already see the expanded
                            // playlist.
                            Audio430381_PlaylistManager.currentPlaylist = p;
                            newPlaylistIntent.putExtra(Audio430381_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(newPlaylistIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio430381_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio430381_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audio430381_PlaylistManager.currentPlaylist, filename);
            } else if (Audio430381_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio430381_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Marks the loader cancelled directly; loadPlaylist and onHandleIntent both
                    // check isCancelled on it.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stops the service, which also drops requests still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
