package com.mivorio.dev876742.app999136;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: a bundled asset (a path relative to the playlist folder), a remote
 * file or a live stream (a URL).
 */
public class AudioItem implements Parcelable {

    /**
     * How the url plays. The track-types arrays name it: "live" is a live stream, anything else a
     * file.
     */
    enum StreamType {
        FILE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    String title;
    String description;
    String artist;
    String album;
    String year;
    String genre;
    String url;
    StreamType stream;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.stream = "live".equals(type) ? StreamType.LIVE : StreamType.FILE;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    /**
     * A web address, which the share text carries.
     */
    boolean hasUrl() {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * A path inside the app's assets rather than an address.
     */
    boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://");
    }

    /**
     * Only a remote file can be downloaded to the cache.
     */
    boolean isCacheable() {
        return hasUrl() && !stream.isLive();
    }

    boolean matches(AudioItem other) {
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
