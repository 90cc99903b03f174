/*
 * Plays a notification sound from a user MP3 or WAV in the sounds directory, decoded to 16-bit
 * little-endian PCM. If no file decodes, it renders the synthesized fallback spec to WAV and reads
 * its PCM instead. play then averages the channels into mono frames and applies pitch, speed,
 * volume and fades. It copies the result into every channel, wraps it back as WAV and starts a
 * Clip that closes itself on STOP. Decoded files are cached per id by path and modification time,
 * and any failure is logged once and reported as false.
 */
package cn.privalin.client;

import cn.privalin.shade.javazoom.jl.decoder.Bitstream;
import cn.privalin.shade.javazoom.jl.decoder.Decoder;
import cn.privalin.shade.javazoom.jl.decoder.Header;
import cn.privalin.shade.javazoom.jl.decoder.SampleBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通讯音效 · 自定义音效优先（含变调/变速/淡入淡出）。
 * 在 {privalin}\sounds 放入 new_message.mp3/.wav 与 message_gone.mp3/.wav，
 * 客户端会在触发通讯音效时优先播放这些文件，失败则回落到合成音。
 * 变调/变速/淡入淡出在 PCM 上应用。
 */
public final class CustomSounds {
  private static final Logger LOGGER = LoggerFactory.getLogger("privalin");
  /** 硬上限：自定义音效最长 {@value} 秒，超出部分截断。 */
  public static final int MAX_SECONDS = 10;
  /**
   * PCM bytes with their channel count and rate, built either from a decoded user file or from the
   * synthesized fallback.
   */
  private record BaseSound(byte[] data, int channels, int sampleRate) {}

  private CustomSounds() {}

  /** 自定义音效目录。 */
  public static Path soundDir() { return PrivaLinFolders.soundsDir(); }

  /** 供设置页显示：当前命中的文件名（无则内置）。 */
  public static String describeFiles() {
    StringBuilder sb = new StringBuilder();
    for (String id : new String[] {"new_message", "message_gone"}) {
      Path f = findFile(id);
      sb.append(id).append(f == null ? "=内置" : "=" + f.getFileName());
      if (!"message_gone".equals(id)) sb.append("  ");
    }
    return sb.toString();
  }

  /**
   * pitch and speed are percentages where 100 means unchanged; volume is scaled by the players
   * volume slider. Returns true once the clip starts, and false when the fallback renders nothing
   * or anything throws.
   */
  public static boolean play(String id, String fallbackSpec,
                             float volume, int pitch, int speed, int fadeInMs, int fadeOutMs) {
    try {
      BaseSound pcm = null;
      Pcm file = decodeFile(id);
      if (file != null) {
        pcm = new BaseSound(file.data(), file.channels(), file.sampleRate());
      }
      if (pcm == null) {
        // The fallback is rendered with neutral settings (gain 1, 100% pitch and speed, no fades)
        // so that the effects are applied only once, in applyEffects.
        byte[] wav = CommsSoundSynth.render(fallbackSpec, 1f, 100, 100, 0, 0);
        AudioInputStream raw = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat f = raw.getFormat();
        byte[] data = raw.readAllBytes();
        raw.close();
        if (data.length == 0) return false;
        pcm = new BaseSound(data, f.getChannels(), (int) f.getSampleRate());
      }

      // For example, volume 0.8 with the players slider at 0.5 gives a gain of 0.4 on every
      // sample.
      byte[] processed = applyEffects(pcm, volume * sourceVolume(), pitch, speed, fadeInMs, fadeOutMs);
      AudioInputStream ais = AudioSystem.getAudioInputStream(
          new ByteArrayInputStream(CommsSoundSynth.toWav(processed, pcm.channels(), pcm.sampleRate())));
      Clip clip = AudioSystem.getClip();
      clip.open(ais);
      // Closing on STOP releases the audio line after playback ends; otherwise each call would
      // leave an opened clip behind.
      clip.addLineListener(ev -> {
        if (ev.getType() == LineEvent.Type.STOP) {
          clip.close();
        }
      });
      clip.start();
      return true;
    } catch (Exception | LinkageError e) {
      // Static flag, so only the first failure in the session is logged.
      if (!loggedFailure) {
        loggedFailure = true;
        LOGGER.warn("[privalin] 通讯音效播放失败，已回落到原版音效（检查音效文件是否为 mp3/wav 且未损坏）", e);
      }
      return false;
    }
  }

  /** 在完整 PCM 上做变调、变速与首尾淡变，输出 16-bit LE 交错 PCM。 */
  private static byte[] applyEffects(BaseSound base, float volume, int pitchPct, int speedPct,
                                     int fadeInMs, int fadeOutMs) {
    // At least one channel keeps the frame-size division in toFrames away from zero.
    int channels = Math.max(1, base.channels());
    double[] source = toFrames(base.data(), channels);
    // Fewer bytes than one whole frame yields no frames, and the input bytes are returned
    // untouched.
    if (source.length == 0) return base.data();

    // Percent to factor, clamped: 150 gives 1.5, 10 gives 0.25 and 1000 gives 4.0; speed is
    // clamped the same way.
    double pitch = Math.max(0.25, Math.min(4.0, pitchPct / 100.0));
    double speed = Math.max(0.25, Math.min(4.0, speedPct / 100.0));
    double[] shifted = CommsSoundSynth.shiftPitch(source, pitch);
    double[] shaped = CommsSoundSynth.changeSpeed(shifted, speed);

    int frames = shaped.length;
    // Fade length in frames at the base rate, capped at the frame count: 200 ms at 44100 Hz is
    // 8820 frames.
    int fadeIn = Math.min(frames, (int) Math.round(Math.max(0, fadeInMs) * base.sampleRate() / 1000.0));
    int fadeOut = Math.min(frames, (int) Math.round(Math.max(0, fadeOutMs) * base.sampleRate() / 1000.0));
    byte[] out = new byte[frames * channels * 2];
    for (int i = 0; i < frames; i++) {
      double gain = volume;
      if (fadeIn > 0 && i < fadeIn) gain *= i / (double) fadeIn;
      // The gain falls linearly to the end: with fadeOut 4, the last four frames get 4/4, 3/4, 2/4
      // and 1/4.
      if (fadeOut > 0 && i >= frames - fadeOut) gain *= (frames - i) / (double) fadeOut;
      double sample = shaped[i] * gain;
      // The mono value in about -1..1 is scaled to 16 bits and clamped, so a loud gain clips
      // instead of wrapping.
      int clamped = (int) Math.max(-32768, Math.min(32767, Math.round(sample * 32767.0)));
      // The same mono sample goes into every channel, so the output keeps the channel count that
      // play writes into the WAV header.
      for (int c = 0; c < channels; c++) {
        int byteIndex = (i * channels + c) * 2;
        out[byteIndex] = (byte) (clamped & 0xFF);
        out[byteIndex + 1] = (byte) ((clamped >> 8) & 0xFF);
      }
    }
    return out;
  }

  private static double[] toFrames(byte[] pcm, int channels) {
    // A trailing partial frame is dropped: 10 bytes of stereo give 2 frames.
    int frames = pcm.length / (channels * 2);
    double[] out = new double[Math.max(0, frames)];
    for (int i = 0; i < out.length; i++) {
      double sum = 0.0;
      for (int c = 0; c < channels; c++) sum += readSample(pcm, channels, i, c);
      out[i] = sum / channels;
    }
    return out;
  }

  private static double readSample(byte[] pcm, int channels, int frame, int channel) {
    int idx = (frame * channels + channel) * 2;
    // Reads past the end, or at negative frames, return silence.
    if (frame < 0 || idx + 1 >= pcm.length) return 0.0;
    // The low byte is masked and the high byte keeps its sign, which rebuilds a signed
    // little-endian short.
    short value = (short) ((pcm[idx] & 0xFF) | (pcm[idx + 1] << 8));
    return value / 32767.0;
  }

  private static float sourceVolume() {
    try {
      Minecraft mc = Minecraft.getInstance();
      if (mc == null || mc.options == null) return 1f;
      return Math.max(0f, Math.min(1f, mc.options.getSoundSourceVolume(SoundSource.PLAYERS)));
    } catch (RuntimeException e) {
      return 1f;
    }
  }

  /**
   * Converts linear 0..1 to decibels (0.5 gives about -6 dB, and 0 is floored at -80 dB), then
   * clamps the result to the control's range; a clip without a master-gain control is left
   * unchanged.
   */
  private static void applyGain(Clip clip, float volume) {
    float v = Math.max(0f, Math.min(1f, volume));
    try {
      FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
      float db = (float) (20.0 * Math.log10(Math.max(0.0001, v)));
      gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
    } catch (RuntimeException ignored) {}
  }

  /** 按 new_message.mp3 → new_message.wav 顺序查找（message_gone 同理）。 */
  private static Path findFile(String id) {
    Path dir = soundDir();
    // The .mp3 extension is tried first, so it wins when both files exist.
    for (String ext : new String[] {".mp3", ".wav"}) {
      Path p = dir.resolve(id + ext);
      if (Files.isRegularFile(p)) return p;
    }
    return null;
  }

  private record Pcm(byte[] data, int channels, int sampleRate) {}
  private record Cached(Path path, long mtime, Pcm pcm) {}
  private static final Map<String, Cached> CACHE = new HashMap<>();
  private static boolean loggedFailure;

  /** 读取并 PCM 化（按文件“路径+修改时间”缓存）。 */
  private static Pcm decodeFile(String id) throws Exception {
    Path f = findFile(id);
    if (f == null) return null;
    long mtime = Files.getLastModifiedTime(f).toMillis();
    Cached cached = CACHE.get(id);
    // A hit needs the same path and modification time, so editing the file or switching between
    // mp3 and wav decodes it again.
    if (cached != null && cached.path().equals(f) && cached.mtime() == mtime) return cached.pcm();

    byte[] bytes = Files.readAllBytes(f);
    Pcm pcm = f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3")
        ? decodeMp3(bytes)
        : readWav(bytes);
    // Failed decodes are not cached and are retried on every play.
    if (pcm == null) return null;
    CACHE.put(id, new Cached(f, mtime, pcm));
    return pcm;
  }

  private static Pcm readWav(byte[] bytes) {
    try {
      AudioInputStream file = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
      AudioFormat source = file.getFormat();
      // Converted to the 16-bit signed little-endian PCM that Pcm holds, whatever the file stores.
      AudioInputStream raw = AudioSystem.getAudioInputStream(
          new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false), file);
      AudioFormat f = raw.getFormat();
      byte[] pcm = raw.readAllBytes();
      raw.close();
      int channels = Math.max(1, f.getChannels());
      // The rate is floored at 8000 for the length cap. At 44100 Hz stereo, the cap is
      // 44100·2·2·10 = 1,764,000 bytes.
      int sampleRate = Math.max(8000, (int) f.getSampleRate());
      int max = sampleRate * channels * 2 * MAX_SECONDS;
      if (pcm.length > max) {
        byte[] trimmed = new byte[max];
        System.arraycopy(pcm, 0, trimmed, 0, max);
        pcm = trimmed;
      }
      if (pcm.length == 0) return null;
      return new Pcm(pcm, channels, sampleRate);
    } catch (Exception e) {
      LOGGER.warn("[privalin] WAV 读取失败（该文件已忽略，使用合成音效）", e);
      return null;
    }
  }

  /**
   * 用内置 JavaLayer 解码 MP3 → 16-bit 有符号 LE 交错 PCM。
   * 任何异常（含 LinkageError）一律返回 null。
   */
  private static Pcm decodeMp3(byte[] bytes) {
    Bitstream bs = null;
    try {
      bs = new Bitstream(new ByteArrayInputStream(bytes));
      Decoder decoder = new Decoder();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // These defaults are only used if no frame decodes, in which case null is returned anyway.
      int sr = 44100;
      int ch = 2;
      int maxBytes = 0;
      while (true) {
        Header header = bs.readFrame();
        if (header == null) break;
        if (decoder.decodeFrame(header, bs) instanceof SampleBuffer sb) {
          ch = Math.max(1, sb.getChannelCount());
          sr = Math.max(8000, sb.getSampleFrequency());
          // The byte budget follows the format of each decoded frame and keeps the largest
          // ten-second size seen so far.
          maxBytes = Math.max(maxBytes, sr * ch * 2 * MAX_SECONDS);
          short[] samples = sb.getBuffer();
          int n = Math.min(sb.getBufferLength(), samples.length);
          for (int i = 0; i < n; i++) {
            short s = samples[i];
            out.write(s & 0xFF);
            out.write((s >> 8) & 0xFF);
          }
        }
        bs.closeFrame();
        // The check runs after the whole frame is written, so the output may exceed the budget by
        // up to one frame.
        if (maxBytes > 0 && out.size() >= maxBytes) break;
      }
      byte[] pcm = out.toByteArray();
      if (pcm.length == 0) return null;
      LOGGER.info("[privalin] 已解码自定义 MP3 音效：{}Hz {}声道 {}ms",
          sr, ch, pcm.length / 2 / ch * 1000 / sr);
      return new Pcm(pcm, ch, sr);
    } catch (Exception | LinkageError e) {
      LOGGER.warn("[privalin] MP3 解码失败（该文件已忽略，使用内置音效）", e);
      return null;
    } finally {
      if (bs != null) {
        try { bs.close(); } catch (Exception ignored) {}
      }
    }
  }
}
