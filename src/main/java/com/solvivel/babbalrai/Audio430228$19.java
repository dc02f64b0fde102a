package com.solvivel.babbalrai;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user track info could not be fetched.
 */
final class Audio430228$19 implements Runnable {

    private final Audio430228 audio;

    Audio430228$19(Audio430228 a) {

        this.audio = a;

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
