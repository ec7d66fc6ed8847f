package com.zalledex.ringtone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.audio.AudioFormats;
import com.zalledex.ringtone.util.RingtoneSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private File song;
    private File ringtones;

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        song = Host.wav(Host.storage("Music/song.wav"), 5000);
        ringtones = Host.storage("Ringtones");
        RingtoneSettings.ringtoneFolderSetting = ringtones.getAbsolutePath();
    }

    private RingdroidEditActivity open(File file) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath()));
        return Robolectric.buildActivity(RingdroidEditActivity.class, intent).setup().get();
    }

    private void save(RingdroidEditActivity editor, String start, String end, String name) {
        ((EditText) editor.findViewById(R.id.etStart)).setText(start);
        ((EditText) editor.findViewById(R.id.etEnd)).setText(end);
        editor.findViewById(R.id.btSave).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        dialog.findViewById(R.id.rbRingtone).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesThePartAsARingtone() throws IOException {
        RingdroidEditActivity editor = open(song);
        assertEquals("song.wav\n0:05", ((TextView) editor.findViewById(R.id.tvInfo)).getText().toString());
        assertEquals("0.00", ((EditText) editor.findViewById(R.id.etStart)).getText().toString());
        assertEquals("5.00", ((EditText) editor.findViewById(R.id.etEnd)).getText().toString());

        save(editor, "1", "3", "ring");
        File part = new File(ringtones, "ring.wav");
        assertEquals(2000, AudioFormats.read(part).getDurationMs());
        byte[] source = Files.readAllBytes(song.toPath());
        byte[] cut = Files.readAllBytes(part.toPath());
        assertArrayEquals(Arrays.copyOfRange(source, 44 + 16000, 44 + 48000), Arrays.copyOfRange(cut, 44, cut.length));
        try (Cursor row = editor.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "duration", "is_ringtone", "is_music", "mime_type"}, "_data = ?",
                new String[]{part.getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("ring", row.getString(0));
            assertEquals(2000, row.getLong(1));
            assertEquals(1, row.getInt(2));
            assertEquals(0, row.getInt(3));
            assertEquals("audio/x-wav", row.getString(4));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theFieldsAsFirstShownSaveTheWholeTrack() throws IOException {
        File odd = Host.wav(Host.storage("Music/odd.wav"), 5067);
        RingdroidEditActivity editor = open(odd);
        String start = ((EditText) editor.findViewById(R.id.etStart)).getText().toString();
        String end = ((EditText) editor.findViewById(R.id.etEnd)).getText().toString();
        assertEquals("5.06", end);

        save(editor, start, end, "whole");
        assertArrayEquals(Files.readAllBytes(odd.toPath()), Files.readAllBytes(new File(ringtones, "whole.wav").toPath()));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aBadRangeOrAnEmptyNameWritesNothing() {
        String[][] cases = {{"3", "3", "ring"}, {"0", "5.5", "ring"}, {"1", "x", "ring"}, {"1", "2", " "}};
        for (String[] bad : cases) {
            RingdroidEditActivity editor = open(song);
            save(editor, bad[0], bad[1], bad[2]);
            assertFalse(editor.isFinishing());
            assertEquals(RuntimeEnvironment.getApplication().getString(
                    bad[2].trim().isEmpty() ? R.string.editor_no_name : R.string.editor_bad_range),
                    ShadowToast.getTextOfLatestToast());
        }
        assertFalse(ringtones.exists());
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void playPlaysThePartAndStopsAtItsEnd() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        RingdroidEditActivity editor = open(song);
        ((EditText) editor.findViewById(R.id.etStart)).setText("1");
        ((EditText) editor.findViewById(R.id.etEnd)).setText("3");
        editor.findViewById(R.id.btPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(editor, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(1000, player.getCurrentPosition());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(ReflectionHelpers.getField(editor, "player"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        editor.findViewById(R.id.btPlay).performClick();
        editor.findViewById(R.id.btStop).performClick();
        assertNull(ReflectionHelpers.getField(editor, "player"));
    }

    @Test
    public void aFileItCannotReadShowsAnErrorThatClosesTheScreen() throws IOException {
        File bad = Host.storage("Music/bad.mp3");
        Files.write(bad.toPath(), new byte[]{1, 2, 3, 4, 5, 6});
        RingdroidEditActivity editor = open(bad);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.editor_read_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
