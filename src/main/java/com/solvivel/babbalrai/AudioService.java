package com.solvivel.babbalrai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The service that plays a section's playlist. Screens bind it (action START) to read its state
 * and start it with PLAY (extra TRACK_INDEX), PAUSE, STOP, PREV and NEXT. A track plays from the
 * app's assets, from its file in the download cache, or from its URL. Every change goes out as a
 * local broadcast; while a track plays, a notification opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.solvivel.babbalrai.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solvivel.babbalrai.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solvivel.babbalrai.audio.action.STOP";
    private static final String ACTION_PREV = "com.solvivel.babbalrai.audio.action.PREV";
    private static final String ACTION_NEXT = "com.solvivel.babbalrai.audio.action.NEXT";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' hooks
    private static AudioService instance;

    /**
     * The track index of a start request that waits for its playlist (a download's PLAY for a
     * list the service does not hold); the request's title, when it names another track of the
     * loaded list, wins. setAutoPlay(false) drops the request.
     */
    public int startIndex;
    /**
     * Position in milliseconds that the next start of the list's current track begins at when
     * resume-on-start is set. setPlaylist takes it from the list's saved position.
     */
    public int resumePosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    // The track the player holds (preparing, playing or paused), null for none
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private boolean streaming;
    // Where the track being prepared starts, in milliseconds
    private int startPosition;
    private int playerType;
    // The waiting start request starts playback when its list comes
    private boolean autoPlay;
    private boolean resumeOnStart;
    // The list the waiting start request is for, its track's title and, once loaded, the list
    private String requestedPlaylistId;
    private String requestedTitle;
    private Playlist requestedPlaylist;
    private BroadcastReceiver playlistLoadedReceiver;
    private LocalBroadcastManager broadcastManager;
    // The download cache, bound for the files of downloaded tracks
    private AudioCacheService cacheService;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with a list it has loaded. The running
     * service takes it in place of its own when it is the same list, and a start request waiting
     * for that list gets it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called by a playlist manager once it has expanded a list anew, with the expanded list;
     * taken as onPlaylistLoaded takes a list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Managers call from their worker threads, so the hand-over is posted to the main thread,
     * where all playback fields are touched. A list that arrives after the service is gone is
     * dropped.
     */
    private static void offerPlaylist(final Playlist list) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if ((instance != null) && (list != null)) {
                instance.takePlaylist(list);
            }
        });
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

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a list without touching what plays. The list's saved position becomes
     * resumePosition.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            resumePosition = playlist.position;
        }
    }

    /**
     * Whether a start request waiting for its list (startIndex) starts playback once the list is
     * loaded; false drops the request.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Whether the next start of the list's current track begins at resumePosition instead of 0.
     */
    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track plays from its URL: a live stream, or a remote file that is not in the
     * download cache.
     */
    public boolean isStreaming() {
        return streaming && (currentItem != null);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The now-playing text: the current track's title, empty without a track.
     */
    public String getTitle() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    // In milliseconds, -1 without a playing or paused track
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    // In milliseconds, -1 without a playing or paused track
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent("com.solvivel.babbalrai.broadcast.POSITION_CHANGED")
                    .putExtra("com.solvivel.babbalrai.extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE while preparing is ignored. The position is
            // saved in the list so that a resume-on-start can pick it up.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                playlist.position = mediaPlayer.getCurrentPosition();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREV.equals(action) && (playlist != null)) {
            // a stopped list only moves its current track
            playlist.previous();
            if (state != PlaybackState.Stopped) {
                playCurrentTrack(0);
            }
        } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (state != PlaybackState.Stopped) {
                playCurrentTrack(0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        unbindService(cacheServiceConnection);
        instance = null;
        super.onDestroy();
    }

    /**
     * PLAY: resumes the paused track when the index names it, leaves a track that plays or
     * prepares alone, else starts the track at the index (an index outside the list: the
     * current track, or the first). A PLAY for another list (a download's, with PLAYLIST_ID)
     * has that list's manager load it and starts the track once it is loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.solvivel.babbalrai.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.solvivel.babbalrai.extra.PLAYLIST_ID");
        String title = intent.getStringExtra("com.solvivel.babbalrai.extra.TITLE");
        // When the extra is absent, the type from the previous request is kept.
        playerType = intent.getIntExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", playerType);
        // A PLAY that names a list the service does not hold waits for that list instead of
        // touching what plays.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index, title);
            return;
        }
        if (playlist == null) {
            return;
        }
        // The title, when given, overrides the index.
        index = trackIndex(playlist, index, title);
        if (!playlist.isValidIndex(index)) {
            index = playlist.currentIndex();
        }
        // A PLAY for the track the player already holds never restarts it: a paused track resumes,
        // and a playing or preparing track is left alone.
        if ((currentItem != null) && currentItem.isSameAs(playlist.itemAt(index))) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // This must be worked out before setCurrentIndex, because afterwards the index always
        // equals the current index and every start would resume.
        int position = (resumeOnStart && (index == playlist.currentIndex())) ? resumePosition : 0;
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            // The index is still invalid here, meaning the list has no current track, so advance
            // chooses one.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentTrack(position);
    }

    // The track of a start request: the one titled title when the index holds another one
    private static int trackIndex(Playlist list, int index, String title) {
        AudioItem item = list.itemAt(index);
        if ((title != null) && ((item == null) || !title.equals(item.title))) {
            // The first track with an equal title wins; when none matches, the index is kept.
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.itemAt(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /**
     * Keeps the start request, sends the request's load intent to the list's manager and waits
     * for the manager's PLAYLIST_LOADED.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index, String title) {
        // A new request replaces any waiting one, and the earlier receiver is removed, so only one
        // request ever waits.
        startIndex = index;
        autoPlay = true;
        requestedPlaylistId = playlistId;
        requestedTitle = title;
        requestedPlaylist = null;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                // The first PLAYLIST_LOADED ends the wait. If takePlaylist has not kept the list
                // by then, the request is dropped.
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                Playlist list = requestedPlaylist;
                requestedPlaylist = null;
                requestedPlaylistId = null;
                if (autoPlay && (list != null)) {
                    autoPlay = false;
                    setPlaylist(list);
                    // setPlaylist sets resumePosition, but the requested track always starts at 0.
                    list.setCurrentIndex(trackIndex(list, startIndex, requestedTitle));
                    playCurrentTrack(0);
                }
            }
        };
        // The action is the manager's prefix followed by "broadcast.PLAYLIST_LOADED": a prefix
        // "x." gives "x.broadcast.PLAYLIST_LOADED". The category must match the one the sender
        // adds.
        IntentFilter filter = new IntentFilter(
                intent.getStringExtra("com.solvivel.babbalrai.extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra("com.solvivel.babbalrai.extra.PLAYLIST_LOAD_INTENT");
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * A manager's copy of a list replaces the service's own when it is the same list, with the
     * track that plays made current in it; a start request waiting for the list keeps it.
     */
    private void takePlaylist(Playlist list) {
        if (list.matches(playlist)) {
            int index = list.indexOf(currentItem);
            // When the playing track is absent from the new copy, that copy keeps its own current
            // index.
            if (index != -1) {
                list.setCurrentIndex(index);
            }
            playlist = list;
        } else if (TextUtils.equals(list.id, requestedPlaylistId)) {
            requestedPlaylist = list;
        }
    }

    /**
     * Prepares the list's current track from the assets, the download cache or its URL, to start
     * at position once prepared; stops when there is no current track.
     */
    private void playCurrentTrack(int position) {
        // The old player is released first so its callbacks cannot act on the new track. Clearing
        // resumeOnStart means only one start resumes.
        releasePlayer();
        resumeOnStart = false;
        currentItem = playlist.currentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        startPosition = position;
        streaming = false;
        broadcast(new Intent("com.solvivel.babbalrai.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.solvivel.babbalrai.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.solvivel.babbalrai.extra.NOW_PLAYING_TEXT", getTitle()));
        setState(PlaybackState.Preparing);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? currentItem.url : (playlist.folder + "/" + currentItem.url));
                mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so closing it once
                // setDataSource returns leaves playback unaffected.
                asset.close();
            } else if (isDownloaded(currentItem.url)) {
                mediaPlayer.setDataSource(cacheService.getFilePath(currentItem.url));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(currentItem.url);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // advance decides repeat and shuffle. When it leaves no current track, playCurrentTrack
        // stops.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrentTrack(0);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        // Returning true keeps MediaPlayer from also calling onCompletion, which would otherwise
        // move on to the next track after an error.
        return true;
    }

    // The track cannot be played: ERROR with a message, then stopped
    private void fail() {
        broadcast(new Intent("com.solvivel.babbalrai.broadcast.ERROR")
                .putExtra("com.solvivel.babbalrai.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, getTitle())));
        stop();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        if (playlist != null) {
            // Stopping discards the saved position, so a later resume starts at 0.
            playlist.position = 0;
        }
        // The Stopped state is broadcast only once, however many times stop runs.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    // The download cache holds the url's file
    private boolean isDownloaded(String url) {
        return (cacheService != null) && cacheService.isInCache(url) && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean isPrepared() {
        // A track that is still preparing counts as unprepared, so position and duration read -1.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The service stays in the foreground only while preparing or playing. Pausing or stopping
        // removes the notification.
        if ((newState == PlaybackState.Preparing) || (newState == PlaybackState.Playing)) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcast(new Intent("com.solvivel.babbalrai.broadcast.STATE_CHANGED")
                .putExtra("com.solvivel.babbalrai.extra.STATE", newState.name())
                .putExtra("com.solvivel.babbalrai.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The playback notification: the track's title and the list's name; a tap opens the list's
     * screen with extra fromNotification.
     */
    private Notification buildNotification() {
        // From Android O a notification needs its channel to exist first. Creating a channel that
        // already exists does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(playlist.name)
                .setOngoing(true);
        if (playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras. Newer Android versions require the mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }
}
