/*
 * Picks the AudioFile reader from the file's ending; only this class creates them. getExtensions
 * lists the endings that read can open.
 */
package com.zalledex.ringtone.audio;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The audio formats the editor can cut, and the reader for each.
 */
public final class AudioFormats {

    /**
     * A private constructor, so the class is only a holder for static methods.
     */
    private AudioFormats() {
    }

    /**
     * The file endings, without the dot, that the list, the scanner and the editor take.
     */
    public static String[] getExtensions() {
        // A new array on every call, so a caller may change its copy freely.
        return new String[]{"mp3", "wav"};
    }

    /**
     * Reads the file as the format its ending names.
     *
     * @throws IOException when the file cannot be read as that format
     */
    public static AudioFile read(File file) throws IOException {
        // Lower-cased with Locale.US, so SONG.MP3 also matches and the result does not depend on
        // the device's language.
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".wav")) {
            return WavFile.read(file);
        } else if (name.endsWith(".mp3")) {
            return Mp3File.read(file);
        }
        // Any other ending is rejected here, before the file is opened.
        throw new IOException("Not an mp3 or wav file: " + file);
    }
}
