package com.zalledex.ringtone.audio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Builds small MP3 and WAV files byte by byte and checks how AudioFormats measures their length,
 * cuts them and refuses them. The frame helper gives MPEG frames of fixed size whose body bytes
 * mark which frame is which, so a cut's output can be compared byte for byte with the frames
 * expected to survive.
 */
public class AudioFormatsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One MPEG 1 layer III frame at 128 kbit/s and 44.1 kHz, its body filled with fill. */
    private static byte[] frame(boolean padded, int fill) {
        // 144 × 128000 / 44100 = 417.96 is rounded down to 417 bytes, and a padded frame is one
        // byte longer.
        byte[] frame = new byte[417 + (padded ? 1 : 0)];
        Arrays.fill(frame, (byte) fill);
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (0x90 | (padded ? 0x02 : 0));
        frame[3] = (byte) 0x64;
        return frame;
    }

    @Test
    public void cutKeepsTheWholeFramesInsideTheRange() throws IOException {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // An ID3v2 tag of 20 bytes whose body holds a frame-like sync, which must be skipped.
        mp3.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
        mp3.write(frame(false, 0), 0, 20);
        // Every third frame is padded, so the reader has to take each frame's length from its own
        // header.
        for (int i = 0; i < 100; i++) {
            byte[] frame = frame(i % 3 == 0, i);
            mp3.write(frame);
            // A frame lasts 1152 / 44100 s; those from 1 s to 2 s are frames 39 to 75.
            if (i >= 39 && i <= 75) {
                expected.write(frame);
            }
        }
        // The trailing bytes follow the last frame and do not appear in the cut's expected output.
        mp3.write("TAG".getBytes());
        File in = folder.newFile("in.mp3");
        File out = folder.newFile("out.mp3");
        Files.write(in.toPath(), mp3.toByteArray());

        AudioFile audio = AudioFormats.read(in);
        // 100 frames × 1152 / 44100 s = 2.6122 s, which gives 2612 ms.
        assertEquals(2612, audio.getDurationMs());
        audio.cut(1000, 2000, out);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
        // 37 frames, 39 through 75, × 26.122 ms = 966.5 ms, which gives 966.
        assertEquals(966, AudioFormats.read(out).getDurationMs());
    }

    @Test
    public void aFirstFrameHoldingAnInfoTagIsNoAudio() throws IOException {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        ByteArrayOutputStream audioFrames = new ByteArrayOutputStream();
        byte[] info = frame(false, 0);
        // A joint stereo MPEG 1 frame has 32 bytes of side information after its header.
        System.arraycopy("Info".getBytes(), 0, info, 36, 4);
        mp3.write(info);
        for (int i = 1; i <= 10; i++) {
            audioFrames.write(frame(false, i));
        }
        mp3.write(audioFrames.toByteArray());
        File in = folder.newFile("info.mp3");
        File out = folder.newFile("part.mp3");
        Files.write(in.toPath(), mp3.toByteArray());

        AudioFile audio = AudioFormats.read(in);
        // Only the 10 frames after the info frame count: 10 × 26.122 ms = 261 ms.
        assertEquals(261, audio.getDurationMs());
        audio.cut(0, audio.getDurationMs(), out);
        assertArrayEquals(audioFrames.toByteArray(), Files.readAllBytes(out.toPath()));
    }

    private void assertRefused(String name, byte[] content) throws IOException {
        File in = folder.newFile(name);
        Files.write(in.toPath(), content);
        try {
            AudioFormats.read(in);
            throw new AssertionError(name + " was read");
        } catch (IOException expected) {
            // refused, as the editor needs
        }
    }

    @Test
    public void filesThatAreNotPcmWavOrMpegFramesAreRefused() throws IOException {
        assertRefused("silence.mp3", new byte[1000]);
        byte[] floatWav = WavFile.header(1, 8000, 32, 0);
        // Byte 20 of the WAV header is the format tag, so the file now declares a format other
        // than PCM.
        floatWav[20] = 3;
        assertRefused("float.wav", floatWav);
        assertRefused("short.wav", Arrays.copyOf(WavFile.header(1, 8000, 16, 0), 36));
        // A valid WAV header under an .ogg name is still refused.
        assertRefused("song.ogg", WavFile.header(1, 8000, 16, 0));
    }
}
