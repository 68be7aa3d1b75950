/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras and calls copyToStore, which picks the public folder from the type, opens the track,
 * inserts a MediaStore row and streams the bytes into it. The returned uri is then made the
 * default sound. An IOException or RuntimeException at any step is logged and reported as ERROR
 * instead of RINGTONE_SET.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*). It copies the track (AUDIO_ITEM; an asset is read from AUDIO_FOLDER +
 * "/" + uri, anything else from its uri) through the MediaStore into the public Ringtones,
 * Notifications or Alarms folder and makes it the default sound. It answers with the local broadcast
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Namespace for the extras and actions below; senders and receivers must use these full
     * strings.
     */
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
        // A request without a type is treated as a ringtone. copyToStore also sends any other
        // unknown value to the Ringtones folder.
        final int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless both the copy and the setting succeed, so a failure in either step is
        // reported.
        String result = BROADCAST_ERROR;
        try
        {
            final Uri soundUri = copyToStore(audioItem, folder, ringtoneType);
            // This writes a system setting, which throws a SecurityException when the app may not
            // modify system settings; the catch below turns that into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            result = BROADCAST_RINGTONE_SET;
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("SetRingtoneService", "Unable to set " + audioItem.uri, e);
        }

        final Intent broadcastIntent = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filters to match this intent.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Adds the track to the MediaStore as a sound of the given type, in the public Ringtones,
     * Notifications or Alarms folder, and writes its content there. Returns its MediaStore uri.
     */
    private Uri copyToStore(AudioItem audioItem, String folder, int ringtoneType) throws IOException
    {
        final String directoryName;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
            directoryName = Environment.DIRECTORY_NOTIFICATIONS;
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
            directoryName = Environment.DIRECTORY_ALARMS;
        else
            directoryName = Environment.DIRECTORY_RINGTONES;
        // The last path segment names the stored file, gives its extension and serves as its
        // fallback title. For example, "psalms/ps23.mp3" gives "ps23.mp3".
        final String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));

        final InputStream in;
        // An asset is read from under the folder when one is given. For example, folder "audio"
        // and uri "ps23.mp3" open "audio/ps23.mp3"; a null or empty folder opens "ps23.mp3".
        if (audioItem.isAsset())
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri);
        else
            in = new URL(audioItem.uri).openStream();
        // The outer finally closes the input on every path, including a refused insert or a failed
        // write.
        try
        {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the type is true, so the sound appears in the matching system
            // picker.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 on, the MediaStore places the file itself; before, it is named by path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            else
            {
                // Before Android 10 the row names its file by absolute path, so the public folder
                // is created first; the result of mkdirs is not checked.
                final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                directory.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(directory, fileName).getAbsolutePath());
            }
            // On failure the insert returns null rather than throwing, hence the explicit
            // IOException.
            final Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null)
                throw new IOException("The MediaStore did not take " + fileName);

            final OutputStream out = getContentResolver().openOutputStream(soundUri);
            try
            {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                // The output is closed, and the content thus finished, before the uri is returned
                // and set as the default.
                out.close();
            }
            return soundUri;
        }
        finally
        {
            in.close();
        }
    }
}
