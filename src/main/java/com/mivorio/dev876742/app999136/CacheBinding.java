package com.mivorio.dev876742.app999136;

/**
 * Marks what a screen holds while it talks to the cache; AudioCacheService is one.
 */
public interface CacheBinding {
}
