/*
 * Holds one playlist track's url, texts, tags and source, and carries it through a Parcel and a
 * JSONObject. writeToParcel and CREATOR handle the same seven strings in the same order, so a new
 * field must be added at the same place in both. toJson and fromJson carry the same fields, and a
 * missing tag stays null. isSameTrack compares only urls, while equals compares every field.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. It is saved in the screen's state and sent to SetRingtoneService, so it
 * is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: an asset file, a remote file, or a live stream.
     */
    public enum AudioSource {
        LOCAL, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String url;
    public String album;
    public String artist;
    public String year;
    public AudioSource source;

    public AudioItem(String url, String title, String description, AudioSource source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Live streams are remote too.
     */
    public boolean isRemote() {
        return source != AudioSource.LOCAL;
    }

    public boolean isLocal() {
        return source == AudioSource.LOCAL;
    }

    /**
     * Only remote files can be downloaded to the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return source == AudioSource.REMOTE;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Items are the same track when their trimmed urls match, even if titles or tags differ. A
        // null url counts as "", so " a.mp3" and "a.mp3" match, and so do two items whose urls are
        // both null. A null item never matches.
        return (a != null) && (b != null) && normalizeUrl(a.url).equals(normalizeUrl(b.url));
    }

    public static AudioItem createEmpty() {
        return new AudioItem("", "", "", AudioSource.LOCAL);
    }

    public static String normalizeUrl(String url) {
        return (url != null) ? url.trim() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(source, other.source)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Only url is hashed, so items that differ only in other fields get the same hash.
        return (url != null) ? url.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("title", title);
        json.put("description", description);
        json.put("source", source.name());
        // putOpt leaves out a null tag, and fromJson reads a missing tag back as null through its
        // null default.
        json.putOpt("album", album);
        json.putOpt("artist", artist);
        json.putOpt("year", year);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing url or source throws JSONException, and an unknown source name throws
        // IllegalArgumentException. A missing title or description becomes "".
        AudioItem item = new AudioItem(json.getString("url"), json.optString("title"), json.optString("description"),
                AudioSource.valueOf(json.getString("source")));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so url, title, description and
            // source are read in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), AudioSource.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
