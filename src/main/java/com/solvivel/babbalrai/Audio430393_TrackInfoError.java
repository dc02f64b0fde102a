package com.solvivel.babbalrai;

import android.widget.Toast;

final class Audio430393_TrackInfoError implements Runnable {
    final Audio430393 owner;

    Audio430393_TrackInfoError(Audio430393 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG; dialog 3 is closed first so it does not stay open
        // behind the message.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
