package com.solvivel.babbalrai;

/**
 * Callback for a stream info request on one item; shows the info or keeps failure text.
 */
final class Audio430228_StreamInfoListener implements ShoutcastTask.Listener {

    private final Audio430228 audio;
    private final AudioItem item;

    Audio430228_StreamInfoListener(Audio430228 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    //> ==============================================================
    //> PUBLIC METHODS
    //> ==============================================================
    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {

        audio.showTrackInfo(item, info);

    }

    @Override
    public void onError(String error, int errorCode) {

        // Only error codes -3 and -1 store the error text; all other codes are ignored.
        switch (errorCode) {

            case -3:
            case -1: {
                audio.lastBadHtml = error;
                break;
            }

        }

    }

}
