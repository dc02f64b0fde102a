package com.solvivel.babbalrai;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio430324$19 implements Runnable {
    final Audio430324 this$0;

    Audio430324$19(Audio430324 audio) {
        super();
        this.this$0 = audio;
        return;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
