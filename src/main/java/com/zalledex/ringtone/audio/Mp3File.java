/*
 * Loads a whole MP3 into memory, finds every audio frame, and records where each starts in bytes
 * and in time. read skips any leading ID3v2 tag. It then scans for valid layer III headers,
 * resyncing byte by byte until the first frame is found. It drops a leading Xing or Info frame and
 * adds up frame durations into durationUs. cut then copies the raw bytes of whole frames whose
 * times fit the asked range, so no audio is decoded or re-encoded.
 */
package com.zalledex.ringtone.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP3 file: an optional ID3v2 tag, then MPEG audio layer III frames, each starting with a
 * four-byte header that gives its length and its number of samples. A first frame that holds an
 * encoder's Xing or Info tag is no audio and is left out.
 */
public class Mp3File extends AudioFile {

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    /**
     * The full file's bytes, kept so that cut copies frames straight out of memory.
     */
    private final byte[] data;
    /** Offset, length and start time in microseconds of each frame, in file order. */
    private final List<long[]> frames;
    private final long durationUs;

    private Mp3File(File file, byte[] data, List<long[]> frames, long durationUs) {
        super(file);
        this.data = data;
        this.frames = frames;
        this.durationUs = durationUs;
    }

    static Mp3File read(File file) throws IOException {
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // The whole file is read at once, and its length is cast to int.
            data = new byte[(int) in.length()];
            in.readFully(data);
        }
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The tag size is four 7-bit bytes; a footer, flagged in byte 5, adds ten more.
            int size = (data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F);
            pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        List<long[]> frames = new ArrayList<>();
        long timeUs = 0;
        // Each pass needs four bytes for a header; a shorter tail ends the scan.
        while (pos + 4 <= data.length) {
            int header = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
            int length = frameLength(header);
            // Before the first frame, junk is skipped one byte at a time. After it, the first bad
            // or cut-off header ends the scan, so trailing data such as a closing tag is never
            // read as frames.
            if (length <= 0 || pos + length > data.length) {
                if (!frames.isEmpty()) {
                    break;
                }
                pos++;
                continue;
            }
            // Only the first frame is tested for an encoder tag.
            if (frames.isEmpty() && isTagFrame(data, pos, header, length)) {
                pos += length;
                continue;
            }
            // A frame's start time is the sum of the frames before it, so the final timeUs is the
            // total duration.
            frames.add(new long[]{pos, length, timeUs});
            // For MPEG 1 at 44100 Hz this adds 1152000000 / 44100 = 26122 µs per frame, with the
            // fraction dropped each time.
            timeUs += samplesPerFrame(header) * 1000000L / sampleRate(header);
            pos += length;
        }
        if (frames.isEmpty()) {
            throw new IOException("No MPEG audio frames: " + file);
        }
        return new Mp3File(file, data, frames, timeUs);
    }

    /** 3 for MPEG 1, 2 for MPEG 2, 0 for MPEG 2.5, as the header's version bits give it. */
    private static int version(int header) {
        // Value 1 is reserved and is rejected by frameLength.
        return header >>> 19 & 3;
    }

    private static int sampleRate(int header) {
        // Index 3 is reserved and frameLength refuses it before this is reached, so three entries
        // suffice.
        int rate = SAMPLE_RATES_V1[header >>> 10 & 3];
        // MPEG 2 halves and MPEG 2.5 quarters the MPEG 1 rate, so 44100 becomes 22050 or 11025.
        return version(header) == 3 ? rate : version(header) == 2 ? rate / 2 : rate / 4;
    }

    private static int samplesPerFrame(int header) {
        // Layer III frames hold 1152 samples in MPEG 1 and 576 in MPEG 2 and 2.5.
        return version(header) == 3 ? 1152 : 576;
    }

    /**
     * The frame's length in bytes, or 0 when the header is not a layer III frame header.
     */
    private static int frameLength(int header) {
        // Header bits 12 to 15 index the bitrate table; 0 means a free bitrate and 15 is invalid.
        int bitrateIndex = header >>> 12 & 15;
        // Requires all eleven sync bits, a version that is not reserved, layer bits equal to 1
        // (layer III), a usable bitrate and a sample rate index that is not reserved.
        if ((header >>> 21 & 0x7FF) != 0x7FF || version(header) == 1 || (header >>> 17 & 3) != 1
                || bitrateIndex == 0 || bitrateIndex == 15 || (header >>> 10 & 3) == 3) {
            return 0;
        }
        // The table entries are in kbit/s, hence the factor of 1000.
        int bitrate = (version(header) == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int padding = header >>> 9 & 1;
        // MPEG 1 at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417 bytes, or 418 with
        // the padding bit set.
        return samplesPerFrame(header) / 8 * bitrate / sampleRate(header) + padding;
    }

    /**
     * Whether the frame holds an encoder's "Xing" or "Info" tag right after its side information
     * instead of audio.
     */
    private static boolean isTagFrame(byte[] data, int pos, int header, int length) {
        // Channel mode 3 is single channel, which has shorter side information.
        boolean mono = (header >>> 6 & 3) == 3;
        // The tag follows the side information: 17 or 32 bytes for MPEG 1, 9 or 17 for the others,
        // each after the four header bytes.
        int at = pos + 4 + (version(header) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        // A frame too short to hold four tag bytes cannot be a tag frame.
        if (at + 4 > pos + length) {
            return false;
        }
        String tag = new String(data, at, 4, StandardCharsets.US_ASCII);
        return tag.equals("Xing") || tag.equals("Info");
    }

    @Override
    public long getDurationMs() {
        // Truncates, so 10000500 µs reports as 10000 ms.
        return durationUs / 1000;
    }

    @Override
    public String getMimeType() {
        return "audio/mpeg";
    }

    /**
     * Keeps the whole frames that lie inside the range, their ends in whole milliseconds as
     * getDurationMs gives the last one, so that 0 to getDurationMs keeps them all.
     */
    @Override
    public void cut(long startMs, long endMs, File out) throws IOException {
        try (FileOutputStream output = new FileOutputStream(out)) {
            for (int i = 0; i < frames.size(); i++) {
                long[] frame = frames.get(i);
                // A frame ends where the next begins; the last one ends at the total duration.
                long frameEndUs = i + 1 < frames.size() ? frames.get(i + 1)[2] : durationUs;
                // Frames that cross either bound are dropped. So with 10000500 µs in all, asking
                // for 0 to 10000 ms keeps the last frame, since its end truncates to 10000. The
                // ID3 tag and any Xing frame are never written.
                if (frame[2] >= startMs * 1000 && frameEndUs / 1000 <= endMs) {
                    output.write(data, (int) frame[0], (int) frame[1]);
                }
            }
        }
    }
}
