package com.solvivel.babbalrai;

/**
 * Callback for a stream info request on one item; shows the info or remembers the stream
 * whose status page failed.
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

        // The info is passed on as it came; showTrackInfo deals with its value.
        audio.showTrackInfo(item, info);

    }

    @Override
    public void onError(String url, int errorCode) {

        // Only these two codes store the stream URL; all other codes are ignored.
        switch (errorCode) {

            case ShoutcastTask.ERROR_NOT_STATUS:
            case ShoutcastTask.ERROR_UNREADABLE: {
                // Only the last failing URL is kept; a later failure overwrites it.
                audio.lastBadHtml = url;
                break;
            }

        }

    }

}
