/*
 * Trims the opened track and saves the trimmed part. onCreate reads the file through AudioFormats
 * and fills the start and end fields in seconds. range() turns those fields back into milliseconds
 * and checks them, and both play and save depend on it. play runs a MediaPlayer from the start
 * point and posts stopper to halt it after the range's length. stopPlayer cancels that post and
 * releases the player, and onPause calls it. Save opens a dialog for a name and kind, then cuts
 * the part with AudioFile.cut and registers it with the media store.
 */
package com.zalledex.ringtone;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalledex.lc.R;
import com.zalledex.ringtone.audio.AudioFile;
import com.zalledex.ringtone.audio.AudioFormats;
import com.zalledex.ringtone.util.RingtoneSettings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The editor: plays a part of the track given as the intent's data (a bare file path) and saves
 * that part as a new file of the same format, as music, ringtone, notification or alarm.
 */
public class RingdroidEditActivity extends AppCompatActivity {

    /**
     * The intent data's string form used as a file path, so a content or file URI string would not
     * name a real file here.
     */
    private File file;
    private AudioFile audio;
    private EditText startText;
    private EditText endText;
    private MediaPlayer player;
    private final Handler handler = new Handler();
    /**
     * Posted by play and removed by stopPlayer, so at most one stop is pending at any time.
     */
    private final Runnable stopper = new Runnable() {
        @Override
        public void run() {
            stopPlayer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        file = new File(getIntent().getData().toString());
        try {
            // On failure the dialog can only end the activity, and the buttons never get
            // listeners, so nothing later uses the null audio or field references.
            audio = AudioFormats.read(file);
        } catch (IOException e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.editor_read_failed)
                    .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        ((TextView) findViewById(R.id.tvInfo)).setText(file.getName() + "\n"
                + MusicPicker.formatDuration(this, audio.getDurationMs() / 1000));
        startText = (EditText) findViewById(R.id.etStart);
        endText = (EditText) findViewById(R.id.etEnd);
        // The end field starts at the track length cut to hundredths: 12345 ms shows as "12.34",
        // which range() maps back to the full length.
        startText.setText(seconds(0));
        endText.setText(seconds(audio.getDurationMs()));

        findViewById(R.id.btPlay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play();
            }
        });
        findViewById(R.id.btStop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopPlayer();
            }
        });
        findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                askNameAndKind();
            }
        });
    }

    /** The time in seconds, cut down to hundredths so that the track's length is never shown past its end. */
    private static String seconds(long ms) {
        // Integer division drops the last digit before scaling: 12345 ms becomes 1234, then 12.34.
        return String.format(Locale.US, "%.2f", ms / 10 / 100.0);
    }

    /**
     * The part to keep in milliseconds, or null, after a message, when it does not lie within the
     * track.
     */
    private long[] range() {
        try {
            // Seconds are turned into whole milliseconds by rounding, so "12.34" gives 12340.
            long start = Math.round(Double.parseDouble(startText.getText().toString()) * 1000);
            long end = Math.round(Double.parseDouble(endText.getText().toString()) * 1000);
            // With a 12345 ms track, 12345 / 10 * 10 is 12340, so an untouched end field of
            // "12.34" becomes 12345 and the tail is not lost.
            if (end == audio.getDurationMs() / 10 * 10) {
                // the length as the end field shows it: the whole track
                end = audio.getDurationMs();
            }
            // An empty part, with start equal to end, is refused along with any start before 0 and
            // any end past the track.
            if (start >= 0 && start < end && end <= audio.getDurationMs()) {
                return new long[]{start, end};
            }
        } catch (NumberFormatException e) {
            // refused below like any other bad range
        }
        // Bad numbers and out-of-range values share this one message.
        Toast.makeText(this, R.string.editor_bad_range, Toast.LENGTH_SHORT).show();
        return null;
    }

    private void play() {
        // Pressing Play again first releases the old player and its pending stopper, so two
        // players never overlap.
        stopPlayer();
        long[] range = range();
        if (range == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            // The range was checked against the track's length, so the start fits in an int for
            // any track this long.
            player.seekTo((int) range[0]);
            player.start();
            // The stop is timed in wall-clock time from now, not from the playback position, so it
            // ends near the range's end only if playback starts promptly.
            handler.postDelayed(stopper, range[1] - range[0]);
        } catch (IOException e) {
            // Releases a player that failed while setting its source or preparing.
            stopPlayer();
            Toast.makeText(this, R.string.editor_read_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlayer() {
        // Removing the pending stop before releasing keeps an old stopper from later stopping a
        // player that a newer Play created.
        handler.removeCallbacks(stopper);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void askNameAndKind() {
        final View view = getLayoutInflater().inflate(R.layout.save_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.editor_save)
                .setView(view)
                .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // getCheckedRadioButtonId gives -1 when no kind is chosen, and save then
                        // treats the part as music.
                        save(((EditText) view.findViewById(R.id.etName)).getText().toString().trim(),
                                ((RadioGroup) view.findViewById(R.id.rgKind)).getCheckedRadioButtonId());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Writes the part into the folder set for the kind, adds it to the media store with that
     * kind's flag, and closes with RESULT_OK.
     */
    private void save(String name, int kindId) {
        // The range is read again at save time, so edits made after playing count; a bad range
        // ends the save after range() shows its message, with the dialog already closed.
        long[] range = range();
        if (range == null) {
            return;
        }
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.editor_no_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // Music is the default for any id that matches none of the three kinds below, including
        // -1.
        String folder = RingtoneSettings.musicFolderSetting;
        String flag = MediaStore.Audio.Media.IS_MUSIC;
        if (kindId == R.id.rbRingtone) {
            folder = RingtoneSettings.ringtoneFolderSetting;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (kindId == R.id.rbNotification) {
            folder = RingtoneSettings.notificationFolderSetting;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (kindId == R.id.rbAlarm) {
            folder = RingtoneSettings.alarmFolderSetting;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }
        File dir = new File(folder);
        // The result of mkdirs is not checked; if the folder is missing, opening the output in cut
        // throws and the write-failed message is shown.
        dir.mkdirs();
        String fileName = file.getName();
        // Keeps the source's ending, so a name of "ring" for song.mp3 gives ring.mp3. A dot is
        // always there because AudioFormats.read only accepts names ending in .wav or .mp3.
        File out = new File(dir, name + fileName.substring(fileName.lastIndexOf('.')));
        try {
            // An existing file of the same name is overwritten, because both cut implementations
            // open the output with FileOutputStream.
            audio.cut(range[0], range[1], out);
            RingtoneSettings.addToMediaStore(this, out, name, flag);
        } catch (IOException e) {
            // Also deletes a fully written file when only the media store step failed, so no file
            // is left on disk without its media store row.
            out.delete();
            Toast.makeText(this, R.string.editor_write_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, R.string.editor_saved, Toast.LENGTH_SHORT).show();
        // The result carries no data, only RESULT_OK.
        setResult(RESULT_OK);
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

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the activity leaves the foreground, so sound never outlives the
        // screen.
        stopPlayer();
    }
}
