/*
 * Holds a playlist's tracks and which one is current, moving through them by index or, in SHUFFLE
 * mode, through a shuffled order array that is built lazily at the first move. PlaylistBuilder
 * assembles a Playlist from resource or plain string arrays and can fetch remote M3U or PLS
 * playlists, adding their entries in place; its build() produces the instance. PlaylistLoader
 * stores a Playlist as JSON in private app storage and reads it back, with volatile flags and a
 * CANCEL action that another thread can set. Both use readAll to read a stream fully into bytes.
 */
package com.ixviRex.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

// An ordered list of AudioItems with a current track, a play order and the repeat and shuffle modes.
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The playlist's id; the same value as folder ("AudioX/playlist_N"). */
    public String id;
    /** The asset folder of the playlist's asset tracks. */
    public String folder;
    public String className;
    public String title;
    public String description;
    public String category;
    public String author;
    public String cover;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed at construction; order and every index refer into this list.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[k] is the index of the k-th track played. */
    private int[] order;
    /** False until shuffle(): a playlist set to SHUFFLE is shuffled at its first move. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // Starts as the identity order, so a place in the order equals the item index until
        // shuffle() runs.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    /** True when a track of the arrays is a remote playlist that the manager must fetch and expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Walks the two arrays in step up to the shorter one; an unknown type name makes valueOf
        // throw IllegalArgumentException. The "http" prefix also covers https URLs.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isPlaylist() && files[i].startsWith("http")) return true;
        }
        return false;
    }

    /** True when other is the same playlist (same id); false for null. */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** True when other plays its tracks in the same shuffled order. */
    public boolean hasSameShuffle(Playlist other) {
        // Compares the order arrays element by element, so two unshuffled playlists of equal
        // length also count as having the same shuffle.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Checking index >= 0 keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    /** The source URI of the track at index, or null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** The index of this very item, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first track with this source URI, -1 if absent. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with equals, so a null url matches nothing and the first of several equal
            // URLs wins.
            if (items.get(i).url != null && items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    /** Randomises the play order; the current track comes first in it. */
    public void shuffle() {
        Random random = new Random();
        // Fisher–Yates shuffle: each slot, from the end backwards, swaps with a random slot at or
        // before it, giving every order the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Then the current track is swapped to the front, e.g. order [2, 0, 1] with current 1
        // becomes [1, 0, 2]; with no current track (-1) it is not found and nothing moves.
        int pos = orderPosition();
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
        // Marks the order as built so position() does not reshuffle on every move.
        shuffled = true;
    }

    /**
     * Moves to the next track of the play order. MANUAL always moves on and wraps. When the
     * track ended, ONE_TRACK stays on it, ALL_TRACKS wraps at the end and OFF stops there (no
     * current track).
     */
    public void moveNext(AdvanceReason reason) {
        if (items.isEmpty()) return;
        // With no current track, ONE_TRACK still moves on, to the first place of the play order.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return;
        // From no current track (-1) this gives 0, so the first move starts at the first place of
        // the play order.
        int next = position() + 1;
        // E.g. with 3 tracks and the current one at place 2: after a track end OFF clears the
        // current track and ALL_TRACKS goes to place 0, while MANUAL goes to place 0 in any mode.
        if (next >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            next = 0;
        }
        // trackAt turns the place in the play order into an item index.
        currentIndex = trackAt(next);
    }

    /** Moves to the previous track of the play order, wrapping at the start. */
    public void movePrevious() {
        if (items.isEmpty()) return;
        int pos = position();
        // From place 0, or from no current track, it wraps to the last place, e.g. to place 3 with
        // 4 tracks.
        currentIndex = trackAt(pos <= 0 ? items.size() - 1 : pos - 1);
    }

    /** The current track's place in the play order, -1 when there is none. */
    private int position() {
        // Shuffling happens here, lazily, so a switch to SHUFFLE made after building or loading
        // takes effect at the next move.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) shuffle();
        return shuffleMode == ShuffleMode.SHUFFLE ? orderPosition() : currentIndex;
    }

    private int orderPosition() {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) return k;
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Builds a playlist from string arrays; a manager's builder also fetches remote playlists. */
    public static class PlaylistBuilder {
        public String folder;
        public String className;
        public String description;
        public String category;
        public String author;
        public String cover;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that another thread can poll started and running, and set cancelled, while
         * addTracks runs on its own thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        /** The manager's builder for an expand: the folder is the id. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.folder = id;
            this.title = title;
        }

        /** Adds a screen's tracks from its four arrays; remote playlist entries are left to the manager. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descs = res.getStringArray(descsRes);
            String[] types = res.getStringArray(typesRes);
            // files drives the loop, so titles, descs and types must be at least as long as it.
            // Unlike the other addTracks, this one leaves started and running unchanged.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (!type.isPlaylist()) items.add(new AudioItem(files[i], titles[i], descs[i], type));
            }
            return this;
        }

        /**
         * Adds the entries; a remote playlist (M3U or PLS) is fetched and its entries become
         * tracks. An entry that cannot be fetched adds none. A cancel stops between entries.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Set before the loop so a watcher sees the build as started and running from the
            // first fetch.
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry, so a cancel during a fetch takes effect
                // only after that fetch ends.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (!type.isPlaylist()) {
                        items.add(new AudioItem(files[i], titles[i], descs[i], type));
                        continue;
                    }
                    try {
                        // An entry that is not a valid URL fails in new URL with
                        // MalformedURLException, an IOException, so it is logged and skipped like
                        // a failed fetch.
                        expand(files[i], titles[i], descs[i], type);
                    } catch (IOException e) {
                        Log.w(TAG, "Cannot expand " + files[i], e);
                    }
                }
            } finally {
                // Cleared in finally, so running also goes false when valueOf throws on an unknown
                // type.
                running = false;
            }
            return this;
        }

        /** Fetches one remote playlist and adds its entries, with their titles where the file gives them. */
        private void expand(String url, String title, String desc, AudioItem.TrackType type) throws IOException {
            URL base = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Caps connecting and waiting for data at 15 s each, so a stalled server ends as an
            // IOException instead of hanging the builder.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            String text;
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
                // The whole body is read before any parsing; the disconnect in finally runs on
                // both the success and the error path.
                text = new String(readAll(conn.getInputStream()), "UTF-8");
            } finally {
                conn.disconnect();
            }
            // Entries by number: file, title, length (-1 = a live stream).
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            // M3U only: the fields from the last #EXTINF line wait here until the following URL
            // line completes the entry.
            String[] pending = new String[3];
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // PLS lines are key=value with numbered keys, e.g. "File2=song.mp3" goes to entry
                // 2, slot 0; the TreeMap keeps entries in number order whatever order the lines
                // come in.
                if (type == AudioItem.TrackType.PLS) {
                    int eq = line.indexOf('=');
                    String key = eq < 0 ? "" : line.substring(0, eq).toLowerCase(java.util.Locale.US);
                    int slot = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                    // Lines such as "[playlist]" or "NumberOfEntries=3" match no slot and are
                    // skipped.
                    if (slot < 0) continue;
                    try {
                        // The number follows the key word, e.g. "title3" gives 3; a key with no
                        // number, such as "Title=x", throws NumberFormatException and the line is
                        // ignored.
                        Integer n = Integer.valueOf(key.substring(slot == 0 ? 4 : slot == 1 ? 5 : 6));
                        if (!entries.containsKey(n)) entries.put(n, new String[3]);
                        entries.get(n)[slot] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException e) {
                        // not an entry line
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // E.g. "#EXTINF:-1,Radio One" stores length "-1" and title "Radio One";
                    // without a comma the whole rest is the length and the title is null.
                    pending[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    pending[1] = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    pending[0] = line;
                    // M3U entries are numbered 0, 1, 2 in file order, since the map's size is the
                    // next key; a fresh array keeps the stored entry from being overwritten.
                    entries.put(entries.size(), pending);
                    pending = new String[3];
                }
            }
            for (String[] e : entries.values()) {
                // PLS entries with only a title or a length have no file and add nothing.
                if (e[0] == null) continue;
                // A negative length marks a live stream; anything else, a missing length included,
                // makes a remote file.
                boolean live = e[2] != null && e[2].startsWith("-");
                // Entries without a title of their own take the title of the playlist entry.
                String entryTitle = (e[1] == null || e[1].length() == 0) ? title : e[1];
                // Relative entries resolve against the playlist's URL, e.g. a bare file name lands
                // in the playlist's own directory.
                items.add(new AudioItem(new URL(base, e[0]).toString(), entryTitle, desc,
                        live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
            }
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            started = false;
            if (cancelled) return null;
            // The builder's list is copied, so tracks added after build() do not reach this
            // playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.folder = folder;
            // The (id, title) constructor sets both id and folder; the Context one leaves id null,
            // so folder becomes the id.
            playlist.id = (id != null) ? id : folder;
            playlist.title = title;
            playlist.className = className;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.cover = cover;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** True while entries are being added (and remote playlists fetched). */
        public boolean isRunning() {
            return running;
        }

        /** True from the manager's addTracks(String[]...) until build(). */
        public boolean isStarted() {
            return started;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        public enum StoreAction { CANCEL }

        /** Set to CANCEL to stop a running load or save. */
        public volatile StoreAction action;
        /** When the loaded playlist was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean error;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return action == StoreAction.CANCEL;
        }

        /** True when the file was read but holds no valid playlist. */
        public boolean hasError() {
            return error;
        }

        /** Reads the file; FileNotFoundException when it is absent, IOException when unreadable. */
        public void load(Context context, String filename) throws IOException {
            // loading is true only for the duration of the call; finally clears it on every exit,
            // including a cancel or an exception.
            loading = true;
            try {
                // openFileInput reads from the app's private files; a missing file throws
                // FileNotFoundException, which the catch below does not take, so error stays
                // unchanged.
                String text = new String(readAll(context.openFileInput(filename)), "UTF-8");
                // A cancel after the read returns without changing playlist or timestamp.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // url and type are required, so a track missing either makes the file bad; the
                    // other fields become null when absent.
                    AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    item.genre = t.optString("genre", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.folder = json.optString("folder", null);
                p.title = json.optString("title", null);
                p.className = json.optString("className", null);
                // An enum name that does not match throws IllegalArgumentException, which is
                // caught below like a JSON error.
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                // Replaced only at the end, so a failed parse leaves the previous playlist in
                // place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Bad playlist file " + filename, e);
                error = true;
                // Wrapped so callers handle one IOException type; error tells a bad file apart
                // from an unreadable one.
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist with the time now; a cancel before the write throws InterruptedIOException. */
        public void save(Context context, String filename) throws IOException {
            // saving stays true until finally clears it, whether the write succeeds, is cancelled
            // or fails.
            saving = true;
            try {
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // On Android, put with a null value leaves the key out, so null fields are
                    // absent in the file and load reads them back as null.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("genre", item.genre));
                }
                // The same value goes into the file and stays in timestamp, so after a save it
                // equals what a later load reads.
                timestamp = System.currentTimeMillis();
                json.put("tracks", tracks).put("id", playlist.id).put("folder", playlist.folder)
                        .put("title", playlist.title).put("className", playlist.className)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp);
                // This is the last cancel check before the file is opened; once writing starts, a
                // cancel no longer stops it.
                if (isCancelled()) throw new InterruptedIOException("Save cancelled");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /** The loaded (or given) playlist. */
        public Playlist getPlaylist(Context context) {
            // The context is not used; this returns null until a load completes or a playlist is
            // given.
            return playlist;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at the end of the stream; the finally closes the input on
            // every path, so callers need not close it.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
