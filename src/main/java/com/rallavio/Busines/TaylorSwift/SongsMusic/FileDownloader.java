/*
 * Works as an IntentService: onStartCommand runs for each intent on the main thread as it arrives,
 * and onHandleIntent then takes the queued intents on one worker thread, one at a time. Cancels
 * meet downloads only through cancelTimes, written in onStartCommand and read by isCancelled both
 * before a download starts and between reads of the body. answer copies the request's identifying
 * extras into every broadcast, so receivers can tell which request an answer belongs to.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and answers with local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's
 * uri, path, cache file name and autoplay extras. An answer of one of the UNACCEPTABLE_MIME_TYPES
 * is refused. A CANCEL request for a uri stops the downloads of that uri requested before it,
 * running or waiting.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, in requests and in the broadcasts sent back.
     */
    private static final String EXTRA = "com.rallavio.Busines.TaylorSwift.SongsMusic.extra.";
    private static final String CANCEL = "com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.action.CANCEL";
    /** The time of the latest CANCEL request of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once: the download it stops may be running in the worker thread.
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // Only the latest cancel of a uri is kept, since put replaces the earlier time; a
            // cancel with no TIMESTAMP takes the current time and so stops every download of that
            // uri requested up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when the cancel is not older than it: a download stamped 1000 stops
     * after a cancel stamped 1500, while one stamped 2000 goes ahead.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * The action is the prefix plus name, so "ERROR" gives an action ending in broadcast.ERROR.
     */
    private Intent answer(Intent request, String name) {
        Intent intent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents still reach this queue through super.onStartCommand; their work was
        // already done when they arrived.
        if (request == null || CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        // A request with no TIMESTAMP gets 0, so any recorded cancel of its uri stops it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(uri, timestamp)) {
            send(answer(request, "CANCELLED"));
            return;
        }
        // An existing file without OVERWRITE ends in ERROR before any connection is made.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_file_exists, file.getPath())));
            return;
        }
        send(answer(request, "DOWNLOADING"));
        String error = null;
        boolean cancelled = false;
        File written = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Parameters are dropped and case is lowered, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; list entries only match in that form.
            String type = (connection.getContentType() != null) ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> refusedTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Integer division keeps the class of the status: 404 gives 4 and is an error, 206
            // gives 2 and is accepted.
            if (code / 100 != 2) {
                error = getString(R.string.download_http_error, code);
            } else if (refusedTypes != null && refusedTypes.contains(type)) {
                error = getString(R.string.download_unacceptable_type, type);
            } else {
                // An unknown length, reported as -1, goes out as a TOTAL_BYTES of 0.
                long total = Math.max(0, connection.getContentLengthLong());
                long bytes = 0;
                long reportTime = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                // Set only once the output file is open, so a file that existed before is not
                // deleted when the request fails before this point.
                written = file;
                try {
                    int count;
                    // The cancel check comes before each read, and cancelled keeps the result of
                    // the last check for the steps after the loop.
                    while (!(cancelled = isCancelled(uri, timestamp)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress goes out at most twice a second, and once more at the end.
                        if (System.currentTimeMillis() - reportTime >= 500) {
                            reportTime = System.currentTimeMillis();
                            send(answer(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    send(answer(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        } catch (IOException ex) {
            // Timeouts and failed reads or writes end up here, and their text becomes the
            // ERROR_MESSAGE.
            error = ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (error != null || cancelled) {
            // A file left unfinished is removed.
            if (written != null) {
                written.delete();
            }
            // When the download was cancelled, the answer is CANCELLED and carries no error
            // message.
            send(cancelled ? answer(request, "CANCELLED") : answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            send(answer(request, "DOWNLOADED"));
        }
    }
}
