package com.zalledex.ringtone.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.audio.AudioFormats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Walks the external storage off the main thread and adds to the MusicID3 table the audio files
 * that neither it nor the media store holds, skipping hidden folders.
 */
public class ScanMusic extends AppCompatActivity {

    /** Marks the tracks of the app's own table, as MusicPicker reads them. */
    public static final long APP_ARTIST_ID = -1314520;

    private TextView statusView;
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_button);
        statusView = (TextView) findViewById(R.id.tvStatus);
        Button closeButton = (Button) findViewById(R.id.btAction);
        closeButton.setText(R.string.alert_ok_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        new Thread() {
            @Override
            public void run() {
                scan();
            }
        }.start();
    }

    private void show(final String status) {
        handler.post(new Runnable() {
            public void run() {
                statusView.setText(status);
            }
        });
    }

    private void scan() {
        Collection<String> hidden = ShareHelper.getHiddenFolders(this).values();
        List<File> found = new ArrayList<>();
        int added = 0;
        SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
        try {
            collect(db, Environment.getExternalStorageDirectory(), hidden, found);
            show(getString(R.string.scan_found, found.size()));
            for (File file : found) {
                ContentValues values = describe(file);
                if (values != null) {
                    values.put(MediaStore.Audio.Media.ARTIST_ID, APP_ARTIST_ID);
                    if (db.insert("MusicID3", null, values) > 0) {
                        added++;
                    }
                }
            }
        } finally {
            db.close();
        }
        show(getString(R.string.scan_added, added));
    }

    /**
     * Adds to found the audio files under dir that neither MusicID3 nor the media store holds.
     */
    private void collect(SQLiteDatabase db, File dir, Collection<String> hidden, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null || hidden.contains(dir.getAbsolutePath())) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(db, file, hidden, found);
            } else if (isAudio(file.getName()) && !isKnown(db, file.getAbsolutePath())) {
                found.add(file);
            }
        }
    }

    private static boolean isAudio(String name) {
        for (String ext : AudioFormats.getExtensions()) {
            if (name.toLowerCase(Locale.US).endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    private boolean isKnown(SQLiteDatabase db, String path) {
        String[] args = {path};
        try (Cursor own = db.query("MusicID3", new String[]{"_id"}, "_data = ?", args, null, null, null);
             Cursor store = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                     new String[]{"_id"}, "_data = ?", args, null)) {
            return own.getCount() > 0 || (store != null && store.getCount() > 0);
        }
    }

    /**
     * The names, path, length and size of an audio file as a track row, or null when the file
     * cannot be read as its format. Names the file does not tag are its name and "<unknown>".
     */
    public static ContentValues describe(File file) {
        long duration;
        try {
            duration = AudioFormats.read(file).getDurationMs();
        } catch (IOException e) {
            return null;
        }
        String name = file.getName();
        String title = name.substring(0, name.lastIndexOf('.'));
        String artist = "<unknown>";
        String album = "<unknown>";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            title = orDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), title);
            artist = orDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), artist);
            album = orDefault(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), album);
            retriever.release();
        } catch (RuntimeException | IOException e) {
            // an untagged or unreadable file keeps the names above
        }
        ContentValues values = new ContentValues();
        DatabaseHelper.putNames(values, title, artist, album);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return values;
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
