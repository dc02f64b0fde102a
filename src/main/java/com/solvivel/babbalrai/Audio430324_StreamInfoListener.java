package com.solvivel.babbalrai;

/**
 * Passes ShoutcastTask results for one item back to the Audio430324 screen.
 */
final class Audio430324_StreamInfoListener implements ShoutcastTask.Listener {
    final Audio430324 audio;
    final AudioItem item;

    Audio430324_StreamInfoListener(Audio430324 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The item is the one captured at construction, not whichever item the screen shows now.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the stream URL; every other failure code is ignored.
        if ((code == ShoutcastTask.ERROR_NOT_STATUS) || (code == ShoutcastTask.ERROR_UNREADABLE)) {
            // Each matching failure overwrites the last, so only the latest URL is kept.
            audio.lastBadHtml = url;
        }
    }
}
