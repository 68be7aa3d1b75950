package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's saved audio settings, in the app's default shared preferences.
 */
public class PodcastPreferences
{
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The saved player type; STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
