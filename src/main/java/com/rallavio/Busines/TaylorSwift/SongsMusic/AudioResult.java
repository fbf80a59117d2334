package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * What a track info task found out about a track: the stream server's numbers and a description.
 * {@link #empty()} is one shared instance that stands for "nothing found", so callers compare with it.
 */
public class AudioResult {
    private static final AudioResult EMPTY = new AudioResult();

    public int streamStatus;        // 1 when the stream is up, 0 when it is down
    public int currentListeners;
    public int listenerCap;         // the most listeners the server lets in
    public int peakListeners;
    public int maxListeners;
    public int bitrate;             // in kbps
    String description;

    /**
     * Returns the description, or "" when there is none.
     */
    public String getDescription() {
        return (description != null) ? description : "";
    }

    /**
     * Returns the shared result that carries nothing.
     */
    public static AudioResult empty() {
        return EMPTY;
    }
}
