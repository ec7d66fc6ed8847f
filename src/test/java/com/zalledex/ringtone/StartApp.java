/*
 * Reads no music when the folder is missing, since listFiles then returns null, and an .mp3 or
 * .wav file that AudioFormats cannot read ends the run with its IOException.
 */
package com.zalledex.ringtone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The start: runs MusicPicker under Robolectric with the audio files of -Dmusic=DIR in the
 * media store, and prints what its list shows. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        Host.setUp();
        File[] files = new File(System.getProperty("music", ".")).listFiles();
        if (files != null) {
            for (File file : files) {
                // Lowercasing with Locale.US makes the extension test ignore case in any default
                // locale.
                String name = file.getName().toLowerCase(Locale.US);
                if (file.isFile() && (name.endsWith(".mp3") || name.endsWith(".wav"))) {
                    File copy = Host.storage("Music/" + file.getName());
                    copy.getParentFile().mkdirs();
                    Files.copy(file.toPath(), copy.toPath());
                    Host.addToMediaStore(copy);
                }
            }
        }
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class).setup().get();
        for (String row : Host.rows(picker)) {
            System.out.println(row);
        }
    }
}
