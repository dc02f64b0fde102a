/*
 * Turns a fetched TrackInfo into the track info dialog. It closes dialog 3, stops the blinking,
 * and sets the title and description from the item and the artist, album and year from the
 * TrackInfo. The stream field is cleared, and the fields are bound before dialog 2 is prepared and
 * shown.
 */
package com.solvivel.babbalrai;

final class Audio430393_TrackInfoCallback implements DialogCallback {
    final Audio430393 owner;
    final AudioItem item;

    Audio430393_TrackInfoCallback(Audio430393 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks all three fields, so values from a previous item are not bound
        // again.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
