/*
 * Holds a track's source URI, display texts and TrackType. Small helpers derive from these fields
 * whether the track is remote, cacheable or an asset. The Parcelable pair writes all eight fields
 * in a fixed order and reads them back in that same order.
 */
package com.ixviRex.myapp;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: its source, texts and track type; handed between components as a Parcelable.
public class AudioItem implements Parcelable {

    /** The track types, spelled as in the screens' *_track_types arrays. */
    public enum TrackType {
        /**
         * writeToParcel stores name() and createFromParcel maps it back with valueOf, so the
         * constant names are the parcel form.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM, M3U, PLS;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A remote playlist whose entries become tracks when the playlist is expanded. */
        boolean isPlaylist() {
            return this == M3U || this == PLS;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /** Source URI: a file name under the playlist's asset folder, or an http(s) address. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The sentinel item that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when the source is an http or https address. */
    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** True when the track may be downloaded: a remote file, not a live stream. */
    public boolean isCacheable() {
        // Example: an https REMOTE_FILE or M3U is cacheable; an https LIVE_STREAM is not.
        return isRemote() && !type.isLiveStream();
    }

    /** True when the track is a file in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when other plays the same source. */
    public boolean isSameAs(AudioItem other) {
        // Only the url is compared, ignoring texts and type; an item with a null url never
        // matches, not even itself.
        return other != null && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity test covers two nulls: areSame(null, null) is true and areSame(x, null) is
        // false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        // A null type is written as a null string and read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill url, title and description, matching the first three
            // writes in writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.type = (type == null) ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
