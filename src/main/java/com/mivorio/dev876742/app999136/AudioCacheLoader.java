package com.mivorio.dev876742.app999136;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file on the worker thread and registers the map with AudioCacheService
 * under the file name before it replies LOADED; otherwise it replies FILE_NOT_FOUND or ERROR.
 * Each reply echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.mivorio.dev876742.app999136.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCache(key, AudioCacheMap.read(this, key));
            action = "com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev876742.app999136.AudioCacheLoader.broadcast.ERROR";
        }
        reply(this, action, intent);
    }

    // Also used by the saver and the updater.
    static void reply(Context context, String action, Intent request) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }
}
