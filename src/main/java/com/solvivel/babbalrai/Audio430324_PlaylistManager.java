/*
 * A background service that loads a saved playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves it, running one request at a time on the
 * IntentService worker thread. The static currentPlaylist is the playlist shared between requests:
 * LOAD and EXPAND replace it, while SAVE and EXPAND read it. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks work from any component, and each result goes out as a local broadcast. A
 * CANCEL intent is caught in onStartCommand, where it flags the running loader or builder instead
 * of waiting in the queue.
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

public class Audio430324_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance, since IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once true it stays true for this instance, so later LOAD and EXPAND requests report a
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy reach into the builder and loader from the
     * main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to shared preferences by setStatus, and supplies the STATUS
     * extra of broadcasts.
     */
    private volatile PlaylistStatus status;

    public Audio430324_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio430324_PlaylistManager");
        this.loader = null;
        this.expander = null;
        this.cancelled = false;
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.LOAD", null, context, Audio430324_PlaylistManager.class);
        intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", fileName);
        // a max age of 0 accepts the saved playlist however old it is
        intent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the header first to get the saved timestamp, and reads the body only if it is young
     * enough. For example, with maxAgeMillis of one day (86,400,000), a file saved two hours ago
     * (age 7,200,000) is loaded and marked FRESH, while one saved 30 hours ago is marked STALE and
     * null is returned. A timestamp in the future gives a negative age and is rejected unless
     * maxAgeMillis is 0 or less. Returns null on every path except FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the header is read, so the time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                this.loader.readHeader(this, fileName);
                // If the header read was cancelled, no status is set here; onHandleIntent detects
                // the cancellation through the loader.
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    long age = (now - this.loader.timestamp);
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside this service see it.
     * The stored string must be a PlaylistStatus constant name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.solvivel.babbalrai.Audio430324.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast action strings. Extras use the shorter
     * com.solvivel.babbalrai.PlaylistManager.extra. prefix, not this one.
     */
    public static String getActionPrefix() {
        return "com.solvivel.babbalrai.Audio430324.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that the next SAVE or EXPAND request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio430324_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is wrapped in a loader kept in the field, where onDestroy and CANCEL
     * can reach it, and on success PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || ((fileName == null) || "".equals(fileName))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solvivel.babbalrai.Audio430324.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Uses commit rather than apply, so the preference is written before this returns and the next
     * step runs. Any status check from elsewhere then sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.solvivel.babbalrai.Audio430324.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened only from the STATUS extra, so setStatus must run
     * before this. File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.solvivel.babbalrai.Audio430324.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio430324_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean result;
        // True only for EXPANDING.
        if (Audio430324_PlaylistManager.readStatus(wrapper) != PlaylistStatus.EXPANDING) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        boolean result;
        PlaylistStatus status = Audio430324_PlaylistManager.readStatus(wrapper);
        // EXPANDING also counts as loading, so during an expand all three checks report true.
        if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        boolean result;
        PlaylistStatus status = Audio430324_PlaylistManager.readStatus(wrapper);
        // EXPANDING also counts as saving, since an expand may end in a save.
        if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, not in the constructor, because the service context is only usable once
        // created; every broadcast depends on it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled, unless the status is SAVING, so
        // a save in progress is not flagged. A pending or running builder is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && ((this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the file name is checked, so isLoading reports true for the whole
                // request.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME");
                // With no age extra, a saved playlist is accepted for up to one day.
                long maxAgeMillis = intent.getLongExtra("com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Checked whatever loadPlaylist returned. The flag, a cancelled loader, or a
                    // builder cancelled during an earlier EXPAND in this instance all end as
                    // CANCELLED_LOADING, and the read playlist is not made current.
                    if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.solvivel.babbalrai.Audio430324.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on a successful, uncancelled
                                // load.
                                Audio430324_PlaylistManager.currentPlaylist = playlist;
                                loadedIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The STATUS extra carries what loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, telling receivers why nothing loaded.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.solvivel.babbalrai.Audio430324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist; without one the request ends in
                // ERROR_EXPANDING with no id.
                Playlist current = Audio430324_PlaylistManager.currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each of the four resource ids must be supplied. An absent extra gives 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.solvivel.babbalrai.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.solvivel.babbalrai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.solvivel.babbalrai.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // A null file name with the flag set still gives true, and then savePlaylist
                    // reports ERROR_SAVING.
                    if (("".equals(fileName)) || (!intent.getBooleanExtra("com.solvivel.babbalrai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    // A CANCEL already received by this instance stops the request before any
                    // building starts.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new playlist keeps the current one's id, name, description,
                                // artwork, artist and link, with the tracks from the four arrays
                                // added.
                                this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = current.description;
                                    this.expander.artwork = current.artwork;
                                    this.expander.artist = current.artist;
                                    this.expander.link = current.link;
                                    // Builds on the worker thread; a CANCEL meanwhile reaches the
                                    // builder through expander.cancel().
                                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building, so a cancel during addTracks or build discards the
                    // result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the shared playlist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.solvivel.babbalrai.Audio430324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the shared playlist means a later SAVE writes the
                                // expanded version.
                                Audio430324_PlaylistManager.currentPlaylist = expanded;
                                expandedIntent.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast, so the status moves from
                                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                                this.savePlaylist(expanded, fileName);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment, which may be null and then
                // gives ERROR_SAVING.
                this.savePlaylist(Audio430324_PlaylistManager.currentPlaylist, intent.getStringExtra("com.solvivel.babbalrai.PlaylistManager.extra.FILENAME"));
            } else if ("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still running. The intent is still passed to super and queued, and
        // onHandleIntent then ignores it.
        if ((intent != null) && ("com.solvivel.babbalrai.Audio430324.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
