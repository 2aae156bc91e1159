package com.mivorio.dev876742.app999136;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the index file AUDIO_CACHE_FILENAME, which
 * is no longer the current one. The registered map of that file is used if there is one, else the
 * file itself. Replies SAVED or ERROR with the request's extras, so SAVED carries KEY, PATH and
 * the autoplay extras back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.KEY");
        String action = "com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev876742.app999136.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, file);
            action = "com.mivorio.dev876742.app999136.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, action, intent);
    }
}
