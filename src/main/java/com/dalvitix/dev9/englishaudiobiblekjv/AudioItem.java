package com.dalvitix.dev9.englishaudiobiblekjv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset file, a remote file, a live stream or an entry of an
 * expandable remote list.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names in R.array.*_track_types are those of fromString.
     */
    public enum SourceType {
        ASSET("asset"),
        REMOTE_FILE("remote_file"),
        LIVE_STREAM("live_stream"),
        REMOTE_LIST("remote_list");

        private final String text;

        SourceType(String text) {
            this.text = text;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == REMOTE_LIST;
        }

        @Override
        public String toString() {
            return text;
        }

        /** The type named by a track_types entry; an unknown or empty entry is an asset. */
        public static SourceType fromString(String s) {
            if (s != null) {
                String t = s.trim();
                for (SourceType type : values()) {
                    if (type.text.equalsIgnoreCase(t)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public SourceType type = SourceType.ASSET;

    public AudioItem(String uri, String title, String description, SourceType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : SourceType.ASSET;
    }

    /** A placeholder that is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", SourceType.ASSET);
    }

    public boolean isAsset() {
        return type == SourceType.ASSET;
    }

    public boolean isDownloadable() {
        return type == SourceType.REMOTE_FILE;
    }

    /** True for an http(s) uri, which means something to someone else. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String u = uri.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** Same track: the same uri and type. Items loaded from a file match the ones saved. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.ASSET);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
