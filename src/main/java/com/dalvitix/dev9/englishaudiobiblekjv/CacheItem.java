package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * One entry of the download cache, keyed by the track's uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public CacheState state = CacheState.NONE;

    /** Name of the downloaded file, or null when there is none. */
    public String fileName;

    /** True when the downloaded file is kept. */
    public boolean cached;

    public CacheItem() {
    }

    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
