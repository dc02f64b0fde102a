/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * Audio430228 instance as the toast's Context.
 */
package com.solvivel.babbalrai;

import android.widget.Toast;

final class Audio430228_TrackInfoError implements Runnable {

    private final Audio430228 audio;

    Audio430228_TrackInfoError(Audio430228 audio) {

        this.audio = audio;

    }

    //> ==============================================================
    //> PUBLIC METHODS
    //> ==============================================================
    @Override
    public void run() {

        audio.removeDialog(3);
        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();

    }

}
