package com.dalvitix.dev9.englishaudiobiblekjv;

/**
 * Implemented by AudioCacheService; declares the callback through which an AudioCacheMap reports
 * every status change of one of its items.
 */
public interface MetadataLoader {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
