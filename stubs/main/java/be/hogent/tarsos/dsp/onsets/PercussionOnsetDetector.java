// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.onsets.PercussionOnsetDetector (old Android
// TarsosDSP, not served by Maven Central): counts the spectrum bins whose energy rose by more than
// the threshold (dB) since the previous buffer; a peak in that count above a share of the bins set by
// the sensitivity (0-100) is a percussive onset.
package be.hogent.tarsos.dsp.onsets;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioProcessor;

public class PercussionOnsetDetector implements AudioProcessor {

	private final float sampleRate;
	private final OnsetHandler handler;
	private final double sensitivity;
	private final double threshold;
	private double[] priorMagnitudes;
	private double dfMinus1;
	private double dfMinus2;
	private double previousTime;

	/**
	 * bufferSize is ignored in this stub, while TarsosDSP's detector sizes its FFT and magnitude
	 * arrays from it.
	 */
	public PercussionOnsetDetector(float sampleRate, int bufferSize, OnsetHandler handler, double sensitivity,
			double threshold) {
		this.sampleRate = sampleRate;
		this.handler = handler;
		this.sensitivity = sensitivity;
		this.threshold = threshold;
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		double[] magnitudes = Spectrum.magnitudes(audioEvent.getFloatBuffer());
		int binsOverThreshold = 0;
		if (priorMagnitudes != null && priorMagnitudes.length == magnitudes.length) {
			for (int i = 0; i < magnitudes.length; i++) {
				if (priorMagnitudes[i] > 0 && magnitudes[i] > 0
						&& 10 * Math.log10(magnitudes[i] / priorMagnitudes[i]) > threshold) {
					binsOverThreshold++;
				}
			}
		}
		// The previous buffer is an onset when its count is a peak above the sensitivity's share.
		double minimumBins = (100 - sensitivity) * magnitudes.length / 100;
		if (dfMinus2 < dfMinus1 && dfMinus1 >= binsOverThreshold && dfMinus1 > minimumBins) {
			handler.handleOnset(previousTime, dfMinus1 / magnitudes.length);
		}
		dfMinus2 = dfMinus1;
		dfMinus1 = binsOverThreshold;
		priorMagnitudes = magnitudes;
		previousTime = audioEvent.getTimeStamp();
		return true;
	}

	@Override
	public void processingFinished() {
	}
}
