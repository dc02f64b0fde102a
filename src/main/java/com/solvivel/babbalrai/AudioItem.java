package com.solvivel.babbalrai;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named as in a section's track_types array: "asset" (a file bundled in
     * the app's assets, url is its asset path), "file" (a remote file) and "stream" (a live
     * stream). The array's fourth kind, "feed", never becomes an item: PlaylistBuilder turns it
     * into the feed's tracks.
     */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public TrackType source;
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    // The live stream's status line, shown next to album and artist in the share text
    public String shoutcast;

    AudioItem(TrackType source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * An item with nothing set, standing for "no track": no listed track is the same as it.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * Same kind, url and title: the same entry of a list.
     */
    public boolean isSameAs(AudioItem other) {
        // An item whose url is null is never the same as any item, not even itself. Titles that
        // are both null count as equal. Description, artist and the other fields are ignored.
        return (other != null) && (url != null) && (source == other.source)
                && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same track. A null a with a non-null b does
        // not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * True when url is a web address (not an asset's path), worth giving along when sharing.
     */
    public boolean hasUrl() {
        return !isAsset() && (url != null) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True when the track comes from the web, so its file can be fetched into the cache; the
     * callers leave live streams out themselves.
     */
    public boolean isDownloadable() {
        return hasUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null kind is written as a null string and read back as null.
        out.writeString((source != null) ? source.name() : null);
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(shoutcast);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String source = in.readString();
            // Java evaluates the arguments left to right, so url, title and description are read
            // in the order they were written. Every read must follow writeToParcel's order.
            // valueOf throws on a name that no TrackType has.
            AudioItem item = new AudioItem((source != null) ? TrackType.valueOf(source) : null,
                    in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
