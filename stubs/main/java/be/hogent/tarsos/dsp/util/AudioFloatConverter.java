// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.util.AudioFloatConverter (old Android TarsosDSP,
// not served by Maven Central): turns PCM bytes of a format into floats in [-1, 1).
package be.hogent.tarsos.dsp.util;

import be.hogent.tarsos.dsp.AudioFormat;

public class AudioFloatConverter {

	private final AudioFormat format;

	private AudioFloatConverter(AudioFormat format) {
		this.format = format;
	}

	/** A converter for 8-bit or 16-bit mono PCM. */
	public static AudioFloatConverter getConverter(AudioFormat format) {
		// Only 8- and 16-bit samples are converted here, and other sample sizes throw, while
		// TarsosDSP's converter also handles 24- and 32-bit PCM.
		if (format.getSampleSizeInBits() != 8 && format.getSampleSizeInBits() != 16) {
			throw new IllegalArgumentException("Only 8 and 16 bit PCM is supported");
		}
		return new AudioFloatConverter(format);
	}

	/** Converts as many whole samples as both arrays hold; returns the number converted. */
	public int toFloatArray(byte[] in, float[] out) {
		int bytesPerSample = format.getSampleSizeInBits() / 8;
		int count = Math.min(in.length / bytesPerSample, out.length);
		for (int i = 0; i < count; i++) {
			if (bytesPerSample == 1) {
				int b = format.isSigned() ? in[i] : (in[i] & 0xFF) - 128;
				out[i] = b / 128f;
			} else {
				int hi = format.isBigEndian() ? in[2 * i] : in[2 * i + 1];
				int lo = format.isBigEndian() ? in[2 * i + 1] : in[2 * i];
				int s = (hi << 8) | (lo & 0xFF);
				if (!format.isSigned()) {
					s = (s & 0xFFFF) - 32768;
				}
				out[i] = s / 32768f;
			}
		}
		return count;
	}
}
