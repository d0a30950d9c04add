// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.onsets.ComplexOnsetDetector (old Android TarsosDSP,
// not served by Maven Central), by spectral flux: a buffer is an onset when the rise of its magnitude
// spectrum over the previous one is a large share of its energy and above the recent average rise.
package be.hogent.tarsos.dsp.onsets;

import be.hogent.tarsos.dsp.AudioEvent;
import be.hogent.tarsos.dsp.AudioProcessor;

public class ComplexOnsetDetector implements AudioProcessor {

	/**
	 * Share of the buffer's spectrum that must be new for an onset; steady noise renews about 0.3 of
	 * it from buffer to buffer.
	 */
	private static final double THRESHOLD = 0.4;
	/** Buffers averaged for the recent rise. */
	private static final int HISTORY = 10;
	/** Below this magnitude sum a buffer is silence. */
	private static final double SILENCE = 1e-3;

	private OnsetHandler handler;
	private double[] priorMagnitudes;
	private final double[] history = new double[HISTORY];
	private int historyCount;

	/**
	 * fftSize is ignored in this stub, the spectrum size following each buffer's length instead,
	 * while TarsosDSP's detector sizes its FFT from it.
	 */
	public ComplexOnsetDetector(int fftSize) {
	}

	public void setHandler(OnsetHandler handler) {
		this.handler = handler;
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		double[] magnitudes = Spectrum.magnitudes(audioEvent.getFloatBuffer());
		// The first buffer only sets the spectrum to compare with.
		if (priorMagnitudes == null || priorMagnitudes.length != magnitudes.length) {
			priorMagnitudes = magnitudes;
			return true;
		}
		double flux = 0;
		double energy = 0;
		for (int i = 0; i < magnitudes.length; i++) {
			flux += Math.max(0, magnitudes[i] - priorMagnitudes[i]);
			energy += magnitudes[i];
		}
		double mean = 0;
		int n = Math.min(historyCount, HISTORY);
		for (int i = 0; i < n; i++) {
			mean += history[i] / n;
		}
		if (energy > SILENCE && flux > THRESHOLD * energy && flux > mean && handler != null) {
			handler.handleOnset(audioEvent.getTimeStamp(), flux / energy);
		}
		history[historyCount++ % HISTORY] = flux;
		priorMagnitudes = magnitudes;
		return true;
	}

	@Override
	public void processingFinished() {
		priorMagnitudes = null;
		historyCount = 0;
	}
}
