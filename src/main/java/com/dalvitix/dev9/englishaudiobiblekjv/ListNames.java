package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;

/**
 * Names of the app's lists, in the order of R.array.activity_000_classes. The screens use them in
 * the share text when neither the service nor the playlist gives a track.
 */
public class ListNames
{
    /**
     * The title of the list at index (its screen title, <class>_activity_title), or the app name
     * for an index outside the list, such as -1 for "no list selected".
     */
    public static String getName(Context context, int index)
    {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length)
        {
            final int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (titleId != 0)
                return context.getString(titleId);
            return classes[index];
        }
        return context.getString(R.string.app_name);
    }
}
