package com.solvivel.babbalrai;

/**
 * Passes ShoutcastTask results for one item back to the Audio430381 screen.
 */
final class Audio430381_StreamInfoListener implements ShoutcastTask.Listener {
    final Audio430381 audio;
    final AudioItem item;

    Audio430381_StreamInfoListener(Audio430381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The result goes straight to the screen, paired with the item this listener was made for.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the stream URL; every other failure code is ignored.
        if ((code == ShoutcastTask.ERROR_NOT_STATUS) || (code == ShoutcastTask.ERROR_UNREADABLE)) {
            // A later matching error overwrites this, so only the last such URL is kept.
            audio.lastBadHtml = url;
        }
    }
}
