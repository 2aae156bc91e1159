package com.mivorio.dev876742.app999136;

/**
 * One entry of the download cache: the URL, the path of its local file, its state, whether the
 * file is kept, and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem(null);

    public final String url;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean keep;
    public int progress;

    CacheItem(String url) {
        this.url = url;
    }

    // Stands for a URL the cache has no entry for.
    public static CacheItem empty() {
        return EMPTY;
    }
}
