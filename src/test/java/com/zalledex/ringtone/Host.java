/*
 * Prepares the Robolectric environment that the picker tests and the start run need, builds audio
 * files and database rows, and reads back what the picker's list shows. setUp must run first,
 * because the insert helpers go through the content providers it registers and the files live on
 * the storage it marks mounted. Tracks reach the list by two routes: addTrack and addToMediaStore
 * insert into the media store, and addToMusicID3 inserts into the app's own table. The reading
 * helpers all go through waitFor, which turns the main looper until a condition holds, and through
 * laidOut, which scrolls a row into view so its views exist before they are read.
 */
package com.zalledex.ringtone;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.audio.AudioFormats;
import com.zalledex.ringtone.audio.WavFile;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalledex.ringtone.util.DatabaseHelper;
import com.zalledex.ringtone.util.RingtoneSettings;
import com.zalledex.ringtone.util.ScanMusic;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import providers.ContactsProvider;
import providers.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the start and the tests: storage mounted, permissions granted, the
 * stand-in providers registered, and helpers that make audio files and wait for the list.
 */
public final class Host {

    private Host() {
    }

    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
        // The providers are registered under the authorities that the platform's MediaStore and
        // contacts URIs use, so resolver calls made by the app and by the helpers below reach
        // these classes.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // A fresh process starts the app's static settings anew; a test run shares one process.
        RingtoneSettings.isRated = false;
        RingtoneSettings.openLastFolder = true;
    }

    /** Adds a track with the given names and length to the media store. */
    public static Uri addTrack(String title, String artist, String album, int ms) throws IOException {
        // The file is written under Music/ with the title as its name, so tests can find it again
        // with storage("Music/" + title + ".wav"); the names set by putNames replace those that
        // describe derived from the file.
        ContentValues values = ScanMusic.describe(wav(storage("Music/" + title + ".wav"), ms));
        DatabaseHelper.putNames(values, title, artist, album);
        // The returned row URI is what tests compare with the default ringtone URIs and pass to
        // count.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds the file to the media store as the platform's scanner would. */
    public static Uri addToMediaStore(File file) throws IOException {
        ContentValues values = ScanMusic.describe(file);
        // AudioFormats.read throws IOException for a file it cannot parse, so only formats the
        // editor reads get into the store this way.
        values.put(MediaStore.MediaColumns.MIME_TYPE, AudioFormats.read(file).getMimeType());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds the file to the app's own MusicID3 table as ScanMusic would. */
    public static void addToMusicID3(File file) {
        ContentValues values = ScanMusic.describe(file);
        values.put("artist_id", -1314520);
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The picker lists rows of this table before the media store rows, as
        // listsTheAppTableFirstThenTheMediaStore checks.
        db.insert("MusicID3", null, values);
        db.close();
    }

    /** Writes an 8 kHz 16-bit mono WAV file of the given length, byte i of its samples being i % 251. */
    public static File wav(File file, int ms) throws IOException {
        file.getParentFile().mkdirs();
        // 8000 samples a second times two bytes each; multiplying before dividing keeps part
        // seconds, so 1500 ms gives 12000 samples and 24000 bytes. The int product 8000 * ms
        // overflows above about 268435 ms.
        byte[] samples = new byte[8000 * ms / 1000 * 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i % 251);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(WavFile.header(1, 8000, 16, samples.length));
            out.write(samples);
        }
        return file;
    }

    public static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds, letting
     * background threads post to it. The caller asserts what it expected.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass costs at least 10 ms of sleep, so 500 passes bound the wait at about five
        // seconds; the condition is tested before each idle, and the loop returns quietly on
        // timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The titles the list shows once it shows the expected ones, or after the wait. */
    public static List<String> titles(MusicPicker picker, List<String> expected) {
        // The list is read once more after the wait, so on a timeout the caller's assertion shows
        // the list as it actually is.
        waitFor(() -> titles(picker).equals(expected));
        return titles(picker);
    }

    public static List<String> titles(MusicPicker picker) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(picker)) {
            // Only the text before the first " | " is kept, so a title that itself held " | "
            // would come back cut short.
            titles.add(row.split(" \\| ")[0]);
        }
        return titles;
    }

    /** Waits for the first list and returns the rows it shows, or the text shown instead. */
    public static List<String> rows(MusicPicker picker) {
        // Waiting for listShown, rather than for a row count, lets an empty list or the permission
        // text be read as well.
        waitFor(() -> picker.listShown);
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rvMusic);
        // A hidden list means the picker shows a message in place of the rows, such as the
        // no-music or permission text.
        if (list.getVisibility() != View.VISIBLE) {
            rows.add(((TextView) picker.findViewById(R.id.empty)).getText().toString());
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = laidOut(list, i);
            if (row == null) {
                // A new list came in while the row was laid out: read the list as it now is.
                return rows(picker);
            }
            // The artist view holds album and artist on two lines, which come out joined by a
            // slash, for example "Unknown album/Unknown artist".
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.duration) + " | "
                    + text(row, R.id.row_artist).replace('\n', '/'));
        }
        return rows;
    }

    /** The row at the position, read again while a list update leaves it not laid out yet. */
    public static View row(MusicPicker picker, int position) {
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.rvMusic);
        // A one-element array lets the lambda store the view it found, since a lambda can only
        // capture an effectively final variable; it stays null if the row never lays out.
        View[] row = new View[1];
        waitFor(() -> (row[0] = laidOut(list, position)) != null);
        return row[0];
    }

    /** The row's view, or null when a list update came in and left it out of the list as laid out. */
    private static View laidOut(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling after the scroll lets the RecyclerView lay out the position before its holder is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Taps the row's more button and returns the menu it opens. */
    public static Menu rowMenu(MusicPicker picker, int position) {
        View more = row(picker, position).findViewById(R.id.item_more);
        // The click runs the picker's own handling of the button before the menu is filled.
        more.performClick();
        // The menu starts empty, so it holds only what onCreateContextMenu adds for this row, and
        // menuInfo is passed as null.
        ContextMenuBuilder menu = new ContextMenuBuilder(picker);
        picker.onCreateContextMenu(menu, more, null);
        return menu;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
