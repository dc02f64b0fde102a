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
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML; every other failure code is ignored.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
