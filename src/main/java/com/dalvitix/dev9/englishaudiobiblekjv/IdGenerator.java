package com.dalvitix.dev9.englishaudiobiblekjv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntent matching includes the request code, so
 * each call gives a new one and no PendingIntent replaces another's extras.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
