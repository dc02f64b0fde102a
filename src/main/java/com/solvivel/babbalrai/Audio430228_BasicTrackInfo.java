/*
 * Fills the Audio430228 track-info fields with only the item's title and description and blanks
 * the artist, album, year and stream fields, then binds them and shows dialog 2 after removing
 * dialog 3.
 */
package com.solvivel.babbalrai;

final class Audio430228_BasicTrackInfo implements Runnable {

    private final Audio430228 audio;
    private final AudioItem item;

    Audio430228_BasicTrackInfo(Audio430228 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    //> ==============================================================
    //> PUBLIC METHODS
    //> ==============================================================
    @Override
    public void run() {

        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Binding runs after every field is assigned, so the dialog shows this item's values and
        // none left from a previous one.
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);

    }

}
