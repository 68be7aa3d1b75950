package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*). It copies the track (AUDIO_ITEM; an asset is read from AUDIO_FOLDER +
 * "/" + uri, anything else from its uri) into the public Ringtones, Notifications or Alarms folder,
 * adds it to the MediaStore and makes it the default sound. It answers with the local broadcast
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService";

    static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + ".ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result = BROADCAST_ERROR;
        try
        {
            final File file = copyToStore(audioItem, folder, ringtoneType);
            final Uri soundUri = addToMediaStore(file, audioItem, ringtoneType);
            if (soundUri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
                result = BROADCAST_RINGTONE_SET;
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("SetRingtoneService", "Unable to copy " + audioItem.uri, e);
        }

        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private File copyToStore(AudioItem audioItem, String folder, int ringtoneType) throws IOException
    {
        final String directoryName;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
            directoryName = Environment.DIRECTORY_NOTIFICATIONS;
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
            directoryName = Environment.DIRECTORY_ALARMS;
        else
            directoryName = Environment.DIRECTORY_RINGTONES;
        final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        directory.mkdirs();
        final File file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());

        final InputStream in;
        if (audioItem.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        else
            in = new URL(audioItem.uri).openStream();
        try
        {
            final OutputStream out = new FileOutputStream(file);
            try
            {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }

    /** Adds the copied file as a sound of the given type, replacing an earlier row for the file. */
    private Uri addToMediaStore(File file, AudioItem audioItem, int ringtoneType)
    {
        final String path = file.getAbsolutePath();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }
}
