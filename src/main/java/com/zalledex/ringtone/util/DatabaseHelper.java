package com.zalledex.ringtone.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

/**
 * The app's own database. MusicID3 holds the tracks ScanMusic finds that the media store lacks,
 * with the columns of MusicPicker.MUSIC_PROJECTION plus the keys the search matches. Folder holds
 * the folders hidden from the list.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ringtone.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MusicID3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT, "
                + "_data TEXT, album TEXT, album_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, "
                + "duration INTEGER, track INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, "
                + "is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, "
                + "_size INTEGER)");
        db.execSQL("CREATE TABLE Folder (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE)");
    }

    /**
     * Puts the three names and the keys the search and the sort orders match on.
     */
    public static void putNames(ContentValues values, String title, String artist, String album) {
        values.put("title", title);
        values.put("title_key", MediaStore.Audio.keyFor(title));
        values.put("artist", artist);
        values.put("artist_key", MediaStore.Audio.keyFor(artist));
        values.put("album", album);
        values.put("album_key", MediaStore.Audio.keyFor(album));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
