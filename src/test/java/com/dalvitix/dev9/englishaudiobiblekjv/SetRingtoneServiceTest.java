/*
 * Runs SetRingtoneService's intent handling on the test thread under Robolectric. It checks the
 * result through the system sound setting, the MediaStore row that setting points to, and the
 * local broadcasts the service answers with. setSound sends the same extras as the screens. The
 * receiver keeps each answer's action with the service prefix cut off, so answers reads as a list
 * of RINGTONE_SET or ERROR. Asset tracks are compared byte for byte with the asset under FOLDER,
 * and the remote track is served by a local HttpServer that is stopped before the asserts run.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Set as ringtone / notification sound / alarm" from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's extras and by the actions it broadcasts.
     */
    private static final String P = "com.dalvitix.dev9.englishaudiobiblekjv.SetRingtoneService";
    /**
     * Folder under the app's assets that holds the tracks; it is sent as AUDIO_FOLDER.
     */
    private static final String FOLDER = "Audio39249/playlist_341749_214224_39249";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Drops the prefix and the dot after it, so P + ".ERROR" is recorded as ERROR.
            answers.add(intent.getAction().substring(P.length() + 1));
        }
    };

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter(P + ".RINGTONE_SET");
        filter.addAction(P + ".ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** The LocalBroadcastManager is app-wide: a receiver left registered hears the next tests. */
    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** The intent the screens send from setItemAsSound. */
    private void setSound(AudioItem audioItem, int ringtoneType)
    {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + ".AUDIO_ITEM", audioItem);
        intent.putExtra(P + ".AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + ".RINGTONE_TYPE", ringtoneType);
        // handleIntent runs the service's work on the test thread, so the setting, the MediaStore
        // row and the broadcast are all in place once it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    private static byte[] read(InputStream in) throws Exception
    {
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8192 bytes at a time until read returns -1; the try closes the stream even
            // when reading fails.
            for (int n; (n = input.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** The sound the system now uses for the setting, and its MediaStore row. */
    private Uri soundOf(String setting)
    {
        // Null when nothing has set this sound, which the error test relies on.
        String value = Settings.System.getString(context.getContentResolver(), setting);
        return value != null ? Uri.parse(value) : null;
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationOrAlarmSound() throws Exception
    {
        AudioItem chapter = new AudioItem("chapter_1.mp3", "Chapter 1", "Genesis chapter 1", AudioItem.SourceType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int i = 0; i < types.length; i++)
        {
            // All three types are set in turn within one test, so each setting and its row are
            // checked before the next type is written.
            setSound(chapter, types[i]);

            Uri sound = soundOf(settings[i]);
            // The stored sound must be a byte-for-byte copy of the asset.
            assertArrayEquals(read(context.getAssets().open(FOLDER + "/chapter_1.mp3")), read(context.getContentResolver().openInputStream(sound)));
            try (Cursor row = context.getContentResolver().query(sound, null, null, null, null))
            {
                assertTrue(row.moveToFirst());
                assertEquals("Chapter 1", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                // The file must land under the standard folder for its type, such as Ringtones for
                // TYPE_RINGTONE.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folders[i]));
                for (int f = 0; f < flags.length; f++)
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
        }
        // One RINGTONE_SET answer per type and no ERROR.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", answers.toString());
    }

    @Test
    public void downloadsARemoteTrackFromItsUri() throws Exception
    {
        byte[] sound = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, and it returns the five bytes with status 200.
        server.createContext("/tracks/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try
        {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/bell.mp3";
            setSound(new AudioItem(uri, "Bell", null, AudioItem.SourceType.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);
        }
        finally
        {
            // Runs whether or not setSound throws; the download has finished by then, because
            // handleIntent runs synchronously.
            server.stop(0);
        }

        assertArrayEquals(sound, read(context.getContentResolver().openInputStream(soundOf(Settings.System.NOTIFICATION_SOUND))));
        assertEquals("[RINGTONE_SET]", answers.toString());
    }

    @Test
    public void answersErrorWhenTheTrackCannotBeRead()
    {
        // No asset of this name exists under FOLDER.
        setSound(new AudioItem("missing.mp3", "Missing", null, AudioItem.SourceType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR]", answers.toString());
        // The failed request leaves the alarm setting unset.
        assertNull(soundOf(Settings.System.ALARM_ALERT));
    }
}
