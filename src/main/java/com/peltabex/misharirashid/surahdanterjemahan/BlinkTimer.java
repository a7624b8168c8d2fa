/*
 * Posts a self-repeating runnable to a Handler on the main looper every 500 ms while the running
 * flag is set, calling the given tick each time. The first tick comes one period after start, not
 * at once.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the main thread between start() and stop(). The screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a call while already running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeat, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post means no tick runs after stop, and a later start begins a
        // fresh 500 ms wait.
        handler.removeCallbacks(repeat);
    }
}
