package com.zalledex.ringtone.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledex.lc.R;

/**
 * Shows a track's details from the extras MusicPicker passes, and saves its title, artist and
 * album to its row: the MusicID3 row for the app's own tracks, else the media-store row.
 */
public class EditTagActivity extends AppCompatActivity {

    private EditText titleText;
    private EditText artistText;
    private EditText albumText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_tag);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle extras = getIntent().getExtras();
        titleText = (EditText) findViewById(R.id.etTitle);
        artistText = (EditText) findViewById(R.id.etArtist);
        albumText = (EditText) findViewById(R.id.etAlbum);
        titleText.setText(extras.getString("title"));
        artistText.setText(extras.getString("artist"));
        albumText.setText(extras.getString("album"));
        ((TextView) findViewById(R.id.tvDetails)).setText(getString(R.string.tag_details,
                extras.getString("type"), extras.getString("duration"), extras.getString("size")));

        findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save(extras.getLong("id"), extras.getLong("artistID"), extras.getInt("pos"));
            }
        });
        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void save(long id, long artistId, int pos) {
        String title = titleText.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.tag_no_title, Toast.LENGTH_SHORT).show();
            return;
        }
        String artist = artistText.getText().toString();
        String album = albumText.getText().toString();
        ContentValues values = new ContentValues();
        if (artistId == ScanMusic.APP_ARTIST_ID) {
            DatabaseHelper.putNames(values, title, artist, album);
            SQLiteDatabase db = new DatabaseHelper(this).getWritableDatabase();
            try {
                db.update("MusicID3", values, "_id = ?", new String[]{String.valueOf(id)});
            } finally {
                db.close();
            }
        } else {
            // The media store derives the keys itself.
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            values.put(MediaStore.Audio.Media.ALBUM, album);
            getContentResolver().update(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), values, null, null);
        }
        setResult(RESULT_OK, new Intent().setData(Uri.parse(String.valueOf(pos))));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
