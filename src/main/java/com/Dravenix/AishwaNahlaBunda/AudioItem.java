/*
 * Describes a playlist entry and its type. It answers which handling the entry needs (download,
 * asset, public link) and decides when two entries count as the same track. It travels in Intents
 * and Bundles as a Parcelable, written as seven fields in a fixed order and read back in that same
 * order.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. For an asset, uri is the file name relative to the playlist's folder;
 * otherwise it is the url.
 */
public class AudioItem implements Parcelable {

    /** The type tokens of the track arrays: asset, file, stream, podcast. */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Its uri and type are null, so isSameTrack with it is false in either direction.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    private AudioItem() {
    }

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The single blank item; having no uri, it is the same track as no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasPublicUri() {
        return (type != Type.ASSET) && (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // Both uri and type must match, so the same url as FILE and as STREAM counts as two
        // tracks; a null uri matches nothing, not even itself.
        return (other != null) && (uri != null) && uri.equals(other.uri) && (type == other.type);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a != null) && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as null and read back as null; otherwise it goes by enum name, so
        // createFromParcel must read the fields in exactly this order.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            final String type = in.readString();
            // valueOf throws for an unknown name, so both ends must share the same enum constants.
            item.type = (type != null) ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
