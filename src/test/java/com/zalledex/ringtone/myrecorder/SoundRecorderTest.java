/*
 * Robolectric tests for the sound recorder started from MusicPicker's record menu item. The first
 * test feeds ShadowAudioRecord a timed source, records for about 200 ms, then checks the media
 * store row the recorder returns, the file's WAV header, and that the picker opens the editor on
 * that file once handed the result. The second denies RECORD_AUDIO and checks the recorder asks
 * for it, stays disabled after refusal, cancels and writes nothing.
 */
package com.zalledex.ringtone.myrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.Host;
import com.zalledex.ringtone.MusicPicker;
import com.zalledex.ringtone.audio.AudioFormats;
import com.zalledex.ringtone.util.RingtoneSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {

    @Before
    public void setUp() {
        Host.setUp();
        // Recordings are expected under this folder; the refusal test checks it is never created.
        RingtoneSettings.musicFolderSetting = Host.storage("Music").getAbsolutePath();
    }

    @Test
    public void recordsAWavFileThatThePickerOpensInTheEditor() throws Exception {
        // The microphone: each read waits 10 ms and gives that much audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // 882 bytes is 10 ms of the format checked below: 44100 samples per second × 0.01
                // s = 441 mono 16-bit samples × 2 bytes. Math.min never returns more than the
                // buffer asked for.
                android.os.SystemClock.sleep(10);
                return Math.min(sizeInBytes, 882);
            }
        });
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        picker.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_record));
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // The picker starts the recorder for a result with request code 3; the result goes back
        // under this same intent at the end.
        assertEquals(3, started.requestCode);
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, started.intent).setup().get();

        recorder.findViewById(R.id.btAction).performClick();
        // Real time passes while the recording thread keeps reading, about twenty 10 ms chunks, so
        // the file holds data past its header.
        Thread.sleep(200);
        recorder.findViewById(R.id.btAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        File file;
        // The result data is a media store URI; its row gives the file path and a duration that
        // must equal the one AudioFormats reads from the file.
        try (Cursor row = recorder.getContentResolver().query(result.getData(), new String[]{"_data", "duration"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            file = new File(row.getString(0));
            assertEquals(AudioFormats.read(file).getDurationMs(), row.getLong(1));
        }
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(header);
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // Offsets in the 44-byte little-endian WAV header: 22 channel count (mono), 24 sample
            // rate, 34 bits per sample, 40 data chunk size, which must equal everything after the
            // header.
            assertEquals(1, wav.getShort(22));
            assertEquals(44100, wav.getInt(24));
            assertEquals(16, wav.getShort(34));
            assertEquals(in.length() - 44, wav.getInt(40));
            assertTrue(in.length() > 44);
        }

        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, result);
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals("com.zalledex.ringtone.RingdroidEditActivity", editor.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), editor.getData().toString());
    }

    @Test
    public void refusedTheMicrophoneItRecordsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(recorder).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with grant result -1, the platform's PERMISSION_DENIED, as if the user
        // refused.
        recorder.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(recorder.getString(R.string.record_refused),
                ((TextView) recorder.findViewById(R.id.tvStatus)).getText().toString());
        assertFalse(recorder.findViewById(R.id.btAction).isEnabled());
        recorder.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        // Refusal leaves no folder behind.
        assertFalse(Host.storage("Music").exists());
    }
}
