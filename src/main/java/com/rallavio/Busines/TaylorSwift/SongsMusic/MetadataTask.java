package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a live stream's status from its server's status page, /7.html on the stream's host and
 * port. The page's body is one line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title, separated by commas.
 */
public class MetadataTask extends TrackLoadTask<String> {
    private static final int TIMEOUT = 15000;
    private static final int MAX_PAGE_LENGTH = 16384;

    /**
     * Receives the status of a stream, or why it could not be had.
     */
    public interface StreamStatusListener {
        void onLoaded(AudioResult result);
        void onFailure(String message, int code);
    }

    public MetadataTask(OnPostExecuteListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getStatusUrl(urls[0])).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // These servers answer with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return AudioResult.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (page.size() < MAX_PAGE_LENGTH) && ((count = in.read(buffer)) != -1)) {
                    page.write(buffer, 0, count);
                }
                in.close();
                return parseStatusPage(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return AudioResult.empty();
        }
    }

    /**
     * Returns the status page url of a stream url: the same host and port, path /7.html.
     */
    static String getStatusUrl(String streamUrl) throws MalformedURLException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    /**
     * Parses a status page, or returns AudioResult.empty() when its line is short or garbled.
     */
    static AudioResult parseStatusPage(String page) {
        String text = page;
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            text = page.substring(start + 6, (end >= 0) ? end : page.length());
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = Html.fromHtml(text).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return AudioResult.empty();
        }
        AudioResult result = new AudioResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.listenerCap = Integer.parseInt(fields[3].trim());
            result.maxListeners = result.listenerCap;
            Integer.parseInt(fields[4].trim());         // unique listeners, not shown
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return AudioResult.empty();
        }
        result.description = fields[6].trim();
        return result;
    }
}
