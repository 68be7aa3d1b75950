package com.dalvitix.dev9.englishaudiobiblekjv;

import android.os.Handler;

/**
 * Runs a Runnable periodically on the thread that created the timer (the main thread for the
 * screens' field initializers) between start() and stop(). The screens use it to blink the
 * current-time label while playback is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        public void run()
        {
            if (running)
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /** Starts ticking; a second start while running changes nothing. */
    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLISECS);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
