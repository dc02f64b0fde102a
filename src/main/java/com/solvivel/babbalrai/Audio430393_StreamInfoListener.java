/*
 * Passes stream info, together with the item it was created for, to owner.showTrackInfo. On an
 * error, it keeps the failing URL in the owner's lastBadHtml only for the two codes handled below
 * and does nothing for any other code.
 */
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
     * Only these two codes keep the stream URL on the owner; every other code is ignored.
     */
    @Override
    public final void onError(String url, int errCode) {
        switch (errCode) {
            case ShoutcastTask.ERROR_NOT_STATUS:
            case ShoutcastTask.ERROR_UNREADABLE:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
