/*
 * Repeats the caller's Runnable on the main thread. start() schedules the loop after one interval,
 * and each run calls tick and then posts itself again.
 */
package com.ixviRex.myapp;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick about every half second on the main thread, from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Reposts itself after calling tick, so exactly one pending post keeps the cycle going until
     * it is removed.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running timer starts over instead of ticking twice as often. */
    public void start() {
        // Dropping any pending loop first leaves only one post queued.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
