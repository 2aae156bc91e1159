package com.mivorio.dev876742.app999136;

interface TrackDetailsListener {
    /**
     * The details of a track file, or null when it has none.
     */
    void onTrackDetails(TrackDetails details);
}
