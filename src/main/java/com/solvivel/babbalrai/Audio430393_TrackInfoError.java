package com.solvivel.babbalrai;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio430393_TrackInfoError implements Runnable {
    final Audio430393 owner;

    Audio430393_TrackInfoError(Audio430393 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first so it does not stay open behind the message.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
