package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * The kind of audio player the screens use; stored by PodcastPreferences.
 */
public enum PlayerType
{
    STREAM
}
