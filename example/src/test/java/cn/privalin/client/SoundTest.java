/*
 * Checks how the client mod sounds an incoming chat message. A WAV or MP3 saved as new_message in
 * ACE_config/sounds is decoded and opened as a Java Sound Clip on the default mixer. With no file,
 * a synthesized sound plays. In neither case does the game's sound manager play anything. Each
 * test writes its file, sends a chat, then finds the opened clip by its sample rate.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.TestGame.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.GameTest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Notification sounds through Java Sound, on the null ALSA device of stubs/asound.conf. */
class SoundTest extends GameTest {
    /**
     * Relative to the working directory, which TestGame.start clears before the mod loads.
     */
    private static final Path SOUNDS = Path.of("ACE_config", "sounds");

    @BeforeEach
    void reset() throws Exception {
        // This runs after GameTest's reset. It removes both names so that no file left by an
        // earlier test is played in place of this test's file.
        Files.deleteIfExists(SOUNDS.resolve("new_message.wav"));
        Files.deleteIfExists(SOUNDS.resolve("new_message.mp3"));
    }

    /** The clip the mod has just opened on the default device, found by its sample rate. */
    private static Clip clipAt(float sampleRate) {
        // Searches the lines open on the default mixer. Exact float equality works because each
        // test uses its own rate: 8000, 11025, 22050 or 44100 Hz.
        return Arrays.stream(AudioSystem.getMixer(null).getSourceLines()).filter(Clip.class::isInstance)
                .map(Clip.class::cast).filter(clip -> clip.getFormat().getSampleRate() == sampleRate)
                .findFirst().orElseThrow(() -> new AssertionError("no clip at " + sampleRate + " Hz"));
    }

    @Test
    void wavFileIsDecodedAndPlayedAtItsSpeed() throws Exception {
        // 8000 frames of 16-bit mono make 16000 bytes, one second at 8 kHz.
        byte[] pcm = new byte[8000 * 2];
        for (int i = 0; i < 8000; i++) {
            short s = (short) (Math.sin(i * 2 * Math.PI * 440 / 8000) * 12000);
            // Low byte first, matching the little-endian format below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 8000),
                AudioFileFormat.Type.WAVE, SOUNDS.resolve("new_message.wav").toFile());
        // Speed 200 halves the 8000 frames to 4000 while the clip stays at 8000 Hz. Pitch 150
        // changes no length.
        CommsConfig.newSoundSpeed.set(200);
        CommsConfig.newSoundPitch.set(150);
        chat("Alex", "radio check");
        Clip clip = clipAt(8000);
        assertEquals(4000, clip.getFrameLength(), "twice the speed, half the frames; pitch keeps the length");
        assertTrue(mc().getSoundManager().played().isEmpty(), "no fallback blip");
    }

    @Test
    void eightBitWavPlaysItsFullLength() throws Exception {
        // Unsigned 8-bit mono has one byte per frame, so 11025 bytes is one second.
        byte[] pcm = new byte[11025];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (128 + Math.sin(i * 2 * Math.PI * 440 / 11025) * 60);
        }
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 11025, 8, 1, 1, 11025, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length),
                AudioFileFormat.Type.WAVE, SOUNDS.resolve("new_message.wav").toFile());
        chat("Alex", "radio check");
        // Reading the same bytes as 16-bit samples would give only 5512 frames.
        assertEquals(11025, clipAt(11025).getFrameLength(), "one second, read as 8-bit samples");
    }

    @Test
    void pitchShiftKeepsTheLevelFromFirstToLastSample() {
        double[] level = new double[8820];
        Arrays.fill(level, 0.5);
        // The level is constant at 0.5, so the shift by 0.75 must keep all 8820 samples and that
        // level from the first index to the last.
        double[] lower = CommsSoundSynth.shiftPitch(level, 0.75);
        assertEquals(8820, lower.length);
        for (int i : new int[] {1, 200, 463, 4410, 8500, 8819}) {
            assertEquals(0.5, lower[i], 0.01, "sample " + i);
        }
    }

    @Test
    void mp3FileIsDecodedByTheRelocatedDecoder() throws Exception {
        try (InputStream mp3 = SoundTest.class.getResourceAsStream("/sounds/tone.mp3")) {
            Files.copy(mp3, SOUNDS.resolve("new_message.mp3"), StandardCopyOption.REPLACE_EXISTING);
        }
        chat("Steve", "radio check");
        Clip clip = clipAt(22050);
        assertEquals(1, clip.getFormat().getChannels());
        // 0.3 s at 22050 Hz is 6615 frames.
        assertTrue(clip.getFrameLength() > 22050 * 0.3, "0.3 s of tone");
    }

    @Test
    void withoutAFileTheSynthesizedPresetPlays() {
        chat("Alex", "radio check");
        // The preset opens at 44100 Hz.
        assertTrue(clipAt(44100).getFrameLength() > 0);
        assertTrue(mc().getSoundManager().played().isEmpty());
    }
}
