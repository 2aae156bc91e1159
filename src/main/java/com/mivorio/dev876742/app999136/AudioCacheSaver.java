package com.mivorio.dev876742.app999136;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that index file, then
 * replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground before it queues the
        // work.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(key);
        String action = "com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.ERROR";
        try {
            if (map != null) {
                map.write(this, key);
                action = "com.mivorio.dev876742.app999136.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        AudioCacheLoader.reply(this, action, intent);
    }

    // Also used by the updater. The channel is the one AudioCacheService creates.
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
