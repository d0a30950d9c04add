// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.GainProcessor (old Android TarsosDSP, not served
// by Maven Central): multiplies each sample by a gain, clipped to [-1, 1].
package be.hogent.tarsos.dsp;

public class GainProcessor implements AudioProcessor {

	private final double gain;

	public GainProcessor(double gain) {
		this.gain = gain;
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		float[] buffer = audioEvent.getFloatBuffer();
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (float) Math.max(-1.0, Math.min(1.0, buffer[i] * gain));
		}
		return true;
	}

	@Override
	public void processingFinished() {
	}
}
