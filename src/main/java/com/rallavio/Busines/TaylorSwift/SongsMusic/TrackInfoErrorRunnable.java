/*
 * Runnable that dismisses dialog 3 on Audio554547 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    TrackInfoErrorRunnable(Audio554547 audio)
    {
    	outer = audio;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio554547 outer;
}
