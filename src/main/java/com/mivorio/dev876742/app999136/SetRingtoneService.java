/*
 * Each intent runs on the IntentService worker thread. The track, its asset folder and the sound
 * type come as extras, and copyToMediaStore makes a media store entry and streams the track's
 * bytes into it. The new entry's Uri then becomes the system default for that type. Both
 * broadcasts carry the type, and on success the Uri is the data, so a listener can tell which
 * sound changed.
 */
package com.mivorio.dev876742.app999136;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared media store, where the system can play it, and makes it the
 * default ringtone, notification sound or alarm sound. The outcome is broadcast as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra names and of both broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev876742.app999136.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // This stays the ERROR broadcast unless both the copy and the change of default succeed.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            Uri sound = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.setData(sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The name is the text after the last slash, so "clips/bell.mp3" gives "bell.mp3". A url
        // with no slash is kept whole, because lastIndexOf gives -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        // Alarm and notification each get their own public folder; any other type goes to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is looked up from the name's extension and is null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android Q the store places the file by RELATIVE_PATH; before that, the full path in
        // the public directory is given as DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            values.put(MediaStore.MediaColumns.DATA, new File(Environment.getExternalStoragePublicDirectory(directory), name).getPath());
        }
        // The source is opened before the entry is made, so a track that cannot be read leaves none.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            // insert returns null when the store refuses the entry. That is turned into an
            // IOException so the ERROR broadcast is sent.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read reports the end of the stream.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // Both streams are closed by their try blocks before the Uri is returned.
            return sound;
        }
    }
}
