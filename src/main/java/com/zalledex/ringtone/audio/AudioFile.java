/*
 * Defines the contract the editor uses for any readable audio format. A subclass is built by a
 * reader in this package, reports the track's length and MIME type, and writes a trimmed copy
 * through cut.
 */
package com.zalledex.ringtone.audio;

import java.io.File;
import java.io.IOException;

/**
 * An audio file read far enough to know its length and to copy a part of it.
 */
public abstract class AudioFile {

    /**
     * Package-visible so that subclasses can reopen the source during cut.
     */
    final File file;

    AudioFile(File file) {
        this.file = file;
    }

    public abstract long getDurationMs();

    public abstract String getMimeType();

    /**
     * Writes the part from startMs to endMs as a new file of the same format.
     */
    public abstract void cut(long startMs, long endMs, File out) throws IOException;
}
