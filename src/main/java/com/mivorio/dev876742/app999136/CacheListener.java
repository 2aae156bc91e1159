/*
 * Told whenever the cache state of the entry under a key changes.
 */
package com.mivorio.dev876742.app999136;

public interface CacheListener {
    void onStateChanged(String key, CacheItem.CacheState state);
}
