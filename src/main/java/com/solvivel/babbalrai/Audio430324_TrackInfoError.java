/*
 * Closes dialog 3 on an Audio430324 screen and shows a long toast saying the track info could not
 * be got.
 */
package com.solvivel.babbalrai;

import android.widget.Toast;

final class Audio430324_TrackInfoError implements Runnable {
    final Audio430324 audio;

    Audio430324_TrackInfoError(Audio430324 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
