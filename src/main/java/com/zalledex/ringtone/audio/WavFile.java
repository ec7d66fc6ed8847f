/*
 * Reads and writes uncompressed PCM WAV. read walks the RIFF chunks and takes the channel count,
 * sample rate and sample width from "fmt ". It stops at "data", recording where the samples start
 * and how many bytes there are. Duration and cut work in whole sample frames from those values.
 * header builds the 44-byte header for new files; cut uses it, and SoundRecorder writes it over
 * the placeholder it reserved.
 */
package com.zalledex.ringtone.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A PCM WAV file: a RIFF header, a "fmt " chunk and a "data" chunk of sample frames.
 */
public class WavFile extends AudioFile {

    /**
     * The size of what header() returns; SoundRecorder reserves this many bytes before writing
     * samples.
     */
    public static final int HEADER_SIZE = 44;

    private final int channels;
    private final int sampleRate;
    private final int bitsPerSample;
    private final long dataOffset;
    private final long dataLength;

    private WavFile(File file, int channels, int sampleRate, int bitsPerSample, long dataOffset, long dataLength) {
        super(file);
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    static WavFile read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] riff = new byte[12];
            in.readFully(riff);
            // Only the "RIFF" and "WAVE" marks are checked; the overall size in bytes 4 to 7 is
            // ignored.
            if (!"RIFF".equals(new String(riff, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII"))) {
                throw new IOException("Not a RIFF WAVE file: " + file);
            }
            int channels = 0, sampleRate = 0, bits = 0;
            byte[] chunk = new byte[8];
            // Each chunk starts with an eight-byte header: a four-letter id and a little-endian
            // size.
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                ByteBuffer header = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // Masked so that sizes above 2^31 - 1 stay positive.
                long size = header.getInt(4) & 0xFFFFFFFFL;
                // Chunks are padded to even lengths, so a 17-byte chunk is followed by the next
                // one 18 bytes later.
                long next = in.getFilePointer() + size + (size & 1);
                if ("fmt ".equals(id)) {
                    // Only the first 16 bytes of "fmt " are used; any extension is skipped by the
                    // seek below.
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    ByteBuffer format = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // Format code 1 is integer PCM; anything else is refused.
                    if (format.getShort(0) != 1) {
                        throw new IOException("Not PCM: " + file);
                    }
                    channels = format.getShort(2);
                    sampleRate = format.getInt(4);
                    bits = format.getShort(14);
                } else if ("data".equals(id)) {
                    // "fmt " must come before "data"; a zero rate would also divide by zero in
                    // getDurationMs.
                    if (sampleRate == 0) {
                        throw new IOException("No format before the data: " + file);
                    }
                    // A declared size larger than what is left in the file is cut down to the
                    // bytes actually present.
                    long length = Math.min(size, in.length() - in.getFilePointer());
                    return new WavFile(file, channels, sampleRate, bits, in.getFilePointer(), length);
                }
                // Jumps past the chunk body and its pad byte, including chunks read only in part
                // or not at all.
                in.seek(next);
            }
        }
        throw new IOException("No data chunk: " + file);
    }

    private int frameSize() {
        // Bytes per sample frame: 16-bit stereo gives 2 * 16 / 8 = 4.
        return channels * bitsPerSample / 8;
    }

    @Override
    public long getDurationMs() {
        // 1764000 bytes of 16-bit stereo at 44100 Hz is 441000 frames, so 441000 * 1000 / 44100 =
        // 10000 ms.
        return dataLength / frameSize() * 1000L / sampleRate;
    }

    @Override
    public String getMimeType() {
        return "audio/x-wav";
    }

    @Override
    public void cut(long startMs, long endMs, File out) throws IOException {
        // Converts to a byte offset on a frame boundary: 1500 ms at 44100 Hz is 66150 frames, or
        // 264600 bytes for 16-bit stereo.
        long start = startMs * sampleRate / 1000L * frameSize();
        // The end is capped at the data length, so an end equal to the reported duration never
        // reads past the samples.
        long end = Math.min(dataLength, endMs * sampleRate / 1000L * frameSize());
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             FileOutputStream output = new FileOutputStream(out)) {
            // The header goes first with the planned number of sample bytes.
            output.write(header(channels, sampleRate, bitsPerSample, end - start));
            in.seek(dataOffset + start);
            byte[] buffer = new byte[8192];
            // Copies in pieces of at most 8192 bytes until the counted length is done or the
            // source ends.
            for (long left = end - start; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /**
     * The 44-byte header of a PCM WAV file holding dataLength bytes of samples.
     */
    public static byte[] header(int channels, int sampleRate, int bitsPerSample, long dataLength) {
        int frameSize = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the whole file less eight bytes: 36 more header bytes plus the samples.
        header.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate is samples per second times frame size, and block align is the frame size.
        header.putInt(sampleRate).putInt(sampleRate * frameSize).putShort((short) frameSize);
        header.putShort((short) bitsPerSample);
        header.put("data".getBytes()).putInt((int) dataLength);
        return header.array();
    }
}
