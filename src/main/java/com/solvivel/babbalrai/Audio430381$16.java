package com.solvivel.babbalrai;

/**
 * Passes ShoutcastTask results for one item back to the Audio430381 screen.
 */
final class Audio430381$16 implements ShoutcastTask.Listener {
    final Audio430381 this$0;
    final AudioItem val$item;

    Audio430381$16(Audio430381 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
        return;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
        return;
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the returned HTML; every other failure code is ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = html;
        }
        return;
    }
}
