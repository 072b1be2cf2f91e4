/*
 * Carries one playlist track's location, type and display texts, and moves it between components
 * as a Parcelable. isRemote and isCacheable classify a track by its uri and type, which
 * AudioService uses to choose between asset, cached file and network playback. isSameItem compares
 * tracks loosely by uri, while equals compares every field.
 */
package com.mivorio.dev230101.app298731;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is found, how it is played and what is shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names match the strings of the track type arrays, without
     * regard to case.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, LIVE_STREAM;

        /**
         * A live stream has no end and is never cached.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Returns the type whose name matches s without regard to case, or FILE when s is null or
         * names no type.
         */
        public static TrackType parse(String s) {
            for (TrackType type : values()) {
                // equalsIgnoreCase(null) is false, so a null string falls through to FILE; for
                // example, "live_stream" gives LIVE_STREAM and "video" gives FILE.
                if (type.name().equalsIgnoreCase(s)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Fields are read in the order writeToParcel writes them; changing one side alone shifts every
     * later field.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String type = in.readString();
        // The name was written with name(), so an exact valueOf matches it, and a null type stays
        // null.
        trackType = type == null ? null : TrackType.valueOf(type);
    }

    /**
     * True when the uri is an http or https address.
     */
    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * True when the track can be downloaded to the cache: remote and not a live stream.
     */
    public boolean isCacheable() {
        return isRemote() && !trackType.isLiveStream();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * An item with no uri, of type FILE.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /**
     * The uri trimmed, or "" for null.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * True when both items exist and are equal, or their normalized uris match without regard to
     * case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null
                && (a.equals(b) || normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtil.areEqual(uri, other.uri)
                && EqualityUtil.areEqual(title, other.title)
                && EqualityUtil.areEqual(description, other.description)
                && EqualityUtil.areEqual(artist, other.artist)
                && EqualityUtil.areEqual(album, other.album)
                && EqualityUtil.areEqual(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields that equals compares.
        return Objects.hash(uri, title, description, artist, album, year, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType == null ? null : trackType.name());
    }

    /**
     * Parcelable needs this public static CREATOR field to rebuild items from a parcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
