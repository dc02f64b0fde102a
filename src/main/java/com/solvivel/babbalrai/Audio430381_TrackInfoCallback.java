/*
 * Answers a track info request: it closes dialog 3 and fills the audio object's track info from
 * the item's title and description plus any returned artist, album and year. It then refreshes
 * that info and shows dialog 2.
 */
package com.solvivel.babbalrai;

/**
 * Fills the track info fields from the track's tags and reopens dialog 2 with them.
 */
final class Audio430381_TrackInfoCallback implements DialogCallback {
    final Audio430381 audio;
    final AudioItem item;

    Audio430381_TrackInfoCallback(Audio430381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // With no info, the three tag fields are set empty rather than kept from an earlier track
        // or left null.
        if (info == null) {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        } else {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }
}
