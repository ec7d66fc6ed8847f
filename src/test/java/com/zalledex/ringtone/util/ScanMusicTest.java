/*
 * Robolectric test for ScanMusic, which adds audio files on storage that the media store lacks
 * into the app's MusicID3 table. scan() runs one scan to completion and closes the screen; two
 * scans in a row check that a file is added only once, and the picker, after a restart, lists the
 * new track.
 */
package com.zalledex.ringtone.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.Host;
import com.zalledex.ringtone.MusicPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScanMusicTest {

    /**
     * The status text is polled until it starts with "Added", since the scan finishes off the main
     * thread; the action button must then close the screen, and the final status is returned.
     */
    private String scan() {
        ScanMusic scan = Robolectric.buildActivity(ScanMusic.class).setup().get();
        TextView status = (TextView) scan.findViewById(R.id.tvStatus);
        Host.waitFor(() -> status.getText().toString().startsWith("Added"));
        scan.findViewById(R.id.btAction).performClick();
        assertTrue(scan.isFinishing());
        return status.getText().toString();
    }

    @Test
    public void addsTheFilesTheMediaStoreLacksOnceAndThePickerListsThem() throws Exception {
        Host.setUp();
        // Three files: a.wav known to the media store, b.wav only on disk, and c.wav in Hidden,
        // which the Folder table marks hidden; only b is expected to be added.
        Host.addToMediaStore(Host.wav(Host.storage("Music/a.wav"), 1000));
        Host.wav(Host.storage("Other/b.wav"), 2000);
        Host.wav(Host.storage("Hidden/c.wav"), 1000);
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues hidden = new ContentValues();
        hidden.put("path", Host.storage("Hidden").getAbsolutePath());
        db.insert("Folder", null, hidden);
        ActivityController<MusicPicker> picker = Robolectric.buildActivity(MusicPicker.class).setup();
        assertEquals(Arrays.asList("a"), Host.titles(picker.get(), Arrays.asList("a")));

        assertEquals("Added 1 music files", scan());
        // A second scan finds nothing new, so an existing MusicID3 row is not duplicated.
        assertEquals("Added 0 music files", scan());
        try (Cursor row = db.query("MusicID3", new String[]{"title", "title_key", "artist", "album", "_data",
                "duration", "is_music", "artist_id"}, null, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // The title comes from the file name and its key from MediaStore.Audio.keyFor; artist
            // and album are "<unknown>", and duration is the 2000 ms written into the file.
            assertEquals("b", row.getString(0));
            assertEquals(MediaStore.Audio.keyFor("b"), row.getString(1));
            assertEquals("<unknown>", row.getString(2));
            assertEquals("<unknown>", row.getString(3));
            assertEquals(Host.storage("Other/b.wav").getAbsolutePath(), row.getString(4));
            assertEquals(2000, row.getLong(5));
            assertEquals(1, row.getInt(6));
            assertEquals(-1314520, row.getLong(7));
        }
        db.close();

        // Restarting the picker makes it read again and list b beside a.
        picker.pause().stop().restart().resume();
        assertEquals(Arrays.asList("b", "a"), Host.titles(picker.get(), Arrays.asList("b", "a")));
    }
}
