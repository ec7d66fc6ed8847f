package com.zalledex.ringtone;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zalledex.ringtone.util.DatabaseHelper;
import com.zalledex.ringtone.util.ScanMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    static void addToMusicID3(File file) {
        ContentValues values = ScanMusic.describe(file);
        values.put("artist_id", -1314520);
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("MusicID3", null, values);
        db.close();
    }

    static MusicPicker start() {
        return Robolectric.buildActivity(MusicPicker.class).setup().get();
    }

    @Test
    public void listsTheAppTableFirstThenTheMediaStore() throws IOException {
        Host.addToMediaStore(Host.wav(Host.storage("Music/b.wav"), 2000));
        Host.addToMediaStore(Host.wav(Host.storage("Music/a.wav"), 65000));
        addToMusicID3(Host.wav(Host.storage("Other/z.wav"), 1000));

        assertEquals(Arrays.asList(
                "z | 0:01 | Unknown album/Unknown artist",
                "a | 1:05 | Unknown album/Unknown artist",
                "b | 0:02 | Unknown album/Unknown artist"), Host.rows(start()));
    }

    @Test
    public void showsNoMusicWhenThereIsNone() {
        assertEquals(Arrays.asList("No music found"), Host.rows(start()));
    }
}
