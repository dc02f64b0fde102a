package com.solvivel.babbalrai;

import android.widget.Toast;

final class Audio430393$19 implements Runnable {
    final Audio430393 owner;

    Audio430393$19(Audio430393 this$0) {
        this.owner = this$0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG; dialog 3 is closed first so it does not stay open
        // behind the message.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
