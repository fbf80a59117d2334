package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Loads a local track's info from the tags inside its asset file. A file without album, artist or
 * year tags, or one that cannot be read, gives AudioResult.empty(). The file is closed when done.
 */
public class AssetMetadataTask extends TrackLoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(OnPostExecuteListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // Album, artist and year are joined by ", " in that order, as the screen's share text
            // does, and empty ones are left out.
            StringBuilder text = new StringBuilder();
            for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
                String value = retriever.extractMetadata(key);
                if ((value != null) && (value.trim().length() > 0)) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(value.trim());
                }
            }
            if (text.length() == 0) {
                return AudioResult.empty();
            }
            AudioResult result = new AudioResult();
            result.description = text.toString();
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                try {
                    result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
                } catch (NumberFormatException e) {
                    result.bitrate = 0;
                }
            }
            return result;
        } catch (RuntimeException e) {
            return AudioResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
