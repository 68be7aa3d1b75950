package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * The fixed download cache policy of the app. AudioCacheService asks isDownloadAllowed before it
 * downloads or deletes a file; the screens' cache tasks read the other two flags.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Tracks may be downloaded to the cache folder and deleted from it.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * Files recorded in the cache may be trusted when they are still on disk.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued items are not started automatically; a download starts when the user asks for it.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
