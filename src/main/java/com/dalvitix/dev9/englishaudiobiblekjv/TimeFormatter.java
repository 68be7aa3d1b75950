package com.dalvitix.dev9.englishaudiobiblekjv;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the time labels: "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter
{
    public static String format(int millis)
    {
        final int totalSeconds = millis / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
