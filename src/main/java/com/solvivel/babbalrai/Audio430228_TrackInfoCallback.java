/*
 * Fills the Audio430228 track-info fields from the item's title and description plus any artist,
 * album and year the lookup returned, then binds them and shows dialog 2 after removing dialog 3.
 */
package com.solvivel.babbalrai;

final class Audio430228_TrackInfoCallback implements DialogCallback {

    private final Audio430228 audio;
    private final AudioItem item;

    Audio430228_TrackInfoCallback(Audio430228 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    //> ==============================================================
    //> PUBLIC METHODS
    //> ==============================================================
    @Override
    public void onTrackInfo(TrackInfo result) {

        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null result becomes blank strings, so every field is bound as text rather than null.
        if (result != null) {

            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;

        } else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        // Here the dialog is prepared after binding, while BasicTrackInfo prepares it before
        // assigning the fields.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);

    }

}
