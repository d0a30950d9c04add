// Part of the stand-in for TarsosDSP's onset detectors (old Android TarsosDSP, not served by Maven
// Central): magnitude spectrum of a Hann-windowed buffer by a radix-2 FFT.
package be.hogent.tarsos.dsp.onsets;

final class Spectrum {

	private Spectrum() {
	}

	/** Magnitudes of bins 0..size/2-1, size being the largest power of two within the buffer. */
	static double[] magnitudes(float[] buffer) {
		int size = Integer.highestOneBit(Math.max(buffer.length, 2));
		double[] re = new double[size];
		double[] im = new double[size];
		for (int i = 0; i < size && i < buffer.length; i++) {
			re[i] = buffer[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / size));
		}
		for (int i = 1, j = 0; i < size; i++) {
			int bit = size >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
			}
		}
		for (int len = 2; len <= size; len <<= 1) {
			double angle = -2 * Math.PI / len;
			for (int start = 0; start < size; start += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = start + k, b = a + len / 2;
					double xr = re[b] * wr - im[b] * wi;
					double xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr; im[b] = im[a] - xi;
					re[a] += xr; im[a] += xi;
				}
			}
		}
		double[] magnitudes = new double[size / 2];
		for (int i = 0; i < magnitudes.length; i++) {
			magnitudes[i] = Math.hypot(re[i], im[i]);
		}
		return magnitudes;
	}
}
