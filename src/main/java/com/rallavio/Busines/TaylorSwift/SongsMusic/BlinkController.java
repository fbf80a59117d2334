package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every interval while running. The owner posts runnable and sets running to
 * start it, and removes its callbacks and clears running to stop it.
 */
final class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;                                                          // milliseconds between blink steps
    boolean running;
    final Runnable runnable;

    /**
     * @param blink the blink step
     */
    BlinkController(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
