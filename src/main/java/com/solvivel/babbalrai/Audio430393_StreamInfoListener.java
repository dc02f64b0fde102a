package com.solvivel.babbalrai;

final class Audio430393_StreamInfoListener implements ShoutcastTask.Listener {
    final Audio430393 owner;
    final AudioItem item;

    Audio430393_StreamInfoListener(Audio430393 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML on the owner; every other code is ignored.
     */
    @Override
    public final void onError(String html, int errCode) {
        switch (errCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
