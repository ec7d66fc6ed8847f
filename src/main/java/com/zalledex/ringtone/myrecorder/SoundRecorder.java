/*
 * Records from the microphone into a new WAV file, then registers it and returns. startRecording
 * creates the file with an empty header and starts AudioRecord. A worker thread copies samples
 * into the file while the volatile recording flag stays true, and a ticker shows the elapsed time
 * each second. stopRecording clears the flag and joins the thread so the file is closed. Then it
 * writes the real header, adds the file to the media store and finishes with the new URI. The
 * record button starts disabled until the RECORD_AUDIO permission is granted.
 */
package com.zalledex.ringtone.myrecorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalledex.lc.R;
import com.zalledex.ringtone.MusicPicker;
import com.zalledex.ringtone.audio.WavFile;
import com.zalledex.ringtone.util.RingtoneSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone into a 16-bit mono WAV file in the music folder, adds it to the media
 * store and returns the new row's URI as the result's data.
 */
public class SoundRecorder extends AppCompatActivity {

    /**
     * Used both for AudioRecord and for the header, so the two always agree.
     */
    private static final int SAMPLE_RATE = 44100;

    private TextView statusView;
    private Button recordButton;
    private File file;
    /**
     * Null means no recording yet; the button starts one then and stops it otherwise.
     */
    private Thread thread;
    /**
     * Written on the UI thread and read by the worker thread, so it must be volatile for the loop
     * to see the change.
     */
    private volatile boolean recording;
    private long startTime;
    private final Handler handler = new Handler();
    /**
     * Shows the whole seconds since startTime and posts itself again until it is removed.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            statusView.setText(MusicPicker.formatDuration(SoundRecorder.this,
                    (SystemClock.elapsedRealtime() - startTime) / 1000));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_button);
        statusView = (TextView) findViewById(R.id.tvStatus);
        recordButton = (Button) findViewById(R.id.btAction);
        recordButton.setText(R.string.record_start);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (thread == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        // The button stays disabled until onRequestPermissionsResult sees the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            recordButton.setEnabled(false);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, and that counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recordButton.setEnabled(true);
        } else {
            statusView.setText(R.string.record_refused);
        }
    }

    private void startRecording() {
        File dir = new File(RingtoneSettings.musicFolderSetting);
        dir.mkdirs();
        // Names have one-second resolution, so a second recording in the same second overwrites
        // the first.
        file = new File(dir, "record-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".wav");
        final FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            // Room for the header, which stopRecording writes once the length is known.
            out.write(new byte[WavFile.HEADER_SIZE]);
        } catch (IOException e) {
            statusView.setText(e.toString());
            return;
        }
        // At least 4096 bytes, even if the device reports a smaller minimum.
        final int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Recording starts before the thread, so its first read already has audio to return.
        record.startRecording();
        recording = true;
        thread = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try {
                    // After the flag clears, the loop ends once the current read returns.
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // The stream is closed only here, on the worker thread, which is why
                    // stopRecording joins before it touches the file.
                    out.close();
                } catch (IOException e) {
                    Log.e("SoundRecorder", e.toString());
                } finally {
                    // The recorder is stopped and released even after a write failure.
                    record.stop();
                    record.release();
                }
            }
        };
        thread.start();
        // The ticker is posted at once, so the display starts at zero seconds.
        startTime = SystemClock.elapsedRealtime();
        handler.post(ticker);
        recordButton.setText(R.string.record_stop);
    }

    private void stopRecording() {
        recording = false;
        handler.removeCallbacks(ticker);
        try {
            // Waits for the final write and close, so the file length below counts every sample.
            thread.join();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // The new file pointer is at 0, so the header overwrites the 44-byte placeholder;
                // 882000 sample bytes give 441000 16-bit mono samples, which is 10 s.
                raf.write(WavFile.header(1, SAMPLE_RATE, 16, raf.length() - WavFile.HEADER_SIZE));
            }
            String name = file.getName();
            // The title is the file name without ".wav".
            Uri uri = RingtoneSettings.addToMediaStore(this, file, name.substring(0, name.lastIndexOf('.')),
                    MediaStore.Audio.Media.IS_MUSIC);
            // On an exception no result is set, and the activity still finishes.
            setResult(RESULT_OK, new Intent().setData(uri));
        } catch (IOException | InterruptedException e) {
            Log.e("SoundRecorder", e.toString());
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Lets the worker thread's loop end and stops the ticker if the activity is destroyed
        // while recording.
        recording = false;
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }
}
