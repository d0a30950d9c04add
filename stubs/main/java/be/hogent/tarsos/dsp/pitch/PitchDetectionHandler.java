// Stand-in for TarsosDSP's be.hogent.tarsos.dsp.pitch.PitchDetectionHandler (old Android TarsosDSP,
// not served by Maven Central): told the pitch found in each buffer.
package be.hogent.tarsos.dsp.pitch;

import be.hogent.tarsos.dsp.AudioEvent;

public interface PitchDetectionHandler {

	void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent);
}
