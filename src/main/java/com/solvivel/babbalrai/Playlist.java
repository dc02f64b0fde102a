package com.solvivel.babbalrai;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A section's tracks with the current track, the repeat and shuffle modes and the player's state.
 * PlaylistBuilder makes one from a section's arrays, expanding feeds into their tracks;
 * PlaylistLoader keeps one in a JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    // TRACK_ENDED: the player moves on by itself at the end of a track
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    // The track type of a feed entry in a section's track_types array
    private static final String FEED_TYPE = "feed";

    /**
     * Shared by all playlists and seeded once, when the class loads.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    // Folder inside the assets that asset tracks are opened from; none when null or empty
    public String folder;
    public String description;
    public String artwork;
    public String artist;
    public String category;
    public String link;
    // Class name of the screen that owns the playlist
    public String ownerClass;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Index of the current track in the list, -1 for none
    public int currentIndex = -1;
    // Playback position in the current track, in milliseconds
    public int position;

    private final List<AudioItem> items;
    // Play order under SHUFFLE: order[k] is the index of the k-th track to play
    private int[] order;

    /**
     * Keeps the given list itself, not a copy; order is sized to it only here.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // order starts as the identity, so SHUFFLE before any shuffle() plays in list order.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Called before playlists are compared; there is nothing to set up for that.
     */
    public static void prepare() {
    }

    /**
     * True when the section's arrays hold a feed, so its list has to be expanded (fetched) rather
     * than built at once.
     */
    public static boolean hasFeed(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type with no matching file is not counted.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            // An exact, case-sensitive match, as build uses.
            if (FEED_TYPE.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    // Null for an index outside the list
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    // Row index holds a track that can be played
    public boolean isPlayableAt(int index) {
        // A track without a url is listed but cannot be played.
        return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).url);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the list holds the same track twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The url of track index (the key the download cache knows it by), null outside the list.
     */
    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    // The same playlist (same id), whatever its tracks now are
    public boolean matches(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    // The same playlist with the same tracks in the same list order
    public boolean isSamePlaylist(Playlist other) {
        // The size check comes first, so other.items.get(i) never runs past its end.
        if (!matches(other) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // The same track urls in the same play order
    public boolean matchesIds(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int k = 0; k < items.size(); k++) {
            // Compares the k-th played track of each, so lists in different list order but the
            // same play order match; ids are not compared.
            if (!TextUtils.equals(items.get(orderAt(k)).url, other.items.get(other.orderAt(k)).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order, used while shuffleMode is SHUFFLE. The current track stays current.
     */
    public void shuffle() {
        // Fisher-Yates: each step swaps with a j in 0..i, giving every order the same chance. Only
        // order changes; currentIndex is a list index, so the current track stays current while
        // its play position moves.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track in play order (from none to the first). Past the last track
     * ALL_TRACKS starts over and the other modes leave no current track (-1). ONE_TRACK keeps an
     * ended track (TRACK_ENDED) current, to be played again; a MANUAL advance leaves a ONE_TRACK
     * repeat for the next track.
     */
    public void advance(AdvanceReason reason) {
        // ONE_TRACK repeats only on TRACK_ENDED and only with a current track; with none it falls
        // through and starts the play order.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            position = 0;
            return;
        }
        // playPosition(-1) is -1, so from no track next is 0. Example: order {2,0,1} under
        // SHUFFLE, currentIndex 0 is at play position 1, so next is 2 and currentIndex becomes 1.
        int next = playPosition(currentIndex) + 1;
        // With 3 tracks next 3 becomes 0 under ALL_TRACKS and -1 otherwise; for an empty list
        // moveTo turns either into -1.
        if (next >= items.size()) {
            next = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        moveTo(next);
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS goes round to
     * the last; the other modes stay on the first.
     */
    public void previous() {
        // From no track previous is -2, which lands on the last track (ALL_TRACKS) or the first.
        int previous = playPosition(currentIndex) - 1;
        if (previous < 0) {
            // For an empty list this is -1, so no track is current.
            previous = (repeatMode == RepeatMode.ALL_TRACKS) ? (items.size() - 1) : 0;
        }
        moveTo(previous);
    }

    private void moveTo(int playPosition) {
        // Positions outside 0..size-1 mean no current track. position resets even when the track
        // stays, as previous() on the first track does.
        currentIndex = ((playPosition >= 0) && (playPosition < items.size())) ? orderAt(playPosition) : -1;
        position = 0;
    }

    private int orderAt(int playPosition) {
        // Under SEQUENTIAL order is not read, so switching to SHUFFLE plays whatever order was
        // last drawn or loaded.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[playPosition] : playPosition;
    }

    /**
     * Linear search; -1 when index is in no play position, as for -1 itself.
     */
    private int playPosition(int index) {
        for (int k = 0; k < items.size(); k++) {
            if (orderAt(k) == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist from tracks given as four parallel arrays (files, titles, descriptions,
     * types), as a section's string-arrays hold them. A track of type "feed" is expanded into the
     * tracks of that RSS feed, and the feed's description, artwork, author, category and link
     * become the playlist's. The builder's own values of those are the defaults.
     */
    public static class PlaylistBuilder {

        private enum BuilderState { IDLE, PENDING, RUNNING, DONE, CANCELLED }

        // Becomes the playlist's id
        public String cacheKey;
        public PlaylistSource source;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String ownerClass;
        public String description;
        public String artwork;
        public String artist;
        public String category;
        public String link;
        public int currentIndex = -1;
        public int position;

        private final String name;
        // Each entry: file, title, description, type
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * volatile so a cancel from another thread is seen by the unlocked isCancelled checks
         * inside build.
         */
        private volatile BuilderState state = BuilderState.IDLE;

        /**
         * A builder for a screen's playlist, named after the screen's title.
         */
        public PlaylistBuilder(Context context) {
            // No id here; a context that is not an Activity gives a null name.
            this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String name) {
            this.cacheKey = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public synchronized PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Read up to files.length, so titles, descriptions and types must be at least as long
            // or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
            }
            // Only IDLE moves to PENDING; adding tracks never revives a cancelled builder or
            // resets a running or finished one.
            if (state == BuilderState.IDLE) {
                state = BuilderState.PENDING;
            }
            return this;
        }

        /**
         * Makes the playlist, fetching the feeds on the calling thread. Null when cancelled or
         * when a feed cannot be fetched or read.
         */
        public Playlist build() {
            // The check and the move to RUNNING share cancel's lock, so a cancel either comes
            // first and build returns null, or comes after and is caught by the checks below.
            synchronized (this) {
                if (state == BuilderState.CANCELLED) {
                    return null;
                }
                state = BuilderState.RUNNING;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (String[] entry : entries) {
                    // Feed types must match exactly; other types are upper-cased, so "file" names
                    // TrackType.FILE, and an unknown type throws IllegalArgumentException.
                    if (FEED_TYPE.equals(entry[3])) {
                        if (!readFeed(entry[0], items)) {
                            return null;
                        }
                    } else {
                        items.add(new AudioItem(AudioItem.TrackType.valueOf(entry[3].toUpperCase(Locale.US)),
                                entry[0], entry[1], entry[2]));
                    }
                    // Checked after each entry; inside a feed readFeed checks on every event.
                    if (isCancelled()) {
                        return null;
                    }
                }
                // readFeed stored the feed's channel details in the builder's fields, so they land
                // here over the defaults.
                Playlist playlist = new Playlist(cacheKey, name, items);
                playlist.source = source;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.ownerClass = ownerClass;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.artist = artist;
                playlist.category = category;
                playlist.link = link;
                playlist.currentIndex = currentIndex;
                playlist.position = position;
                // Only SHUFFLE draws an order; currentIndex is kept as the list index given, so
                // the same track stays current.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            } finally {
                // Only RUNNING becomes DONE, so a cancel during the build stays CANCELLED, also on
                // the null returns.
                synchronized (this) {
                    if (state == BuilderState.RUNNING) {
                        state = BuilderState.DONE;
                    }
                }
            }
        }

        public synchronized void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        // Tracks are added and waiting for build
        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        /**
         * Adds the tracks (enclosures) of the RSS feed at url and takes the channel's details.
         * False when the feed cannot be fetched or read, or the build is cancelled meanwhile.
         */
        private boolean readFeed(String url, List<AudioItem> items) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Any code but 200, 3xx and 204 included, fails the feed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    // Names keep their prefix, as in itunes:author
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the XML declaration.
                    parser.setInput(connection.getInputStream(), null);
                    AudioItem item = null;
                    boolean inImage = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // Checked on every event, so a cancel ends a long feed without reading the
                        // rest.
                        if (isCancelled()) {
                            return false;
                        }
                        String tag = parser.getName();
                        if (event == XmlPullParser.END_TAG) {
                            if ("item".equals(tag)) {
                                // An item without an enclosure url is dropped.
                                if (item.url != null) {
                                    items.add(item);
                                }
                                item = null;
                            } else if ("image".equals(tag)) {
                                inImage = false;
                            }
                        } else if (event != XmlPullParser.START_TAG) {
                            continue;
                        } else if ("item".equals(tag)) {
                            // Feed tracks are all FILE tracks; title and description come from the
                            // item's own tags.
                            item = new AudioItem(AudioItem.TrackType.FILE, null, null, null);
                        } else if (item != null) {
                            // Inside an item only enclosure, title and description count; channel
                            // tags are read only outside items.
                            if ("enclosure".equals(tag)) {
                                item.url = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(tag)) {
                                item.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                item.description = parser.nextText();
                            }
                        } else if ("image".equals(tag)) {
                            // Inside the image, only url is taken, as the artwork; the image's own
                            // title, link and description leave the channel's alone.
                            inImage = true;
                        } else if (inImage) {
                            if ("url".equals(tag)) {
                                artwork = parser.nextText();
                            }
                        } else if ("description".equals(tag)) {
                            // Channel values go to the builder's fields; with several feeds in one
                            // build the last feed read wins.
                            description = parser.nextText();
                        } else if ("link".equals(tag)) {
                            link = parser.nextText();
                        } else if ("category".equals(tag)) {
                            category = parser.nextText();
                        } else if ("itunes:author".equals(tag)) {
                            artist = parser.nextText();
                        }
                    }
                    return true;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Keeps a playlist in a JSON file of the app's files: {"timestamp": saved time, "playlist":
     * {...}}. readHeader reads only the saved time; readPlaylist then reads the list. Setting state
     * to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so CANCELLED set from another thread is seen by the read loops.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        // When the file was saved, in milliseconds since the epoch
        public long timestamp;

        private Playlist playlist;
        private String fileName;

        // A loader for reading
        public PlaylistLoader() {
        }

        // A loader for writing the playlist
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // The file is not a saved playlist
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the saved time into timestamp. FileNotFoundException when there is no such file.
         */
        public void readHeader(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            // openFileInput throws FileNotFoundException before the state changes, so a missing
            // file leaves state as it was.
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                updateState(LoaderState.READING);
                reader.beginObject();
                // write always puts timestamp first, so a file whose first name is anything else
                // is not a saved playlist.
                if ("timestamp".equals(reader.nextName())) {
                    timestamp = reader.nextLong();
                    updateState(LoaderState.DONE);
                } else {
                    updateState(LoaderState.FAILED);
                }
            } catch (IllegalStateException e) {
                updateState(LoaderState.FAILED);
            } finally {
                reader.close();
            }
        }

        /**
         * Reads the playlist of the file readHeader read. Null when cancelled meanwhile.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs readHeader first, which sets fileName.
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                updateState(LoaderState.READING);
                Playlist result = null;
                reader.beginObject();
                // A cancel is checked between top-level keys and, in readList, between items.
                while (reader.hasNext() && !isCancelled()) {
                    if ("playlist".equals(reader.nextName())) {
                        result = readList(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                // updateState keeps CANCELLED, so a cancelled read returns null rather than a
                // partial list.
                updateState(LoaderState.DONE);
                return isCancelled() ? null : result;
            } finally {
                reader.close();
            }
        }

        public void write(Context context, String fileName) throws IOException {
            // Set directly, not through updateState, so a write also clears an earlier CANCELLED.
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any existing file of that name.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"));
            try {
                writer.beginObject();
                // Written first because readHeader reads only the first name.
                writer.name("timestamp").value(System.currentTimeMillis());
                writer.name("playlist").beginObject();
                put(writer, "id", playlist.id);
                put(writer, "name", playlist.name);
                put(writer, "folder", playlist.folder);
                put(writer, "description", playlist.description);
                put(writer, "artwork", playlist.artwork);
                put(writer, "artist", playlist.artist);
                put(writer, "category", playlist.category);
                put(writer, "link", playlist.link);
                put(writer, "ownerClass", playlist.ownerClass);
                // Enums are written with toString and read back with valueOf, so renaming a
                // constant makes older saved files fail to load.
                put(writer, "source", playlist.source);
                put(writer, "repeatMode", playlist.repeatMode);
                put(writer, "shuffleMode", playlist.shuffleMode);
                // Ints are written as JSON numbers, unlike the strings put writes.
                writer.name("currentIndex").value(playlist.currentIndex);
                writer.name("position").value(playlist.position);
                writer.name("items").beginArray();
                for (AudioItem item : playlist.items) {
                    writer.beginObject();
                    put(writer, "source", item.source);
                    put(writer, "url", item.url);
                    put(writer, "title", item.title);
                    put(writer, "description", item.description);
                    put(writer, "artist", item.artist);
                    put(writer, "album", item.album);
                    put(writer, "year", item.year);
                    put(writer, "shoutcast", item.shoutcast);
                    writer.endObject();
                }
                writer.endArray();
                writer.name("order").beginArray();
                // order is saved as drawn, so a shuffled play order survives a reload.
                for (int index : playlist.order) {
                    writer.value(index);
                }
                writer.endArray();
                writer.endObject();
                writer.endObject();
            } finally {
                writer.close();
            }
            // Reached only when writing and closing succeeded; an exception leaves state WRITING.
            updateState(LoaderState.DONE);
        }

        private void updateState(LoaderState newState) {
            // CANCELLED is final here; only write sets state past it.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static void put(JsonWriter writer, String key, Object value) throws IOException {
            // Null fields are left out, and readList then leaves them at their defaults.
            if (value != null) {
                writer.name(key).value(value.toString());
            }
        }

        private Playlist readList(JsonReader reader) throws IOException {
            // Starts empty, with an empty order; order is replaced at the end from the saved
            // numbers.
            Playlist list = new Playlist(null, null, new ArrayList<AudioItem>());
            List<Integer> order = new ArrayList<Integer>();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                switch (key) {
                    case "id": list.id = reader.nextString(); break;
                    case "name": list.name = reader.nextString(); break;
                    case "folder": list.folder = reader.nextString(); break;
                    case "description": list.description = reader.nextString(); break;
                    case "artwork": list.artwork = reader.nextString(); break;
                    case "artist": list.artist = reader.nextString(); break;
                    case "category": list.category = reader.nextString(); break;
                    case "link": list.link = reader.nextString(); break;
                    case "ownerClass": list.ownerClass = reader.nextString(); break;
                    case "source": list.source = PlaylistSource.valueOf(reader.nextString()); break;
                    case "repeatMode": list.repeatMode = RepeatMode.valueOf(reader.nextString()); break;
                    case "shuffleMode": list.shuffleMode = ShuffleMode.valueOf(reader.nextString()); break;
                    case "currentIndex": list.currentIndex = reader.nextInt(); break;
                    case "position": list.position = reader.nextInt(); break;
                    case "items":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            if (isCancelled()) {
                                // Returns null mid-list; readPlaylist then also returns null,
                                // since state stays CANCELLED.
                                return null;
                            }
                            list.items.add(readItem(reader));
                        }
                        reader.endArray();
                        break;
                    case "order":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            order.add(reader.nextInt());
                        }
                        reader.endArray();
                        break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            list.order = new int[order.size()];
            for (int k = 0; k < list.order.length; k++) {
                list.order[k] = order.get(k);
            }
            return list;
        }

        private static AudioItem readItem(JsonReader reader) throws IOException {
            AudioItem item = AudioItem.empty();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // Every item value is read as a string, as put writes all item fields.
                String value = reader.nextString();
                switch (key) {
                    case "source": item.source = AudioItem.TrackType.valueOf(value); break;
                    case "url": item.url = value; break;
                    case "title": item.title = value; break;
                    case "description": item.description = value; break;
                    case "artist": item.artist = value; break;
                    case "album": item.album = value; break;
                    case "year": item.year = value; break;
                    case "shoutcast": item.shoutcast = value; break;
                    // An unknown key's value is already consumed by nextString above, so nothing
                    // needs skipping.
                    default: break;
                }
            }
            reader.endObject();
            return item;
        }
    }
}
