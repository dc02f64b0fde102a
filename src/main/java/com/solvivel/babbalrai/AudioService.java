package com.solvivel.babbalrai;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays a section's playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
