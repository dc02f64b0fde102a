/*
 * Closes dialog 3 and shows a long toast that track info could not be got, with the audio object
 * as the toast's context.
 */
package com.solvivel.babbalrai;

import android.widget.Toast;

final class Audio430381_TrackInfoError implements Runnable {
    final Audio430381 audio;

    Audio430381_TrackInfoError(Audio430381 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
