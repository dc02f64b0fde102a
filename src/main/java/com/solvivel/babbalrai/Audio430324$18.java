package com.solvivel.babbalrai;

/**
 * Shows track info for an item when no details were found: only title and description are kept.
 */
final class Audio430324$18 implements Runnable {
    final Audio430324 this$0;
    final AudioItem val$item;

    Audio430324$18(Audio430324 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
        return;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTimeBlink();
        // The animation starts before the fields are reset here, the reverse of the dialog
        // callback's order.
        this.this$0.startRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        return;
    }
}
