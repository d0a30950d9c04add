// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.pitch.PitchDetectionResult (old Android TarsosDSP,
// not served by Maven Central): the pitch of one buffer in Hz, -1 when none was found.
package be.hogent.tarsos.dsp.pitch;

public class PitchDetectionResult {

	private final float pitch;

	/**
	 * Holds only the pitch in this stub; TarsosDSP's result also carries a probability and whether
	 * the buffer was pitched.
	 */
	public PitchDetectionResult(float pitch) {
		this.pitch = pitch;
	}

	public float getPitch() {
		return pitch;
	}
}
