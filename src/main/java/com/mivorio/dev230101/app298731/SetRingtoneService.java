/*
 * Works as an IntentService, so onHandleIntent runs on one worker thread, one intent at a time. It
 * reads the item, asset folder and type, and calls setDefaultSound, which opens the source from
 * assets or a file. From Android Q on, it inserts a media store row with a relative path and
 * writes through the content resolver. Before Q, it copies into the public directory and inserts a
 * row holding the file path. The new uri then becomes the default for the type. IOException,
 * SecurityException and IllegalArgumentException turn into the ERROR broadcast.
 */
package com.mivorio.dev230101.app298731;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The sound is copied to
 * the public folder of that type, added to the media store and set as the default. The result is
 * sent as a local broadcast: RINGTONE_SET with the type and the media store uri, or ERROR with a
 * message. Remote tracks are refused.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Key of the parcelable AudioItem to set.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app298731.SetRingtoneService.AUDIO_ITEM";
    /**
     * Key of the asset folder that prefixes the paths of asset items; it may be absent.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app298731.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = "com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_URI";
    /**
     * This key has a different prefix from the others, so receivers must use this exact string.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298731.extra.ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app298731.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298731.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // Names the worker thread of the IntentService.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            Uri ringtoneUri = setDefaultSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            // Sent as a string; receivers parse it back with Uri.parse.
            result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The media store refuses values it cannot take with IllegalArgumentException.
            result = new Intent(BROADCAST_ERROR);
            // getMessage may be null, and then the extra holds null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // LocalBroadcastManager only delivers to filters holding every category of the intent, so
        // receivers must also list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Delivered only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the item's sound to the public folder of the type, adds the copy to the media store
     * and makes it the default sound of the type. Returns the media store uri of the copy.
     */
    private Uri setDefaultSound(AudioItem item, String folder, int type) throws IOException {
        // Checked before any stream is opened, so nothing is left to close.
        if (item.isRemote()) {
            throw new IOException("A remote track cannot be set: " + item.uri);
        }

        String fileName = new File(item.uri).getName();
        String directoryType = getDirectoryType(type);

        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        String mimeType = getMimeType(fileName);
        if (mimeType != null) {
            // Left out when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For the three standard types exactly one of these flags is true; any other type sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in;
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && folder.length() > 0) {
                // Example: folder "sounds" and uri "bell.ogg" open the asset "sounds/bell.ogg".
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            // a plain path or a file: uri
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }

        Uri ringtoneUri;
        // The finally block closes the source on every path, including a failed insert or copy.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store takes no file path from here on: it places the file in the
                // public folder named by the relative path, and the sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
                // The row must exist before writing, because its uri is the only way to open the
                // file.
                ringtoneUri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null stream from openOutputStream becomes an IOException inside copy.
                copy(in, getContentResolver().openOutputStream(ringtoneUri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                // Its result is ignored; if the folder is missing, the FileOutputStream below
                // fails with a FileNotFoundException.
                directory.mkdirs();
                File target = new File(directory, fileName);
                // A file of the same name in that folder is truncated and overwritten.
                copy(in, new FileOutputStream(target));

                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // getContentUriForPath picks the internal or external audio table from the path.
                ringtoneUri = insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
        } finally {
            in.close();
        }

        // This writes a system setting, which throws SecurityException without the WRITE_SETTINGS
        // permission; onHandleIntent reports that as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        return ringtoneUri;
    }

    /**
     * Adds a row to the media store and returns its uri.
     */
    private Uri insert(Uri contentUri, ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null uri means the provider refused the row; turning it into an IOException sends the
        // ERROR broadcast with this text.
        if (uri == null) {
            throw new IOException("Unable to add " + values.get(MediaStore.MediaColumns.TITLE)
                    + " to the media store");
        }
        return uri;
    }

    /**
     * Copies in to out, then closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Lets callers pass openOutputStream's result straight in.
        if (out == null) {
            throw new IOException("Unable to write the sound");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed; the caller owns in and closes it.
            out.close();
        }
    }

    /**
     * The public folder for sounds of the type.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // TYPE_RINGTONE and any unlisted type both use the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The MIME type for the file name's extension, or null when it is not known.
     */
    private static String getMimeType(String fileName) {
        // The last dot counts: "set.tar.gz" gives "gz", and "Bell.MP3" gives "mp3" after
        // lowercasing.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // A trailing dot gives an empty extension, for which the map returns null.
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
