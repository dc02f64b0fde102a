/*
 * Shows the track info dialog for an item that has no fetched metadata. It closes dialog 3, stops
 * the blinking, prepares dialog 2, fills the owner's fields with the item's title and description,
 * and blanks the artist, album, year and stream fields. It then binds the fields, marks info as
 * showing and opens dialog 2.
 */
package com.solvivel.babbalrai;

final class Audio430393_BasicTrackInfo implements Runnable {
    final Audio430393 owner;
    final AudioItem item;

    Audio430393_BasicTrackInfo(Audio430393 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinking();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.bindTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
