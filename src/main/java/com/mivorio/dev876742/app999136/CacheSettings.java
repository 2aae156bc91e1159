package com.mivorio.dev876742.app999136;

/**
 * The cache switches. The app offers no setting for them: caching is on, downloaded files are
 * kept, and downloads still queued when the index was saved are started again.
 */
public final class CacheSettings {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean keepCached() {
        return true;
    }

    public static boolean autoDownload() {
        return true;
    }
}
