package com.solvivel.babbalrai;

/**
 * Fills the track info fields from a dialog result and reopens dialog 2 with them.
 */
final class Audio430381$17 implements DialogCallback {
    final Audio430381 this$0;
    final AudioItem val$item;

    Audio430381$17(Audio430381 audio, AudioItem item) {
        super();
        this.this$0 = audio;
        this.val$item = item;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (info == null) {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        } else {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        // This path never has Shoutcast data, so that field is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields are set before the refresh so it shows the values for this item.
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshAnimation();
        this.this$0.showDialog(2);
        return;
    }
}
