/*
 * Builds short comms cue sounds entirely in code and returns them as WAV bytes. render picks a
 * preset, which joins synthesized atoms (tones, sweeps, filtered noise clicks, carriers and
 * squelch tails) into one double buffer at 44.1 kHz. It then applies, in that order, a granular
 * pitch shift, a linear resample for speed, edge fades and gain, before quantizing to 16-bit
 * little-endian mono. Noise atoms reseed fixed Random seeds, so the same arguments always produce
 * identical bytes.
 */
package cn.privalin.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Procedural synthesizer for comms sounds (client side, no assets). */
public final class CommsSoundSynth {
	private static final int RATE = 44100;
	private static final double ATTACK_MS = 2.5;
	/**
	 * Grain length for pitchShift: samples(42) is 1852, and HOP_RATIO 0.5 gives a hop of 926, so
	 * consecutive windows overlap by half.
	 */
	private static final double GRAIN_MS = 42.0;
	private static final double HOP_RATIO = 0.5;

	/**
	 * Names that renderPreset matches; "radio_open" has no case of its own and, like any unknown
	 * name, takes the default chain.
	 */
	public static final String[] APPEAR_PRESETS = { "radio_open", "radio_short", "morse", "scifi", "soft" };
	public static final String[] GONE_PRESETS = { "radio_close", "radio_click", "morse_down", "scifi_down", "soft_down" };

	private CommsSoundSynth() {}

	/** Generates a mono 16-bit PCM WAV byte array. */
	public static byte[] render(String preset, float volume, int pitchPercent, int speedPercent, int fadeInMs, int fadeOutMs) {
		// Null is mapped to "" because a switch on a null String throws NullPointerException.
		double[] buffer = renderPreset(preset == null ? "" : preset);
		// Pitch runs first and keeps the length; resample then changes the length, so a
		// speedPercent of 200 halves the duration.
		buffer = pitchShift(buffer, clamp(pitchPercent / 100.0, 0.25, 4.0));
		buffer = resample(buffer, clamp(speedPercent / 100.0, 0.25, 4.0));
		// Fade lengths are measured on the final, speed-adjusted buffer.
		applyFades(buffer, fadeInMs, fadeOutMs);
		scale(buffer, clamp(volume, 0.0, 4.0));
		byte[] pcm = new byte[buffer.length * 2];
		for (int i = 0; i < buffer.length; i++) {
			// Clamping before quantizing stops int-to-short wraparound: volume 4 turns 0.5 into
			// 2.0, which clamps to 1.0 and becomes 32767.
			int value = (int) Math.round(clamp(buffer[i], -1.0, 1.0) * Short.MAX_VALUE);
			// Low byte first, as WAV's little-endian PCM requires.
			pcm[i * 2] = (byte) (value & 0xFF);
			pcm[i * 2 + 1] = (byte) ((value >> 8) & 0xFF);
		}
		return toWav(pcm, 1, RATE);
	}

	private static double[] renderPreset(String preset) {
		return switch (preset) {
			case "radio_short" -> join(tone(70, 1000, 0.55), squelch(35, 0.14));
			case "morse" -> join(tone(80, 1000, 0.5), silence(55), tone(80, 1000, 0.5), silence(55), tone(190, 1000, 0.5), squelch(50, 0.14));
			case "scifi" -> join(sweep(150, 500, 1500, 0.5), squelch(40, 0.12));
			case "soft" -> join(tone(180, 660, 0.45), squelch(30, 0.07));
			case "radio_close" -> join(click(12, 0.22), tone(80, 700, 0.5), squelch(320, 0.34));
			case "radio_click" -> join(click(20, 0.36), squelch(90, 0.26));
			case "morse_down" -> join(tone(190, 900, 0.45), silence(55), tone(90, 700, 0.5), squelch(70, 0.18));
			case "scifi_down" -> join(sweep(150, 1200, 450, 0.5), squelch(50, 0.13));
			case "soft_down" -> join(tone(200, 520, 0.45), squelch(40, 0.08));
			default -> join(click(16, 0.4), carrier(170, 0.3), tone(85, 1200, 0.52), squelch(150, 0.3));
		};
	}

	// --- audio atoms ---
	private static double[] click(double ms, double gain) {
		double[] noise = noise(ms, gain);
		lowPass(noise, 0.35);
		return noise;
	}

	private static double[] carrier(double ms, double gain) {
		double[] signal = noise(ms, gain);
		lowPass(signal, 0.2);
		amJitter(signal, 6.5, 0.32);
		addInto(signal, crackle(ms, 0.022, gain * 1.6));
		return signal;
	}

	private static double[] squelch(double ms, double gain) {
		double[] signal = noise(ms, gain);
		lowPass(signal, 0.28);
		amJitter(signal, 3.0, 0.2);
		// Fade the tail out along a power curve.
		double length = Math.max(1, signal.length);
		for (int i = 0; i < signal.length; i++) {
			// Exponent 1.6 makes the tail drop faster than linear: halfway through, the gain is
			// 0.5^1.6, about 0.33.
			signal[i] *= Math.pow(1.0 - (i / length), 1.6);
		}
		return signal;
	}

	private static double[] crackle(double ms, double rate, double level) {
		double[] noise = new double[samples(ms)];
		// A fixed seed gives the same crackle pattern on every call.
		Random random = new Random(0xBEEF17);
		for (int i = 0; i < noise.length; i++) {
			if (random.nextDouble() < rate) {
				noise[i] = (random.nextBoolean() ? 1.0 : -1.0) * level * (0.4 + random.nextDouble() * 0.6);
			}
			if (i > 0) {
				// Feeding back 35% of the previous sample lets each impulse decay as 1, 0.35,
				// 0.1225 and so on.
				noise[i] += noise[i - 1] * 0.35;
			}
		}
		return noise;
	}

	private static double[] tone(double ms, double hz, double gain) {
		int length = samples(ms);
		double[] signal = new double[length];
		// The attack is samples(2.5) = 110 samples; the release is 35% of the tone's length.
		double attackSamples = Math.max(1, samples(ATTACK_MS));
		double releaseSamples = Math.max(1, length * 0.35);
		for (int i = 0; i < length; i++) {
			double phase = 2.0 * Math.PI * hz * i / RATE;
			// The second harmonic at 18% colours the tone, and peaks stay within gain because the
			// weights sum to 1.0.
			double body = Math.sin(phase) * 0.82 + Math.sin(phase * 2.0) * 0.18;
			signal[i] = body * gain * envelope(i, length, attackSamples, releaseSamples);
		}
		return signal;
	}

	private static double[] sweep(double ms, double startHz, double endHz, double gain) {
		int length = samples(ms);
		double[] signal = new double[length];
		double phase = 0;
		double attackSamples = Math.max(1, samples(ATTACK_MS));
		double releaseSamples = Math.max(1, length * 0.35);
		for (int i = 0; i < length; i++) {
			double fraction = length <= 1 ? 0 : i / (double) (length - 1);
			// Phase is accumulated from the current frequency, not computed as hz*i, so the linear
			// glide from startHz to endHz stays continuous.
			phase += 2.0 * Math.PI * (startHz + (endHz - startHz) * fraction) / RATE;
			signal[i] = Math.sin(phase) * gain * envelope(i, length, attackSamples, releaseSamples);
		}
		return signal;
	}

	private static double[] noise(double ms, double gain) {
		int length = samples(ms);
		double[] signal = new double[length];
		// A fixed seed means every noise atom of a given length starts from the same sequence;
		// click, carrier and squelch differ only in length, gain and later filtering.
		Random random = new Random(0x5A17);
		for (int i = 0; i < length; i++) {
			signal[i] = (random.nextDouble() * 2.0 - 1.0) * gain;
		}
		// short linear fades at both edges
		double edge = Math.max(1, samples(1.5));
		for (int i = 0; i < length && i < edge; i++) {
			double fade = i / edge;
			signal[i] *= fade;
			signal[length - 1 - i] *= fade;
		}
		return signal;
	}

	private static double[] silence(double ms) {
		return new double[samples(ms)];
	}

	private static void amJitter(double[] buffer, double hz, double depth) {
		for (int i = 0; i < buffer.length; i++) {
			// The factor swings between 1 - depth and 1 at hz cycles per second, e.g. 0.68 to 1.0
			// for a depth of 0.32.
			double mod = 1.0 - depth * 0.5 * (1.0 - Math.sin(2.0 * Math.PI * hz * i / RATE));
			buffer[i] *= mod;
		}
	}

	private static void lowPass(double[] buffer, double alpha) {
		double a = clamp(alpha, 0.01, 1.0);
		double previous = 0;
		for (int i = 0; i < buffer.length; i++) {
			// One-pole low-pass: a smaller alpha smooths more, and alpha 1 leaves the input
			// unchanged.
			previous += a * (buffer[i] - previous);
			buffer[i] = previous;
		}
	}

	private static void addInto(double[] target, double[] source) {
		// Only the overlapping prefix is mixed; extra source samples are dropped.
		for (int i = 0; i < target.length && i < source.length; i++) {
			target[i] += source[i];
		}
	}

	private static double envelope(int i, int length, double attack, double release) {
		// Rises over the attack and falls over the release. For 100 ms (4410 samples), sample 55
		// gets 0.5 from 55/110, and the last 1543.5 samples ramp down.
		return clamp(Math.min(i / attack, (length - i) / release), 0.0, 1.0);
	}

	// --- time/pitch processing (granular pitch shift, linear resample for speed) ---
	static double[] shiftPitch(double[] input, double factor) {
		return pitchShift(input, factor);
	}

	static double[] changeSpeed(double[] input, double factor) {
		return resample(input, factor);
	}

	private static double[] pitchShift(double[] input, double factor) {
		// Near-unity factors and buffers under 64 samples return the same array, not a copy.
		if (Math.abs(factor - 1.0) < 0.005 || input.length < 64) {
			return input;
		}
		int grain = Math.max(32, samples(GRAIN_MS));
		int hop = Math.max(16, (int) (grain * HOP_RATIO));
		// Padding by one grain lets grains that start near the end be written in full.
		double[] output = new double[input.length + grain];
		double[] weight = new double[output.length];
		double[] window = new double[grain];
		for (int i = 0; i < grain; i++) {
			// Hann window, so overlapping grains cross-fade.
			window[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (grain - 1.0));
		}
		for (int center = 0; center < input.length; center += hop) {
			for (int i = 0; i < grain; i++) {
				// Each grain reads input at factor times the normal rate but is written at the
				// normal rate, so pitch changes while grain spacing keeps the duration.
				double source = center + i * factor;
				int index = (int) source;
				double frac = source - index;
				// Reads past the end give silence, or repeat the last sample for interpolation.
				double sample = index < input.length ? input[index] : 0;
				double next = index + 1 < input.length ? input[index + 1] : sample;
				int out = center + i;
				if (out < output.length) {
					output[out] += (sample + (next - sample) * frac) * window[i];
					weight[out] += window[i];
				}
			}
		}
		// Each sample is divided by the window weight that reached it, so the lone half-window of
		// the first and of the last grain keeps the level as overlapping windows do.
		double[] result = new double[input.length];
		// Only the first input.length samples are kept, dropping the padding.
		for (int i = 0; i < result.length; i++) {
			result[i] = weight[i] > 0 ? output[i] / weight[i] : 0;
		}
		return result;
	}

	private static double[] resample(double[] input, double factor) {
		if (Math.abs(factor - 1.0) < 0.005) {
			return input;
		}
		// Length shrinks by the factor: 8820 samples at factor 2 give 4410. Reading faster also
		// raises pitch.
		int outLength = Math.max(1, (int) Math.round(input.length / factor));
		double[] output = new double[outLength];
		for (int i = 0; i < outLength; i++) {
			double source = i * factor;
			int index = (int) source;
			double frac = source - index;
			double current = index < input.length ? input[index] : 0;
			double next = index + 1 < input.length ? input[index + 1] : current;
			output[i] = current + (next - current) * frac;
		}
		return output;
	}

	private static void applyFades(double[] buffer, int fadeInMs, int fadeOutMs) {
		// samples() never returns less than 1, so even 0 ms zeroes the first sample.
		int fadeIn = Math.min(buffer.length, samples(Math.max(0, fadeInMs)));
		int fadeOut = Math.min(buffer.length, samples(Math.max(0, fadeOutMs)));
		for (int i = 0; i < fadeIn; i++) {
			buffer[i] *= i / (double) Math.max(1, fadeIn);
		}
		for (int i = 0; i < fadeOut; i++) {
			int index = buffer.length - 1 - i;
			if (index >= 0) {
				// i = 0 hits the last sample, so the buffer always ends at zero.
				buffer[index] *= i / (double) Math.max(1, fadeOut);
			}
		}
	}

	private static void scale(double[] buffer, double gain) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] *= gain;
		}
	}

	private static int samples(double ms) {
		// Rounds to whole samples with a minimum of 1; for example, 1 ms is 44 samples.
		return Math.max(1, (int) Math.round(ms * RATE / 1000.0));
	}

	private static double[] join(double[]... parts) {
		List<double[]> list = new ArrayList<>();
		int total = 0;
		for (double[] part : parts) {
			list.add(part);
			total += part.length;
		}
		double[] joined = new double[total];
		int position = 0;
		for (double[] part : list) {
			System.arraycopy(part, 0, joined, position, part.length);
			position += part.length;
		}
		return joined;
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	// --- WAV container ---
	public static byte[] toWav(byte[] pcm, int channels, int sampleRate) {
		int dataLength = pcm.length;
		byte[] header = new byte[44];
		ascii(header, 0, "RIFF");
		// The RIFF chunk size is the file length minus the 8-byte RIFF header.
		int32(header, 4, 36 + dataLength);
		ascii(header, 8, "WAVE");
		ascii(header, 12, "fmt ");
		int32(header, 16, 16);
		// Format code 1 means uncompressed PCM.
		int16(header, 20, 1);
		int16(header, 22, channels);
		int32(header, 24, sampleRate);
		// Byte rate for 16-bit samples: 44100 Hz mono gives 88200.
		int32(header, 28, sampleRate * channels * 2);
		int16(header, 32, channels * 2);
		int16(header, 34, 16);
		ascii(header, 36, "data");
		int32(header, 40, dataLength);
		byte[] wav = new byte[44 + dataLength];
		System.arraycopy(header, 0, wav, 0, 44);
		System.arraycopy(pcm, 0, wav, 44, dataLength);
		return wav;
	}

	private static void ascii(byte[] b, int off, String text) {
		for (int i = 0; i < text.length(); i++) {
			// A char-to-byte cast is enough because the tags are plain ASCII.
			b[off + i] = (byte) text.charAt(i);
		}
	}

	private static void int32(byte[] b, int off, int v) {
		b[off] = (byte) (v & 0xFF);
		b[off + 1] = (byte) ((v >> 8) & 0xFF);
		b[off + 2] = (byte) ((v >> 16) & 0xFF);
		b[off + 3] = (byte) ((v >> 24) & 0xFF);
	}

	private static void int16(byte[] b, int off, int v) {
		b[off] = (byte) (v & 0xFF);
		b[off + 1] = (byte) ((v >> 8) & 0xFF);
	}
}
