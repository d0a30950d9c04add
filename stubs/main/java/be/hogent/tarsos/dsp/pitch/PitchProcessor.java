// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.pitch.PitchProcessor (old Android TarsosDSP, not
// served by Maven Central): finds the pitch of each buffer with the McLeod Pitch Method (normalised
// square difference function, first key maximum near the highest) and hands it to the handler.
package be.hogent.tarsos.dsp.pitch;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioProcessor;

public class PitchProcessor implements AudioProcessor {

	public enum PitchEstimationAlgorithm {
		/**
		 * Only MPM exists in this stub; TarsosDSP's enum also offers YIN and other estimators.
		 */
		MPM
	}

	/** A key maximum counts when it reaches this share of the highest one. */
	private static final double CUTOFF = 0.93;
	/** Below this clarity the buffer has no pitch. */
	private static final double LOWER_PITCH_CUTOFF = 0.5;
	/** Buffers quieter than this (RMS) have no pitch. */
	private static final double SILENCE = 1e-3;

	private final float sampleRate;
	private final PitchDetectionHandler handler;
	private double[] nsdf;

	/**
	 * The algorithm argument is ignored here and every processor runs MPM, whereas TarsosDSP picks
	 * its detector from it.
	 */
	public PitchProcessor(PitchEstimationAlgorithm algorithm, float sampleRate, int bufferSize,
			PitchDetectionHandler handler) {
		this.sampleRate = sampleRate;
		this.handler = handler;
		this.nsdf = new double[bufferSize];
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		handler.handlePitch(new PitchDetectionResult(getPitch(audioEvent.getFloatBuffer())), audioEvent);
		return true;
	}

	@Override
	public void processingFinished() {
	}

	private float getPitch(float[] audio) {
		int n = audio.length;
		double power = 0;
		for (float s : audio) {
			power += s * s;
		}
		if (n < 4 || Math.sqrt(power / n) < SILENCE) {
			return -1;
		}
		if (nsdf.length != n) {
			nsdf = new double[n];
		}
		for (int tau = 0; tau < n; tau++) {
			double acf = 0;
			double divisor = 0;
			for (int i = 0; i < n - tau; i++) {
				acf += audio[i] * audio[i + tau];
				divisor += audio[i] * audio[i] + audio[i + tau] * audio[i + tau];
			}
			nsdf[tau] = divisor == 0 ? 0 : 2 * acf / divisor;
		}

		// Key maxima: the highest point of each positive stretch after the first zero crossing.
		int[] keys = new int[n];
		int keyCount = 0;
		int tau = 1;
		while (tau < n - 1 && nsdf[tau] > 0) {
			tau++;
		}
		while (tau < n - 1 && nsdf[tau] <= 0) {
			tau++;
		}
		int best = 0;
		while (tau < n - 1) {
			if (nsdf[tau] > 0) {
				int max = tau;
				while (tau < n - 1 && nsdf[tau] > 0) {
					if (nsdf[tau] > nsdf[max]) {
						max = tau;
					}
					tau++;
				}
				// A stretch cut off by the end of the buffer is no complete period.
				if (tau < n - 1) {
					keys[keyCount++] = max;
					if (nsdf[max] > nsdf[best]) {
						best = max;
					}
				}
			}
			tau++;
		}
		if (keyCount == 0 || nsdf[best] < LOWER_PITCH_CUTOFF) {
			return -1;
		}
		double threshold = CUTOFF * nsdf[best];
		for (int k = 0; k < keyCount; k++) {
			int t = keys[k];
			if (nsdf[t] >= threshold) {
				// Parabolic interpolation around the chosen lag.
				double a = nsdf[t - 1], b = nsdf[t], c = nsdf[t + 1];
				double denominator = a - 2 * b + c;
				double shift = denominator == 0 ? 0 : (a - c) / (2 * denominator);
				return (float) (sampleRate / (t + shift));
			}
		}
		return -1;
	}
}
