/*
 * A Runnable that closes dialog 3, fills the audio object's track info from the item's title and
 * description alone, and shows dialog 2.
 */
package com.solvivel.babbalrai;

final class Audio430381_BasicTrackInfo implements Runnable {
    final Audio430381 audio;
    final AudioItem item;

    Audio430381_BasicTrackInfo(Audio430381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and stream status are set empty, so values from an earlier track do
        // not carry over.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
