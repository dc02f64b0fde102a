/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, one intent
 * at a time, and reports each outcome through app-local broadcasts whose actions all start with
 * getActionPrefix. The loaded or expanded playlist is kept in a static field. Other classes read
 * it through getCurrentPlaylist, and SAVE and EXPAND work from it, so a LOAD or setCurrentPlaylist
 * has to come first. Every status change is kept in a field and also committed to private
 * SharedPreferences, which is what the static status queries read. CANCEL is handled in
 * onStartCommand on the main thread instead of waiting its turn in the queue.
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

public class Audio430228_PlaylistManager extends IntentService {

    //> ==============================================================
    //> PRIVATE STATIC MEMBERS
    //> ==============================================================
    private static Playlist currentPlaylist = null;

    //> ==============================================================
    //> PRIVATE MEMBERS
    //> ==============================================================
    private volatile boolean cancelRequested = false;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Volatile for the same reason. It holds the loader for a read or for a write, whichever ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * In-memory copy of the last status; error and failure broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, before any intent is handled; every broadcast goes through it and stays
     * inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    //> ==============================================================
    //> PUBLIC METHODS
    //> ==============================================================
    static void setCurrentPlaylist(Playlist list) {

        // Replaces the shared playlist without changing the status or sending a broadcast.
        Audio430228_PlaylistManager.currentPlaylist = list;

    }

    public static String getActionPrefix() {

        return "com.solvivel.babbalrai.Audio430228.PlaylistManager.";

    }

    /**
     * MAX_AGE of 0 turns off the freshness check in loadPlaylist, so a saved file is accepted at
     * any age. A LOAD intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        final Intent intent = new Intent(
            Audio430228_PlaylistManager.getActionPrefix() + "action.LOAD",
            null, context, Audio430228_PlaylistManager.class);

        intent.putExtra(
            "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME",
            fileName);
        intent.putExtra(
            "com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);

        return intent;
    }

    /**
     * Returns UNKNOWN until a status has been written. The stored string must be a PlaylistStatus
     * name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = wrapper.getSharedPreferences(
            "com.solvivel.babbalrai.Audio430228.PlaylistManager",
            Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;

    }

    static Playlist getCurrentPlaylist() {

        return Audio430228_PlaylistManager.currentPlaylist;

    }

    static boolean isExpanding(ContextWrapper wrapper) {

        return (Audio430228_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        final PlaylistStatus status =
            Audio430228_PlaylistManager.getStatus(wrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));

    }

    /**
     * EXPANDING counts as busy for this query as well as for isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        final PlaylistStatus status =
            Audio430228_PlaylistManager.getStatus(wrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));

    }

    //> ==============================================================
    //> PUBLIC OVERRIDDEN METHODS
    //> ==============================================================
    @Override
    public void onCreate() {

        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader is left alone while a save is in progress, so a file being written is not cut
        // short. A read, or a write outside SAVING, is marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
            (this.loader.isReading() || this.loader.isWriting())) {

            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {

            this.expander.cancel();

        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((Audio430228_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

                // LOAD flow: validate the name, read the file, then report success, cancellation
                // or failure. Each of these paths sends exactly one broadcast.
                this.setStatus(PlaylistStatus.LOADING);

                Playlist loaded = null;
                final String fileName = intent.getStringExtra(
                    "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME");
                // With no extra, a saved playlist older than one day is treated as stale.
                final long maxAgeInMillisecs = intent.getLongExtra(
                    "com.solvivel.babbalrai.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

                // Both null and empty names are rejected. With null, the error broadcast carries
                // no file name.
                if ((fileName == null) || "".equals(fileName)) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);

                } else {

                    loaded = this.loadPlaylist(fileName, maxAgeInMillisecs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. That overwrites the status
                    // loadPlaylist set.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) ||
                        ((this.expander != null) && this.expander.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);

                    } else if (loaded != null) {

                        final Playlist list = loaded;

                        if (list != null) {

                            // Broadcast a success message...
                            Intent broadcast = new Intent();

                            broadcast.setAction(
                                Audio430228_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Audio430228_PlaylistManager.currentPlaylist = list;
                            broadcast.putExtra(
                                "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME",
                                fileName);
                            broadcast.putExtra(
                                "com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID",
                                loaded.id);
                            this.broadcastManager.sendBroadcast(broadcast);

                        }

                    } else {

                        // Broadcast a failure message...
                        Intent broadcast = new Intent();

                        broadcast.setAction(
                            Audio430228_PlaylistManager.getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        broadcast.putExtra(
                            "com.solvivel.babbalrai.PlaylistManager.extra.STATUS",
                            this.status.name());
                        broadcast.putExtra(
                            "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME",
                            fileName);
                        this.broadcastManager.sendBroadcast(broadcast);

                    }

                }

            } else if ((Audio430228_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

                // EXPAND flow: rebuild the current playlist from four string-array resources,
                // copying its metadata, then store it, notify, broadcast and optionally save.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = Audio430228_PlaylistManager.currentPlaylist;
                String expandedId = null;
                Playlist expanded = null;

                if (current != null) {

                    expandedId = current.id;

                    // All four resource ids must be supplied. A missing extra defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.FILES_RES_ID",
                        0);
                    final int titlesResId = intent.getIntExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                    final String fileName = intent.getStringExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a file
                    // name that is not empty.
                    final boolean needToSave = (!"".equals(fileName)) && (intent.getBooleanExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false));

                    // A CANCEL that came in earlier stops the expansion before any resource is
                    // read.
                    if (this.cancelRequested) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;

                    } else if (current != null) {

                        final Resources res = this.getResources();

                        if (res != null) {

                            // The builder keeps the id and name of the current playlist; the other
                            // metadata is copied over field by field below.
                            this.expander = new Playlist.PlaylistBuilder(current.id, current.name);

                            if (this.expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = current.description;
                                this.expander.artwork = current.artwork;
                                this.expander.artist = current.artist;
                                this.expander.category = current.category;
                                this.expander.ownerClass = current.ownerClass;
                                expanded = this.expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

                    // A cancelled builder takes priority over any playlist it returned.
                    if ((this.expander != null) && this.expander.isCancelled()) {

                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandedId);

                    } else if (expanded != null) {

                        final Playlist finalExpanded = expanded;

                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (finalExpanded != null) {

                            // Broadcast a success message...
                            Intent broadcast = new Intent();

                            broadcast.setAction(
                                Audio430228_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast, so receivers
                            // read the expanded version.
                            Audio430228_PlaylistManager.currentPlaylist = finalExpanded;
                            broadcast.putExtra(
                                "com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);

                        }

                        // The save runs after the success broadcast. savePlaylist moves the status
                        // on to SAVED or ERROR_SAVING, replacing EXPANDED.
                        if (needToSave) {

                            this.savePlaylist(finalExpanded, fileName);

                        }

                    } else {

                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, expandedId);

                    }

                } else {

                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries no extras.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                }

            } else if ((Audio430228_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

                // Saves the shared playlist. If it or the file name is missing, savePlaylist
                // reports ERROR_SAVING instead.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(
                    Audio430228_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME"));

            } else if ((Audio430228_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

                // Handled separately as soon as the CANCEL action comes in

            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // This runs on the main thread while onHandleIntent may be busy. The flag and the
            // marks on the loader and builder are what the running job checks. The flag is never
            // cleared, so any later LOAD or EXPAND handled by this same instance reports
            // cancellation.
            if ((Audio430228_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

                this.cancelRequested = true;

                if (this.loader != null) {

                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (this.expander != null) {

                    this.expander.cancel();

                }

                this.stopSelf();

            }

        }

        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);

    }

    //> ==============================================================
    //> PUBLIC CONSTRUCTORS
    //> ==============================================================
    public Audio430228_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio430228_PlaylistManager");

    }

    //> ==============================================================
    //> PRIVATE METHODS
    //> ==============================================================
    private void broadcastError(String fileName, String playlistId) {

        // Always sends the current status name. File name and playlist id are added only when they
        // are non-null.
        Intent broadcast = new Intent();

        broadcast.setAction(Audio430228_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solvivel.babbalrai.PlaylistManager.extra.STATUS", this.status.name());

        if ((fileName != null)) {

            broadcast.putExtra(
                "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME", fileName);

        }

        if ((playlistId != null)) {

            broadcast.putExtra(
                "com.solvivel.babbalrai.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        }

        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Reads only the header first to get the saved timestamp, and reads the full playlist only
     * when that timestamp is fresh enough. The status it sets is what the LOAD branch reports on
     * failure. For example, with a one-day limit of 86,400,000 ms and a file saved two hours ago,
     * the age is 7,200,000 ms and the file is FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {

        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {

            try {

                // The time is taken before the header is read, so slow reading cannot make the
                // file look older.
                final long now = System.currentTimeMillis();
                this.loader.readHeader(this, fileName);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

                    final long age = (now - this.loader.timestamp);

                    // && binds tighter than ||, so a limit of 0 or less accepts any age. Otherwise
                    // the age must be between 0 and the limit, so a timestamp in the future counts
                    // as STALE.
                    if (maxAgeInMillisecs <= 0L || age >= 0L && age <= maxAgeInMillisecs) {

                        result = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only about fresh loads.
                        AudioService.onPlaylistLoaded(result);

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

        return result;

    }

    /**
     * Validates its inputs, writes the list through a new loader, then broadcasts PLAYLIST_SAVED,
     * or ERROR with ERROR_SAVING on bad input or an IOException.
     */
    private void savePlaylist(Playlist list, String fileName) {

        if ((list == null) || (fileName == null) || "".equals(fileName)) {

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);

        } else {

            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced so onDestroy can see it. While the status is SAVING,
            // onDestroy does not cancel it.
            this.loader = new Playlist.PlaylistLoader(list);

            if (this.loader != null) {

                try {

                    this.loader.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);

                    // Broadcast a success message...
                    Intent broadcast = new Intent();

                    broadcast.setAction(
                        Audio430228_PlaylistManager.getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                        "com.solvivel.babbalrai.PlaylistManager.extra.FILENAME",
                        fileName);
                    this.broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {

                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(fileName, null);

                }

            }

        }

    }

    // Setter
    private void setStatus(PlaylistStatus status) {

        // Every status change happens on the worker thread, so the synchronous commit blocks only
        // that thread. Once setStatus returns, the static queries read the new value.
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(
            "com.solvivel.babbalrai.Audio430228.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();

            }

        }

    }

}
