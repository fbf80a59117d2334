package com.rallavio.Busines.TaylorSwift.SongsMusic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a remote track's stream info from the headers its server sends with it: icy-name,
 * icy-description, icy-genre and icy-br. A server that sends none gives AudioResult.empty().
 */
public class StreamMetadataTask extends TrackLoadTask<String> {
    private static final int TIMEOUT = 15000;

    public StreamMetadataTask(OnPostExecuteListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                // Only the headers are read; the sound itself is left unread.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return AudioResult.empty();
                }
                return parseHeaders(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return AudioResult.empty();
        }
    }

    /**
     * Makes a result of a stream's headers, or returns AudioResult.empty() when it has none.
     */
    static AudioResult parseHeaders(HttpURLConnection connection) {
        String name = connection.getHeaderField("icy-name");
        String description = connection.getHeaderField("icy-description");
        String genre = connection.getHeaderField("icy-genre");
        String bitrate = connection.getHeaderField("icy-br");
        if ((name == null) && (description == null) && (genre == null) && (bitrate == null)) {
            return AudioResult.empty();
        }
        AudioResult result = new AudioResult();
        result.streamStatus = 1;
        // Some servers give one bitrate for each quality, as in "128,64": the first is used.
        String digits = (bitrate != null) ? bitrate.trim().replaceFirst("^(\\d*).*$", "$1") : "";
        result.bitrate = (digits.length() > 0) && (digits.length() < 10) ? Integer.parseInt(digits) : 0;
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{name, description, genre}) {
            if ((part != null) && (part.trim().length() > 0)) {
                if (text.length() > 0) {
                    text.append(System.getProperty("line.separator"));
                }
                text.append(part.trim());
            }
        }
        result.description = text.toString();
        return result;
    }
}
