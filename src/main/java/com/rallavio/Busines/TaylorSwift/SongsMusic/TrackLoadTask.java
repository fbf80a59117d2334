package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.os.AsyncTask;

/**
 * Base of the tasks that load a track's info in the background. The result, an AudioResult, is
 * handed to the listener on the main thread; a cancelled task hands on nothing.
 */
public abstract class TrackLoadTask<Params> extends AsyncTask<Params, Void, AudioResult> {

    /**
     * Receives the result of a finished task.
     */
    public interface OnPostExecuteListener {
        void postExecute(Object result);
    }

    private final OnPostExecuteListener listener;

    protected TrackLoadTask(OnPostExecuteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (listener != null) {
            listener.postExecute(result);
        }
    }
}
